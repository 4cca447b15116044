/*
 * Tests the app-permission list: which bos_app_isolation rows it shows the logged-in user under
 * each dev_governance_mode value, whether new, delete and modify go ahead, and that a delete
 * writes an operation log. Rows are seeded straight into the store before each test. The list is
 * opened only after the user and the property are set.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

class DevPermissionListPluginTest {
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        // Row 1 is an admin grant for account 8 made by user 7. Row 2 is a grant for account 9
        // made by user 8. Row 3 is a grant for account 7 made by user 9, so it is the only row
        // that neither names nor was made by user 8.
        host.run("data bos_app_isolation {\"id\":1,\"isolationapp\":{\"id\":\"app1\"},\"account\":{\"id\":8},\"creater\":{\"id\":7,\"masterid\":7},\"admin\":true}");
        host.run("data bos_app_isolation {\"id\":2,\"isolationapp\":{\"id\":\"app2\"},\"account\":{\"id\":9},\"creater\":{\"id\":8,\"masterid\":8},\"admin\":false}");
        host.run("data bos_app_isolation {\"id\":3,\"isolationapp\":{\"id\":\"app2\"},\"account\":{\"id\":7},\"creater\":{\"id\":9,\"masterid\":9},\"admin\":false}");
    }

    private List<Object> listedIds() {
        // Returns the primary keys of the list rows in the order shown.
        return host.view().getModel().getEntryEntity("billlistap").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void listsAllowedRowsAndLogsDelete() {
        host.run("user 8 bob admin");
        host.run("prop dev_governance_mode centred");
        host.run("open bos_devp_permissionlist");
        assertEquals(List.of(1L, 2L), listedIds());
        // Row index 1 is the second listed row, id 2.
        host.run("row billlistap 1");
        String out = host.run("op delete");
        assertTrue(out.contains("deleted bos_app_isolation 2: 1"), out);
        assertEquals(List.of(1L), listedIds());
        // The delete is logged with opkey delete and the caption 删除应用权限.
        DynamicObject log = host.store().find("bos_devp_oplog", null, null).get(0);
        assertEquals("delete", log.get("opkey"));
        assertEquals("删除应用权限", log.get("opdescription"));
    }

    @Test
    void listRowsFollowGovernanceMode() {
        // With the property unset, all three rows appear. Apart mode leaves only row 2, the one
        // user 8 created, and an empty value lists rows 1 and 2, as centred mode did in the test
        // above.
        host.run("user 8 bob");
        host.run("open bos_devp_permissionlist");
        assertEquals(List.of(1L, 2L, 3L), listedIds());
        host.run("prop dev_governance_mode apart");
        host.run("open bos_devp_permissionlist");
        assertEquals(List.of(2L), listedIds());
        host.run("prop dev_governance_mode ");
        host.run("open bos_devp_permissionlist");
        assertEquals(List.of(1L, 2L), listedIds());
    }

    @Test
    void operationsNeedPermissionExceptInApartMode() {
        host.run("user 8 bob");
        host.run("prop dev_governance_mode centred");
        host.run("open bos_devp_permissionlist");
        // A non-admin in centred mode gets the no-permission tip, and the operation is cancelled.
        assertEquals("tip: 没有操作权限，请联系管理员\noperation new cancelled\n", host.run("op new"));
        host.run("row billlistap 0");
        assertTrue(host.run("op delete").contains("operation delete cancelled"));
        // The cancelled delete left row 1 in the store.
        assertTrue(host.store().get("bos_app_isolation", 1L) != null);
        host.run("prop dev_governance_mode apart");
        host.run("open bos_devp_permissionlist");
        host.run("row billlistap 0");
        // In apart mode the same user may modify, which opens the bos_app_isolation form with the
        // edit caption.
        host.run("op modify");
        assertEquals("bos_app_isolation", host.view().getFormShowParameter().getFormId());
        assertEquals("修改应用权限", host.view().getFormShowParameter().getCaption());
    }
}
