/*
 * Handles the debug channel of the script editor. On a "sendCodeEditorDebugProtocol" event, the
 * editor's message map is serialized to JSON and passed to DebugServerEndpoint under the message's
 * debugId. A "Debugger.prepare" message from a script opened from a designer is checked first. The
 * script's class name must be registered as a plugin on the form's chosen view or on one of the
 * entity's operations. If it is not, the user is notified, sendMessage replies with code "-3", and
 * nothing is forwarded. The editor open type, class name and designer name are read from
 * KingScriptConfig through the page cache.
 */
package kd.bos.devportal.script.npm;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.sdk.kingscript.debug.endpoint.DebugServerEndpoint;

public class KingScriptDebugPlugin extends AbstractKingScriptCheckPlugin {

    private static Log logger = LogFactory.getLog(KingScriptDebugPlugin.class);

    private static final String SEND_CODE_EDITOR_DEBUG_PROTOCOL = "sendCodeEditorDebugProtocol";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens on the same control as KingScriptConfigPlugin. Each plugin dispatches only its
        // own event key.
        KingScriptEdit edit = getControl(KingScriptConfigPlugin.CODE);
        edit.addScriptEditorListener(this);

    }


    /**
     * 代码编辑器处理
     */
    public void codeEditorAction(KingScriptEditorEvent e) {
        String key = e.getKey();
        if (StringUtils.isBlank(key)) {
            return;
        }
        switch (key) {
            case SEND_CODE_EDITOR_DEBUG_PROTOCOL:
                sendCodeEditorDebugProtocol(e.getParam());
                break;
            default:
                break;
        }
    }

    /**
     * 发送调试消息
     */
    private void sendCodeEditorDebugProtocol(Map<String, Object> args) {

        // A null parameter map only shows a tip and returns, so nothing reaches the debug server.
        if (args == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("启动调试参数为空，启动失败。", "KingScriptPlugin_15", "bos-devportal-plugin", new Object[0]));
            return;
        }

        // Only the prepare message is gated by the binding check. Every other method goes straight
        // to the endpoint.
        if ("Debugger.prepare".equals(args.get("method"))) {

            if (!isBindScript()) {
                String msg = ResManager.loadKDString("检测到当前脚本未与表单绑定，请先保存设计器。", "KingScriptPlugin_12", "bos-devportal-plugin",
                        new Object[0]);
                this.getView().showTipNotification(msg);
                sendMessage(args, msg, false, "-3");
                return;
            }

            this.getView().showSuccessNotification(
                    ResManager.loadKDString("启动调试成功，可到本会话中对应页面进行测试。", "KingScriptPlugin_11", "bos-devportal-plugin", new Object[0]));
        }

		// After a successful prepare, the same message is still forwarded here. The debugId entry
		// is cast to String.
		String debugId = (String) args.get("debugId");
		DebugServerEndpoint debugServer = new DebugServerEndpoint();
		debugServer.request(debugId, SerializationUtils.toJsonString(args));

    }

    private boolean isBindScript() {
        // 设计器过来的脚本，需进行绑定检验
        String editOpenType = KingScriptConfig.getEditorOpenType(this.getPageCache());
        // Scripts not opened from a designer count as bound, so this check never blocks them.
        if (!"designer".equals(editOpenType)) {
            return true;
        }

        String className = KingScriptConfig.getClassName(this.getPageCache());

        String formId = (String) this.getView().getFormShowParameter().getCustomParam("bizpagenumber");
        String scriptTypeFilter = (String) this.getView().getFormShowParameter().getCustomParams().get("scripttypefilter");

        // Scripts filtered as these three types count as bound without looking at any metadata.
        List<String> whiteList = Arrays.asList("ReportQueryPlugin", "ReportPluginExt", "BaseDataController");

        if (whiteList.contains(scriptTypeFilter)) {
            return true;
        }

        // The match is case-insensitive here, as is the class name comparison below. A blank
        // metadata id counts as bound, and an entity with no operations counts as unbound.
        if ("operate".equalsIgnoreCase(scriptTypeFilter)) {

            String id = getMetaId();
            if (StringUtils.isBlank(id)) {
                return true;
            }
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
            List<Operation> operations = entityMetadata.getRootEntity().getOperations();
            if (operations == null || operations.isEmpty()) {
                return false;
            }
            for (Operation operation : operations) {
                List<Plugin> pluginList = operation.getPlugins();
                if (pluginList == null || pluginList.isEmpty()) {
                    continue;
                }

                for (Plugin plugin : pluginList) {
                    String pluginName = plugin.getClassName();
                    if (className.equalsIgnoreCase(pluginName)) {
                        return true;
                    }
                }
            }
        } else {
            // Any other script type is looked up in the form view's plugin list. The class name
            // must match exactly, including case.
            List<Plugin> plugins = getPluginsByType(formId);
            if (plugins == null || plugins.isEmpty()) {
                return false;
            }
            for (Plugin plugin : plugins) {

                if (plugin.getClassName().equals(className)) {
                    return true;
                }

            }
        }
        return false;

    }

    /**
     * Picks the plugin list of the view named by the cached designer name. A blank name returns
     * the root form's list, or null when there is no root. MobListMeta, ListMeta and MobMeta read
     * the matching view only when the root is a BillFormAp, otherwise null, which isBindScript
     * treats as unbound. Any other designer name uses the root form's plugins.
     */
    private List<Plugin> getPluginsByType(String formId) {
        List<Plugin> plugins = null;
        String designerName = KingScriptConfig.getDesignerName(this.getPageCache());
        String id = getMetaId();

        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        FormAp rootAp = formMetadata.getRootAp();
        if (StringUtils.isBlank(designerName)) {
            return rootAp == null ? null : rootAp.getPlugins();
        }
        switch (designerName) {
            case "MobListMeta":
                if (rootAp instanceof BillFormAp) {
                    plugins = ((BillFormAp) rootAp).getMobListMeta().getRootAp().getPlugins();
                }
                break;
            case "ListMeta":
                if (rootAp instanceof BillFormAp) {
                    plugins = ((BillFormAp) rootAp).getListMeta().getRootAp().getPlugins();
                }
                break;
            case "MobMeta":
                if (rootAp instanceof BillFormAp) {
                    plugins = ((BillFormAp) rootAp).getMobMeta().getRootAp().getPlugins();
                }
                break;
            default:
                plugins = rootAp.getPlugins();
                break;
        }
        return plugins;
    }
}
