/*
 * Tests the app-hierarchy dialog bos_devp_apphierarchy opened on app a2. Its tree nests apps by
 * parentid from a2's root ancestor down to a2's descendants. Confirm or a double click on an app
 * node returns that node's id as bizpageid and bizappid, together with the cloud id from the app's
 * metadata.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class BizAPPHierarchyPluginTest {
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        host.run("data bos_devportal_bizapp {\"id\":\"a1\",\"number\":\"base\",\"name\":\"基础\",\"parentid\":\"\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"a2\",\"number\":\"ext1\",\"name\":\"扩展一\",\"parentid\":\"a1\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"a3\",\"number\":\"ext2\",\"name\":\"扩展二\",\"parentid\":\"a2\"}");
        // a5 shares parent a1 with a2; the tree assertion checks only the chain a1, a2, a3 in that
        // nesting.
        host.run("data bos_devportal_bizapp {\"id\":\"a5\",\"number\":\"side\",\"name\":\"旁支\",\"parentid\":\"a1\"}");
        host.run("meta app {\"id\":\"a2\",\"bizCloudID\":\"c1\"}");
        host.run("meta app {\"id\":\"a3\",\"bizCloudID\":\"c3\"}");
        // Each test starts with the dialog open on a2, which is also the preselected node that
        // confirm returns.
        host.run("open bos_devp_apphierarchy {\"bizappid\":\"a2\"}");
    }

    @Test
    void showsAncestorsAndDescendantsAndReturnsTheChosenApp() {
        assertTrue(host.run("show").contains("tree\n    a1 \"基础(base)\"\n      a2 \"扩展一(ext1)\"\n        a3 \"扩展二(ext2)\"\n"));
        assertTrue(host.run("click confirm").contains("returned to parent: {\"bizpageid\":\"a2\",\"bizappid\":\"a2\",\"bizcloudid\":\"c1\"}"));
        host.run("open bos_devp_apphierarchy {\"bizappid\":\"a2\"}");
        assertTrue(host.run("dblnode treeviewap a3").contains("{\"bizpageid\":\"a3\",\"bizappid\":\"a3\",\"bizcloudid\":\"c3\"}"));
    }

    @Test
    void aNodeThatIsNoAppReturnsOnlyThePageWithATip() {
        // zz is not an app row, so confirm shows a tip, returns only bizpageid and still closes
        // the dialog.
        host.run("node treeviewap zz");
        assertEquals("tip: 页面不在开发者门户中。\nreturned to parent: {\"bizpageid\":\"zz\"}\nform closed: bos_devp_apphierarchy\n",
                host.run("click confirm"));
    }
}
