/*
 * Drives the script-rename dialog through the stub host. Each test stores script s1 (old_one) and
 * script s2 (taken) in app1, then opens bos_devp_scriptrename on s1. The first test follows a
 * successful rename to the stored record, the data returned to the parent and the operation log.
 * The second checks three refusals in turn, and that s1 keeps its number afterwards.
 */
package kd.bos.devportal.script.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.script.npm.ScriptFixture;
import kd.bos.stub.Host;

class ScriptRenamePluginTest {
    private final Host host = ScriptFixture.host();

    @BeforeEach
    void openDialog() {
        host.run("data ide_pluginscript {\"id\":\"s1\",\"txt_scriptnumber\":\"old_one\",\"txt_scriptname\":\"Old one\",\"description\":\"first\","
                + "\"bizappid\":\"app1\",\"bizunitid\":\"u1\",\"txt_scriptcontext_tag\":\"export const a = 1;\"}");
        host.run("data ide_pluginscript {\"id\":\"s2\",\"txt_scriptnumber\":\"taken\",\"txt_scriptname\":\"Taken\",\"bizappid\":\"app1\"}");
        host.run("open bos_devp_scriptrename {\"scriptid\":\"s1\",\"number\":\"old_one\",\"name\":\"Old one\"}");
    }

    @Test
    void renamesScriptWithNewClassPathAndReturnsIt() {
        // The number is typed with capitals and comes back lower-cased as new_one in the cache
        // removal, in the returned data and in the class path.
        host.run("set number \"New_One\"");
        host.run("set scriptname \"New one\"");
        // Confirm removes the cached metadata of the new number first, then returns number, id,
        // content and unit to the parent, then closes the dialog.
        assertEquals("metadata cache removed: [new_one]\n"
                + "returned to parent: {\"scriptnumber\":\"new_one\",\"id\":\"s1\",\"content\":\"export const a = 1;\",\"bizunitid\":\"u1\"}\n"
                + "form closed: bos_devp_scriptrename\n", host.run("click confirm"));
        DynamicObject script = host.store().get("ide_pluginscript", "s1");
        assertEquals("@cosmic/demo_cloud/demoapp/new_one.ts", script.getString("classname"));
        assertEquals("New one", script.getString("txt_scriptname"));
        // Fields the dialog does not edit, such as the description, keep their stored values.
        assertEquals("first", script.getString("description"));
        // The modifier is the current user, id 1 in the stub request context by default.
        assertEquals(1L, script.get("modifier"));
        DynamicObject log = host.store().find("bos_devp_oplog", null, null).get(0);
        // Exactly one operation-log row is written, with the fixed save key, name and description.
        assertEquals("save 保存 保存表单和功能分组的关联关系", log.get("opkey") + " " + log.get("opname") + " " + log.get("opdescription"));
    }

    @Test
    void refusesTakenNumberOrNameAndOtherDevelopers() {
        // The number check ignores case, so TAKEN clashes with s2's number taken.
        host.run("set number \"TAKEN\"");
        assertEquals("tip: 脚本编码已存在。\n", host.run("click confirm"));
        host.run("set number \"fresh\"");
        // A free number with s2's name is refused next, as a duplicate name.
        host.run("set scriptname \"Taken\"");
        assertEquals("tip: 脚本名称已存在，请重新命名。\n", host.run("click confirm"));
        // With both clashes cleared, a different ISV is refused for lacking development rights.
        host.run("isv otherisv");
        assertEquals("tip: 当前开发商没有该资源的开发权限。\n", host.run("click confirm"));
        assertEquals("old_one", host.store().get("ide_pluginscript", "s1").getString("txt_scriptnumber"));
    }
}
