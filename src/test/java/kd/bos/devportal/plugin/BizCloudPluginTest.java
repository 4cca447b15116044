/*
 * Exercises the business cloud base-data form for the current ISV `kdtest`. The seed adds cloud
 * `c1` of `kdtest` (sequence 7) and `c2` of ISV `other` (sequence 3). Tests create a new cloud and
 * save it, and walk the save checks one by one. They also confirm a cloud of another ISV can't be
 * saved, and check the picture picker and the cloud filter passed to the app picker.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

class BizCloudPluginTest {
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        host.run("user 7 alice");
        host.run("isv kdtest");
        host.run("data bos_devportal_bizcloud {\"id\":\"c1\",\"number\":\"kdtest_fi\",\"name\":{\"zh_CN\":\"财务云\"},\"sequence\":7,\"isv\":\"kdtest\",\"type\":\"1\"}");
        host.run("data bos_devportal_bizcloud {\"id\":\"c2\",\"number\":\"other_sc\",\"sequence\":3,\"isv\":\"other\",\"type\":\"1\"}");
    }

    private Object value(String key) {
        return host.view().getModel().getValue(key);
    }

    /**
     * Starts an add-new form and fills it. The number is entered without a prefix, and the form
     * adds one.
     */
    private void newCloud(String number) {
        host.run("base bos_devportal_bizcloud addnew");
        host.run("set number \"" + number + "\"");
        host.run("set name {\"zh_CN\":\"人力云\"}");
        host.run("set type \"1\"");
    }

    @Test
    void newCloudIsNumberedPrefixedCheckedAndSaved() {
        newCloud("hr");
        // One above 7, the highest sequence among the seeded clouds.
        assertEquals(8, value("sequence"));
        assertEquals("kdtest_hr", value("number"));
        // The button prints nothing when every check passes. It fills in the ISV but does not
        // store the record; `op save` does that.
        assertEquals("", host.run("click btnsave"));
        assertEquals("kdtest", value("isv"));
        String out = host.run("op save");
        assertTrue(out.contains("returned to parent: {\"msg\":\"success\"}") && out.contains("form closed"), out);
        // 100001 is the id the store gives this new record.
        DynamicObject saved = host.store().get("bos_devportal_bizcloud", 100001L);
        assertEquals("kdtest_hr", saved.getString("number"));
        assertEquals("kdtest", saved.getString("isv"));
        assertEquals(8, saved.getInt("sequence"));
    }

    @Test
    void saveChecksNameNumberPatternLengthAndUniqueness() {
        newCloud("fi");
        // `fi` becomes `kdtest_fi`, which `c1` already uses.
        assertEquals("tip: 业务云编码已存在。\n", host.run("click btnsave"));
        host.run("set number \"a-b\"");
        assertEquals("tip: 编码必须由字母、数字或下划线组成。\n", host.run("click btnsave"));
        host.run("set number \"abcdefghijklmn\"");
        // 14 characters plus the 7-character prefix `kdtest_` is 21, one over the limit of 20.
        assertEquals("tip: 编码长度不能超过20个字符。\n", host.run("click btnsave"));
        host.run("set number \"hr\"");
        // A name of only spaces counts as empty.
        host.run("set name {\"zh_CN\":\"  \"}");
        assertEquals("tip: 名称不能为空。\n", host.run("click btnsave"));
    }

    @Test
    void cloudOfAnotherIsvIsReadOnly() {
        host.run("base bos_devportal_bizcloud edit c2");
        assertFalse(host.view().isVisible("btnsave"));
        assertFalse(host.view().isEnabled("flexpanelap4"));
        // The model still takes edits; only saving is blocked, through the hidden button.
        host.run("set number \"xx\"");
        assertEquals("xx", value("number"));
        assertEquals("control btnsave is hidden: not clicked\n", host.run("click btnsave"));
    }

    @Test
    void picksPictureAndLimitsAppPickerToTheCloud() {
        host.run("base bos_devportal_bizcloud edit c1");
        assertTrue(host.run("click imageap").contains("form opened: ide_pictureselector"));
        host.run("return {\"value\":\"/img/fi.png\"}");
        assertEquals("/img/fi.png", value("image"));
        assertTrue(host.run("show").contains("imageap: image /img/fi.png"));
        host.run("click imageap");
        host.run("return {\"value\":\"\"}");
        assertEquals("", value("image"));
        // The app picker is limited to the cloud being edited.
        assertTrue(host.run("f7 baseapp").contains("{\"bizcloudids\":[\"c1\"],\"runtime\":false}"));
    }
}
