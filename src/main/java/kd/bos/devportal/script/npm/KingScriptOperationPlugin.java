/*
 * Runs the script editor form: it sets up which panels and buttons are visible after binding,
 * reacts to button clicks and to the editor's own save action, and hands the saved script back to
 * the parent form when the form closes. Saving first passes check, then calls addNew when there is
 * no script id yet and update otherwise. Both push the current editor text through the
 * ScriptService doMsPushScripts call. The new id, class name and view status are written back to
 * the page cache through the config's update build in a finally block, so later clicks and
 * beforeClosed see them. Exit compares the model's dirty flag and the cached text with the editor
 * text, and asks for confirmation when they differ.
 */
package kd.bos.devportal.script.npm;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.script.npm.helper.KingScriptConfigHelper;
import kd.bos.devportal.script.npm.helper.KingScriptMutexViewHelper;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.AppInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;
import kd.sdk.kingscript.util.Tuple;

/**
 * The plugin registers itself as a listener on the editor control, so editor actions reach
 * codeEditorAction alongside the ordinary form clicks.
 */
public class KingScriptOperationPlugin extends AbstractKingScriptCheckPlugin {
    private static Log logger = LogFactory.getLog(KingScriptOperationPlugin.class);
    /**
     * 确定键的标识符,与界面state中控件一致
     */
    protected final static String OK = "ok";
    /**
     * 保存键的标识符,与界面state中控件一致
     */
    protected final static String SAVE = "save";
    /**
     * Key of the script editor control; the same string is also the page cache key that Exit reads
     * to get the last cached code.
     */
    protected static final String CODE = "kingscripteditap";
    private static final String EXIT = "exit";
    private static final String EXPORT = "export";
    private static final String EXPORTICON = "exporticon";
    private static final String GUIDE = "guide";
    private static final String GUIDE_LABEL = "guidelabel";
    private static final String BASEINFO = "baseinfo";
    private static final String BASEINFO_LABEL = "baseinfolabel";
    /**
     * Action key the editor sends when saving from inside the editor; it is the only action
     * codeEditorAction acts on.
     */
    private final static String ACTION_SCRIPT_CODE_SAVE = "saveCodeEditorCont";
    /**
     * Callback id that links the unsaved-changes confirm dialog to confirmCallBack.
     */
    private final static String CONFIRM_CALL_BACK_EDITOR_SAVE = "editorSaveCallBack";
    private static final String SCRIPT_NAME= "scriptName";
    private static final String SCRIPT_TYPE= "scriptType";
    /**
     * Both addNew and update pass this as false to the push service, then check for result code 1
     * and show exceptionMsg as a warning.
     */
    private static final String THROW_COMPILE_EXCEPT= "throwCompileExcept";
    private static final String CLIENT_TYPE = "clientType";
    private static final String EDITOR = "editor";

    /**
     * Name of a system property that hides export; when a tenant code is known, the property named
     * tenantCode_ followed by this name is read instead.
     */
    private final static String DCS_AUTO_GIT = "kingscript.dcs.autogit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes the CODE control is a KingScriptEdit.
        KingScriptEdit edit = (KingScriptEdit) this.getControl(CODE);
        // 注册编辑器动作监听器
        edit.addScriptEditorListener(this);

        // 注入控件监听器
        this.addClickListeners(OK, EXIT,SAVE,EXPORT,EXPORTICON,GUIDE,GUIDE_LABEL,BASEINFO,BASEINFO_LABEL);
    }

    /***
     * 重载数据加载后事件
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In edit mode, panel flexpanelap3 starts hidden; the base info buttons in click toggle
        // it.
        String viewStatus = KingScriptConfig.getViewStatus(this.getPageCache());
        if("edit".equals(viewStatus)){
            this.getView().setVisible(false, "flexpanelap3");
        }

        // Boolean.getBoolean is true only when the system property exists and equals "true"
        // ignoring case, so an unset property leaves export visible.
        boolean disable = Boolean.getBoolean(DCS_AUTO_GIT);
        RequestContext ctx = RequestContext.get();
        // null means no valid request
        if (ctx != null) {
            String tenantCode = ctx.getTenantCode();
            // A known tenant's property fully replaces the global one, even when it is unset. For
            // example, global true with tenantA_kingscript.dcs.autogit unset gives false, so
            // export stays shown.
            if (tenantCode != null && !tenantCode.isEmpty()) {
                StringBuilder sb = new StringBuilder(tenantCode).append("_").append(DCS_AUTO_GIT);
                disable = Boolean.getBoolean(sb.toString());
            }
        }
        if(disable){
            this.getView().setVisible(false, "export");
            this.getView().setVisible(false, "exporticon");
        }
    }

    /**
     * Handles only the editor's save action. e.getParam() is handed to both check and save, and on
     * to showNotification. This path never closes the form.
     */
    public void codeEditorAction(KingScriptEditorEvent e) {
        String key =  e.getKey();
        if(StringUtils.isBlank(key)){
            return;
        }
        // The config is rebuilt from the page cache on every event, so it reflects whatever the
        // last save wrote there.
        KingScriptConfig scriptConfig = KingScriptConfig.getConfig(this.getPageCache());
        switch (key) {
            case ACTION_SCRIPT_CODE_SAVE:
                if (this.check(e.getParam()))
                    this.save(scriptConfig, false,e.getParam());
                break;
            default:
                break;
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        KingScriptConfig scriptConfig = KingScriptConfig.getConfig(this.getPageCache());
        switch (key) {
            // OK saves and then closes, while SAVE saves and keeps the form open; both pass null
            // args.
            case OK:
                if (this.check(null))
                    this.save(scriptConfig, true, null);
                break;
            case SAVE:
                if (this.check(null))
                    this.save(scriptConfig, false,null);
                break;
            case EXIT:
                String code = this.getPageCache().get("kingscripteditap");
                // Exit is silent only when the model is unchanged and the editor text equals the
                // cached text exactly; otherwise a Yes/No confirm is shown and
                // confirmCallBack closes on Yes.
                if (!this.getModel().getDataChanged() && Objects.equals(code, scriptConfig.getCodeNow(this.getView()))) {
                    this.getView().close();
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("编辑器数据有未保存的改动，是否退出？", "KingScriptPlugin_1", "bos-devportal-plugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CONFIRM_CALL_BACK_EDITOR_SAVE));
                }
                break;
            case EXPORT:
            case EXPORTICON:
                // Export needs a stored script id; a new script has none until a save writes it
                // into the page cache.
                String scriptId = KingScriptConfig.getScriptId(this.getPageCache());
                if(StringUtils.isBlank(scriptId)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存脚本内容。", "KingScriptPlugin_3", "bos-devportal-plugin", new Object[0]));
                    return;
                }
                DevportalUtil.exportScriptCallBack(scriptId,this.getView());
                break;
            case GUIDE:
            case GUIDE_LABEL:
                this.getView().openUrl("https://vip.kingdee.com/article/474603833033832192");
                break;

             case BASEINFO:
            case BASEINFO_LABEL:
                // Toggles the base info panel. With no cached flag, the starting value comes from
                // the view status. In edit mode (panel hidden at bind) the first click gives true,
                // which shows it and caches "true", and the second click flips to false. Outside
                // edit mode the first click gives false and hides it.
                String visitBaseInfo = this.getPageCache().get("visitBaseInfo");
                boolean isVisitBaseInfo = "edit".equals(KingScriptConfig.getViewStatus(this.getPageCache()));
                // 添加非空判断，确保缓存值不为空
                if (org.apache.commons.lang3.StringUtils.isNotBlank(visitBaseInfo)) {
                    isVisitBaseInfo = !Boolean.parseBoolean(visitBaseInfo);
                }
                this.getView().setVisible(isVisitBaseInfo,"flexpanelap3");
                this.getPageCache().put("visitBaseInfo", String.valueOf(isVisitBaseInfo));
                break;

            default:
                break;
        }
    }

    /***
     * 窗体关闭前将脚本信息回传给父页面
     * @param e 事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Only a script that has an id is reported back to the parent; this status is read
        // straight from the viewStatus cache key.
        String scriptId =  KingScriptConfig.getScriptId(this.getPageCache());
        String status = this.getPageCache().get("viewStatus");
        DynamicObject obj = null;
        if(StringUtils.isNotBlank(scriptId)){
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String bizAppId = (String)parameter.getCustomParam("bizappid");
            // Reloads the stored record, so the description sent back is the last saved one rather
            // than unsaved form input.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(scriptId,"ide_pluginscript");
            String description = dynamicObject.getString("description");
            if("edit".equals(status)){
                Object plugin = parameter.getCustomParam("plugin");
                if(plugin != null){
                    // Changes the plugin map received as a custom parameter in place and returns
                    // that same object.
                    Map<String,Object> pluginMap = (Map<String, Object>) plugin;
                    pluginMap.put("Description",description);
                    this.getView().returnDataToParent(plugin);
                }
            }else {
                String className = dynamicObject.getString("classname");
                this.returnDataToParent(bizAppId,scriptId,className,description,false);
            }
        }
    }

    /***
     * 保存
     *
     * @param scriptConfig 脚本配置
     * @param close 是否关闭
     */
    private void save(KingScriptConfig scriptConfig, boolean close, Map<String,Object> args) {
        // The finally block writes the update build to the page cache whether the try returns
        // early, closes, or throws.
        try {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String bizAppId = (String) parameter.getCustomParam("bizappid");
            String description = (String) this.getModel().getValue("description");
            String scriptId = scriptConfig.getScriptId();

            DynamicObject obj;
            // 新建的时候
            if(StringUtils.isBlank(scriptId)){
                List<DynamicObject> objs = this.addNew(scriptConfig,args);
                // A null or empty list means nothing was saved (no app id, duplicate path, or
                // empty successObj); the method returns and finally still writes the cache.
                if(objs == null || objs.isEmpty()){
                    return;
                }

                obj = objs.get(0);
                scriptId = obj.getString("id");
                scriptConfig.getUpdateBuild().scriptId = scriptId;
                this.requireLock(scriptId);
            }else{
                List<DynamicObject> objs = this.update(scriptConfig,scriptId,args);
                if(objs == null || objs.isEmpty()){
                    return;
                }
                obj = objs.get(0);
            }
            // Puts the saved text into the update build, which finally writes to the page cache
            // along with the other fields.
            scriptConfig.getUpdateBuild().content = scriptConfig.getCodeNow(this.getView());
            this.showNotification(args,ResManager.loadKDString("保存成功。", "KingScriptPlugin_8", "bos-devportal-plugin", new Object[0]), ErrorLevel.Info);

            String className = obj.getString("classname");
            String id = obj.getString("id");
                scriptConfig.getUpdateBuild().scriptId = id;
                scriptConfig.getUpdateBuild().className = className;
            // 记录本次修改时间
            long newModifyDate = Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).getTime();
            String modifiDateTime = String.valueOf(newModifyDate);
                scriptConfig.getUpdateBuild().modifiDateTime = modifiDateTime;


            // Clears the dirty flag, so a later Exit closes without confirming if the editor text
            // also matches the cache.
            this.getModel().setDataChanged(false);

            // 将修改后的版本传递给版本管理器
            if (StringUtils.isNotBlank(className)) {
                Date modifyDate = obj.getDate("modifydate");
                long version = System.currentTimeMillis();
                if (modifyDate != null) {
                    try {
                        version = dateFormat.parse(dateFormat.format(modifyDate)).getTime();
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
                ScriptVersionManager.setVersion(className, String.valueOf(version), null);
            }
            // Only OK goes past here: it marks the view status as edit, returns data to the parent
            // with true, and closes, which also runs beforeClosed.
            if(!close){
                return;
            }
            scriptConfig.getUpdateBuild().viewStatus = "edit";
            this.returnDataToParent(bizAppId, id, className, description, true);

            this.getView().close();
        } finally {
            scriptConfig.getUpdateBuild().update(this.getPageCache());
        }
    }

    /***
     * 更新已存在的实体
     *
     * @param scriptId 脚本id
     * @return 保存成功的实体列表
     */
    private List<DynamicObject> update(KingScriptConfig scriptConfig, String scriptId,Map<String,Object> args){
        // The name, description and number are taken from the form model, not from the stored
        // record.
        String scriptName = (String) this.getModel().getValue("scriptname");
        String description = (String) this.getModel().getValue("description");
        String scriptNumber = (String) this.getModel().getValue("scriptnumber");
        // 写入对应脚本
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(scriptId,"ide_pluginscript");
        String content = scriptConfig.getCodeNow(this.getView());

        // The app id comes from the config, then from the stored record; null is returned when
        // both are blank, so save stops.
        String bizAppId = scriptConfig.getBizAppId();
        if(StringUtils.isBlank(bizAppId)){
            bizAppId = dynamicObject.getString("bizappid");
            if(StringUtils.isBlank(bizAppId)){
                return null;
            }
        }
        AppInfo masterAppInfo = MetadataDao.getMasterAppInfo(bizAppId);
        // The app number comes from the master app when one exists, otherwise straight from the
        // app id; it chooses where the service call is sent.
        String appNumber = masterAppInfo != null ? masterAppInfo.getNumber() : AppReader.getAppNumberById(bizAppId);
        // A blank class name in the config falls back to the stored record's classname.
        String className = scriptConfig.getClassName();
        if (StringUtils.isBlank(className)) {
            className = dynamicObject.getString("classname");
        }

        // The push takes three maps keyed by app id. update fills only the second with one appId
        // to {className: content} entry, addNew fills only the first, and the third is always
        // empty.
        Map<String, Object> updateScriptsByApp = Collections.singletonMap(className, content);
        Map<String, Object> extraParam = new HashMap<>(4);
        extraParam.put(SCRIPT_NAME, scriptName);
        extraParam.put("description", description);
        extraParam.put("scriptnumber", scriptNumber);
        extraParam.put(THROW_COMPILE_EXCEPT, false);
        extraParam.put(CLIENT_TYPE, EDITOR);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(
                appNumber,
                "ScriptService",
                "doMsPushScripts",
                new Object[]
                        { Collections.emptyMap(), Collections.singletonMap(bizAppId, updateScriptsByApp), Collections.emptyMap(), extraParam });
        // Result code 1 only shows a warning with exceptionMsg; the successObj list is still
        // returned and used as is.
        if(((Integer)result.get("code")).intValue() == 1){
            this.showNotification(args,String.format(ResManager.loadKDString("编译失败，编译异常信息：%s", "KingScriptPlugin_17",
                    "bos-devportal-plugin", new Object[0]), result.get("exceptionMsg")), ErrorLevel.Warning);
        }
        List<DynamicObject> successObjs = (List<DynamicObject>) result.get("successObj");
        return successObjs;
    }

    /***
     * 添加新实体
     *
     * @param scriptConfig 脚本配置
     * @return 保存成功的实体列表
     */
    private List<DynamicObject> addNew(KingScriptConfig scriptConfig,Map<String,Object> args) {
        // The form id is empty when there is no form. The app id comes from the bizappid
        // parameter, then from the form, and null is returned if both are blank.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String formNumber = (String) parameter.getCustomParam("bizpagenumber");
        DynamicObject form = this.getForm();
        String formId = form == null ? "" : form.getPkValue().toString();
        String bizAppId = (String) parameter.getCustomParam("bizappid");
        if (StringUtils.isBlank(bizAppId) && form != null)
            bizAppId = form.getString("bizappid");
        if (StringUtils.isBlank(bizAppId))
            return null;

        // The model type also falls back from the custom parameter to the form; it feeds
        // getScriptType.
        String modelType = (String) parameter.getCustomParam("modelType");
        if (StringUtils.isBlank(modelType) && form != null) {
            modelType = form.getString("modeltype");
        }
        String scriptNumber = (String) this.getModel().getValue("scriptnumber");
        String scriptName = (String) this.getModel().getValue("scriptname");
        String description = (String) this.getModel().getValue("description");
        String content = scriptConfig.getCodeNow(this.getView());
        //管控子系统id
        String bizUnitId = this.getBizunit(formId);

        // The class path is the module, a slash, the getClassName result and ".ts". For example,
        // module m with result x gives m/x.ts.
        String className = this.getClassName(bizAppId,scriptNumber, "/");
        String scriptType = KingScriptConfigHelper.getScriptType(this.getView(),modelType);
        // 获取对应的语言的模块的名称
        String module = this.getModule(bizAppId);
        className = module + '/' + className + ".ts";
        // 检查是否存在该脚本
        QFilter qClassName = new QFilter("classname", "=", className);
        QFilter[] filters = new QFilter[] { qClassName };
        if (QueryServiceHelper.exists("ide_pluginscript", filters)) {
            this.setFocus("scriptnumber");
            this.showNotification(args,String.format(
                    ResManager.loadKDString("脚本路径%s已存在。", "KingScriptPlugin_9", "bos-devportal-plugin", new Object[0]),
                    className), ErrorLevel.Warning);
            return null;
        }

        // Unlike update, a new script also sends its module, script type and business unit id.
        Map<String, Object> extraParam = new HashMap<>(8);
        extraParam.put(SCRIPT_NAME, scriptName);
        extraParam.put("description", description);
        extraParam.put("scriptnumber", scriptNumber);
        extraParam.put("scriptmodule", module);
        extraParam.put(SCRIPT_TYPE, scriptType);
        extraParam.put("bizunitid", bizUnitId);
        extraParam.put(THROW_COMPILE_EXCEPT, false);
        extraParam.put(CLIENT_TYPE, EDITOR);
        AppInfo masterAppInfo = MetadataDao.getMasterAppInfo(bizAppId);
        String appNumber = masterAppInfo != null ? masterAppInfo.getNumber() : AppReader.getAppNumberById(bizAppId);
        Map<String, Object> addScriptsByApp = Collections.singletonMap(className, content);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(
                appNumber,
                "ScriptService",
                "doMsPushScripts",
                new Object[]
                        { Collections.singletonMap(bizAppId, addScriptsByApp), Collections.emptyMap(), Collections.emptyMap(), extraParam });

        if(((Integer)result.get("code")).intValue() == 1){
            this.showNotification(args,String.format(ResManager.loadKDString("编译失败，编译异常信息：%s", "KingScriptPlugin_17",
                    "bos-devportal-plugin", new Object[0]), result.get("exceptionMsg")), ErrorLevel.Warning);
        }

        List<DynamicObject> successObjs = (List<DynamicObject>) result.get("successObj");
        return successObjs;
    }

    /**
     * 加锁
     * @param scriptId 脚本id
     * @return 是否加锁成功
     */
    private boolean requireLock(String scriptId) {
        // In the returned tuple the key is whether the lock succeeded and the value is the
        // message, shown as an error on failure.
        Tuple<Boolean, String> mutexInfo = KingScriptMutexViewHelper.doMutex(this.getView(), scriptId);
        if (!mutexInfo.getKey()){
            this.getView().showErrorNotification(mutexInfo.getValue());
        }
        return mutexInfo.getKey();
    }

    /**
     * 确认框的回调
     *
     * @param messageBoxClosedEvent 确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes on the unsaved-changes confirm closes the form; No leaves the form and its
        // edits as they are.
        String actionId = messageBoxClosedEvent.getCallBackId();
        if (CONFIRM_CALL_BACK_EDITOR_SAVE.equals(actionId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getView().close();
        }
    }

}
