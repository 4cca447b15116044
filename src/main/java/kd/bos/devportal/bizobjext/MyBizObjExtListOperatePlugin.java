/*
 * A list page plugin for light-extension pages: it opens the page designer, simulation test,
 * publish and delete flows for the selected grid row, and handles the refresh and export toolbar
 * operations. Buttons, row double-clicks and hyperlinks first read the selected row from the
 * model, then check permissions or existence rows in the metadata database through small
 * single-row queries. Work that needs user input opens a modal form or confirm box, and the
 * follow-up runs later in closedCallBack or confirmCallBack, keyed by action id. The selected page
 * id and app id travel between these two steps in the page cache under "formid" and "bizappid", so
 * each prompt must be opened by the method that also stores those keys.
 */
package kd.bos.devportal.bizobjext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.DevportalUtilProxy;
import kd.bos.devportal.util.IDevportalUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;

/** 扩展页面操作更新插件 */
public class MyBizObjExtListOperatePlugin extends MyBizObjExtList implements RowClickEventListener, IConfirmCallBack, HyperLinkClickListener {
    /**
     * Used for error, info and debug messages; failures in callbacks are logged here as well as
     * shown to the user.
     */
    private final static Log log = LogFactory.getLog(MyBizObjExtListOperatePlugin.class);
    private final static String Key_TreeView = "treeviewap";
    private static final String BIZAPPID = "bizappid";
    /**
     * Page cache key holding the selected page id between opening a modal form and handling its
     * close callback.
     */
    private final static String FORMID ="formid";
    private final static String KEY_MESSAGE = "message";
    private final static String KEY_SUCCESS = "success";
    /**
     * Entity type whose record is removed by deletePage, the first of the two deletion steps.
     */
    private final static String BOS_BIZEXTMETA = "bos_bizextmeta";
    private final static String Key_Fid = "fid";
    private final static String Key_CardName = "cardname";
    /**
     * Same value as BIZAPPID; used here as the model field read from the selected row, while
     * BIZAPPID is used as the page cache key and JSON key.
     */
    protected final static String Key_BizAppID = "bizappid";
    /**
     * Page cache key read in the publish and simulation callbacks to get the node id passed to
     * refreshView.
     */
    private static final String CacheId_CurrNode = "currnode";
    private final static String Key_Fnumber = "Fnumber";
    private static final String Key_TestButton = "testbutton";//模拟测试按钮
    private static final String Key_PublishButton = "publishbutton";//发布按钮
    private static final String Key_DeleteButton = "deletebutton";//删除按钮
    private final static String KEY_SOURCE = "source";
    private static final String Key_modeltype = "modeltype";
    /**
     * Performs the second deletion step (page metadata) after the bos_bizextmeta record is gone.
     */
    private IDevportalUtil devportalUtil = new DevportalUtilProxy();
    /**
     * PAGETYPE and BOS_FORMMETA are passed unchanged to devportalUtil.deletePage.
     */
    private static final String PAGETYPE = "PAGE_TYPE";
    private static final String BOS_FORMMETA = "bos_formmeta";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // All three buttons route to click(), which picks the action by control key.
        addClickListeners(Key_TestButton, Key_PublishButton, Key_DeleteButton);
        addItemClickListeners("toolbarap");

        // The grid sends row clicks, double-clicks and hyperlink clicks back to this plugin; the
        // hyperlink and double-click paths both open the designer.
        EntryGrid grid = this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
        addClickListeners("btnok");
        grid.addHyperClickListener(this);
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {

        // Opens the designer for the grid's current row, with the same checks as a hyperlink
        // click.
        gotoPageDesinger(getSelectFormIdAndFnumber());
    }

    /**
     * Checks the "modify" light-extension permission first and stops with an error if it is
     * missing. Otherwise, if t_meta_formdesign already has a row for the fid, it opens the
     * extension page designer; if not, it asks the user to create the extension page. The fnumber
     * entry of the map is not read here.
     */
    private void gotoPageDesinger(Map<String, String> map) {
        //判断权限
        boolean permission = DesignerDataUtil.isLightExtOperationPermission(
                this.getView().getFormShowParameter().getCheckRightAppId(), "4715a0df000000ac");
        if (!permission) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“轻扩展”的“修改”权限，请联系管理员。", "MyBizObjExtListOperatePlugin_18", "bos-devportal-plugin", new Object[0]));
            return;
        }
        String fid = map.get(Key_Fid);
        // 判断卡片是否已创建，如果已创建则进入编辑界面，如果未创建则弹窗询问是否创建

        String  bill = isBillExitsByFappId(fid);
        if(bill != null){
            //表单的元数据信息在t_meta_formdesign表中，实体编码统一使用的是bos_bizobjext
            String fnumber = "bos_bizobjext";
            DevportalUtil.gotoExtPageDesinger(this.getView(), fid, fnumber);
        }else{
            createExtBill(fid);
        }
    }

    /**
     * Stores the fid in the page cache so handleCreateExtBillCallBack can read it after the modal
     * closes. The source parameter is a JSON array holding the single id, e.g. fid "abc" becomes
     * ["abc"].
     */
    private void createExtBill(String fid){
        this.getPageCache().put(FORMID,fid);
        String source = fid;
        JSONArray pageArray =new JSONArray();
        pageArray.add(source);
        this.getPageCache().put(FORMID,fid);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_bizobjext_updatetip");
        parameter.setCustomParam(KEY_SOURCE, pageArray.toJSONString());
        parameter.setCustomParam("type", "page");
        // The action id "createExtBillCallBack" is what closedCallBack matches to call
        // handleCreateExtBillCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "createExtBillCallBack"));
        this.getView().showForm(parameter);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {


    }

    @Override
    public void click(EventObject evt) {
        // Every registered button click ends here; nothing runs without a selected row, and a row
        // without a design record gets the create prompt whichever button was pressed.
        super.click(evt);

        Map<String, Object> map = getSelectFidAndName();
        String formId = (String) map.get(Key_Fid);
        // Blank covers both no selection (the map is empty, so the id is null) and an empty fid
        // value.
        if (StringUtils.isBlank(formId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择单据。", "MyBizObjExtListOperatePlugin_2", "bos-devportal-plugin", new Object[0]));
            return;
        }

        String bill = isBillExitsByFappId(formId);
        // Both a missing row (null) and an empty fid count as "not created" and open the creation
        // prompt.
        if (bill == null || "".equals(bill)) {

            createExtBill(formId);
        } else {
            // The key is only read once the design record exists; unknown keys do nothing.
            String key = ((Control) evt.getSource()).getKey();
            switch (key) {
                case Key_TestButton:
                    //模拟测试
                    simulationTest();

                    break;
                case Key_PublishButton:
                    //发布
                    publicBill();

                    break;
                case Key_DeleteButton:
                    //删除
                    deleteCard();

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 发布
     */
    private void publicBill() {
        // Needs the "publish" light-extension permission. The actual deployment happens later in
        // handlePublicBillCallBack, and only if the modal returns btnok "ok".
        boolean permission = DesignerDataUtil.isLightExtOperationPermission(
                this.getView().getFormShowParameter().getCheckRightAppId(), "1CAAHEJOTG0U");
        if (!permission) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“轻扩展”的“发布”权限，请联系管理员。", "MyBizObjExtListOperatePlugin_16", "bos-devportal-plugin", new Object[0]));
            return;
        }
        Map<String, Object> map = getSelectFidAndName();
        String formId = (String) map.get(Key_Fid);
        String source = formId;
        JSONArray pageArray =new JSONArray();
        pageArray.add(source);
        // handlePublicBillCallBack reads this id back, so it must be stored before the modal
        // opens.
        this.getPageCache().put(FORMID,formId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_bizobjext_publishtip");
        parameter.setCustomParam(KEY_SOURCE, pageArray.toJSONString());
        parameter.setCustomParam("type", "page");
        parameter.setCloseCallBack(new CloseCallBack(this, "publicBillCallBack"));
        this.getView().showForm(parameter);
    }

    /**
     * 模拟测试
     */
    private void simulationTest() {
        // Passes the page id, name and model type to the simulation test form. On close,
        // handleSimulationTestCallBack may open a second test form.
        Map<String, Object> map = getSelectFidAndName();
        String formId = (String) map.get(Key_Fid);
        String formName = (String) map.get(Key_CardName);
        String source = formId;
        JSONArray pageArray =new JSONArray();
        pageArray.add(source);
        this.getPageCache().put(FORMID,formId);
        // Null when no row is selected, and then passed on as the modeltype parameter.
        String modeltype = getSelectModelType();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //模拟测试页
        parameter.setFormId("bos_ext_simulation_test");
        parameter.setCustomParam(KEY_SOURCE, pageArray.toJSONString());
        parameter.setCustomParam("type", "page");
        parameter.setCustomParam("formId", formId);
        parameter.setCustomParam("formName", formName);

        parameter.setCustomParam("modeltype", modeltype);
        parameter.setCloseCallBack(new CloseCallBack(this, "simulationTestCallBack"));
        this.getView().showForm(parameter);
    }

    /**
     * 删除卡片
     */
    private void deleteCard() {
        //判断权限
        boolean permission = DesignerDataUtil.isLightExtOperationPermission(
                this.getView().getFormShowParameter().getCheckRightAppId(), "4715e1f1000000ac");
        if (!permission) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“轻扩展”的“删除”权限，请联系管理员。", "MyBizObjExtListOperatePlugin_17", "bos-devportal-plugin", new Object[0]));
            return;
        }
        Map<String, Object> map = getSelectFidAndName();
        String fid = (String) map.get(Key_Fid);
        String isPublished = getIsPublishedByFid(fid);
        // Case-insensitive match on "1"; a null value (no row in t_meta_bizobj_ext) is treated as
        // unpublished and goes on to confirmation.
        if ("1".equalsIgnoreCase(isPublished)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该业务对象已经发布过，不可删除。", "MyBizObjExtListOperatePlugin_1", "bos-devportal-plugin", new Object[0]));
            return;
        }
        deletePageConfirm(map);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Donothing operations are handled; other operation types pass through after the base
        // class handler.
        if (args.getSource() instanceof Donothing) {
            Donothing op = (Donothing) args.getSource();
            String key = op.getOperateKey();
            switch (key) {
                case "refresh":
                    // Rebuilds the tree from the root and resets the sort field to default before
                    // deciding whether anything needs redrawing.
                    TreeNode rootNode = this.buildTreeNodes(null);
                    //切换到默认排序
                    sortOrderChangeToDefault();
                    // The tree and view are only updated when the rebuilt root has at least one
                    // child; with an empty tree the current display is left as it is.
                    if (rootNode.getChildren() != null && rootNode.getChildren().size() != 0) {
                        TreeView tView = (TreeView) this.getControl(Key_TreeView);
                        tView.updateNode(rootNode);
                        this.refreshView("0", "", "");
                        markTargetPage("0", "");
                    }
                    break;
                case "exportobj":
                    this.gotoExportView();
                    break;
            }
        }


    }

    private void gotoExportView() {
        // Opens the export form modally with the close action id "exportConfirm".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_bizobj_export");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "exportConfirm"));
        this.getView().showForm(showParameter);
    }

    private String getSelectAppId() {
        // Returns the selected row's fid value as resolved by getSelectId.
        return this.getSelectId();
    }

    /**
     * Returns null when nothing is selected or the fid value is null. A DynamicObject value yields
     * its primary key, and any other value its toString.
     */
    private String getSelectId() {
        String entryEntityKey = "entryentity";
        EntryGrid grid = this.getView().getControl(entryEntityKey);
        int[] selRows = grid.getSelectRows();
        if (selRows != null && selRows.length >= 1) {
            // Reads the model's current row index rather than selRows, so the current row decides
            // which fid is returned.
            int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
            Object value = this.getModel().getValue(Key_Fid, index);
            if (value == null) {
                return null;
            } else if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getPkValue().toString();
            }
            return value.toString();
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Dispatches on the action id set when each child form was opened; several window-close
        // ids only refresh the view, and ids not listed here are ignored.
        String actionId = e.getActionId();
        if ("cloudWindowClose".equals(actionId)) {
            this.refreshView();
        } else if ("viewcallback".equals(actionId)) {
            handleViewCallback(e);
        } else if ("appinstallcallback".equals(actionId)) {
            this.refreshView();
        } else if ("entranceAppWindowClose".equals(actionId)) {
            this.refreshView();
        } else if ("refreshCloudTree".equals(actionId)) {
            // The success notice appears only when the returned JSON has msg "success", but the
            // tree is rebuilt in either case.
            if (e.getReturnData() != null) {
                JSONObject message = (JSONObject) e.getReturnData();
                String msg = message.getString("msg");
                if ("success".equals(msg)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "MyBizObjExtListOperatePlugin_3", "bos-devportal-plugin", new Object[0]));
                }
            }
            TreeNode rootNode = this.buildTreeNodes(null);
            TreeView tView = (TreeView) this.getControl(Key_TreeView);
            tView.updateNode(rootNode);
        } else if ("publicBillCallBack".equals(actionId)) {
            //轻扩展发布页回调
            handlePublicBillCallBack(e);

        } else if ("simulationTestCallBack".equals(actionId)) {
            //轻扩展模拟测试页回调
            handleSimulationTestCallBack(e);
        } else if ("simulationTestOKCallBack".equals(actionId)) {
            //轻扩展模拟测试页OK回调
            handlesimulationTestOKCallBack(e);
        }else if("createExtBillCallBack".equals(actionId)) {
            //创建轻扩展客开卡页面回调
            handleCreateExtBillCallBack(e);
        }
    }

    /**
     * Only acts when the page cache "currview" is "1" and return data exists. It selects the first
     * entry row whose cardid equals the returned bizappid, and stops at that match.
     */
    private void handleViewCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            String currView = this.getPageCache().get("currview");
            String bizappId = ((JSONObject) e.getReturnData()).getString(BIZAPPID);
            if ("1".equals(currView)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                EntryGrid grid = (EntryGrid)this.getControl("entryentity");

                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject info = (DynamicObject) entryEntity.get(i);
                    if ((bizappId).equals(info.getString("cardid"))) {
                        grid.selectRows(i, true);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only the delete confirmation is handled here; the base class handles the rest first.
        if ("pageDeleteCallBack".equals(e.getCallBackId())) {
            this.handlePageDeleteConfirmCallBack(e);
        }
    }

    /**
     * 删除页面确认框
     */
    private void deletePageConfirm(Map<String, Object> map) {

        String formId = (String) map.get(Key_Fid);
        String formName = (String) map.get(Key_CardName);
        String source = formId;
        JSONArray pageArray =new JSONArray();
        pageArray.add(source);
        this.getPageCache().put(FORMID,formId);
        String bizAppId = (String) map.get(Key_BizAppID);
        this.getPageCache().put(BIZAPPID,bizAppId);
        this.getView().showConfirm(String.format(ResManager.loadKDString("确定删除页面: %s 吗？", "MyBizObjExtListOperatePlugin_4", "bos-devportal-plugin", new Object[0]), formName), MessageBoxOptions.YesNo, new ConfirmCallBackListener("pageDeleteCallBack"));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Same behaviour as a row double-click: the current row is opened in the designer.
        gotoPageDesinger(getSelectFormIdAndFnumber());
    }

    /**
     * 删除页面
     */
    public Map<String, Object> deletePage(String formId) {
        Map<String, Object> result = new HashMap();
        try {
            Object[] ids = new Object[]{formId};
            IDataEntityType type = EntityMetadataCache.getDataEntityType(BOS_BIZEXTMETA);
            DeleteServiceHelper.delete(type, ids);
        } catch (Exception e) {
            result.put(KEY_MESSAGE, e.getMessage());
            return result;
        }
        result.put(KEY_SUCCESS, ResManager.loadKDString("删除成功。", "MyBizObjExtListOperatePlugin_5", "bos-devportal-plugin", new Object[0]));
        return result;
    }

    /**
     * 获取选择的卡片id
     */
    private Map<String, Object> getSelectFidAndName() {
        String entryEntityKey = "entryentity";
        EntryGrid grid = this.getView().getControl(entryEntityKey);
        int[] selRows = grid.getSelectRows();
        Map<String, Object> map = new HashMap<String, Object>();
        if (selRows != null && selRows.length >= 1) {
            int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
            Object fid = this.getModel().getValue(Key_Fid, index);
            map.put(Key_Fid, fid);
            Object name = this.getModel().getValue(Key_CardName, index);
            map.put(Key_CardName, name);
            Object bizappid = this.getModel().getValue(Key_BizAppID, index);
            map.put(Key_BizAppID, bizappid);
            return map;
        }
        return map;
    }

    /**
     * 获取选择的模型Fid
     */
    private Map<String, String> getSelectFormIdAndFnumber() {
        String entryEntityKey = "entryentity";
        EntryGrid grid = this.getView().getControl(entryEntityKey);
        int[] selRows = grid.getSelectRows();
        Map<String, String> map = new HashMap<String, String>();
        if (selRows != null && selRows.length >= 1) {
            int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
            String fid = (String) this.getModel().getValue(Key_Fid, index);
            String fnumber = (String) this.getModel().getValue(Key_Fnumber, index);
            map.put(Key_Fid, fid);
            map.put("fnumber",fnumber);
            return map;
        }
        return map;
    }

    /**
     * 确认删除回调
     */
    private void handlePageDeleteConfirmCallBack(MessageBoxClosedEvent event) {
        // Runs only when the user answered yes. The page id is removed from the cache before
        // deletion, so a repeated callback cannot reuse it.
        if (event != null && "yes".equalsIgnoreCase(String.valueOf(event.getResult()))) {
            String formId = this.getPageCache().get(FORMID);
            this.getPageCache().remove(FORMID);
            Map<String, Object> result = this.deletePage(formId);
            // An error is shown only when a message is present and the success entry is absent or
            // not true. A thrown delete gives a message-only map, so it ends here.
            if (result != null && result.get(KEY_MESSAGE) != null && (result.get(KEY_SUCCESS) == null || !(Boolean) result.get(KEY_SUCCESS))) {
                this.getView().showErrorNotification(result.get(KEY_MESSAGE).toString());
                return;
            }
            String bizAppId = this.getPageCache().get(BIZAPPID);
            // The app's dev type, read from cached app metadata, is needed by the second deletion
            // step.
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            String type = appMeta.getDevType();
            // Null when the page has no row in t_meta_bizunitrelform.
            String bizUnitId = getBizUnitIdByFid(formId);
            boolean isCollection = false;
            // The log entry is written before the second deletion step, so it exists even if that
            // step reports an error.
            writeLog(formId, null, MetaLogType.PageDelete);
            Map<String, Object> deletedResult = devportalUtil.deletePage(formId, bizUnitId, isCollection, bizAppId, type, PAGETYPE, BOS_FORMMETA);
            if (deletedResult != null && deletedResult.get(KEY_MESSAGE) != null && (deletedResult.get(KEY_SUCCESS) == null || !(Boolean) deletedResult.get(KEY_SUCCESS))) {
                this.getView().showErrorNotification(deletedResult.get(KEY_MESSAGE).toString());
                return;
            }

            // Resets sorting to default so the refreshed list is shown in default order.
            String orderby = (String) this.getModel().getValue("orderbyfield");
            if(!"default".equals(orderby)) {
                this.getModel().setValue("orderbyfield", "default");
            }

            // If the app still has an extension object, only the selected node's data is
            // refreshed; if not, the tree and cards are rebuilt.
            String isHaveBill = this.isHaveBillByFappId(bizAppId);
            if(isHaveBill != null){
                super.refreshSelectedNodeData();
            }else{
                this.refreshTreeAndCard("");
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "MyBizObjExtListOperatePlugin_5", "bos-devportal-plugin", new Object[0]), 1000);

        }
    }

    /**
     * 根据Fid获取bizUnitId
     */
    private String getBizUnitIdByFid(String fid) {
        String sql = "SELECT fbizunitid FROM t_meta_bizunitrelform where fformid = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", 12, fid);
        ResultSetHandler<String> action = new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return null;
            }
        };
        return DB.query(DBRoute.meta, sql, params, action);
    }


    /**
     * Generates a new global id for the log row. Any failure is only logged, so deletion goes on
     * even if the metadata log cannot be saved.
     */
    private void writeLog(String formId, String formNumber, MetaLogType type) {

        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);

            logService.addMetaLog(formId, formNumber, type.getValue(), fid, MetaType.Form.getValue());
        } catch (Exception e) {
            log.error(ResManager.loadKDString("保存元数据日志失败，err：", "MyBizObjExtListOperatePlugin_6", "bos-devportal-plugin", new Object[0]) + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 轻扩展发布页回调
     */
    private void handlePublicBillCallBack(ClosedCallBackEvent event) {
        Map<String, Object> map = (Map) event.getReturnData();
        if (map != null && "ok".equals(map.get("btnok"))) {
            String formId = this.getPageCache().get(FORMID);
            try {
                DesignerDataUtil.extDeploy(formId);
                DesignerDataUtil.clearBizExtCache(formId);
            } catch (Exception e) {
                String errMess = String.format(ResManager.loadKDString("数据库更新为已发布状态失败：%s", "MyBizObjExtListOperatePlugin_7", "bos-devportal-plugin", new Object[0]), e.getMessage());
                log.info(errMess);
                this.getView().showErrorNotification(errMess);
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "MyBizObjExtListOperatePlugin_8", "bos-devportal-plugin", new Object[0]), 1000);

            String currNodeId = this.getPageCache().get(CacheId_CurrNode);
            //当前发布的单据。order by field更换为default
            String orderby =(String) this.getModel().getValue("orderbyfield");
            if(!"default".equals(orderby)) {
                this.getModel().setValue("orderbyfield", "default");
            }
            // Refreshes the node id cached under "currnode", which may be null if nothing stored
            // it.
            this.refreshView(currNodeId, "", "");
        }
    }


    /**
     * 轻扩展模拟测试页回调
     */
    private void handleSimulationTestCallBack(ClosedCallBackEvent event) {
        // On "ok", builds the test view for the chosen page and layout and opens it with the
        // "simulationTestOKCallBack" close action.
        Map<String, Object> map = (Map) event.getReturnData();
        if (map != null && "ok".equals(map.get("btnok"))) {
            FormShowParameter showParameter = new FormShowParameter();
            boolean isShowForm = true;
            try {
                String fid = (String) map.get("formId");
                String layouttype = (String) map.get("layouttypecombo");
                // The "form" layout is passed as an empty string, which the comment below treats
                // as no template.
                if ("form".equalsIgnoreCase(layouttype)) {
                    //default按照无模板处理
                    layouttype = "";
                }
                showParameter = DesignerDataUtil.createTestViewShowParameter(fid, layouttype, "zh_CN");
                showParameter.setCloseCallBack(new CloseCallBack(this, "simulationTestOKCallBack"));
            } catch (Exception e) {
                // Clearing the flag keeps the default, unconfigured parameter from being shown
                // after a failure.
                isShowForm = false;
                String errMess = String.format(ResManager.loadKDString("调起模拟测试页面失败：%s", "MyBizObjExtListOperatePlugin_9", "bos-devportal-plugin", new Object[0]), e.getMessage());
                log.info(errMess);
                this.getView().showErrorNotification(errMess);
            }
            if (isShowForm) {
                this.getView().showForm(showParameter);
            }
        }

    }

    /**
     * Parses the return data's string form as JSON; with btnok "ok" it resets sorting and
     * refreshes the cached current node.
     */
    private void handlesimulationTestOKCallBack(ClosedCallBackEvent event) {
        if(event.getReturnData() == null ) {
            return;
        }
        JSONObject jsonObject = (JSONObject)JSONObject.parse(String.valueOf(event.getReturnData()));
        log.debug("=========handlesimulationTestOKCallBack--mapData:========" + event.getReturnData().toString());
        if (jsonObject != null && "ok".equals(jsonObject.get("btnok"))) {
            String currNodeId = this.getPageCache().get(CacheId_CurrNode);
            log.debug("=========handlesimulationTestOKCallBack--currNodeId:========" + currNodeId);
            //点击“确定”按钮，当前发布的单据。order by field更换为default
            String orderby =(String) this.getModel().getValue("orderbyfield");
            if(!"default".equals(orderby)) {
                this.getModel().setValue("orderbyfield", "default");
            }
            this.refreshView(currNodeId, "", "");
        }
    }

    /**
     * 获取选择的模型类型
     */
    private String getSelectModelType() {
        String entryEntityKey = "entryentity";
        EntryGrid grid = this.getView().getControl(entryEntityKey);
        int[] selRows = grid.getSelectRows();
        if (selRows != null && selRows.length >= 1) {
            int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
            String modeltype = (String) this.getModel().getValue(Key_modeltype, index);
            return modeltype;
        }
        return null;
    }

    /**
     * 通过Fid获取是否该业务对象已经发布过
     */
    public String getIsPublishedByFid(String fid) {
        String sql = "SELECT fispublished FROM t_meta_bizobj_ext where fid = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", 12, fid);
        ResultSetHandler<String> action = new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return null;
            }
        };
        return (String)DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     *  判断该应用下是否有对象
     */
    public String isHaveBillByFappId(String fappId) {
        String sql = "SELECT fid FROM t_meta_bizobj_ext where fappId = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fappId", 12, fappId);
        ResultSetHandler<String> action = new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return null;
            }
        };
        return (String)DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     *  判断表单中是否存在对应的数据
     */
    public String isBillExitsByFappId(String fid) {
        String sql = "SELECT fid FROM t_meta_formdesign where fid = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", 12, fid);
        ResultSetHandler<String> action = new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return null;
            }
        };
        return (String)DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     * 创建扩展页面回调
     */
    private void handleCreateExtBillCallBack(ClosedCallBackEvent event) {
        // On "ok", reloads the newly created form. A reload failure is reported, but the sort
        // field is still reset to default afterwards.
        Map<String, Object> map = (Map) event.getReturnData();
        if (map != null && "ok".equals(map.get("btnok"))) {
            String formId = this.getPageCache().get(FORMID);
            try {
                this.reloadForm(formId);
            } catch (Exception e) {
                String errMess = String.format(ResManager.loadKDString("重新加载失败：%s", "MyBizObjExtListOperatePlugin_11", "bos-devportal-plugin", new Object[0]), e.getMessage());
                log.info(errMess);
                this.getView().showErrorNotification(errMess);
            }

            this.getPageCache().get(CacheId_CurrNode);
            //当前发布的单据。order by field更换为default
            String orderby =(String) this.getModel().getValue("orderbyfield");
            if(!"default".equals(orderby)) {
                this.getModel().setValue("orderbyfield", "default");
            }
        }

    }

}
