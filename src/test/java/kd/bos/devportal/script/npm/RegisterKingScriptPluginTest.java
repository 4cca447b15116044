/*
 * Tests the registration form. OK creates an ide_pluginscript record whose source is an author
 * header followed by the page's template, fills in its type, unit, ISV and compiled form, and
 * opens the editor on it. Validation refuses a class path already taken, a number containing
 * characters other than letters, digits and underscore, and a name already in use.
 */
package kd.bos.devportal.script.npm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

class RegisterKingScriptPluginTest {
    private final Host host = ScriptFixture.host();

    @Test
    void registersScriptFromPageTemplateAndOpensEditorOnIt() {
        String out = ScriptFixture.register(host);
        DynamicObject script = ScriptFixture.script(host, ScriptFixture.CLASS_NAME);
        String source = script.getString("txt_scriptcontext_tag");
        assertTrue(source.startsWith("/**\n * @author alice\n") && source.endsWith(" */\n" + ScriptFixture.TEMPLATE), source);
        assertEquals("2", script.getString("cbox_script_type"));
        // u1 comes from the unitrelform record that ties form f1 to unit u1.
        assertEquals("u1", script.getString("bizunitid"));
        assertEquals("myisv", script.getString("isv"));
        assertTrue(script.getString("txt_scriptcompile_tag").startsWith("default:"));
        // The editor opens in edit mode on the new record's key, and the returned plugin info
        // carries its class name and the enabled flag.
        assertTrue(out.contains("form opened: ide_register_ts_plugin {\"isEdit\":\"isEdit\",\"bizscriptid\":\"" + script.getPkValue()), out);
        assertTrue(out.contains("\"ClassName\":\"" + ScriptFixture.CLASS_NAME + "\"") && out.contains("\"Enabled\":true"), out);
        assertEquals(source, host.view().getModel().getValue("kingscripteditap"));
    }

    @Test
    void refusesTakenClassPathAndBadNumber() {
        ScriptFixture.register(host);
        host.run("open bos_devp_registerscript {\"bizappid\":\"app1\",\"bizpagenumber\":\"demo_bill\"}");
        // "myscript" differs from "MyScript" only in case yet yields the same class path, so the
        // path check fails first.
        host.run("set scriptnumber \"myscript\"");
        host.run("set scriptname \"Again\"");
        assertEquals("tip: 脚本路径" + ScriptFixture.CLASS_NAME + "已存在。\n", host.run("click ok"));
        host.run("set scriptnumber \"my-script\"");
        assertEquals("tip: 脚本编码只能以字母、数字和下划线组成。\n", host.run("click ok"));
        // "other" passes the path and number checks, so the name "My script", already used, is
        // what fails.
        host.run("set scriptnumber \"other\"");
        host.run("set scriptname \"My script\"");
        assertEquals("tip: 脚本名称已存在。\n", host.run("click ok"));
    }
}
