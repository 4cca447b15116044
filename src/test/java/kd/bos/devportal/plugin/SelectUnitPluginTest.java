/*
 * Exercises the unit-selection form against three seeded apps that share one packet list but
 * differ in devType. The tests check which packets each app lists, which row OK returns, and the
 * tips shown for an empty list. Each test gets a fresh Host filled by seed, so the open commands
 * can name apps a0, a1 and a2 directly.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class SelectUnitPluginTest {
    /**
     * Four packets: one with no type and three with types "0", "1" and "3". By the assertions
     * below, devType 0 yields two rows with u2 second, devType 2 yields u3 and u4 as its first
     * rows, and devType 1 yields none.
     */
    private static final String PACKETS = "\"appFunctionPackets\":[{\"id\":\"u1\",\"number\":\"n1\",\"name\":\"一\"},"
            + "{\"id\":\"u2\",\"number\":\"n2\",\"name\":\"二\",\"type\":\"0\",\"description\":\"第二\"},"
            + "{\"id\":\"u3\",\"number\":\"n3\",\"name\":\"三\",\"type\":\"1\"},{\"id\":\"u4\",\"number\":\"n4\",\"name\":\"四\",\"type\":\"3\"}]";
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        host.run("meta app {\"id\":\"a0\",\"devType\":\"0\"," + PACKETS + "}");
        host.run("meta app {\"id\":\"a2\",\"devType\":\"2\"," + PACKETS + "}");
        host.run("meta app {\"id\":\"a1\",\"devType\":\"1\"," + PACKETS + "}");
    }

    @Test
    void listsTheUnitsOfTheDevTypeAndReturnsTheFocusedOne() {
        // The objectid uses the same "id,unit,app" form that the list's id column holds. That is
        // why OK returns u2 without any row being clicked.
        host.run("open bos_devportal_selectunit {\"appid\":\"a0\",\"runtime\":false,\"objectid\":\"u2,unit,a0\"}");
        assertEquals(2, host.view().getModel().getEntryRowCount("infolist"));
        assertEquals("第二", host.view().getModel().getValue("remark", 1));
        String out = host.run("click btnok");
        assertTrue(out.contains("{\"nodename\":\"二\",\"nodenumber\":\"n2\",\"appid\":\"a0\",\"nodeid\":\"u2\"}"), out);
        // Opening a second form replaces the current view, so the reads that follow come from the
        // a2 list.
        host.run("open bos_devportal_selectunit {\"appid\":\"a2\",\"runtime\":false}");
        assertEquals("u3,unit,a2", host.view().getModel().getValue("id", 0));
        assertEquals("u4,unit,a2", host.view().getModel().getValue("id", 1));
    }

    @Test
    void anEmptyListShowsTipsAndOkAsksForARow() {
        // With no matching rows, the open prints a tip after the form-opened line instead of
        // failing.
        assertEquals("form opened: bos_devportal_selectunit {\"appid\":\"a1\",\"runtime\":false}\ntip: 没有相应的列表数据。\n",
                host.run("open bos_devportal_selectunit {\"appid\":\"a1\",\"runtime\":false}"));
        // OK with nothing selected only asks for a row and does not close the form.
        assertEquals("tip: 请选择一行数据。\n", host.run("click btnok"));
    }
}
