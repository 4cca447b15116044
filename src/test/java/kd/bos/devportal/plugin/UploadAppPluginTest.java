/*
 * Drives the app enable/disable dialog through the stub Host. The deploystatus passed when the
 * dialog opens decides whether OK enables or disables app a1, and the test reads the result back
 * from the app metadata and from the operation and metadata log stores. A second test checks the
 * tip text, the details link and the message control for an admin user and a non-admin user. seed
 * gives each test an admin user and app a1 at deploy status "1".
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.Host;

class UploadAppPluginTest {
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        host.run("user 7 alice admin");
        host.run("meta app {\"id\":\"a1\",\"appElement\":{\"id\":\"a1\",\"deployStatus\":\"1\",\"allUserApp\":\"0\"}}");
    }

    /**
     * "1" makes OK enable the app and "2" makes it disable it, as the first test shows.
     */
    private String open(String deployStatus) {
        return host.run("open bos_devp_enableapp {\"message\":\"确定？\",\"appid\":\"a1\",\"deploystatus\":\"" + deployStatus + "\"}");
    }

    private String deployStatus() {
        // Reads the status from the app metadata element, where OK stores its change.
        return ((AppMetadata) host.metadata().get("app", "a1")).getAppElement().getDeployStatus();
    }

    @Test
    void enablesAndDisablesTheAppWithItsLogs() {
        // Enabling from "1" stores "2" and disabling from "2" stores "1", so the two rounds return
        // the app to its seeded state.
        open("1");
        assertEquals("returned to parent: \"success\"\nform closed: bos_devp_enableapp\nmessage (Commit): 应用启用成功。\n", host.run("click btnok"));
        assertEquals("2", deployStatus());
        open("2");
        assertEquals("returned to parent: \"success\"\nform closed: bos_devp_enableapp\nmessage: 应用禁用成功。\n", host.run("click btnok"));
        assertEquals("1", deployStatus());
        // Sorting by optime puts the enable entry before the disable entry. Each operation also
        // writes one metalog row, hence the count of 2.
        List<DynamicObject> log = host.store().find("bos_devp_oplog", null, "optime");
        assertEquals("enable", log.get(0).getString("opkey"));
        assertEquals("forbidden", log.get(1).getString("opkey"));
        assertEquals(2, host.store().find("bos_devp_metalog", null, null).size());
    }

    @Test
    void tipAndButtonsFollowTheStatusAndAdminRights() {
        open("2");
        assertTrue(host.run("show").contains("tip: text 提示：您可通过【应用详情】查看此应用的更多信息。"));
        assertTrue(host.run("click details").contains("form opened: bos_devp_bizappdetails {\"appid\":\"a1\"}"));
        // The user command without "admin" switches to a non-admin user, which changes both the
        // enable tip and the disable tip.
        host.run("user 8 bob");
        open("1");
        assertTrue(host.run("show").contains("tip: text 提示：应用启用后，请联系管理员进行【权限授权】。"));
        open("2");
        // For a non-admin the message control is hidden when disabling and only the admin-only tip
        // remains.
        assertFalse(host.view().isVisible("message"));
        assertTrue(host.run("show").contains("tip: text 提示：仅允许管理员进行禁用应用的操作。"));
    }
}
