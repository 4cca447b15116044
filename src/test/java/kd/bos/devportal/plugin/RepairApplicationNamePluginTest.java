/*
 * Tests the repair form. One button fills blank app names from app metadata, and another fills
 * blank form names from form metadata. A third rebuilds one form's runtime metadata five times at
 * once and lists the errors.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class RepairApplicationNamePluginTest {
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        // App a1 has a blank name. App a2 already has a name that differs from its metadata, and
        // form f1 has no name.
        host.run("data bos_devportal_bizapp {\"id\":\"a1\",\"number\":\"app1\",\"name\":\"\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"a2\",\"number\":\"app2\",\"name\":\"已有\"}");
        host.run("meta app {\"id\":\"a1\",\"number\":\"app1\",\"name\":\"应用一\"}");
        host.run("meta app {\"id\":\"a2\",\"number\":\"app2\",\"name\":\"元数据名\"}");
        host.run("data bos_formmeta {\"id\":\"f1\",\"number\":\"kd_order\"}");
        host.run("meta form {\"id\":\"f1\",\"number\":\"kd_order\",\"name\":\"订单\",\"modelType\":\"BillFormModel\"}");
        host.run("open bos_devp_repairappname");
    }

    @Test
    void fillsBlankAppAndFormNamesFromTheirMetadata() {
        // Only the blank name is filled; a2 keeps its stored name.
        assertEquals("success: 修复成功\n", host.run("click repair"));
        assertEquals("应用一", host.store().get("bos_devportal_bizapp", "a1").getString("name"));
        assertEquals("已有", host.store().get("bos_devportal_bizapp", "a2").getString("name"));
        assertEquals("success: 修复成功\n", host.run("click repairform"));
        assertEquals("订单", host.store().get("bos_formmeta", "f1").getString("name"));
        // With nothing left blank, a second repair prints nothing.
        assertEquals("", host.run("click repair"));
    }

    @Test
    void rebuildsAFormFiveTimesConcurrentlyAndShowsTheErrors() {
        // The rebuild needs a metadata number.
        assertEquals("tip: 元数据编码不能为空\n", host.run("click concurentrebuild"));
        host.run("set rebnumber \"kd_order\"");
        // A known number yields an empty error list and leaves runtime metadata for f1.
        assertTrue(host.run("click concurentrebuild").endsWith("tip: 重建结果：[]\n"));
        assertNotNull(host.metadata().get("runtime", "f1"));
        host.run("set rebnumber \"nosuch\"");
        // An unknown number fails in each of the five rebuilds, giving five identical messages.
        assertEquals("tip: 重建结果：[" + String.join(",", java.util.Collections.nCopies(5, "\"No design metadata nosuch\"")) + "]\n",
                host.run("click concurentrebuild"));
    }
}
