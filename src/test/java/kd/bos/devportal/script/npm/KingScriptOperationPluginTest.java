/*
 * Covers saving and the other toolbar actions of the script editor, which ScriptFixture.register
 * opens before each test. Save writes the editor source and description to the ide_pluginscript
 * record, and refreshes the compiled form only when compilation succeeds. Save is refused for some
 * ISVs, for a number already taken, and while a debug session holds the script; a save flagged as
 * a debug save still goes through. Export, the base-info toggle, the exit confirmation and OK are
 * checked in one sequence.
 */
package kd.bos.devportal.script.npm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

class KingScriptOperationPluginTest {
    /**
     * The backslash-n pairs are escapes inside a host command string, which the host turns into
     * newlines. That is why the assertions compare against SOURCE.replace("\\n", "\n").
     */
    private static final String SOURCE = "export class BillPlugin {\\n  afterBindData(e) { this.x = 1; }\\n}\\n";
    private final Host host = ScriptFixture.host();

    @BeforeEach
    void openScript() {
        ScriptFixture.register(host);
    }

    /**
     * Reads the record again on every call, so each assertion sees what the last save stored.
     */
    private DynamicObject script() {
        return ScriptFixture.script(host, ScriptFixture.CLASS_NAME);
    }

    @Test
    void savesNewSourceAndItsCompiledForm() {
        host.run("set kingscripteditap \"" + SOURCE + "\"");
        host.run("set description \"counts\"");
        // The editor's saveCodeEditorCont action saves like the save button and stores compiled
        // output with the "default:" prefix.
        assertEquals("success: 保存成功。\n", host.run("action kingscripteditap saveCodeEditorCont {}"));
        assertEquals(SOURCE.replace("\\n", "\n"), script().getString("txt_scriptcontext_tag"));
        assertEquals("counts", script().getString("description"));
        assertTrue(script().getString("txt_scriptcompile_tag").startsWith("default:"));
    }

    @Test
    void savesSourceThatDoesNotCompileWithAWarning() {
        // Taken before the failing save, so the test can show the compiled form is left unchanged.
        String compiled = script().getString("txt_scriptcompile_tag");
        host.run("set kingscripteditap \"export class BillPlugin {\\n  afterBindData(e) {\\n}\\n\"");
        assertEquals("tip: 编译失败，编译异常信息：" + ScriptFixture.CLASS_NAME + "(4): '{' is not closed\nsuccess: 保存成功。\n",
                host.run("click save"));
        assertTrue(script().getString("txt_scriptcontext_tag").endsWith("{\n}\n"));
        assertEquals(compiled, script().getString("txt_scriptcompile_tag"));
    }

    @Test
    void refusesSaveForBuiltInIsvOtherIsvTakenNumberAndWhileDebugged() {
        host.run("set kingscripteditap \"" + SOURCE + "\"");
        host.run("isv kingdee");
        assertEquals("tip: The current ISV disallows saving\n", host.run("click save"));
        host.run("isv otherisv");
        assertEquals("tip: 当前开发商没有该资源的开发权限。\n", host.run("click save"));
        host.run("isv myisv");
        // "billtpl" is the number of the seeded template record, so it counts as taken.
        host.run("set scriptnumber \"billtpl\"");
        assertEquals("tip: 脚本编码已存在。\n", host.run("click save"));
        host.run("set scriptnumber \"MyScript\"");
        // Preparing a debug session whose scriptPath is this script marks it as being debugged by
        // the current user, which blocks a plain save.
        host.run("action kingscripteditap sendCodeEditorDebugProtocol {\"id\":1,\"method\":\"Debugger.prepare\",\"debugId\":\""
                + host.view().getPageId() + "_d_9\",\"params\":{\"scriptPath\":\"" + ScriptFixture.CLASS_NAME + "\"}}");
        assertEquals("tip: 用户【alice】正在调试脚本，暂不能保存。\n", host.run("click save"));
        // A save flagged isDebugSave is answered through the debug protocol with its debugId
        // echoed. The next assertion shows it stored SOURCE, which none of the refused saves above
        // did.
        assertTrue(host.run("action kingscripteditap saveCodeEditorCont {\"debugId\":\"other\",\"isDebugSave\":true}")
                .contains("codeEditorDebugProtocolResponse [{\"debugId\":\"other\",\"isDebugSave\":true}]"));
        assertEquals(SOURCE.replace("\\n", "\n"), script().getString("txt_scriptcontext_tag"));
    }

    @Test
    void okSavesReturnsAndClosesExitAsksExportAndBaseInfo() throws Exception {
        String out = host.run("click export");
        // The first output line is "file written: " followed by the path, so the path is cut out
        // up to the first newline.
        String file = out.substring("file written: ".length(), out.indexOf('\n'));
        assertEquals(script().getString("txt_scriptcontext_tag"), Files.readString(Paths.get(file)));
        // Panel flexpanelap3 starts hidden, and clicking baseinfo shows it.
        assertTrue(host.run("show").contains("hidden: [flexpanelap3"));
        host.run("click baseinfo");
        assertTrue(!host.run("show").contains("flexpanelap3"));
        host.run("set kingscripteditap \"" + SOURCE + "\"");
        // The confirmation appears because the editor content differs from the stored source;
        // answering No keeps the form open for OK.
        assertEquals("confirm (YesNo): 编辑器数据有未保存的改动，是否退出？\n", host.run("click exit"));
        host.run("answer No");
        // OK saves, returns the script's key and enabled flag to the parent, then closes the form.
        out = host.run("click ok");
        assertTrue(out.contains("returned to parent: {\"FPK\":\"" + script().getPkValue()) && out.contains("\"Enabled\":true")
                && out.endsWith("form closed: ide_register_ts_plugin\n"), out);
        assertEquals(SOURCE.replace("\\n", "\n"), script().getString("txt_scriptcontext_tag"));
    }
}
