/*
 * Checks the config the script form sends when the code editor asks for it through
 * getCodeEditorConfig: script path, code and the editEnable and debugEnable flags. Editing depends
 * on the current ISV and on the data lock held by the user who first opened the script; debugging
 * is off only in the locked case. A script that has compiled output but no source is refused
 * before the form opens.
 */
package kd.bos.devportal.script.npm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class KingScriptConfigPluginTest {
    private final Host host = ScriptFixture.host();

    @Test
    void sendsEditorConfigOfTheOpenedScript() {
        ScriptFixture.register(host);
        String out = host.run("action kingscripteditap getCodeEditorConfig {}");
        // The config arrives as a setCodeEditorConfig call on the editor control. Its first
        // argument is a JSON object that starts with scriptPath.
        assertTrue(out.startsWith("control method: kingscripteditap.setCodeEditorConfig [[{\"scriptPath\":\"" + ScriptFixture.CLASS_NAME), out);
        assertTrue(out.contains("\"editEnable\":true") && out.contains("\"debugEnable\":true") && out.contains("\"scriptCode\":\"MyScript\""), out);
    }

    @Test
    void anotherIsvOrALockedScriptOpensReadOnly() {
        ScriptFixture.register(host);
        // The registering user asks for the config here before anyone else opens the script; the
        // later error names that user as the lock holder.
        host.run("action kingscripteditap getCodeEditorConfig {}");
        Object id = ScriptFixture.script(host, ScriptFixture.CLASS_NAME).getPkValue();
        // Under another ISV, editing is off but debugging stays on, and the form's inputs and
        // buttons are all disabled.
        host.run("isv otherisv");
        host.run("open ide_register_ts_plugin {\"bizscriptid\":\"" + id + "\",\"bizappid\":\"app1\"}");
        String out = host.run("action kingscripteditap getCodeEditorConfig {}");
        assertTrue(out.contains("\"editEnable\":false") && out.contains("\"debugEnable\":true"), out);
        assertTrue(host.run("show").contains("disabled: [scriptnumber, scriptname, description, kingscripteditap, save, ok"));
        host.run("isv myisv");
        // Back under the owning ISV but as a second user, both flags are false and an error names
        // the user who holds the lock.
        host.run("user 2 bob");
        host.run("open ide_register_ts_plugin {\"bizscriptid\":\"" + id + "\",\"bizappid\":\"app1\"}");
        out = host.run("action kingscripteditap getCodeEditorConfig {}");
        assertTrue(out.startsWith("error: The data is locked by user alice.") && out.contains("\"editEnable\":false")
                && out.contains("\"debugEnable\":false"), out);
    }

    @Test
    void refusesToOpenADeployedScriptWithoutSource() {
        // Empty source with a non-empty compiled tag is the deployed case: the open is refused,
        // and view() is left null.
        host.run("data ide_pluginscript {\"id\":\"dep1\",\"txt_scriptcontext_tag\":\"\",\"txt_scriptcompile_tag\":\"default:abc\"}");
        String out = host.run("open ide_register_ts_plugin {\"bizscriptid\":\"dep1\"}");
        assertTrue(out.endsWith("form not opened: 脚本已部署，无法使用在线编辑器打开。\n"), out);
        assertEquals(null, host.view());
    }
}
