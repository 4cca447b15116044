/*
 * Drives the script editor form. Before the form opens, it refuses to open a stored script whose
 * source text is blank but whose compiled text is present. After data creation, it fills the
 * editor in one of three ways: from a passed-in script text, from a stored script found by id, or
 * from a template with an author/date header put in front. The stored-script and template paths
 * build a KingScriptConfig through createConfig, which is given the page cache. When the editor
 * later asks for its settings, setCodeEditorConfig reads its config from that same page cache. The
 * custom params "editTitle" and "editCode" can stop the header fields or the code from being
 * filled.
 */
package kd.bos.devportal.script.npm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.devportal.script.npm.helper.KingScriptConfigHelper;
import kd.bos.devportal.script.npm.helper.KingScriptMutexViewHelper;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KingScriptConfigPlugin extends AbstractKingScriptBasePlugin {

    private static Log logger = LogFactory.getLog(KingScriptConfigPlugin.class);

    /**
     * Key of the editor control. KingScriptDebugPlugin also uses it, so both plugins listen on the
     * same control.
     */
    protected static final String CODE = "kingscripteditap";

    /**
     * Event key the editor sends when it asks for its settings.
     */
    private static final String GET_CODEEDITOR_CONFIG = "getCodeEditorConfig";

    /**
     * Resource project name passed to ResManager for the localized messages.
     */
    protected static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";


    @Override
    public void registerListener(EventObject e) {
        // The super call keeps the base plugin's listeners. Adding this plugin as a script editor
        // listener is what routes editor events to codeEditorAction.
        super.registerListener(e);
        KingScriptEdit edit = getControl(CODE);
        edit.addScriptEditorListener(this);

    }

    /**
     * 打开脚本编辑器时的前置方法
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 判断是否在线编辑
        String scriptId = (String) e.getFormShowParameter().getCustomParam("bizscriptid");

        Object plugin = e.getFormShowParameter().getCustomParam("plugin");
        Object isOnlyCodeEditor = e.getFormShowParameter().getCustomParam("isOnlyCodeEditor");
        // The value is compared through toString, so a Boolean TRUE and the string "true" both
        // match, but "TRUE" does not. In this mode the text comes from the scriptContext param and
        // not from a stored record, so the deployment check is skipped.
        if (isOnlyCodeEditor !=null && Boolean.TRUE.toString().equals(isOnlyCodeEditor.toString())) {
            return;
        }
        // A non-blank bizscriptid wins. The FPK entry of a map-valued plugin param is only the
        // fallback.
        if (StringUtils.isBlank(scriptId) && plugin instanceof Map) {
            Map<String, Object> pluginMap = (Map<String, Object>) plugin;
            scriptId = (String) pluginMap.get("FPK");
        }
        if (StringUtils.isNotBlank(scriptId)) {
            DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
            String content = scriptObj.getString("txt_scriptcontext_tag");
            String encryptContent = scriptObj.getString("txt_scriptcompile_tag");

            // For example, a blank txt_scriptcontext_tag with a non-blank txt_scriptcompile_tag
            // cancels the open with a message. A script with source text opens normally.
            if (StringUtils.isBlank(content) && StringUtils.isNotBlank(encryptContent)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("脚本已部署，无法使用在线编辑器打开。", "KingScriptConfigPlugin_0", BOS_DEVPORTAL_PLUGIN,
                        new Object[0]));
            }
        }


    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Only en_US swaps the logo image. Every other language keeps the form's default image.
        if (RequestContext.get().getLang() == Lang.en_US) {
            Image imageap = this.getView().getControl("imageap");
            imageap.setUrl("/images/pc/other/logo_script_en.png");
        }
        // 1.获取设计器相关信息初始化config
        KingScriptConfig designerConfig = initDesignerParam();

        // 2.初始化标题和代码

        String scriptId = (String) this.getView().getFormShowParameter().getCustomParam("bizscriptid");
        Object plugin = this.getView().getFormShowParameter().getCustomParam("plugin");

        Object isOnlyCodeEditor = this.getView().getFormShowParameter().getCustomParam("isOnlyCodeEditor");
        // The branch order is the priority: only-code-editor mode, then bizscriptid, then the
        // plugin map's FPK, then a new script from a template.
        if (isOnlyCodeEditor !=null && Boolean.TRUE.toString().equals(isOnlyCodeEditor.toString())) {
            Object scriptContext = this.getView().getFormShowParameter().getCustomParam("scriptContext");
            editCode(scriptContext.toString());
        }else if (StringUtils.isNotBlank(scriptId)) {
            loadScript(designerConfig, scriptId);
        } else if (plugin instanceof Map) {
            Map<String, Object> pluginMap = (Map<String, Object>) plugin;
            scriptId = (String) pluginMap.get("FPK");
            loadScript(designerConfig, scriptId);
        } else {
            // 设计器创建新脚本
            String templateId = KingScriptConfigHelper.getTemplateId(designerConfig, this.getView());
            // A blank template id leaves the editor empty and the header fields unset.
            if (StringUtils.isNotBlank(templateId)) {
                DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(templateId, "ide_pluginscript");
                // Passes a null script id and the "new" mode because no stored script exists yet.
                KingScriptConfig scriptConfig = KingScriptConfig.createConfig(designerConfig, this.getPageCache(),
                        null, scriptObj, "new");
                // The header comes first and the template content follows. A null template content
                // yields the header alone.
                StringBuffer title = initTitleContent();
                title.append(scriptConfig.getContent() == null ? "" : scriptConfig.getContent());
                editCode(title.toString());
            }
        }
        // loadScript passes "edit" to createConfig. When the cached view status is "edit", the
        // script number field is disabled.
        String viewStatus = KingScriptConfig.getViewStatus(this.getPageCache());
        if ("edit".equals(viewStatus)) {
            this.getView().setEnable(Boolean.FALSE, "scriptnumber");
        }
    }


    /**
     * Collects the sub-designer name, whether a designer view is present, and the app id into a
     * temporary config. loadScript and the template path then build on that config.
     */
    private KingScriptConfig initDesignerParam() {
        PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
        String designerName = propertyEditHelper.getSubDesignerName(this.getView());
        IFormView designerView = propertyEditHelper.getDesignFormView(this.getView());
        String bizAppId = propertyEditHelper.getBizAppId(this.getView());

        // The designer helper's app id is preferred. The bizappid custom param is used only when
        // the helper gives null.
        if (bizAppId == null) {
            bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        }
        // The open type is "designer" only when a designer view is found, otherwise null.
        // KingScriptDebugPlugin.isBindScript runs its binding check only for the "designer" type.
        return KingScriptConfig.createTempConfigFromDesigner(designerName, designerView != null ? "designer" : null,
                bizAppId);
    }


    private void loadScript(KingScriptConfig designerConfig, String bizScriptId) {
        // A blank id, such as a plugin map without FPK, loads nothing and leaves the form
        // untouched.
        if (StringUtils.isNotBlank(bizScriptId)) {
            DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(bizScriptId, "ide_pluginscript");
            KingScriptConfig scriptConfig = KingScriptConfig.createConfig(designerConfig, this.getPageCache(), bizScriptId, scriptObj,
                    "edit");
            editTitle(scriptConfig);
            editCode(scriptConfig.getContent());
        }
    }

    private void editTitle(KingScriptConfig scriptConfig) {
        String isEditTitle = (String) this.getView().getFormShowParameter().getCustomParam("editTitle");
        // Only an explicit non-true value such as "false" skips filling the fields. A blank or
        // absent param means fill them. parseBoolean ignores case, so "TRUE" also allows filling.
        if (StringUtils.isNotBlank(isEditTitle) && !Boolean.parseBoolean(isEditTitle)) {
            return;
        }
        this.getModel().setValue("scriptnumber", scriptConfig.getScriptNumber());
        this.getModel().setValue("scriptname", scriptConfig.getScriptName());
        this.getModel().setValue("description", scriptConfig.getDescription());
    }

    private void editCode(String content) {
        String isEditCode = (String) this.getView().getFormShowParameter().getCustomParam("editCode");
        // Same rule as editTitle: only an explicit non-true "editCode" value leaves the editor
        // text unchanged.
        if (StringUtils.isNotBlank(isEditCode) && !Boolean.parseBoolean(isEditCode)) {
            return;
        }
        KingScriptEdit codeEdit = getControl(CODE);
        codeEdit.setText(content);
    }


    /**
     * Builds a block-comment header with the current user's name and today's date in yyyy-MM-dd.
     * The template path puts this header before the template code.
     */
    private StringBuffer initTitleContent() {
        StringBuffer sb = new StringBuffer();
        sb.append("/**\n * @author ").append(RequestContext.get().getUserName());
        sb.append("\n * @date ").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).append("\n */\n");
        return sb;
    }


    /**
     * 代码编辑器处理
     */
    public void codeEditorAction(KingScriptEditorEvent e) {
        String key = e.getKey();
        // Only the getCodeEditorConfig key is handled here. Other keys, including the debug
        // protocol key that KingScriptDebugPlugin handles, are ignored.
        if (StringUtils.isBlank(key)) {
            return;
        }
        switch (key) {
            case GET_CODEEDITOR_CONFIG:
                setCodeEditorConfig();
                break;
            default:
                break;
        }
    }

    private void setCodeEditorConfig() {
        List<Object> args = new ArrayList<>(10);
        Map<String, Object> map = new HashMap<>(16);
        KingScriptConfig scriptConfig = KingScriptConfig.getConfig(this.getPageCache());
        boolean debugEnable = KingScriptConfigHelper.isDebugEnable(scriptConfig.getClassName());
        boolean editEnable = KingScriptConfigHelper.isEditEnable(scriptConfig.getScriptId());
        boolean codeDemo = KingScriptConfigHelper.isCodeDemoEnable();
        // The mutex result decides whether this view may work on the script. On failure, editing,
        // debugging and the code demo are all switched off, whatever the helpers returned.
        boolean doSuccess = KingScriptMutexViewHelper.doMutexView(this.getView(), scriptConfig, editEnable);
        if(!doSuccess){
            //互斥锁没获取到则不允许编辑和调试
            editEnable = false;
            debugEnable = false;
            codeDemo = false;
        }
        map.put("scriptPath", scriptConfig.getClassName());
        map.put("scriptCode", scriptConfig.getScriptNumber());
        map.put("scriptName", scriptConfig.getScriptName());
        map.put("debugEnable", debugEnable);
        map.put("editEnable", editEnable);
        map.put("codeDemoEnable", codeDemo);
        map.put("appid", scriptConfig.getBizAppId());
        map.put("theme", "Dark");
        Object isOnlyCodeEditor = this.getView().getFormShowParameter().getCustomParam("isOnlyCodeEditor");
        // Applied after the lock result, so this mode always sends debug and demo as false and
        // uses the Light theme instead of Dark. editEnable is kept as computed.
        if (isOnlyCodeEditor !=null && Boolean.TRUE.toString().equals(isOnlyCodeEditor.toString())) {
            map.put("debugEnable", false);
            map.put("codeDemoEnable", false);
            map.put("theme", "Light");
        }

        Object isOnlyViewEditor = this.getView().getFormShowParameter().getCustomParam("isOnlyViewEditor");
        // View-only mode turns off debug and demo but keeps the theme and editEnable as already
        // set.
        if (isOnlyViewEditor !=null && Boolean.TRUE.toString().equals(isOnlyViewEditor.toString())) {
            map.put("debugEnable", false);
            map.put("codeDemoEnable", false);
        }

        // The map is wrapped in a list and then in an Object array, so the client method receives
        // a single argument, the list holding the settings map.
        args.add(map);

        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(this.getControl(KingScriptConfigPlugin.CODE).getKey(), "setCodeEditorConfig", new Object[]{args});
    }

}
