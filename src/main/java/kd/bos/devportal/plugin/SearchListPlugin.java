/*
 * Backs a global search list in the developer portal and routes clicks on its results. On data
 * binding, a non-blank "searchtext" custom parameter triggers contains-style queries over apps,
 * form pages and scripts. The three result arrays go to the client in one REFRESHSEARCHLIST
 * action. Item clicks on the custom list arrive at itemClick, which reads the operation key and a
 * JSON argument and calls one navigation handler: page designer, app page reset, resource
 * location, or a script editor. Extension plugins reach the app lists through a proxy that is
 * created on first use and reused; they can replace the list after an app search and after an app
 * page reset.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.extplugin.IPluginProxyUtil;
import kd.bos.devportal.common.extplugin.ISearchListExtPlugin;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.extplugin.SearchAppDataEvent;
import kd.bos.devportal.common.extplugin.event.ResetAppPageEvent;
import kd.bos.devportal.common.kingscript.TSShowFormUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.plugin.Plugin;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BizCustomList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.servicehelper.util.GitPermissionUtil;

/**
 * 全局搜索列表插件
 */
public class SearchListPlugin extends AbstractFormPlugin {

    /**
     * Shared logger; the search loops log a failing row here and go on, so one bad record does not
     * end the whole search.
     */
    private static final Log log = LogFactory.getLog(SearchListPlugin.class);

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BIZUNITID = "bizunitid";
    private static final String BIZAPPID = "bizappid";
    private static final String BIZCLOUDID = "bizcloudid";

    private static final String KEY_NUMBER = "number";
    private static final String NAME_ASC = "name asc";

    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BIZCLOUD = "bizcloud";
    private static final String BASEDATAFIELD = "basedatafield";
    private static final String MODELTYPE = "modeltype";
    private static final String BIZAPP = "bizapp";
    private static final String BIZUNIT = "bizunit";

    /**
     * Minimum length of the like pattern that also adds an id clause. The pattern already includes
     * both % signs, so "abc" becomes "%abc%" (length 5) and matches only number and name, while
     * "12345678" becomes "%12345678%" (length 10) and also matches id.
     */
    private static final int ID_LENGTH = 10;

    /**
     * Scripts whose cbox_script_type equals this value are left out of the script search.
     */
    private static final String JS_PLUGIN_TYPE = "14";


    private IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();

    /**
     * Cached extension proxy; read it only through getExtPluginPluginProxy, which fills it on
     * first use.
     */
    private PluginProxy<ISearchListExtPlugin> extPluginPluginProxy;

    /**
     * Subscribes this plugin to the "bizcustomlistap" custom list control, so clicks on result
     * items reach itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BizCustomList searchList = this.getView().getControl("bizcustomlistap");
        searchList.addCustomListListener(this);
    }

    /**
     * Lazily builds the extension proxy with a null first argument and keeps it for the life of
     * this plugin instance; searchAppData and resetAppPage share the same instance.
     */
    private PluginProxy<ISearchListExtPlugin> getExtPluginPluginProxy() {
        if (extPluginPluginProxy == null) {
            extPluginPluginProxy = pluginProxyUtil.create(null, ISearchListExtPlugin.class);
        }
        return extPluginPluginProxy;
    }

    /**
     * Runs the search only when the opener passed non-blank search text; otherwise the list stays
     * as bound.
     */
    @Override
    public void afterBindData(EventObject evt) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String value = (String)parameter.getCustomParam("searchtext");
        if (StringUtils.isNotBlank(value)) {
            searchByNumberOrNameOrId(value);
        }
    }

    /**
     * The operation key picks the action and the item key carries the action's parameters as a
     * JSON object string. If either is missing, the user sees an error notification and nothing
     * runs. "search" and unknown keys do nothing.
     */
    public void itemClick(ItemClickEvent evt) {
        String id = evt.getOperationKey();
        JSONObject arg = evt.getItemKey() == null ? null : (JSONObject)JSON.parse(evt.getItemKey());
        if (StringUtils.isBlank(id) || arg == null) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("传入参数为空。", "SearchListPlugin_0", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        switch (id) {
            case "gotopagedesigner":
                gotoPageDesinger(arg);
                break;
            case "goto_bizapp":
                gotobizApp(arg);
                break;
            case "goto_bizpage":
                gotobizPage(arg);
                break;
            case "gotoscriptpos":
                gotoScriptPos(arg);
                break;
            case "gotokde":
                gotoKDE(arg);
                break;
            case "search":
                break;
            default:break;
        }
    }

    /**
     * Opens the page designer for the clicked page id and passes "bos_devportal_bizpagelist" along
     * with it.
     */
    private void gotoPageDesinger(JSONObject arg) {
        String id = arg.getString("id");
        DevportalUtil.gotoPageDesinger(this.getView(), id, "bos_devportal_bizpagelist");
    }

    private void gotobizApp(JSONObject arg) {
        resetAppPage(arg);
    }

    /**
     * The guide is off by default; a caller that already set "isneedguide" keeps its own value
     * because putIfAbsent does not overwrite it.
     */
    private void gotobizPage(JSONObject arg) {
        arg.putIfAbsent("isneedguide", Boolean.FALSE);
        DevportalUtil.locateResourcePos(arg, this.getView(), "page");
    }

    private void gotoScriptPos(JSONObject arg) {
        DevportalUtil.locateResourcePos(arg, this.getView(), "script");
    }

    /**
     * Checks run in this order, and each failure shows a message and stops: Git permission on the
     * app, a non-blank function group id, then that group being one of the app's function packets.
     * Only then is the script-platform editor tried. The KDE form opens only when tryGotoTDE did
     * not handle the click.
     */
    private void gotoKDE(JSONObject arg) {

        // The permission result is a map; "success" decides whether to go on and "message" is
        // shown to the user on refusal.
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
        if (!(Boolean)per.get("success")) {
            this.getView().showTipNotification((String)per.get("message"));
            return;
        }
        // 当前脚本所在功能分组
        String bizUnitId = arg.getString(BIZUNITID);

        if (StringUtils.isBlank(bizUnitId)) {
            this.getView().showMessage(
                ResManager.loadKDString("当前脚本所属功能分组不存在，无法跳转。", "SearchListPlugin_1", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // 判断功能分组是否存在
        String bizAppId = arg.getString(BIZAPPID);
        // flag starts true and turns false only when one of the app's function packets has the
        // same id as the script's group.
        AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        Boolean flag = true;
        for (AppFunctionPacketElement funcPacket : appInfo.getAppFunctionPackets()) {
            String unitId = funcPacket.getId();
            if (bizUnitId.equals(unitId)) {
                flag= false;
                break;
            }
        }
        if (flag) {
            this.getView().showMessage(
                    ResManager.loadKDString("当前脚本所属功能分组不存在，无法跳转。", "SearchListPlugin_1", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        // tryGotoTDE returns true whenever it has answered the click, either by opening the editor
        // or by showing a tip, so the KDE form is not opened as well.
        boolean isGotoTDE = tryGotoTDE(appInfo, arg);
        if (isGotoTDE) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setFormId("bos_devp_kde");
        parameter.setCustomParam("bizappid", arg.get(BIZAPPID));
        parameter.setCustomParam(BIZCLOUDID, appInfo.getBizCloudID());
        // The script id for the KDE form comes from the argument's "bizpageid" key.
        parameter.setCustomParam("bizscriptid", arg.get("bizpageid"));

        this.getView().showForm(parameter);
    }

    /**
     * Returns false, so the caller falls back to KDE, when the app or script id is missing or
     * blank, or when the script does not belong to the app's id family. Otherwise it loads the
     * script's engine type. Only engine type "1" is handled here: it opens the registration editor
     * in a new window, or shows a tip when KingScript registration is disabled. Both of those
     * outcomes return true.
     */
    private boolean tryGotoTDE(AppMetadata appInfo, JSONObject arg) {
        Object bizAppId = arg.get(BIZAPPID);
        Object scriptIdObj = arg.get("bizpageid");
        if (scriptIdObj == null || bizAppId == null || StringUtils.isBlank(scriptIdObj.toString())
                || !scriptIsBebongToApp(scriptIdObj.toString(), bizAppId.toString())) {
            return false;
        }
        DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingleFromCache(scriptIdObj.toString(), "ide_pluginscript", "enginetype");
        Object enginetype = scriptInfo.get("enginetype");
        if ( enginetype !=null && "1".equals(enginetype.toString())) {
            if (!Plugin.enableRegisterKingScript()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("脚本开发平台未启用，暂不支持编辑。", "PluginsPlugin_11", "bos-designer-plugin"));
                return true;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            parameter.setCustomParam("bizscriptid", scriptIdObj.toString());
            parameter.setFormId("ide_register_ts_plugin");
            parameter.setCustomParam(BIZAPPID, bizAppId.toString());
            // The editor needs a service app id, which is derived from the business app id.
            String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId.toString(), null);
            parameter.setCustomParam("ServiceAppId", serviceAppid);
            this.getView().showForm(parameter);
            return true;
        }
        return false;
    }

    /**
     * True only if an ide_pluginscript row has this id and a bizappid in the list that
     * DevportalUtil.getBizAppIds returns for the app.
     */
    private boolean scriptIsBebongToApp(String scriptId, String bizAppId) {
        JSONArray bizAppIds = DevportalUtil.getBizAppIds(bizAppId);
        QFilter qScriptId = new QFilter("id", "=", scriptId);
        QFilter qBizAppId = new QFilter(BIZAPPID, "in", bizAppIds);
        QFilter[] filters = new QFilter[]{qScriptId, qBizAppId};
        boolean exists = QueryServiceHelper.exists("ide_pluginscript", filters);
        return exists;
    }

    /**
     * Wraps the raw text in % on both sides for contains matching. For example, "sale" searches
     * "%sale%" in apps, pages and scripts. carditems is always sent empty, and "value" echoes the
     * unwrapped text back to the client.
     */
    private void searchByNumberOrNameOrId(String condition) {
        JSONArray appItems = searchAppData("%" + condition + "%");
        JSONArray pageItems = searchPageData("%" + condition + "%");
        JSONArray scriptItems = searchScriptData("%" + condition + "%");
        JSONObject data = new JSONObject();
        data.put("appitems", appItems);
        data.put("pageitems", pageItems);
        data.put("scriptitems", scriptItems);
        data.put("carditems", new JSONArray());
        data.put("value", condition);
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        proxy.addAction("REFRESHSEARCHLIST", data);
    }

    /**
     * Loads apps matching number or name (and id for long patterns), sorted by name. One fixed app
     * id is excluded by the filter, and the portal's permission filter is appended. Apps in one
     * fixed cloud id are dropped while iterating, and idList keeps each app id only once.
     */
    private JSONArray searchAppData(String condition) {
        List<String> idList = new ArrayList<>();
        JSONArray AppArray = new JSONArray();
        String selectFields = "id, number, name, bizcloud, image";
        QFilter q = new QFilter(KEY_NUMBER, "like", condition);
        QFilter q1 = new QFilter("name", "like", condition);
        QFilter qFilter = q.or(q1);
        if (condition != null && condition.length() >= ID_LENGTH) {
            QFilter q2 = new QFilter("id", "like", condition);
            qFilter = q.or(q1).or(q2);
        }
        QFilter[] filters = new QFilter[] {qFilter};
        // ArrayUtils.add returns a new array, so the result must be assigned back to filters.
        filters = (QFilter[])ArrayUtils.add(filters, new QFilter("id", "!=", "2HGKTA7HH43C"));
        filters = DevportalUtil.getPermissionListFilter(filters);
        DynamicObject[] dObjs = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP, selectFields, filters, NAME_ASC);
        for (DynamicObject dObj : dObjs) {
            try {
                String id = dObj.getString("id");
                DynamicObject bizcloudDObj = dObj.getDynamicObject(BIZCLOUD);
                String bizcloud = null;
                if (bizcloudDObj != null) {
                    bizcloud = bizcloudDObj.getString("id");
                }
                if (!idList.contains(id) && !"2HGKCE94QELW".equalsIgnoreCase(bizcloud)) {
                    idList.add(id);
                    ILocaleString name = dObj.getLocaleString("name");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", id);
                    jsonObject.put(KEY_NUMBER, dObj.getString(KEY_NUMBER));
                    // A missing locale name is sent as an empty string rather than null.
                    jsonObject.put("name", name == null ? "" : name.toString());
                    jsonObject.put(BIZCLOUDID, bizcloud);
                    jsonObject.put("image", dObj.getString("image"));
                    AppArray.add(jsonObject);
                }

            } catch (Exception e) {
                log.error(e);
            }

        }
        // Extension plugins may change the list through the event. The lambda's null return is
        // ignored, and the caller receives whatever list the event holds afterwards.
        SearchAppDataEvent event = new SearchAppDataEvent(AppArray);
        getExtPluginPluginProxy().callReplace(extPlugin -> {
            extPlugin.afterSearchAppData(event);
            return null;
        });
        return event.getBizAppList();
    }

    /**
     * Finds form metadata by name or number (and id for long patterns). It then left-joins the
     * page-to-function-group relation (id = form) to get the app and group, and left-joins apps
     * for the app name and cloud. Forms without both an app and a group are filtered out. Each
     * remaining row is then enriched from the cached app metadata.
     */
    private JSONArray searchPageData(String condition) {
        JSONArray pageArray = new JSONArray();
        // Apps the current user may develop; this set is consulted only when the portal's
        // permission verification is on.
        Set<String> apps = DevVerifyServiceHelper.getPermissionAppByUser(RequestContext.get().getCurrUserId());
        boolean isSevenVersion = InitailVersionServiceHelper.isInitailVersion(7);
        boolean permission = DevportalUtil.isVerifyPermission();
        // 缓存一下元数据
        Map<String, AppMetadata> appMetadataMap = new HashMap<>(); // appid, metadata
        QFilter qName = new QFilter("name", "like", condition);
        QFilter qNumber = new QFilter(KEY_NUMBER, "like", condition);
        QFilter qFilter = qName.or(qNumber);
        if (condition != null && condition.length() >= ID_LENGTH) {
            QFilter qId = new QFilter("id", "like", condition);
            qFilter = qName.or(qNumber).or(qId);
        }
        if (isSevenVersion) {
            QFilter versionFilter = new QFilter(MODELTYPE, "!=", "PrintModel");
            qFilter.and(versionFilter);
        }
        // 名称为空的
        Map<String, JSONObject> emptyNameDatas = new HashMap<>(10);
        QFilter[] filters = {qFilter};
        // bos_formmeta元数据表 bos_devportal_unitrelform 页面与功能分组关系表 bos_devportal_bizapp应用
        String selectFields = "id,number,name,modeltype,type,basedatafield";
        String unitrelForselectFields = "bizapp,bizunit,form";
        String bizAppselectFields = "id,name appname,bizcloud";
        // Try-with-resources closes the three source data sets; the joined result is closed
        // separately in the inner finally block.
        try (
            DataSet dsNameCondition =
                QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", selectFields, filters, NAME_ASC);
            DataSet dsUnitRelForm = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
                "bos_devportal_unitrelform", unitrelForselectFields, null, "form asc");
            DataSet dsApp = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_BIZAPP, BOS_DEVPORTAL_BIZAPP,
                bizAppselectFields, null, NAME_ASC);) {
            DataSet result = dsNameCondition.join(dsUnitRelForm, JoinType.LEFT).on("id", "form")
                .select(new String[] {"id", KEY_NUMBER, "name", MODELTYPE, "type", BASEDATAFIELD},
                    new String[] {BIZAPP, BIZUNIT})
                .finish().join(dsApp, JoinType.LEFT).on(BIZAPP, "id")
                .select(new String[] {"id", KEY_NUMBER, "name", MODELTYPE, "type", BASEDATAFIELD, BIZAPP, BIZUNIT},
                    new String[] {"appname", BIZCLOUD})
                .finish().filter("bizapp<>null and bizunit<>null");
            try {
                Iterator<Row> iter = result.iterator();
                while (iter.hasNext()) {
                    try {
                        Row row = iter.next();
                        // Same exclusions as the app search: the fixed cloud id and the fixed app
                        // id never produce page results.
                        if ("2HGKCE94QELW".equalsIgnoreCase(row.getString(BIZCLOUD))) {
                            continue;
                        }
                        String bizAppId = row.getString(BIZAPP);
                        if ("2HGKTA7HH43C".equalsIgnoreCase(bizAppId)) {
                            continue;
                        }
                        String modelType = row.getString(MODELTYPE);
                        String bizUnitId = row.getString(BIZUNIT);
                        String entityId = row.getString(BASEDATAFIELD);
                        JSONObject pageObject = new JSONObject();
                        String formId = row.getString("id");
                        pageObject.put("bizpageid", formId);
                        pageObject.put(KEY_NUMBER, row.getString(KEY_NUMBER));
                        // A blank name leaves "name" unset for now; the follow-up query after the
                        // loop fills it in.
                        if (StringUtils.isBlank(row.getString("name"))) {
                            emptyNameDatas.put(formId, pageObject);
                        } else {
                            pageObject.put("name", row.getString("name"));
                        }
                        // 非实体本身且非打印、移动单据、查询列表模型的页面统一标记为PCLayout
                        if (formId.equals(entityId) || "PrintModel".equals(modelType)
                            || "MobileBillFormModel".equals(modelType) || "QueryListModel".equals(modelType)) {
                            pageObject.put(MODELTYPE, modelType);
                        } else {
                            pageObject.put(MODELTYPE, "PCLayout");
                        }
                        pageObject.put(BIZAPPID, bizAppId);
                        // Without permission on the page's app, the row is skipped before it is
                        // added; its object may already be in emptyNameDatas, but it never appears
                        // in the result.
                        if (permission && !apps.contains(bizAppId)) {
                            continue;
                        }
                        pageObject.put(BIZUNITID, bizUnitId);
                        pageObject.put("bizappname", row.getString("appname"));
                        pageObject.put(BIZCLOUDID, row.getString(BIZCLOUD));
                        AppMetadata appMetadata = appMetadataMap.get(bizAppId);
                        if (appMetadata == null) {
                            appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                            appMetadataMap.put(bizAppId, appMetadata);
                        }
                        // Rows whose app metadata could not be loaded are skipped.
                        if (StringUtils.isBlank(appMetadata)) {
                            continue;
                        }
                        List<AppFunctionPacketElement> functionPackets = appMetadata.getAppFunctionPackets();
                        String appIsv = AppMetaServiceHelper.getIsvByApp(appMetadata);
                        pageObject.put("isv", appIsv);
                        pageObject.put("apptype", appMetadata.getDevType());
                        // The page counts as owned when the app's ISV equals the current
                        // developer's ISV.
                        pageObject.put("isowner", appIsv.equals(AppUtils.getDeveloperInfo()));
                        // A null model type throws here; the row's catch logs it and the page is
                        // skipped.
                        pageObject.put("ismobile", modelType.startsWith("Mob")); // 是否是移动端页面
                        // The group name and devtype are set only when the row's group id is one
                        // of the app's function packets; otherwise both keys are absent.
                        for (AppFunctionPacketElement functionPacket : functionPackets) {
                            if (functionPacket.getId().equals(bizUnitId)) {
                                pageObject.put("bizunitname", functionPacket.getName().getLocaleValue());
                                String pageType = row.getString("type");
                                pageObject.put("devtype", pageType);
                                break;
                            }
                        }
                        pageArray.add(pageObject);
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }

        }
        // 处理名字为空的
        if (!emptyNameDatas.isEmpty()) {
            DynamicObject[] objs = BusinessDataServiceHelper.load("bos_formmeta", "id,name",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(emptyNameDatas.keySet()))});
            for (DynamicObject obj : objs) {
                String pk = obj.getString("id");
                String name = obj.getString("name");
                JSONObject jsonObject = emptyNameDatas.get(pk);
                if (jsonObject != null) {
                    jsonObject.put("name", name == null ? "" : name);
                }
            }
        }
        return pageArray;
    }

    /**
     * Finds scripts by name or number (and id for long patterns), excluding JS_PLUGIN_TYPE,
     * limited to permitted apps, and sorted by script number. Each result carries its app name
     * and, when found, its function group name. Scripts whose app metadata is missing are skipped.
     */
    private JSONArray searchScriptData(String condition) {
        JSONArray scriptInfos = new JSONArray();
        // 缓存一下元数据
        Map<String, AppMetadata> appMetadataMap = new HashMap<>(); // appid, metadata
        List<String> idList = new ArrayList<>();
        String selectFields = "id,txt_scriptname,txt_scriptnumber,cbox_script_type,bizunitid,bizappid";
        QFilter qNumber = new QFilter("txt_scriptnumber", "like", condition);
        QFilter qName = new QFilter("txt_scriptname", "like", condition);
        QFilter qFilter = qName.or(qNumber);
        if (condition != null && condition.length() >= ID_LENGTH) {
            QFilter qId = new QFilter("id", "like", condition);
            qFilter = qName.or(qNumber).or(qId);
        }
        QFilter typeFilter = new QFilter("cbox_script_type", "!=", JS_PLUGIN_TYPE);
        QFilter[] filters = {qFilter, typeFilter};
        filters = getScriptByAppIdFilter(filters);
        // ide_pluginscript脚本表
        try (DataSet result = QueryServiceHelper.queryDataSet("ide_pluginscript", "ide_pluginscript", selectFields,
                    filters, "txt_scriptnumber asc");) {
            Iterator<Row> iterator = result.iterator();
            while (iterator.hasNext()) {
                try {
                    Row script = iterator.next();
                    String id = script.getString("id");
                    // An id enters idList only after its entry was added successfully, so a row
                    // that failed partway does not block a later row with the same id.
                    if (idList.contains(id)) {
                        continue;
                    }
                    String bizUnitId = script.getString(BIZUNITID);
                    String bizAppId = script.getString(BIZAPPID);
                    JSONObject scriptInfo = new JSONObject();
                    scriptInfo.put("id", id);
                    scriptInfo.put("name", script.get("txt_scriptname"));
                    scriptInfo.put(KEY_NUMBER, script.get("txt_scriptnumber"));
                    scriptInfo.put("type", script.get("cbox_script_type")); // 脚本类型
                    scriptInfo.put(BIZUNITID, bizUnitId);
                    scriptInfo.put(BIZAPPID, bizAppId);
                    AppMetadata appMetadata = appMetadataMap.get(bizAppId);
                    if (appMetadata == null) {
                        appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                        appMetadataMap.put(bizAppId, appMetadata);
                    }
                    if (appMetadata == null) {
                        continue;
                    }
                    // The app name comes from the cached metadata rather than from the query,
                    // which does not select it.
                    scriptInfo.put("bizappname", appMetadata.getName().getLocaleValue());
                    List<AppFunctionPacketElement> functionPackets = appMetadata.getAppFunctionPackets();
                    for (AppFunctionPacketElement functionPacket : functionPackets) {
                        if (functionPacket.getId().equals(bizUnitId)) {
                            scriptInfo.put("bizunitname", functionPacket.getName().getLocaleValue());
                            break;
                        }
                    }
                    scriptInfos.add(scriptInfo);
                    idList.add(id);
                } catch (Exception e) {
                    log.error(e);
                }

            }
        }
        return scriptInfos;
    }

    /**
     * With permission verification off, the filters are returned unchanged. With it on, a bizappid
     * "in" clause over the user's permitted apps is appended. If the user has no permitted apps,
     * nothing is appended and the scripts are not limited by app.
     */
    private QFilter[] getScriptByAppIdFilter(QFilter[] filters) {
        if (!DevportalUtil.isVerifyPermission()) {
            return filters;
        } else {
            Set<String> apps = DevVerifyServiceHelper.getPermissionAppByUser(RequestContext.get().getCurrUserId());
            if (!apps.isEmpty()) {
                ArrayList<QFilter> list = new ArrayList<>(Arrays.asList(filters));
                QFilter qFilter = new QFilter(BIZAPPID, "in", apps);
                list.add(qFilter);
                filters = list.toArray(new QFilter[list.size()]);
            }
            return filters;
        }
    }

    /**
     * The cloud id comes from the argument or, when blank, from the app's metadata. If that cloud
     * has no name in this environment, the user gets a tip with the id and the method stops.
     * Otherwise it loads cloud and app lists and lets extensions adjust the app list. It then
     * switches the parent view to "tabpageap1", pushes that change with sendFormAction, and queues
     * RESET_APPPAGE for the client.
     */
    private void resetAppPage(JSONObject arg) {
        String bizAppId = arg.getString(BIZAPPID);
        String bizCloudId = arg.getString(BIZCLOUDID);
        if (StringUtils.isBlank(bizCloudId)) {
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            bizCloudId = appMetadata.getBizCloudID();
        }
        String bizCloudName = DevportalUtil.getBizCloudNameById(bizCloudId);
        if (StringUtils.isBlank(bizCloudName)) {
            this.getView().showTipNotification(String.format(ResManager
                .loadKDString("当前环境应用所在的业务云【%s】不存在。", "SearchListPlugin_2", BOS_DEVPORTAL_PLUGIN), bizCloudId));
            return;
        }
        JSONArray cloudItems = DevportalUtil.getCloudsInfo(this.getView());
        JSONArray appItems = DevportalUtil.getAppsInfoByCloudId(bizCloudId, this.getView());
        // Extension plugins receive the original argument and the app list; the client is sent
        // event.getBizAppList(), so any replacement they make is what gets displayed.
        ResetAppPageEvent event = new ResetAppPageEvent(arg, appItems);
        getExtPluginPluginProxy().callReplace(extPlugin -> {
            extPlugin.afterResetAppPage(event);
            return null;
        });
        Tab tab = this.getView().getParentView().getControl("tabap");
        tab.activeTab("tabpageap1");
        this.getView().sendFormAction(this.getView().getParentView());
        JSONObject data = new JSONObject();
        data.put(BIZAPPID, bizAppId);
        data.put(BIZCLOUDID, bizCloudId);
        data.put("clouditems", cloudItems);
        data.put("appitems", event.getBizAppList());
        data.put("bizcloudname", bizCloudName);

        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        proxy.addAction("RESET_APPPAGE", data);
    }

}
