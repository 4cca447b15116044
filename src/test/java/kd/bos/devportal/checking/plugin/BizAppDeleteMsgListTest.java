/*
 * Opens the app-deletion message form with a deletemsg parameter that groups the failed items by
 * kind. The test checks that each item becomes one entry row with a type label and a message, with
 * unit tests first, then pages, then scripts, and order kept within each group.
 */
package kd.bos.devportal.checking.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class BizAppDeleteMsgListTest {
    private final Host host = new Host();

    @Test
    void listsEveryItemThatCouldNotBeDeletedUnitTestsThenPagesThenScripts() {
        host.run("open bos_devp_appdeletemsg {\"deletemsg\":{\"unittest\":[\"ut_login\"],\"page\":[\"demo_bill\",\"demo_list\"],"
                + "\"script\":[\"demo_ts\"]}}");

        // One unit test, two pages and one script give four rows.
        assertEquals(4, host.view().getModel().getEntryRowCount("entryentity"));
        String[][] expected = {{"单元测试", "单元测试ut_login删除失败。"}, {"表单", "表单“demo_bill”删除失败。"},
                {"表单", "表单“demo_list”删除失败。"}, {"脚本", "脚本demo_ts删除失败。"}};
        for (int row = 0; row < expected.length; row++) {
            assertEquals(expected[row][0], host.view().getModel().getValue("type", row));
            assertEquals(expected[row][1], host.view().getModel().getValue("msg", row));
        }
    }
}
