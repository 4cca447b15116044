/*
 * Tests the page lock dialog. Flag false locks the page given by bizId, flag true unlocks the page
 * given by number, and only the user who holds a lock can release it. Every attempt shows a
 * message, returns SUCCESS to the parent and closes, so a refusal shows only in the message.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

class LockAppPluginTest {
    /**
     * Unlock finds the page by its form number rather than by id.
     */
    private static final String UNLOCK = "open bos_devp_lockapp {\"message\":\"解锁？\",\"flag\":true,\"type\":\"sys\",\"number\":\"kd_order\"}";
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        host.run("user 7 alice");
        // The app's functional group u1 supplies the unit name, the bizapp row supplies the app
        // number and name, and the form row supplies the page number and name.
        host.run("meta app {\"id\":\"a1\",\"appFunctionPackets\":[{\"id\":\"u1\",\"name\":\"分组一\"}]}");
        host.run("data bos_devportal_bizapp {\"id\":\"a1\",\"number\":\"app1\",\"name\":\"应用一\"}");
        host.run("data bos_formmeta {\"id\":\"f1\",\"number\":\"kd_order\",\"name\":\"订单\"}");
    }

    private List<DynamicObject> locks() {
        return host.store().find("bos_app_locking", null, null);
    }

    @Test
    void locksAPageAndOnlyItsHolderUnlocksIt() {
        host.run("open bos_devp_lockapp {\"message\":\"锁定？\",\"flag\":false,\"type\":\"sys\",\"bizId\":\"f1\",\"bizAppId\":\"a1\",\"bizUnitId\":\"u1\"}");
        assertEquals("message: 锁定成功\nreturned to parent: \"SUCCESS\"\nform closed: bos_devp_lockapp\n", host.run("click btnok"));
        DynamicObject lock = locks().get(0);
        // The lock row copies these names, plus the holder's user name, at lock time.
        assertEquals("kd_order|订单|分组一|app1|应用一|alice", String.join("|", lock.getString("formnumber"), lock.getString("formname"),
                lock.getString("unitname"), lock.getString("bizappnumber"), lock.getString("bizappname"), lock.getString("account")));
        host.run("user 8 bob");
        host.run(UNLOCK);
        // Another user's unlock is refused with the holder's name, and the lock stays.
        assertEquals("message: 该页面已被“alice”锁定。\nreturned to parent: \"SUCCESS\"\nform closed: bos_devp_lockapp\n", host.run("click btnok"));
        assertEquals(1, locks().size());
        host.run("user 7 alice");
        host.run(UNLOCK);
        assertEquals("message: 解锁成功\nreturned to parent: \"SUCCESS\"\nform closed: bos_devp_lockapp\n", host.run("click btnok"));
        assertEquals(0, locks().size());
        // Sorted by optime, the log holds the lock and the holder's unlock; the refused unlock
        // wrote no entry.
        List<DynamicObject> log = host.store().find("bos_devp_oplog", null, "optime");
        assertEquals(2, log.size());
        assertEquals("锁定成功", log.get(0).getString("opdescription"));
        assertEquals("解锁页面", log.get(1).getString("opname"));
    }
}
