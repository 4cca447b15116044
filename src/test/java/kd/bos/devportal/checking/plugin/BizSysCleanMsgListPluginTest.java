/*
 * Opens the clean-message form with the ids of apps and forms that stayed, and checks one row per
 * id with its number and a reason. The reason depends on the other records in the store, so the
 * apps and forms are seeded before the form opens.
 */
package kd.bos.devportal.checking.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class BizSysCleanMsgListPluginTest {
    private final Host host = new Host();

    @Test
    void givesEachAppAndFormThatStayedItsReason() {
        host.run("data bos_devportal_bizapp {\"id\":\"app1\",\"number\":\"demo_app\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"app2\",\"number\":\"child_a\",\"parentid\":\"app1\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"app3\",\"number\":\"lonely_app\"}");
        host.run("data bos_formmeta {\"id\":\"form1\",\"number\":\"demo_bill\"}");
        host.run("data bos_formmeta {\"id\":\"form2\",\"number\":\"demo_bill_ext1\",\"parentid\":\"form1\"}");
        host.run("data bos_formmeta {\"id\":\"form3\",\"number\":\"demo_bill_ext2\",\"parentid\":\"form1\"}");

        // app1 has a child (app2), so its message ends with child_a; app3 has none and gets the
        // resources message; form1 has two forms naming it as parent, so their numbers are joined
        // by commas in store order.
        host.run("open bos_devp_cleanmsg {\"cleanmsg\":{\"apparray\":[\"app1\",\"app3\"],\"formarray\":[\"form1\"]}}");

        String[][] expected = {{"demo_app", "因应用存在依赖，删除失败。child_a"}, {"lonely_app", "应用下存在资源，无法删除。"},
                {"demo_bill", "表单存在依赖，删除失败，请先删除依赖表单。demo_bill_ext1,demo_bill_ext2"}};
        assertEquals(3, host.view().getModel().getEntryRowCount("entryentity"));
        for (int row = 0; row < expected.length; row++) {
            assertEquals(expected[row][0], host.view().getModel().getValue("obj", row));
            assertEquals(expected[row][1], String.valueOf(host.view().getModel().getValue("msg", row)));
        }
    }
}
