/*
 * Checks the list's cloud/app tree and its cards with two forms imported: sal_order under Sales in
 * cloud Supply, and gl_account under Ledger in cloud Finance. Covers node filters, keyword search,
 * sorting, the empty state and the cloud search.
 */
package kd.bos.devportal.bizobjext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Host;

class MyBizObjExtListTest {
    private final Host host = new Host();

    @BeforeEach
    void importTwoForms() {
        host.run("user 1 admin admin");
        host.run("isv dev");
        // This bos_user row supplies the name Admin shown in the modifier column.
        host.run("data bos_user {\"id\":1,\"number\":\"admin\",\"name\":\"Admin\"}");
        host.run("data bos_devportal_bizcloud {\"id\":\"c1\",\"number\":\"scm\",\"name\":\"Supply\"}");
        host.run("data bos_devportal_bizcloud {\"id\":\"c2\",\"number\":\"fi\",\"name\":\"Finance\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"a1\",\"number\":\"sal\",\"name\":\"Sales\",\"bizcloud\":\"c1\",\"type\":\"0\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"a2\",\"number\":\"gl\",\"name\":\"Ledger\",\"bizcloud\":\"c2\",\"type\":\"0\"}");
        host.run("data bos_formmeta {\"id\":\"f1\",\"number\":\"sal_order\",\"name\":\"Sales order\",\"modeltype\":\"BillFormModel\",\"bizappid\":\"a1\",\"basedatafield\":\"f1\"}");
        host.run("data bos_formmeta {\"id\":\"f2\",\"number\":\"gl_account\",\"name\":\"Account\",\"modeltype\":\"BaseFormModel\",\"bizappid\":\"a2\",\"basedatafield\":\"f2\"}");
        host.run("open bos_devp_bizobjextlist");
        host.run("click gotoimportobj");
        host.run("return [\"f1\"]");
        host.run("click gotoimportobj");
        host.run("return [\"f2\"]");
    }

    /**
     * Reads the entry from the current view, so the result reflects the latest filter or sort.
     */
    private DynamicObjectCollection cards() {
        return host.view().getModel().getEntryEntity("entryentity");
    }

    @Test
    void showsTreeAndCardsFilteredByNodeSearchAndSorted() {
        // Reopening the list loads the cards from stored data rather than from the import steps.
        host.run("close");
        host.run("open bos_devp_bizobjextlist");
        String page = host.run("show");
        assertTrue(page.contains("cloud_c1 \"Supply\"\n        app_a1 \"Sales\"") && page.contains("cloud_c2 \"Finance\""), page);
        assertEquals(2, cards().size());
        assertEquals("Supply/Sales", cards().get(0).getString("bizcloudappname"));
        assertEquals("Sales order(sal_order)", cards().get(0).getString("cardname"));
        assertEquals("Admin", cards().get(0).getString("modifier"));
        // Row 0 hides its state fields and its publish, refresh and test buttons.
        assertTrue(page.contains("[0] hidden [billstate, havereleased, publishbutton, refreshbutton, testbutton, tobereleased, tobetested]"), page);

        // Node app_a2 limits the cards to gl_account, whose BaseFormModel is shown under its
        // model-type name.
        host.run("node treeviewap app_a2");
        assertEquals(1, cards().size());
        assertEquals("基础资料", cards().get(0).getString("modeltypename"));

        // Node 0 clears the tree filter, and the search then matches "order" in the number field
        // only.
        host.run("node treeviewap 0");
        host.run("search search order [\"number\"]");
        assertEquals(1, cards().size());
        assertEquals("sal_order", cards().get(0).getString("Fnumber"));

        // An empty search clears the filter so both cards are sorted; by modeltypeorder the
        // BaseFormModel card comes first.
        host.run("search search");
        host.run("set orderbyfield \"modeltypeorder\"");
        assertEquals("BaseFormModel", cards().get(0).getString("modeltype"));
    }

    @Test
    void searchWithoutHitsShowsNoDataAndCloudSearchFiltersTree() {
        // No card matches, so showcards is hidden and nodata is shown.
        host.run("search search nothing");
        assertFalse(host.view().isVisible("showcards"));
        assertTrue(host.view().isVisible("nodata"));

        // Searching clouds for "Ledg" keeps app a2 and drops cloud c1 from the tree.
        host.run("search searchcloud Ledg");
        String tree = host.run("show");
        assertTrue(tree.contains("app_a2 \"Ledger\"") && !tree.contains("cloud_c1"), tree);
    }
}
