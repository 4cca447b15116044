/*
 * Drives the business-object extension list page through the scripted host. Each test seeds a
 * user, a developer ISV, a cloud, a standard app with two bill forms and a unit binding for the
 * first form, and then opens the list page. Import tests pick forms in the import selector and
 * check four results: the extension app, the extension form with its extension record, the copied
 * unit binding and the list row. Refresh is checked once while the extension is current and again
 * after a newer form appears above it in its inheritance chain.
 */
package kd.bos.devportal.bizobjext.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

class BizObjImportPluginTest {
    private final Host host = new Host();

    @BeforeEach
    void openPage() {
        // The user and the ISV are set before any data is seeded or the page opened, because the
        // import takes the developer ISV "dev" that the extension app is expected to carry.
        host.run("user 1 admin admin");
        host.run("isv dev");
        host.run("data bos_devportal_bizcloud {\"id\":\"c1\",\"number\":\"scm\",\"name\":\"Supply\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"a1\",\"number\":\"sal\",\"name\":\"Sales\",\"bizcloud\":\"c1\",\"type\":\"0\",\"isv\":\"std\"}");
        host.run("data bos_formmeta {\"id\":\"f1\",\"number\":\"sal_order\",\"name\":\"Sales order\",\"modeltype\":\"BillFormModel\",\"bizappid\":\"a1\",\"basedatafield\":\"f1\"}");
        host.run("data bos_formmeta {\"id\":\"f2\",\"number\":\"sal_quote\",\"name\":\"Quote\",\"modeltype\":\"BillFormModel\",\"bizappid\":\"a1\",\"basedatafield\":\"f2\"}");
        // Only f1 is bound to business unit bu1, so the binding the import copies to the extension
        // is the second record, index 1.
        host.run("data bos_devportal_unitrelform {\"id\":\"u1\",\"bizapp\":\"a1\",\"bizunit\":\"bu1\",\"form\":\"f1\"}");
        host.run("open bos_devp_bizobjextlist");
    }

    private List<DynamicObject> find(String entity) {
        // Null filters and order return every record of the entity, and the tests index into the
        // list by the store's insertion order.
        return host.store().find(entity, null, null);
    }

    @Test
    void importsFormAsBlankExtensionInExtensionAppAndShowsItsCard() {
        assertTrue(host.run("click gotoimportobj").contains("form opened: bos_bizobj_formmeta"));
        assertTrue(host.run("return [\"f1\"]").contains("success: 导入成功。"));

        // Index 1 is the extension app because the seeded app a1 is index 0; its number derives
        // from the source app, "sal" becoming "dev_sal_pdext", with type "2" and the developer's
        // ISV.
        DynamicObject extApp = host.store().find("bos_devportal_bizapp", null, null).get(1);
        assertEquals("dev_sal_pdext", extApp.getString("number"));
        assertEquals("2", extApp.getString("type"));
        assertEquals("dev", extApp.getString("isv"));
        // The extension record shares its primary key with a new bos_formmeta row: the form row
        // has the extension number "sal_order_pdext" and parent f1, while the extension record
        // keeps the source number "sal_order".
        DynamicObject ext = find("bos_bizextmeta").get(0);
        DynamicObject form = host.store().get("bos_formmeta", ext.getPkValue());
        assertEquals("sal_order_pdext", form.getString("number"));
        assertEquals("f1", form.getString("parentid"));
        assertEquals(extApp.getPkValue(), form.getString("bizappid"));
        assertEquals("sal_order", ext.getString("number"));
        assertEquals("0", ext.getString("status"));
        DynamicObject binding = find("bos_devportal_unitrelform").get(1);
        assertEquals("bu1", binding.getString("bizunit"));
        assertEquals(ext.getPkValue(), binding.getString("form"));
        // The list's first row carries the new extension id in "fid", which is how the test sees
        // the card.
        assertEquals(ext.getPkValue(), host.view().getModel().getValue("fid", 0));

        // A second import, of f2 from the same app, must reuse the extension app, so the app count
        // stays at a1 plus one.
        host.run("click gotoimportobj");
        host.run("return [\"f2\"]");
        assertEquals(2, find("bos_devportal_bizapp").size(), "the second import reuses the extension app");
    }

    @Test
    void refusesImportedFormAndDeveloperWithoutIsv() {
        host.run("click gotoimportobj");
        host.run("return [\"f1\"]");
        // Selecting an already imported form still returns to the parent and closes the selector,
        // but it ends in a tip and adds no second extension record.
        host.run("click gotoimportobj");
        assertEquals("returned to parent: [{\"primaryKeyValue\":\"f1\"}]\nform closed: bos_bizobj_formmeta\ntip: 该业务对象已经被导入过。\n",
                host.run("return [\"f1\"]"));
        assertEquals(1, find("bos_bizextmeta").size());

        // With a blank ISV the click stops at a tip before the selector opens.
        host.run("prop isv ");
        assertEquals("tip: 当前数据中心未注册开发商，请用超级用户登录并注册开发商。\n", host.run("click gotoimportobj"));
    }

    @Test
    void refreshReloadsExtensionOntoNewestParentOnlyWhenThereIsOne() {
        host.run("click gotoimportobj");
        host.run("return [\"f1\"]");
        String extId = find("bos_bizextmeta").get(0).getString("id");
        // Row 0 is selected so that refresh acts on the imported extension.
        host.run("row entryentity 0");
        // Without any form whose parent is the extension, refresh only reports that it is current.
        assertEquals("tip: 此对象已是最新数据，无需重新加载。\n", host.run("click refreshbutton"));

        // f9 names the extension as its parent and carries the inheritance path f1 → extension,
        // which makes it the newest parent for refresh to rebuild onto.
        host.run("data bos_formmeta {\"id\":\"f9\",\"number\":\"sal_order_x\",\"name\":\"Newer\",\"modeltype\":\"BillFormModel\",\"bizappid\":\"a1\",\"basedatafield\":\"f9\",\"masterid\":\"f1\",\"parentid\":\"" + extId + "\",\"inheritpath\":\"f1," + extId + "\"}");
        assertTrue(host.run("click refreshbutton").contains("success: 重新加载成功。"));
        // Reloading deletes the old extension record and creates a new one whose form row has
        // parent f9; the list row then points at the new id.
        assertNull(host.store().get("bos_bizextmeta", extId));
        DynamicObject reloaded = find("bos_bizextmeta").get(0);
        assertEquals("f9", host.store().get("bos_formmeta", reloaded.getPkValue()).getString("parentid"));
        assertNotNull(host.view().getModel().getValue("fid", 0));
        assertEquals(reloaded.getPkValue(), host.view().getModel().getValue("fid", 0));
    }
}
