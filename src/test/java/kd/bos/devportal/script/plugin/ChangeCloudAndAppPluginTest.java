/*
 * Tests the cloud-and-app picker. Opened with app1, it shows that app's name, and its bizapp field
 * opens the app tree F7. Returning app2 from the F7 sets the cloud id c2 taken from app2's
 * metadata, and OK sends app id, cloud id and app name back to the parent, then closes.
 */
package kd.bos.devportal.script.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.devportal.script.npm.ScriptFixture;
import kd.bos.stub.Host;

class ChangeCloudAndAppPluginTest {
    private final Host host = ScriptFixture.host();

    @Test
    void choosesAnAppAndReturnsItWithItsCloud() {
        host.run("open bos_devp_changecloudapp {\"bizappid\":\"app1\"}");
        assertEquals("Demo App", host.view().getModel().getValue("bizapp"));
        assertTrue(host.run("click bizapp").startsWith("form opened: bos_devp_apptreelistf7 {\"runtime\":false}"));
        host.run("return [{\"primaryKeyValue\":\"app2\",\"name\":\"Other App\"}]");
        assertEquals("c2", host.view().getModel().getValue("bizcloudid"));
        assertEquals("returned to parent: {\"bizappid\":\"app2\",\"bizcloudid\":\"c2\",\"bizappname\":\"Other App\"}\n"
                + "form closed: bos_devp_changecloudapp\n", host.run("click btnok"));
    }
}
