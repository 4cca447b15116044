/*
 * Tests the field-selection dialog over an entity's metadata. The tree shows header fields or
 * entry fields depending on the key parameter, and checking tree nodes rebuilds the ftargetprops
 * grid. Removing a grid row unchecks its tree node, and btnok returns the entry id and the chosen
 * field names and ids to the parent.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;
import kd.bos.stub.Host;

class FieldSelectPluginTest {
    private final Host host = new Host();

    @BeforeEach
    void storeEntity() {
        // Entity 1ORDER has three header fields, a tree entry t1, and an entry e1 holding one
        // field, qty.
        host.run("meta entity {\"id\":\"1ORDER\",\"key\":\"demo_order\",\"name\":\"订单\",\"items\":[{\"id\":\"f1\",\"key\":\"billno\",\"name\":\"单号\"},"
                + "{\"id\":\"f2\",\"key\":\"cust\",\"name\":\"客户\"},{\"id\":\"f3\",\"key\":\"date\",\"name\":\"日期\"},"
                + "{\"id\":\"t1\",\"key\":\"tree\",\"name\":\"树\",\"type\":\"treeentry\"},"
                + "{\"id\":\"e1\",\"key\":\"entry\",\"name\":\"明细\",\"type\":\"entry\",\"items\":[{\"id\":\"e1f1\",\"key\":\"qty\",\"name\":\"数量\"}]}]}");
    }

    private List<Object> gridIds() {
        // Reads the ftid column of each grid row.
        return host.view().getModel().getEntryEntity("ftargetprops").stream().map(r -> r.get("ftid")).collect(Collectors.toList());
    }

    private List<String> checked() {
        // Returns the ids of the nodes checked in FieldTree.
        return ((TreeView) host.view().getControl("FieldTree")).getTreeState().getCheckedNodeIds();
    }

    @Test
    void picksHeaderFieldsStartingFromTheEarlierChoice() {
        // The preset value names f1 and the unknown id gone; only f1 reaches the grid and the
        // tree.
        host.run("open bos_devp_fieldselect {\"metadataid\":\"1ORDER\",\"key\":\"bill\",\"value\":[{\"fieldid\":\"f1\"},{\"fieldid\":\"gone\"}]}");
        assertEquals(List.of("f1"), gridIds());
        assertEquals(List.of("f1"), checked());
        // Each check command sets the full checked list, so dropping f2 from it removes its grid
        // row.
        host.run("check FieldTree f1,f2,f3");
        assertEquals(List.of("f1", "f2", "f3"), gridIds());
        host.run("check FieldTree f1,f3");
        assertEquals(List.of("f1", "f3"), gridIds());
        String out = host.run("click btnok");
        // Header fields return an empty entryentityid.
        assertTrue(out.contains("returned to parent: {\"entryentityid\":\"\",\"listfields\":[{\"fieldname\":\"单号\",\"fieldid\":\"f1\"},"
                + "{\"fieldname\":\"日期\",\"fieldid\":\"f3\"}]}"), out);
    }

    @Test
    void picksEntryFieldsAndRemovesRowsFromGridAndTree() {
        host.run("open bos_devp_fieldselect {\"metadataid\":\"1ORDER\",\"key\":\"entry\"}");
        assertTrue(host.run("show").contains("1ORDER \"订单\"\n      e1 \"明细\"\n        e1f1 \"数量\"\n"));
        // The entry node e1 is checked, but only its field becomes a grid row.
        host.run("check FieldTree e1,e1f1");
        assertEquals(List.of("e1f1"), gridIds());
        // Nothing is selected in the grid, so remove is refused.
        assertEquals("tip: 请选择要移除的行。\n", host.run("click btnremove"));
        // Double-clicking row 0 removes e1f1 from the grid and unchecks it, leaving e1 checked.
        host.run("dblrow ftargetprops 0");
        assertEquals(List.of(), gridIds());
        assertEquals(List.of("e1"), checked());
        host.run("check FieldTree e1,e1f1");
        assertTrue(host.run("click btnok").contains("{\"entryentityid\":\"e1\",\"listfields\":[{\"fieldname\":\"数量\",\"fieldid\":\"e1f1\"}]}"));
    }
}
