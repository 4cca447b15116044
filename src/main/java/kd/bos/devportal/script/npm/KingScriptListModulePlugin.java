/*
 * Answers the script editor's request to list what given modules export. It borrows a KingScript
 * engine, asks it for the exports of the requested module names and sends the JSON result to the
 * editor control's setModuleExports method. An empty string is sent when the engine cannot be
 * obtained or fails.
 */
package kd.bos.devportal.script.npm;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.ProjectInitializerManager;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.ModuleExports;
import kd.sdk.kingscript.exception.EnginePoolNotReadyException;
import kd.sdk.kingscript.exception.ScriptException;

public class KingScriptListModulePlugin extends AbstractKingScriptCheckPlugin {

    private static Log logger = LogFactory.getLog(KingScriptListModulePlugin.class);
    //获取指定模块的导出内容
    private static final String ACTION_SCRIPT_LISTMODULE_EXPORTS = "listModuleExports";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //设置KingScriptEdit支持的事件
        KingScriptEdit edit = this.getControl("kingscripteditap");
        // The editor sends its actions to codeEditorAction only after this plugin is registered as
        // its listener.
        edit.addScriptEditorListener(this);

    }


    @Override
    public void codeEditorAction(KingScriptEditorEvent e) {
        String key = e.getKey();
        if(StringUtils.isBlank(key)){
            return;
        }
        // Only the listModuleExports action is handled, and every other key is ignored.
        switch (key){
            case ACTION_SCRIPT_LISTMODULE_EXPORTS:
                listModuleExports(e.getParam());
                break;
        }
    }


    /**
     * 获取指定模块的导出内容，并发送给脚本编辑器
     */
    private void listModuleExports(Map<String,Object> args) {
        // Null, empty, or "modules"-less arguments return before any client call, so the editor
        // gets no reply.
        if(args == null || args.isEmpty() || !args.containsKey("modules")){
            return;
        }
        // The "modules" value is cast unchecked and is expected to be a list of module name
        // strings.
        List<String> modules = (List<String>)args.get("modules")  ;
        String moduleExportsStr = "";
        // When running KingScript is disabled, the method also returns without replying to the
        // editor.
        if(!Plugin.enableRunKingScript()){
            return;
        }
        // Try-with-resources gives the engine back as soon as the exports are read, even when
        // listing fails.
        try(KingScriptEngine engine = ProjectInitializerManager.getEngine(false)){
            ModuleExports moduleExports = engine.listModuleExports(modules.toArray(new String[modules.size()]));
            moduleExportsStr = moduleExports.toJSONString();
        } catch (EnginePoolNotReadyException e) {
            // After either caught error, a tip is shown and execution continues, so the empty
            // string is still sent below.
            this.getView().showTipNotification(ResManager.loadKDString("脚本引擎池正在初始化，请稍候再试。","KingScriptPlugin_0","bos-devportal-plugin"));
        } catch (ScriptException e){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("脚本引擎获取失败:%s","KingScriptEdit_1","bos-form-metadata"),e.getMessage()));
        }

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The client call uses the fixed control key and runs after both success and a caught
        // engine error.
        proxy.invokeControlMethod("kingscripteditap","setModuleExports",new Object[]{moduleExportsStr});
    }
}
