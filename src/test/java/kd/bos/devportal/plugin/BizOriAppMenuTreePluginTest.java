/*
 * Checks the tree of an app's original menus and the guard on its reset button. Two apps are
 * seeded as metadata, and the form opens on a1 while a2 is the current app. Each test gets a fresh
 * Host because JUnit builds a new instance per test.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class BizOriAppMenuTreePluginTest {
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        // Menu m3 names a1's masterId m0 as its parent, and m5 names zz, which matches neither a
        // menu nor the master id. App a2, seeded next, holds only m1.
        host.run("meta app {\"id\":\"a1\",\"masterId\":\"m0\",\"appMenus\":[{\"id\":\"m1\",\"name\":\"销售\",\"parentId\":\"\"},"
                + "{\"id\":\"m2\",\"name\":\"订单\",\"parentId\":\"m1\"},{\"id\":\"m3\",\"name\":\"报表\",\"parentId\":\"m0\"},"
                + "{\"id\":\"m4\",\"name\":\"明细\",\"parentId\":\"m2\"},{\"id\":\"m5\",\"name\":\"孤儿\",\"parentId\":\"zz\"}]}");
        host.run("meta app {\"id\":\"a2\",\"appMenus\":[{\"id\":\"m1\",\"name\":\"销售\"}]}");
        host.run("open bos_devp_oriappmenu {\"bizappid\":\"a1\",\"bizappname\":\"原应用\",\"currentAppId\":\"a2\"}");
    }

    @Test
    void showsTheMenusByLevelAndReturnsAMenuWhoseParentExists() {
        // m3 sits directly under the app because its parent is the master id, and m5 is left out
        // of the tree.
        assertTrue(host.run("show").endsWith("tree\n    a1 \"原应用\"\n      m1 \"销售\"\n        m2 \"订单\"\n          m4 \"明细\"\n      m3 \"报表\"\n"));
        host.run("node treeviewap m2");
        assertTrue(host.run("click reset").contains("returned to parent: {\"id\":\"m2\",\"text\":\"订单\",\"parentid\":\"m1\"}"));
    }

    @Test
    void refusesTheRootAndAMenuWhoseParentIsMissing() {
        // Nothing is selected yet, so the tree's root is refused. m4 is then refused because its
        // parent m2 is missing from a2's menus, while m2 passed in the other test since a2 has m1.
        assertEquals("tip: 请选择除根节点外的菜单进行重置。\n", host.run("click reset"));
        host.run("node treeviewap m4");
        assertEquals("tip: 所选菜单的父菜单不存在，请先重置父菜单。\n", host.run("click reset"));
    }
}
