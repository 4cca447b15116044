/*
 * Tests the file-choice dialog bos_devp_gitchoosefile opened on app1 with type APP_TYPE. The
 * dialog shows the app's units, each with a page folder and a script folder, and on ok returns the
 * checked pages and scripts with their units to the parent. The seed gives two units and a form
 * related to each, plus a relation to a form id with no bos_formmeta row and one script in unit1.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Host;

class BaseBizAppTreePluginTest {
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        host.run("isv kd");
        host.run("meta app {\"id\":\"app1\",\"name\":\"Demo app\",\"isv\":\"kd\",\"appFunctionPackets\":["
                + "{\"id\":\"unit1\",\"number\":\"u1\",\"name\":\"Unit one\"},{\"id\":\"unit2\",\"number\":\"u2\",\"name\":\"Unit two\"}]}");
        host.run("data bos_formmeta {\"id\":\"form1\",\"number\":\"demo_bill\",\"name\":\"Demo bill\"}");
        host.run("data bos_formmeta {\"id\":\"form2\",\"number\":\"demo_list\",\"name\":\"Demo list\"}");
        host.run("data bos_devportal_unitrelform {\"bizapp\":\"app1\",\"bizunit\":\"unit1\",\"form\":\"form1\"}");
        host.run("data bos_devportal_unitrelform {\"bizapp\":\"app1\",\"bizunit\":\"unit2\",\"form\":\"form2\"}");
        // This relation points at form id gone, which has no row; under unit2's pages the shown
        // tree has only form2.
        host.run("data bos_devportal_unitrelform {\"bizapp\":\"app1\",\"bizunit\":\"unit2\",\"form\":\"gone\"}");
        host.run("data ide_pluginscript {\"id\":\"script1\",\"txt_scriptnumber\":\"demo_script\",\"txt_scriptname\":\"Demo script\",\"bizappid\":\"app1\",\"bizunitid\":\"unit1\"}");
    }

    private static JSONObject returned(String out) {
        // Takes the first output line with the return prefix. Its payload is a quoted JSON string,
        // so it is wrapped in brackets, parsed as a one-element String array to unquote it, and
        // then parsed as an object.
        String line = out.lines().filter(l -> l.startsWith("returned to parent: ")).findFirst().orElseThrow();
        return JSON.parseObject(JSON.parseObject("[" + line.substring("returned to parent: ".length()) + "]", String[].class)[0]);
    }

    @Test
    void returnsChosenPagesAndScriptsWithTheirUnits() {
        host.run("open bos_devp_gitchoosefile {\"bizappid\":\"app1\",\"type\":\"APP_TYPE\"}");
        String tree = host.run("show");
        assertTrue(tree.contains("  unit2 \"Unit two\"\n        unit2_page \"页面\"\n          form2 \"Demo list\"\n        unit2_script \"脚本\""), tree);
        // ok with nothing checked shows a tip and returns nothing.
        assertEquals("tip: 请选择需要操作的元数据。\n", host.run("click btnok"));
        // The unit node unit1 is checked along with the leaves, yet only form and script ids are
        // returned. pageUnits and scriptUnits map each returned id to the unit it was found under.
        host.run("check treeviewap form1,script1,form2,unit1");
        host.run("set annotation \"first commit\"");
        JSONObject result = returned(host.run("click btnok"));
        assertEquals("first commit", result.getString("annotation"));
        assertEquals("[\"form1\",\"form2\"]", result.getString("pageids"));
        assertEquals("[\"script1\"]", result.getString("scriptids"));
        assertEquals(false, result.get("checkinappflag"));
        assertEquals("{\"form1\":\"unit1\",\"form2\":\"unit2\"}", result.getString("pageUnits"));
        assertEquals("{\"script1\":\"unit1\"}", result.getString("scriptUnits"));
    }

    @Test
    void onlyTheAppsDeveloperMayChooseAndTheWholeAppNeedsNoNode() {
        host.run("isv other");
        // The ISV other opens the dialog on unit2, and ok is refused with the permission tip
        // because app1 belongs to kd.
        host.run("open bos_devp_gitchoosefile {\"bizappid\":\"app1\",\"type\":\"APP_TYPE\",\"bizid\":\"unit2\"}");
        assertEquals("tip: 当前开发商没有该资源的开发权限。\n", host.run("click btnok"));
        host.run("isv kd");
        // With checkinapp set, the whole app is chosen without any node checked, so ok returns the
        // flag true and an empty page list.
        host.run("set checkinapp true");
        JSONObject result = returned(host.run("click btnok"));
        assertEquals(true, result.get("checkinappflag"));
        assertEquals("[]", result.getString("pageids"));
    }
}
