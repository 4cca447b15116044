/*
 * Tests the debug protocol relay of the script editor. A Debugger.prepare request sent through
 * sendCodeEditorDebugProtocol is answered by a codeEditorDebugProtocolResponse pushed to the root
 * page, echoing the request's id, method and debugId with an empty result. The second test shows
 * that prepare returns error code -3 until the form's metadata lists the script's class name among
 * its plugins.
 */
package kd.bos.devportal.script.npm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class KingScriptDebugPluginTest {
    private final Host host = ScriptFixture.host();

    /**
     * The debugId is the page id plus "_d_1", and the request carries empty params.
     */
    private String prepare() {
        return host.run("action kingscripteditap sendCodeEditorDebugProtocol {\"id\":1,\"method\":\"Debugger.prepare\",\"debugId\":\""
                + host.view().getPageId() + "_d_1\",\"params\":{}}");
    }

    @Test
    void sendsRequestToDebugServerAndItsAnswerComesBackToTheEditor() {
        ScriptFixture.register(host);
        String pageId = host.view().getPageId();
        String out = prepare();
        assertTrue(out.startsWith("success: 启动调试成功"), out);
        assertTrue(out.contains("pushed (RootPage " + pageId + "): [{\"key\":\"kingscripteditap\",\"methodname\":\"codeEditorDebugProtocolResponse\","
                + "\"args\":[{\"result\":{},\"method\":\"Debugger.prepare\",\"debugId\":\"" + pageId + "_d_1\",\"id\":1}]}]"), out);
        // Without an argument the action only shows a tip and pushes nothing.
        assertEquals("tip: 启动调试参数为空，启动失败。\n", host.run("action kingscripteditap sendCodeEditorDebugProtocol"));
    }

    @Test
    void scriptOpenedFromDesignerMustBeBoundToThePageFirst() {
        host.run("meta form {\"id\":\"f1\",\"rootAp\":{\"plugins\":[{\"className\":\"kd.demo.JavaPlugin\"}]}}");
        // No bizscriptid is given, so the editor starts from the bill template instead of a stored
        // script.
        host.run("open ide_register_ts_plugin {\"bizappid\":\"app1\",\"bizpagenumber\":\"demo_bill\",\"modelType\":\"BillFormModel\",\"designerName\":\"\"}");
        assertTrue(((String) host.view().getModel().getValue("kingscripteditap")).endsWith(ScriptFixture.TEMPLATE));
        host.run("set scriptnumber \"MyScript\"");
        host.run("set scriptname \"My script\"");
        assertEquals("success: 保存成功。\n", host.run("click save"));
        // The seeded template record still holds its own id under its own class path after the
        // save.
        assertEquals("rnry3Wse", ScriptFixture.script(host, "@cosmic/bos/bos/billtpl.ts").getPkValue());
        assertTrue(prepare().contains("\"error\":{\"code\":\"-3\",\"message\":\"检测到当前脚本未与表单绑定，请先保存设计器。\"}"));
        // Rewriting form f1 so that its root plugins name the script's class is the binding that
        // prepare checks for.
        host.run("meta form {\"id\":\"f1\",\"rootAp\":{\"plugins\":[{\"className\":\"" + ScriptFixture.CLASS_NAME + "\"}]}}");
        assertTrue(prepare().startsWith("success: 启动调试成功"));
    }
}
