/*
 * Tests the dialog that moves a form to another function packet of its app. App `a1` of the
 * current ISV `kdtest` has packets `u1` and `u2`, and forms `f1` and `f2` both sit in `u1`. App
 * `a9` belongs to ISV `other`. One test picks a new packet in a selector and confirms, so that
 * `f1`'s relation row is updated and the move is returned to the parent. Another test checks the
 * refusals.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;

class BizMovePagePluginTest {
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        host.run("isv kdtest");
        host.run("meta app {\"id\":\"a1\",\"bizCloudID\":\"c1\",\"isv\":\"kdtest\",\"devType\":\"0\",\"appFunctionPackets\":["
                + "{\"id\":\"u1\",\"number\":\"unit1\",\"name\":\"分组一\"},{\"id\":\"u2\",\"number\":\"unit2\",\"name\":\"分组二\"}]}");
        host.run("meta app {\"id\":\"a9\",\"bizCloudID\":\"c2\",\"isv\":\"other\",\"devType\":\"0\",\"appFunctionPackets\":[{\"id\":\"u9\",\"name\":\"九\"}]}");
        host.run("data bos_devportal_unitrelform {\"bizapp\":\"a1\",\"bizunit\":\"u1\",\"form\":\"f1\"}");
        host.run("data bos_devportal_unitrelform {\"bizapp\":\"a1\",\"bizunit\":\"u1\",\"form\":\"f2\"}");
    }

    /**
     * Reads the stored packet-to-form relation rows for one form.
     */
    private List<DynamicObject> relations(String form) {
        return host.store().find("bos_devportal_unitrelform", new QFilter[] {new QFilter("form", "=", form)}, null);
    }

    @Test
    void movesThePageToTheUnitPickedInTheSelector() {
        host.run("open bos_devp_movepage {\"bizappid\":\"a1\",\"bizunitid\":\"u1\",\"bizformid\":\"f1\"}");
        // The packet name is filled from the passed `bizunitid` `u1`.
        assertEquals("分组一", host.view().getModel().getValue("bizunitname"));
        assertTrue(host.run("click bizunitname").contains("form opened: bos_devportal_selectunit {\"appid\":\"a1\",\"runtime\":false}"));
        // Row 1 of the selector's list is packet `u2`.
        host.run("row infolist 1");
        host.run("click btnok");
        assertEquals("u2", host.view().getModel().getValue("bizunitid"));
        // The second `btnok` is the move dialog's own. It returns the page, app, cloud and new
        // packet ids.
        String out = host.run("click btnok");
        assertTrue(out.contains("{\"bizpageid\":\"f1\",\"bizappid\":\"a1\",\"bizcloudId\":\"c1\",\"bizunitid\":\"u2\"}"), out);
        // Still one row for `f1`, so the relation is moved, not copied.
        assertEquals(1, relations("f1").size());
        assertEquals("u2", relations("f1").get(0).getString("bizunit"));
        // The other form in `u1` is left untouched.
        assertEquals("u1", relations("f2").get(0).getString("bizunit"));
    }

    @Test
    void refusesAnAppOfAnotherDeveloperAndAnEmptyChoice() {
        host.run("open bos_devp_movepage {\"bizappid\":\"a9\",\"bizunitid\":\"u9\",\"bizformid\":\"f1\"}");
        // `a9` belongs to ISV `other`, not the current `kdtest`.
        assertEquals("tip: 当前开发商没有该资源的开发权限。\n", host.run("click btnok"));
        assertEquals("u1", relations("f1").get(0).getString("bizunit"));
        host.run("click bizunitname");
        // Resetting in the selector clears the chosen packet, so confirming has no target.
        host.run("click btnreset");
        assertEquals("tip: 请选择移动位置。\n", host.run("click btnok"));
    }
}
