/*
 * Tests the bos_app_isolation edit form opened from the permission list. It covers the caption and
 * the admin field for new and modify, the rule that a user cannot grant to their own account, the
 * operation log on save, and the filter on the app picker. Each test opens the list first and
 * starts the operation from it, so the edit form has the list as its parent.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;

class DevPermissionPluginTest {
    private final Host host = new Host();

    @Test
    void adminAddsPermissionLogsAndClosesToTheList() {
        // User 7 is an admin, so a new record starts with admin set to true and the field locked.
        host.run("user 7 alice admin");
        host.run("prop dev_governance_mode centred");
        host.run("open bos_devp_permissionlist");
        host.run("op new");
        assertEquals("新增应用权限", host.view().getFormShowParameter().getCaption());
        assertEquals(true, host.view().getModel().getValue("admin"));
        assertTrue(host.run("show").contains("disabled: [admin]"));
        host.run("set isolationapp {\"id\":\"app1\"}");
        host.run("set account {\"id\":9}");
        String out = host.run("op save");
        // A successful save shows the tip, sends actions back to the list and closes itself, and
        // the list then reloads with the new row.
        assertTrue(out.contains("success: 保存成功\nactions sent to bos_devp_permissionlist\nform closed: bos_app_isolation\nlist: 1 row(s)"), out);
        DynamicObject saved = host.store().find("bos_app_isolation", null, null).get(0);
        // The account reference is read back through its account_id key.
        assertEquals(9L, saved.get("account_id"));
        assertEquals("新增应用权限", host.store().find("bos_devp_oplog", null, null).get(0).get("opdescription"));
    }

    @Test
    void refusesPermissionForOneselfEvenInApartMode() {
        host.run("user 8 bob");
        host.run("prop dev_governance_mode apart");
        host.run("data bos_app_isolation {\"id\":2,\"isolationapp\":{\"id\":\"app2\"},\"account\":{\"id\":9},\"creater\":{\"id\":8,\"masterid\":8}}");
        host.run("open bos_devp_permissionlist");
        host.run("row billlistap 0");
        host.run("op modify");
        // User 8 is not an admin, so the modify form shows admin as false.
        assertEquals(false, host.view().getModel().getValue("admin"));
        // Account 8 is the current user, so the save is cancelled even though apart mode let the
        // form open.
        host.run("set account {\"id\":8}");
        assertEquals("tip: 不能给自己分配权限\noperation save cancelled\n", host.run("op save"));
        host.run("set account {\"id\":10}");
        assertTrue(host.run("op save").contains("saved bos_app_isolation 2"));
        assertEquals("修改应用权限", host.store().find("bos_devp_oplog", null, null).get(0).get("opdescription"));
    }

    @Test
    void appPickerIsLimitedToTheUsersAppsWithoutPermission() {
        host.run("prop dev_governance_mode apart");
        // The only grant names account 8 on app1 and has no creator.
        host.run("data bos_app_isolation {\"isolationapp\":{\"id\":\"app1\"},\"account\":{\"id\":8}}");
        host.run("user 8 bob");
        host.run("open bos_devp_permissionlist");
        host.run("op new");
        host.run("click isolationapp");
        ListShowParameter f7 = (ListShowParameter) host.view().getFormShowParameter();
        // For user 8 the picker hides records without a number and is filtered to app1.
        assertEquals("true", f7.getCustomParam("hideNoCode"));
        assertEquals("id in [app1]", f7.getListFilterParameter().getFilter().toString());
        host.run("close");
        // Switching to an admin without reopening the form drops the filter, so the filter is
        // built when the picker is clicked, not when the form opens.
        host.run("user 7 alice admin");
        host.run("click isolationapp");
        assertNull(((ListShowParameter) host.view().getFormShowParameter()).getListFilterParameter().getFilter());
    }
}
