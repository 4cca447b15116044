/*
 * Drives the script-moving dialog through the stub host. Each test first stores script s1,
 * numbered mover, in app app1 and unit u1, then opens bos_devp_scriptmoving on it. It then sets
 * fields, clicks controls and answers child forms through host commands, and checks the printed
 * output and the stored record. The first test follows a move to a unit of app2; the second checks
 * the two refusals and that the record stays in place.
 */
package kd.bos.devportal.script.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.script.npm.ScriptFixture;
import kd.bos.stub.Host;

class ScriptMovingPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host from the fixture
     * and shares no data with the others.
     */
    private final Host host = ScriptFixture.host();

    @BeforeEach
    void openDialog() {
        host.run("data ide_pluginscript {\"id\":\"s1\",\"txt_scriptnumber\":\"mover\",\"bizappid\":\"app1\",\"bizunitid\":\"u1\"}");
        host.run("open bos_devp_scriptmoving {\"scriptid\":\"s1\",\"bizappid\":\"app1\",\"bizunitid\":\"u1\"}");
    }

    @Test
    void movesScriptToAUnitOfAnotherAppAndReturnsTheNewPlace() {
        // The dialog opens showing the script's current unit, u1, by its name.
        assertEquals("Unit One", host.view().getModel().getValue("bizunit"));
        host.run("set bizapp \"app2\"");
        // Choosing another app clears the unit field, which then reads as a single space.
        assertEquals(" ", host.view().getModel().getValue("bizunit"));
        // Clicking the unit field opens the unit picker for the newly chosen app, app2.
        assertEquals("form opened: bos_devportal_selectunit {\"appid\":\"app2\",\"runtime\":false}\n", host.run("click bizunit"));
        host.run("return {\"nodeid\":\"u3\",\"nodename\":\"Unit Three\",\"appid\":\"app2\"}");
        // Confirm hands the new place back to the parent, including app2's cloud c2, and only then
        // closes the dialog.
        assertEquals("returned to parent: {\"bizpageid\":\"s1\",\"bizappid\":\"app2\",\"bizcloudid\":\"c2\",\"bizunitid\":\"u3\"}\n"
                + "form closed: bos_devp_scriptmoving\n", host.run("click confirm"));
        DynamicObject script = host.store().get("ide_pluginscript", "s1");
        // The stored class path is rebuilt for the target app as @cosmic, the cloud, the app and
        // the number, here other_cloud, otherapp and mover.ts.
        assertEquals("app2 u3 @cosmic/other_cloud/otherapp/mover.ts",
                script.get("bizappid") + " " + script.get("bizunitid") + " " + script.get("classname"));
    }

    @Test
    void needsAUnitAndTheDevelopersApp() {
        host.run("set bizapp \"app2\"");
        // The unit is still blank after the app change, so confirm is refused with a tip that the
        // function group cannot be empty.
        assertEquals("tip: 功能分组不能为空。\n", host.run("click confirm"));
        // Rewriting app1's metadata with another ISV leaves the current developer without rights
        // on it, so the later confirm is refused.
        host.run("meta app {\"id\":\"app1\",\"number\":\"DemoApp\",\"bizCloudID\":\"c1\",\"isv\":\"otherisv\"}");
        host.run("set bizapp \"app1\"");
        host.run("click bizunit");
        host.run("return {\"nodeid\":\"u1\",\"nodename\":\"Unit One\",\"appid\":\"app1\"}");
        assertEquals("tip: 当前开发商没有该资源的开发权限。\n", host.run("click confirm"));
        // Neither refused confirm changed the stored app or unit.
        assertEquals("app1 u1", host.store().get("ide_pluginscript", "s1").get("bizappid") + " " + host.store().get("ide_pluginscript", "s1").get("bizunitid"));
    }
}
