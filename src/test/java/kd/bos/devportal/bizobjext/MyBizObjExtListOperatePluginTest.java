/*
 * Exercises the card actions of bos_devp_bizobjextlist on one imported form. Each test starts with
 * sal_order imported, its card row selected and the new extension id kept in extId. One test walks
 * through the designer, simulation test, publish and delete, including the guard on published
 * extensions. The other removes the design row so publish offers a reload, then switches to
 * another user.
 */
package kd.bos.devportal.bizobjext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class MyBizObjExtListOperatePluginTest {
    private final Host host = new Host();
    private String extId;

    @BeforeEach
    void importForm() {
        host.run("user 1 admin admin");
        host.run("isv dev");
        host.run("data bos_devportal_bizcloud {\"id\":\"c1\",\"number\":\"scm\",\"name\":\"Supply\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"a1\",\"number\":\"sal\",\"name\":\"Sales\",\"bizcloud\":\"c1\",\"type\":\"0\"}");
        host.run("meta app {\"id\":\"a1\",\"number\":\"sal\",\"name\":\"Sales\",\"bizCloudID\":\"c1\",\"devType\":\"0\"}");
        host.run("data bos_formmeta {\"id\":\"f1\",\"number\":\"sal_order\",\"name\":\"Sales order\",\"modeltype\":\"BillFormModel\",\"bizappid\":\"a1\",\"basedatafield\":\"f1\"}");
        host.run("data bos_devportal_unitrelform {\"id\":\"u1\",\"bizapp\":\"a1\",\"bizunit\":\"bu1\",\"form\":\"f1\"}");
        host.run("open bos_devp_bizobjextlist");
        host.run("click gotoimportobj");
        host.run("return [\"f1\"]");
        // The import's id is read from card row 0; later checks look up the bos_bizextmeta and
        // bos_formmeta rows under it.
        extId = (String) host.view().getModel().getValue("fid", 0);
        // Selects card 0 so that the toolbar clicks act on it.
        host.run("row entryentity 0");
    }

    @Test
    void opensDesignerTestsPublishesAndDeletesCard() {
        // Double-clicking the row and following its link both open the designer with the extension
        // id and form number bos_bizobjext.
        assertTrue(host.run("dblrow entryentity 0").contains("form opened: bos_devp_extdesigner {\"id\":\"" + extId + "\",\"formnumber\":\"bos_bizobjext\"}"));
        host.run("close");
        assertTrue(host.run("link entryentity 0").contains("form opened: bos_devp_extdesigner"));
        host.run("close");

        assertTrue(host.run("click testbutton").contains("form opened: bos_ext_simulation_test"));
        String test = host.run("return {\"btnok\":\"ok\",\"formId\":\"" + extId + "\",\"layouttypecombo\":\"form\"}");
        assertTrue(test.contains("form opened: sal_order_pdext {\"layouttype\":\"\"}"), test);
        host.run("return {\"btnok\":\"ok\"}");

        assertTrue(host.run("click publishbutton").contains("form opened: bos_bizobjext_publishtip"));
        assertTrue(host.run("return {\"btnok\":\"ok\"}").contains("success: 发布成功。"));
        // After publishing, the card's cardstatus reads 3 and the stored ispublished is "1".
        assertEquals(3, host.view().getModel().getValue("cardstatus", 0));
        assertEquals("1", host.store().get("bos_bizextmeta", extId).getString("ispublished"));
        assertEquals("error: 该业务对象已经发布过，不可删除。\n", host.run("click deletebutton"));

        // Clears the published flag in the table directly so that delete gets past its guard.
        host.run("sql UPDATE t_meta_bizobj_ext SET fispublished = '0'");
        assertTrue(host.run("click deletebutton").startsWith("confirm (YesNo): 确定删除页面: Sales order(sal_order) 吗？"));
        assertTrue(host.run("answer Yes").contains("success: 删除成功。"));
        assertNull(host.store().get("bos_bizextmeta", extId));
        assertNull(host.store().get("bos_formmeta", extId));
        // The row left is u1, the binding of f1 seeded in setup.
        assertEquals(1, host.store().find("bos_devportal_unitrelform", null, null).size(), "the extension's unit binding is gone");
        // The delete is logged with the extension id as metaid.
        assertEquals(extId, host.store().find("bos_devp_metalog", null, null).get(0).getString("metaid"));
        // With no cards left, the showifempty panel is visible.
        assertTrue(host.view().isVisible("showifempty"));
    }

    @Test
    void missingDesignOffersToCreateItAndRefusesUsersWithoutPermission() {
        // Removing the design row makes publish open the update tip instead of the publish tip.
        host.run("sql DELETE FROM t_meta_formdesign WHERE fid = '" + extId + "'");
        assertTrue(host.run("click publishbutton").contains("form opened: bos_bizobjext_updatetip"));
        assertTrue(host.run("return {\"btnok\":\"ok\"}").contains("success: 重新加载成功。"));
        // The reload replaces the extension with a new id, and the old bizextmeta row is gone.
        assertNull(host.store().get("bos_bizextmeta", extId));
        String newId = (String) host.view().getModel().getValue("fid", 0);
        assertNotNull(host.store().get("bos_bizextmeta", newId));

        // Unlike admin in setup, bob is set with no third argument; both the edit and the delete
        // are refused.
        host.run("user 2 bob");
        assertEquals("error: 无“轻扩展”的“修改”权限，请联系管理员。\n", host.run("dblrow entryentity 0"));
        assertEquals("error: 无“轻扩展”的“删除”权限，请联系管理员。\n", host.run("click deletebutton"));
    }
}
