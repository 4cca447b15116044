/*
 * Builds SQL data-export scripts for administrators in two modes: free table mode, from a database
 * route, table, column list, where clause and order, and object mode, from a business object, its
 * selected record ids and the fields chosen in per-table field tabs. The form opens child pages as
 * tabs and keeps their page ids, comma separated, in the page cache. Later steps reach those pages
 * through SessionManager to read chosen fields or previewed rows. Script text comes from
 * PreInsDataScriptBuilder or its batch variant. It is shown in the code editor or saved to the
 * temp file cache and opened as a download. The preview export instead writes its own DELETE and
 * INSERT statements from the rows loaded in the query tabs.
 */
package kd.bos.devportal.plugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.db.meta.MetaFactory;
import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.sqlscript.BatchPreInsDataScriptBuilder;
import kd.bos.sqlscript.KSQLDataType;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * @Desc : Database OP PlugIn
 */
public class KSQLExpNewPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Page cache key for the page ids of the data query tabs opened by doQueryData.
     * doExportByPreview reads it back to find the rows to script.
     */
    private static final String QUERY_DATA_PAGE_ID = "QueryDataPageId";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final Log log = LogFactory.getLog(KSQLExpNewPlugin.class);
    /**
     * Page cache key for the page ids of the field tabs opened by doShowFields. getSqlByObject
     * needs it to be non-blank.
     */
    private static final String MAINOBJECT_PAGEIDS = "MAINOBJECT_PAGEIDS";
    /**
     * Page cache key for the selected record ids, joined with commas. Non-numeric keys are kept
     * single-quoted, as closedCallBack writes them.
     */
    private static final String SELECTIDS = "SELECTIDS";
    /**
     * Key of the code editor control that shows generated script text.
     */
    private static final String KSQLTEXT = "ksqltext";

    /**
     * Compared in GetStr with BigDecimal.equals, which also compares scale. So only a value with
     * exactly two decimals, such as 0.00, takes that branch; 0 or 0.000 does not.
     */
    private BigDecimal ZERO = new BigDecimal("0.00");

    @Override
    public void initialize() {

        // These three buttons, and the three keys added in registerListener, all route to click.
        addClickListeners(new String[]{"buttonap", "btn_exportsql", "btn_exportsqlprev"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //字段选择事件
        addClickListeners(new String[]{"ids", "btnexportbase", "btn_querydata"});

        // Lets beforeF7Select limit the export object picker to the chosen application.
        BasedataEdit exportobj = this.getControl("exportobj");
        exportobj.addBeforeF7SelectListener(this);
    }

    /**
     * Fills the database combo with the account's database instances, using the instance name as
     * caption and its number as value. When the form was opened by doShowExportBase, it then
     * preloads that export object and its ids.
     */
    public void afterCreateNewData(EventObject e) {

        ComboEdit ce = this.getControl("routefield");
        //获取数据库集合
        try {
            // Any failure here is only logged, so the form still opens with whatever combo items
            // it had.
            List<DBObject> dbInstanceList = LoginMCService.create().getDbInstanceList(RequestContext.get().getAccountId());
            if (dbInstanceList != null) {
                List<ComboItem> list = new ArrayList<>(dbInstanceList.size());
                for (DBObject dbObject : dbInstanceList) {
                    ComboItem item = new ComboItem(new LocaleString(dbObject.getName()), dbObject.getNumber());
                    list.add(item);
                }
                ce.setComboItems(list);
            }

        } catch (Exception exception) {
            log.error(exception);
        }

        // The exportbase, exportobj and exportids params are set only by doShowExportBase. In that
        // case exportobj holds a base data entity id and exportids holds the comma-joined ids.
        if (getCustomParam("exportbase") != null) {
            String pk = (String) getCustomParam("exportobj");
            BasedataProp property = (BasedataProp) getModel().getDataEntityType().getProperty("exportobj");
            IDataEntityType complexType = property.getComplexType();
            // Loads the base data record by that id through the complex type of the exportobj
            // field, so it can be assigned to the field directly.
            DynamicObject exportObj = BusinessDataReader.loadSingle(pk, (DynamicObjectType) complexType);
            getModel().setValue("exportobj", exportObj);
            final String selectIds = getCustomParam("exportids");
            // setSelectIds reads exportobj back from the model, so the value must be set before
            // this call.
            setSelectIds(selectIds);
        }
        getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);

    }

    /**
     * The cast is unchecked, so the caller picks the type. A param of another type fails with
     * ClassCastException at the assignment, not here.
     */
    private <T> T getCustomParam(String key) {
        return (T)getView().getFormShowParameter().getCustomParam(key);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        deleteTextClearButton("ids");

        if (getCustomParam("exportbase") != null) {
            // doShowFields clears the ids field and the SELECTIDS cache. setSelectIds therefore
            // runs again afterwards to restore the ids passed in.
            doShowFields();
            setSelectIds(getCustomParam("exportids"));

            // In exportbase mode only the object tab makes sense, so it is activated and the table
            // tab is hidden.
            Tab tab = this.getControl("tabap");
            tab.activeTab("tabpagebyobject");
            getView().setVisible(false, new String[]{"tabpagebytable"});
        }

        // Keeps the batch size field visible only while batch generation is ticked.
        showBatchSize();
    }

    //去掉文本框
    private void deleteTextClearButton(String buttonKey) {
        // The metadata patch nests the editor settings under item, so the ids field renders
        // without its clear button.
        Map<String, Object> editor = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        editor.put("showClearButton", false);
        item.put("item", editor);

        getView().updateControlMetadata(buttonKey, item);
    }

    //按钮选择事件
    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        // Keys with no case are ignored.
        switch (control.getKey()) {
            case "buttonap":
                this.doButtonap();
                break;
            case "ids":
                this.doSelectIds();
                break;
            case "btnexportbase":
                this.doShowExportBase();
                break;
            case "btn_exportsql":
                this.doExportBySql();
                break;
            case "btn_exportsqlprev":
                this.doExportByPreview();
                break;
            case "btn_querydata":
                doQueryData();
                break;
            default:
                break;
        }
    }

    private void doQueryData() {
        Tab tab = getView().getControl("tabap");
        // The tab that is active decides whether the query follows the object-mode or the
        // table-mode settings.
        if ("tabpagebyobject".equals(tab.getCurrentTab())) {
            doQueryDataByObject();
        }
        else {
            doQueryDataBysql();
        }
    }

    /**
     * Opens one data tab that runs the table-mode query. getSql returns an empty map after a
     * failed check, and has already shown the error, so nothing opens then.
     */
    private void doQueryDataBysql() {
        final Map<String, Object> map = getSql();
        if (map == null || map.isEmpty()) {
            return;
        }
        String pageIdsInCache = getView().getPageCache().get(QUERY_DATA_PAGE_ID);
        // Tabs from an earlier query are closed first, so only the latest result stays open for
        // preview export.
        if (StringUtils.isNotBlank(pageIdsInCache)) {
            closeTabClientAction(Arrays.asList(pageIdsInCache.split(",")));
        }

        String executorsql = (String) map.get("executorsql");
        String tablename = (String) map.get("tablename");
        String routefield = (String) this.getModel().getValue("routefield");
        String textareafield = (String) this.getModel().getValue("textareafield");

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_exppreins_data");
        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("tabdata");
        formShowParameter.setParentFormId(getView().getFormShowParameter().getFormId());
        formShowParameter.setCustomParam("fields", textareafield);
        formShowParameter.setCustomParam("executorsql", executorsql);
        formShowParameter.setCustomParam("routefield", routefield);
        formShowParameter.setCustomParam("tablename", tablename);
        formShowParameter.setCaption(tablename);
        getView().showForm(formShowParameter);

        // Only one page id is stored here, with no trailing comma; the object path stores several.
        getView().getPageCache().put(QUERY_DATA_PAGE_ID,formShowParameter.getPageId());
    }

    /**
     * Opens one data tab per generated select. execSqlList, selectFieldsList and tables are filled
     * together, so index i points at the same statement, field list and table in all three.
     */
    private void doQueryDataByObject() {

        Map<String, Object> map = getSqlByObject();
        if (map == null || map.isEmpty()) {
            return;
        }
        String pageIdsInCache = getView().getPageCache().get(QUERY_DATA_PAGE_ID);
        if (StringUtils.isNotBlank(pageIdsInCache)) {
            closeTabClientAction(Arrays.asList(pageIdsInCache.split(",")));
        }
        List<String> execSqlList = (List<String>) map.get("execSqlList");
        List<String> selectFieldsList = (List<String>) map.get("selectFieldsList");
        List<String> tables = (List<String>) map.get("tables");
        String tablename = (String) map.get("tablename");
        // The tablename entry holds the export object's id, so the route comes from that entity's
        // DB route key and is shared by all its tabs.
        String routefield = EntityMetadataCache.getDataEntityType(tablename).getDBRouteKey();

        StringBuilder pageIds = new StringBuilder();
        for (int i = 0; i < execSqlList.size(); i++) {
            String executorsql = execSqlList.get(i);
            String selectFields = selectFieldsList.get(i);

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bos_exppreins_data");

            formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("tabdata");
            formShowParameter.setParentFormId(getView().getFormShowParameter().getFormId());
            formShowParameter.setCustomParam("fields", selectFields);
            formShowParameter.setCustomParam("executorsql", executorsql);
            formShowParameter.setCustomParam("routefield", routefield);
            formShowParameter.setCustomParam("tablename", tables.get(i));
            formShowParameter.setCaption(tables.get(i));
            getView().showForm(formShowParameter);

            // The trailing comma is harmless because String.split drops trailing empty strings.
            pageIds.append(formShowParameter.getPageId()).append(",");
        }
        getView().getPageCache().put(QUERY_DATA_PAGE_ID,pageIds.toString());
    }

    /**
     * Generates the script into the code editor, using the settings of whichever tab is active.
     */
    private void doButtonap() {
        Tab tab = getView().getControl("tabap");
        if ("tabpagebyobject".equals(tab.getCurrentTab())) {
            execScriptByObject();
        } else {
            execScript();
        }
    }

    //按查询的数据导出sql
    private void doExportByPreview() {
        // Needs a prior query, because the rows to script live in the data tabs that the query
        // opened.
        String pageIdsInCache = getView().getPageCache().get(QUERY_DATA_PAGE_ID);
        if (StringUtils.isEmpty(pageIdsInCache)) {
            getView().showTipNotification(ResManager.loadKDString("请先查询数据。", "KSQLExpNewPlugin_12", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        String[] pageIds = pageIdsInCache.split(",");
        StringBuilder sqlList = new StringBuilder();

        // Each tab appends its own DELETE/INSERT block, in the order the tabs were opened.
        for (String pageId : pageIds) {
            genInsertSQLByPreview(sqlList,pageId);
        }

        if (sqlList.length() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("没有需要导出数据，请检查。", "KSQLExpNewPlugin_8", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        String sql = sqlList.toString();
        // The default file name uses the table of the first tab, even when several tabs were
        // scripted.
        String tableName = (String) SessionManager.getCurrent().getViewNoPlugin(pageIds[0]).getFormShowParameter().getCustomParam("tablename");

        if (StringUtils.isNotBlank(sql)) {
            String sqlFileName = (String) this.getModel().getValue("filename");
            if (StringUtils.isEmpty(sqlFileName)) {
                // Default name is the table name, an underscore, a 14-digit yyyyMMddHHmmss stamp
                // and .sql.
                sqlFileName = String.format("%s_%s.sql", tableName, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            }
            // The script is encoded as UTF-8. Any failure while saving is rethrown as a
            // download-failed KDException.
            try (InputStream ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8))) {
                exportFile(ins, sqlFileName);
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.downloadFailed,
                        new Object[]{String.format("KSQLExpPlugin error:%s.", e.getMessage())});
            }
        }
    }


    //按SQL文件导出sql文件，按ID,执行选择ID得到preins_fileds
    private void doExportBySql() {
        // The editor text only proves a script was generated. The file is built by running the
        // generation again, so a truncated editor preview does not shorten the download.
        CodeEdit codeSQLShow = this.getView().getControl(KSQLTEXT);
        String txt = codeSQLShow.getText();
        if (StringUtils.isEmpty(txt)) {
            getView().showTipNotification(ResManager.loadKDString("请先生成脚本。", "KSQLExpNewPlugin_13", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        if (!checkSql(txt)) {
            return;
        }
        Map<String, Object> map;
        Tab tab = getView().getControl("tabap");
        if ("tabpagebyobject".equals(tab.getCurrentTab())) {
            map = getSqlByObject();
        } else {
            map = getSql();
        }

        // getSql signals failure with an empty map, not null. That passes this check, but sql is
        // then null and the blank check below skips the export.
        if (map == null) {
            return;
        }

        String sql = (String) map.get("sql");
        // When the builder result has an xml entry, it is a map from file name to StringWriter,
        // and each entry is downloaded as its own UTF-8 file after the script.
        Object xml = map.get("xml");
        String tableName = (String) map.get("tablename");

        if (StringUtils.isNotBlank(sql)) {
            String sqlFileName = (String) this.getModel().getValue("filename");
            if (StringUtils.isEmpty(sqlFileName)) {
                sqlFileName = String.format("%s_%s.sql", tableName, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            }
            try (InputStream ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8))) {
                exportFile(ins, sqlFileName);
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.downloadFailed,
                        new Object[]{String.format("KSQLExpPlugin error:%s.", e.getMessage())});
            }

            if (xml != null) {
                HashMap<String, Object> longTextDataFile = (HashMap<String, Object>) xml;
                for (Map.Entry<String, Object> entry : longTextDataFile.entrySet()) {
                    StringWriter sw = (StringWriter) entry.getValue();
                    byte[] barray = sw.toString().getBytes(StandardCharsets.UTF_8);
                    try (InputStream ins = new ByteArrayInputStream(barray)) {
                        exportFile(ins, entry.getKey());
                    } catch (Exception e) {
                        throw new KDException(e, BosErrorCode.downloadFailed,
                                new Object[]{String.format("KSQLExpPlugin error:%s.", e.getMessage())});
                    }
                }
            }
        }


    }

    //验证SQL
    private boolean checkSql(String txt) {
        return true;
    }

    /**
     * Reopens this same form modally in exportbase mode for one related base data type. It passes
     * the ids of that type that are referenced by the records selected here.
     */
    private void doShowExportBase() {
        String selectIds = getView().getPageCache().get("SELECTIDS");
        if (StringUtils.isBlank(selectIds)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择导出数据。", "KSQLExpNewPlugin_11", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        DynamicObject exportobj = (DynamicObject) this.getModel().getValue("exportobj");
        if (exportobj == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择导出对象。", "KSQLExpNewPlugin_10", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        KSQLExpTable ksqlExpTable = new KSQLExpTable(exportobj.getString("id"));
        // Maps each related base data entity name to the set of its ids found in the selected
        // records.
        Map<String, Set<Object>> baseDataIds = ksqlExpTable.getBaseDataIds(selectIds.split(","));
        final String baseEntityId = (String) this.getModel().getValue("cmbbasedata");
        if (StringUtils.isBlank(baseEntityId)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择相关基础资料。", "KSQLExpNewPlugin_14", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // The combo values are entity names, as set by setSelectIds, so they match the keys of
        // this map.
        Set<Object> baseIds = baseDataIds.get(baseEntityId);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(getView().getFormShowParameter().getFormId());
        formShowParameter.setCustomParam("exportbase", "true");
        formShowParameter.setCustomParam("exportobj", baseEntityId);
        StringBuilder s = new StringBuilder();
        baseIds.forEach(o -> s.append(o.toString()).append(","));
        // Drops the trailing comma; ids 101 and 102 become "101,102".
        formShowParameter.setCustomParam("exportids", s.substring(0, s.length() - 1));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    //单据选择
    private void doSelectIds() {
        DynamicObject exportobj = (DynamicObject) this.getModel().getValue("exportobj");
        if (exportobj == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择导出对象。", "KSQLExpNewPlugin_10", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        String entityId = exportobj.getString("id");
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityId, true, 2, true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectids"));

        String ids = this.getView().getPageCache().get("SELECTIDS");
        if (ids != null) {
            // Stored ids quote string keys, for example 'A01', but the list wants bare keys, so
            // the quotes are stripped first.
            ids = ids.replace("'", "");
            listShowParameter.setSelectedRows(ids.split(","));
        }
        getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Rebuilds the selected ids from the rows the list returned. A cancelled or empty
        // selection leaves the earlier ids untouched.
        if ("selectids".equals(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() != null) {
                StringBuilder s = new StringBuilder();
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                int i = 0;
                for (ListSelectedRow row : rows) {
                    Object primaryKeyValue = row.getPrimaryKeyValue();
                    // Numeric keys stay bare and others are single-quoted, so keys 5 and A01 give
                    // "5,'A01'". This string is later passed to KSQLExpTable.getWhere.
                    if (primaryKeyValue instanceof Number) {
                        s.append(primaryKeyValue).append(",");
                    } else {
                        s.append("'").append(primaryKeyValue).append("',");
                    }
                }
                if (s.length() > 0) {
                    setSelectIds(s.substring(0, s.length() - 1));
                }
            }
        }
    }

    /**
     * Stores the ids in the cache and in the ids field, then rebuilds the related base data combo.
     * exportobj must already be set, because it is read here without a null check.
     */
    private void setSelectIds(String selectIds) {

        this.getPageCache().put(SELECTIDS, selectIds);
        this.getModel().setValue("ids", selectIds);

        DynamicObject exportobj = (DynamicObject) this.getModel().getValue("exportobj");
        KSQLExpTable ksqlExpTable = new KSQLExpTable(exportobj.getString("id"));
        Map<String, Set<Object>> mapBaseData = ksqlExpTable.getBaseDataIds(selectIds.split(","));

        List<ComboItem> itemList = new ArrayList<>(16);
        mapBaseData.forEach((k, v) -> {
            MainEntityType baseDataEntityType = EntityMetadataCache.getDataEntityType(k);
            // Caption is the base data display name plus its id count, for example "Currency(3)".
            // The value is the entity name, which doShowExportBase uses as a map key.
            ComboItem comboItem = new ComboItem(new LocaleString(baseDataEntityType.getDisplayName().toString() + "(" + v.size() + ")"), baseDataEntityType.getName());
            itemList.add(comboItem);
        });
        ComboEdit comboEdit = (ComboEdit) this.getControl("cmbbasedata");
        comboEdit.setComboItems(itemList);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "exportobj":
                // A new export object reopens the field tabs, which also clears the ids chosen for
                // the previous object.
                doShowFields();
                break;
            case "genbatchsql":
                showBatchSize();
                break;
            case "routefield": //数据源
                routefieldChange(e);
                break;
            case "tablename":
                tablenameChange(e);
                break;
            case "exportmodel":
                exportmodelChange(e);
                break;
            case "bizapp":
                bizappChange(e);
                break;
            case "selectfield":
                selectfieldChange(e);
                break;
            default:
        }
    }

    private void selectfieldChange(PropertyChangedArgs e) {
        String textareafield = getSelectfieldStr();
        this.getModel().setValue("textareafield", textareafield);
    }


    /**
     * The exportobj picker is scoped to the application in beforeF7Select, so changing the
     * application clears the object and its ids.
     */
    private void bizappChange(PropertyChangedArgs e) {
        this.getModel().setValue("exportobj", "");
        this.getModel().setValue("ids", "");
    }

    private void exportmodelChange(PropertyChangedArgs e) {
        Tab tab = this.getControl("tabap");

        // The exportmodel value is used directly as a tab page key. That page is selected and is
        // the only one left enabled.
        ChangeData changeData = e.getChangeSet()[0];
        tab.selectTab((String) changeData.getNewValue());

        for (Control control : tab.getItems()) {
            if (control instanceof TabPage) {
                this.getView().setEnable(control.getKey().equals(changeData.getNewValue()), new String[]{control.getKey()});
            }
        }
        getView().updateView("tabap");
    }

    /**
     * Lists the columns of the chosen table, read through the database metadata for the current
     * route, as options of the select field. A blank table name leaves the options empty, and the
     * old field choice is always reset.
     */
    private void tablenameChange(PropertyChangedArgs e) {
        String tablename = (String) e.getChangeSet()[0].getNewValue();
        List<ComboItem> comboItems = new ArrayList<>(6);
        if (StringUtils.isNotEmpty(tablename)) {
            String routefield = (String) this.getModel().getValue("routefield");
            // Trimmed the same way as in getSql, so both build the same route.
            final String dbRouteKey = routefield.trim();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            List<Column> columns = MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute, tablename);
            for (int i = 0; i < columns.size(); i++) {
                Column column = columns.get(i);
                ComboItem item = new ComboItem();
                item.setValue(column.getColumnName());
                item.setCaption(new LocaleString(column.getColumnName()));
                comboItems.add(item);
            }
        }

        ComboEdit selectfieldedit = (ComboEdit) this.getView().getControl("selectfield");
        selectfieldedit.setComboItems(comboItems);
        this.getModel().setValue("selectfield", "");
    }

    /**
     * Lists the table names from KSQL_USERTABLES on the chosen route, sorted by name, and clears
     * the table choice. A blank route leaves the table combo empty.
     */
    private void routefieldChange(PropertyChangedArgs e) {
        String dbRouteKey = (String) e.getChangeSet()[0].getNewValue();
        ComboEdit tablename = (ComboEdit) this.getView().getControl("tablename");
        List<ComboItem> comboItems = new ArrayList<>(6);
        if (StringUtils.isNotEmpty(dbRouteKey)) {
            dbRouteKey = dbRouteKey.trim();
            String sql = "SELECT KSQL_TABNAME FROM KSQL_USERTABLES order by KSQL_TABNAME";

            List<String> tableList = (List<String>) DB.query(DBRoute.of(dbRouteKey), sql, resultSet -> {
                // The fetch size is only the initial list capacity. Rows with a blank name are
                // skipped.
                List<String> fids = new ArrayList<>(resultSet.getFetchSize());
                while (resultSet.next()) {
                    String table = resultSet.getString(1);
                    if (StringUtils.isNotBlank(table)) {
                        fids.add(resultSet.getString(1));
                    }
                }
                return fids;
            });

            for (String table : tableList) {
                ComboItem item = new ComboItem();
                item.setValue(table);
                item.setCaption(new LocaleString(table));
                comboItems.add(item);
            }
        }
        tablename.setComboItems(comboItems);
        this.getModel().setValue("tablename", null);
    }

    private void showBatchSize() {
        boolean genBatchSql = (boolean) this.getModel().getValue("genbatchsql");
        this.getView().setVisible(genBatchSql, new String[]{"batchsize"});
    }

    /**
     * Sends one closeWindow client action that carries a map per non-blank page id. An empty list
     * sends nothing.
     */
    private void closeTabClientAction(List<String> pageIds) {
        if (pageIds.isEmpty()) {
            return;
        }

        List<Map<String, String>> tabListClose = new ArrayList<>(10);
        for (String pageId : pageIds) {
            if (StringUtils.isNotBlank(pageId)) {
                Map<String, String> arg = new HashMap<>();
                arg.put("pageId", pageId);
                tabListClose.add(arg);
            }
        }
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeWindow", tabListClose);
    }


    //显示所有对象
    private void doShowFields() {
        // Reopens the field tabs for the chosen export object. It takes every entity from
        // getAllEntities plus the item type of each multi-basedata property, and opens one tab per
        // entity that has a table alias and one per localized property with its own table.
        DynamicObject exportobj = (DynamicObject) this.getModel().getValue("exportobj");
        if (exportobj == null) {
            return;
        }

        String entityId = exportobj.getString("id");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);

        String pageIdsInCache = getView().getPageCache().get(MAINOBJECT_PAGEIDS);
        if (StringUtils.isNotBlank(pageIdsInCache)) {
            closeTabClientAction(Arrays.asList(pageIdsInCache.split(",")));
        }

        StringBuilder pageIds = new StringBuilder();

        // LinkedHashMap keeps the getAllEntities order for the tabs. Multi-basedata item types
        // come after, keyed by property name.
        Map<String, IDataEntityType> allEntities = new LinkedHashMap<>(16);
        allEntities.putAll(dataEntityType.getAllEntities());
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property instanceof MulBasedataProp) {
                allEntities.put(property.getName(), ((MulBasedataProp) property).getItemType());
            }
        }

        allEntities.forEach((k, v) -> {
            String tableName = v.getAlias();
            if (StringUtils.isNotBlank(tableName)) {
                String caption;
                // An entity without a display name takes the display name of the main type
                // property that has the same name.
                if (v.getDisplayName() == null) {
                    caption = dataEntityType.getProperty(v.getName()).getDisplayName().toString();
                } else {
                    caption = v.getDisplayName().toString();
                }
                // A caption reads like "Entry（t_demo_entry）", with the table name in full-width
                // parentheses.
                caption = caption + String.format("（%s）", tableName);
                // Top-level entities pass an empty parent id; the tab receives it as
                // parententityid.
                String pageId = doShowTab(dataEntityType.getName(), v.getParent() == null ? "" : v.getParent().getName(), k, caption);
                pageIds.append(pageId).append(",");
            }

            // Localized properties are checked even when the entity itself has no alias. The tab's
            // parent is this entity and its entity id is the property name.
            for (IDataEntityProperty property : v.getProperties()) {
                if (property instanceof DynamicLocaleProperty) {
                    IDataEntityType itemType = ((DynamicLocaleProperty) property).getItemType();
                    tableName = itemType.getAlias();
                    if (StringUtils.isNotBlank(tableName)) {
                        String caption = property.getParent().getDisplayName().toString() + String.format("（%s）", tableName);
                        String pageId = doShowTab(dataEntityType.getName(), v.getName(), property.getName(), caption);
                        pageIds.append(pageId).append(",");
                    }
                }
            }
        });

        // No entity had a table alias. The cache is still cleared, so getSqlByObject will refuse
        // to run.
        if (pageIds.length() == 0) {
            getView().getPageCache().put(MAINOBJECT_PAGEIDS, "");
            getView().showErrorNotification(ResManager.loadKDString("该对象没有维护实体表名。", "KSQLExpNewPlugin_9", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        getView().getPageCache().put(MAINOBJECT_PAGEIDS, pageIds.toString());
        // Selected ids belong to the previous object, so they are reset along with the new tabs.
        this.getModel().setValue("ids", "");
        getView().getPageCache().put(SELECTIDS, null);


    }

    /**
     * Opens a field list tab for one table and returns its page id. genInsertSQLByPageId later
     * reads the mainentityid, parententityid and entityid params back from it.
     */
    private String doShowTab(String mainEntityId, String parentEntityId, String entityPropId, String caption) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_exppreins_fields");

        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("tabfields");
        formShowParameter.setParentFormId(getView().getFormShowParameter().getFormId());
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParam("mainentityid", mainEntityId);
        formShowParameter.setCustomParam("parententityid", parentEntityId);
        formShowParameter.setCustomParam("entityid", entityPropId);
        formShowParameter.setCustomParam("caption", caption);
        getView().showForm(formShowParameter);

        return formShowParameter.getPageId();
    }

    /**
     * Appends the table group as a suffix: ("t_demo", "1") gives "t_demo_1", and a blank group
     * gives the name unchanged.
     */
    private String getTableName(String tableName, String tableGroup) {
        if (StringUtils.isBlank(tableGroup)) {
            return tableName;
        }
        return tableName + "_" + tableGroup;
    }

    private void execScriptByObject() {

        // Only administrators may generate object-mode scripts.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (!isAdmin) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有权限使用该功能。", "KSQLExpNewPlugin_4", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        Map<String, Object> map = getSqlByObject();
        if (map == null) {
            return;
        }
        String sqlList = (String) map.get("sql");
        CodeEdit codeSQLShow = this.getView().getControl(KSQLTEXT);
        // Above 100000 characters the editor shows a notice followed by the first 100000
        // characters. The full script can only be had by downloading it.
        if (sqlList.length() > 100000) {
            codeSQLShow.setText(String.format(ResManager.loadKDString("脚本太大，将被截断展示，完整脚本内容可勾选【下载SQL文件】导出后查看%1$s%2$s", "KSQLExpNewPlugin_3", BOS_DEVPORTAL_PLUGIN), System.lineSeparator(), sqlList.substring(0, 100000)));
        } else {
            codeSQLShow.setText(sqlList);
        }

    }

    /**
     * Checks that an object, field tabs and selected ids exist, then builds the script tab by tab.
     * The map holds the joined sql, tablename set to the export object's id, and the parallel
     * lists tables, execSqlList and selectFieldsList.
     */
    private Map<String, Object> getSqlByObject() {

        Object exportobj = this.getModel().getValue("exportobj");
        if (exportobj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要导出的业务对象。", "KSQLExpNewPlugin_5", BOS_DEVPORTAL_PLUGIN));
            return null;
        }

        String mainPageIds = this.getView().getPageCache().get(MAINOBJECT_PAGEIDS);
        if (StringUtils.isBlank(mainPageIds)) {
            this.getView().showErrorNotification(ResManager.loadKDString("至少选择一个需要导出的表。", "KSQLExpNewPlugin_6", BOS_DEVPORTAL_PLUGIN));
            return null;
        }

        String selectIds = this.getView().getPageCache().get(SELECTIDS);
        if (StringUtils.isBlank(selectIds)) {
            this.getView().showErrorNotification(ResManager.loadKDString("至少一条数据。", "KSQLExpNewPlugin_7", BOS_DEVPORTAL_PLUGIN));
            return null;
        }
        StringBuilder sqlList = new StringBuilder();

        String[] pageIds = mainPageIds.split(",");
        List<String> execSqlList = new ArrayList<>(6);
        List<String> selectFieldsList = new ArrayList<>(6);
        List<String> tables = new ArrayList<>(6);

        int count = 0;
        // count only counts tabs still alive in the session. Tabs the user closed are skipped, and
        // if none are left the method fails with the same message as no tabs.
        for (String pageId : pageIds) {
            boolean result = genInsertSQLByPageId(sqlList, pageId, execSqlList, selectFieldsList, tables);
            if (result) {
                count++;
            }
        }

        if (count == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("至少选择一个需要导出的表。", "KSQLExpNewPlugin_6", BOS_DEVPORTAL_PLUGIN));
            return null;
        }

        if (sqlList.length() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有需要导出数据，请检查。", "KSQLExpNewPlugin_8", BOS_DEVPORTAL_PLUGIN));
            return null;
        }

        Map<String, Object> map = new HashMap<>(6);
        map.put("sql", sqlList.toString());
        Object id = ((DynamicObject)exportobj).get("id");
        map.put("tablename",String.valueOf(id));
        map.put("tables",tables);
        map.put("execSqlList",execSqlList);
        map.put("selectFieldsList",selectFieldsList);
        return map;
    }

    /**
     * Builds the script for one field tab and groups field names by table group. If the tab has
     * finished loading, which it marks with loadend in its cache, only the selected grid rows
     * count. Otherwise every field from KSQLExpTable is used. Returns false only when the page is
     * gone, so a tab with no selected rows still counts but adds nothing.
     */
    private boolean genInsertSQLByPageId(StringBuilder sqlList, String pageId, List<String> execSqlList, List<String> selectFieldsList, List<String> tables) {
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (view == null) {
            return false;
        }

        DynamicObject exportobj = (DynamicObject) this.getModel().getValue("exportobj");
        String mainEntityId = exportobj.getString("id");

        String entityId = (String) view.getFormShowParameter().getCustomParam("entityid");
        String parentEntityId = (String) view.getFormShowParameter().getCustomParam("parententityid");
        Map<String, StringBuilder> mapSelectField = new HashMap<>(16);
        KSQLExpTable ksqlExpTable = new KSQLExpTable(mainEntityId, parentEntityId, entityId);
        if (view.getPageCache().get("loadend") != null) {
            EntryGrid entryentity = view.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            for (int selectRow : selectRows) {
                String fieldname = (String) view.getModel().getValue("fieldname", selectRow);
                String tableGroup = (String) view.getModel().getValue("tablegroup", selectRow);

                StringBuilder selectFields = mapSelectField.computeIfAbsent(tableGroup, k -> new StringBuilder());
                selectFields.append(fieldname).append(",");
            }
        } else {
            List<KSQLExpTable.Field> fields = ksqlExpTable.getFields();
            for (KSQLExpTable.Field field : fields) {
                // A null table group is turned into "" so it shares a key with blank groups.
                StringBuilder selectFields = mapSelectField.computeIfAbsent(field.getTableGroup() == null ? "" : field.getTableGroup(), k -> new StringBuilder());
                selectFields.append(field.getFieldName()).append(",");
            }
        }

        String ids = this.getView().getPageCache().get(SELECTIDS);
        // The where clause comes from the selected ids. If it is blank, the tab adds no
        // statements.
        String where = ksqlExpTable.getWhere(ids);
        if (StringUtils.isNotBlank(where)) {
            for (Map.Entry<String, StringBuilder> kv : mapSelectField.entrySet()) {
                StringBuilder selectFields = kv.getValue();
                if (selectFields.length() > 0) {
                    // Removes the trailing comma left by the append loop.
                    selectFields.deleteCharAt(selectFields.length() - 1);
                    String tableName = getTableName(ksqlExpTable.tableName(), kv.getKey());
                    // The last argument joins the route key, a space, the base table name and the
                    // raw id string, and goes to the builder as its description text.
                    Map<String, Object> map = genPreInsertSql(ksqlExpTable.getDbRouteKey(),tableName, selectFields.toString(), where, "", ksqlExpTable.getDbRouteKey()+" "+ksqlExpTable.tableName()+ids);

                    String sql = (String) map.get("sql");
                    sqlList.append(sql);
                    execSqlList.add((String) map.get("executorsql"));
                    selectFieldsList.add(selectFields.toString());
                    tables.add(tableName);
                }

            }
        }
        return true;
    }


    /**
     * Generates the table-mode script into the editor.
     */
    private void execScript() {

        // getSql refuses a user who is not an administrator.
        Map<String, Object> map = getSql();
        String sql = (String) map.get("sql");
        if (sql == null) {
            return;
        }
        CodeEdit codeSQLshow = this.getView().getControl(KSQLTEXT);
        boolean isEnable = true;
        // Above 100000 characters the editor shows the first 100000 after a notice and is
        // disabled. Below that it is re-enabled, because this runs on every generation.
        if (sql.length() > 100000) {
            codeSQLshow.setText(String.format(ResManager.loadKDString("脚本太大，将被截断。%1$s%2$s", "KSQLExpNewPlugin_16", BOS_DEVPORTAL_PLUGIN), System.lineSeparator(),sql.substring(0,100000)));
            isEnable = false;
        } else {
            codeSQLshow.setText(sql);
        }
        this.getView().setEnable(isEnable, new String[]{KSQLTEXT});
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private Map<String, Object> getSql() {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有权限使用该功能。", "KSQLExpNewPlugin_4", BOS_DEVPORTAL_PLUGIN));
            return Collections.emptyMap();
        }
        String textfield = (String) this.getModel().getValue("textfield");
        String routefield = (String) this.getModel().getValue("routefield");
        String tablename = (String) this.getModel().getValue("tablename");
        String wherefield = (String) this.getModel().getValue("wherefield");
        String orderfield = (String) this.getModel().getValue("orderfield");
        if (StringUtils.isBlank(routefield)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择数据库。", "KSQLExpNewPlugin_0", BOS_DEVPORTAL_PLUGIN));
            return Collections.emptyMap();
        }
        routefield = routefield.trim();

        if (StringUtils.isBlank(tablename)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请指定表名。", "KSQLExpNewPlugin_1", BOS_DEVPORTAL_PLUGIN));
            return Collections.emptyMap();
        }
        String textareafield = (String) this.getModel().getValue("textareafield");
        if (StringUtils.isBlank(textareafield)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请指定字段名。", "KSQLExpNewPlugin_2", BOS_DEVPORTAL_PLUGIN));
            return Collections.emptyMap();
        }

        // tablename is added so exports can build a default file name.
        Map<String, Object> map = genPreInsertSql(routefield,tablename,textareafield, wherefield, orderfield, textfield);
        map.put("tablename",tablename);
        return map;
    }

    /**
     * The multi-select combo value may carry separating commas at its ends. Stripping one at each
     * end turns ",FID,FNAME," into "FID,FNAME".
     */
    private String getSelectfieldStr() {
        String selectField = (String) this.getModel().getValue("selectfield");
        if (StringUtils.isNotEmpty(selectField)) {

            if (selectField.startsWith(",")) {
                selectField = selectField.substring(1);
            }

            if (selectField.endsWith(",")) {
                selectField = selectField.substring(0, selectField.length() - 1);
            }
        }
        return selectField;
    }

    /**
     * Generates the script with the batch builder when genbatchsql is ticked, or with the plain
     * builder otherwise. Callers read the sql, executorsql and xml entries of the result, and any
     * builder failure is rethrown as a KDBizException.
     */
    private Map<String, Object> genPreInsertSql(String dbRouteKey, String tableName, String selectFields,
                                                String where, String orderBy, String desc) {

        boolean genBatchSql = (boolean) this.getModel().getValue("genbatchsql");
        Map<String, Object> map;
        // Batch size is read on both paths, though only the batch builder uses it.
        int batchSize = (int) this.getModel().getValue("batchsize");
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        try {
            if (genBatchSql) {
                BatchPreInsDataScriptBuilder batchBuilder = new BatchPreInsDataScriptBuilder(batchSize);
                map = batchBuilder.genInsertSQLScript(DBRoute.of(dbRouteKey),tableName, selectFields, where, orderBy, desc);
            } else {
                map = builder.genInsertSQLScript(DBRoute.of(dbRouteKey),tableName, selectFields, where, orderBy, desc);
            }
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.bOS,
                    new Object[]{String.format("KSQLExpPlugin Error:%s.", e.getMessage())});
        }
        return map;
    }

    /**
     * Saves the stream in the temp file cache under the given name, with 5000 as the cache
     * argument, and opens the returned url so the browser downloads it.
     */
    private void exportFile(InputStream ins, String sqlFileName) {

        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
        getView().openUrl(url);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The export object picker needs an application. Without one it warns and cancels. The
        // application's key goes to the picker as treeRootNodeId, and that call runs even when
        // cancelled.
        String prop = evt.getProperty().getName();
        if ("exportobj".equals(prop)) {
            Object bizAppId = null;
            Object bizapp = this.getModel().getValue("bizapp");
            if (bizapp instanceof DynamicObject) {
                bizAppId = ((DynamicObject) bizapp).getPkValue();
            }
            if (bizAppId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请指定应用。", "KSQLExpNewPlugin_15", BOS_DEVPORTAL_PLUGIN));
                evt.setCancel(true);
            }
            evt.getFormShowParameter().setCustomParam("treeRootNodeId", bizAppId);
        }
    }

    private boolean genInsertSQLByPreview(StringBuilder sqlList, String pageId) {
        // Uses the full view, not getViewNoPlugin, and forces a data load if needed, so the data
        // tab's rows are filled before they are read.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return false;
        }

        if (!view.getModel().isDataLoaded()) {
            IFormController formController = view.getService(IFormController.class);
            formController.loadData();
        }

        String tablename = (String) view.getFormShowParameter().getCustomParam("tablename");
        String routefield = (String) view.getFormShowParameter().getCustomParam("routefield");
        String fields = (String) view.getFormShowParameter().getCustomParam("fields");
        DBRoute dbRoute = DBRoute.of(routefield);

        StringBuilder strSQL = new StringBuilder();
        // The column list is the tab's fields param in upper case. Values below follow the entry
        // type's property order, so the two orders must match.
        strSQL.append("INSERT INTO ").append(tablename).append("(").append(fields.toUpperCase(Locale.ENGLISH)).append(") ");
        StringBuilder sbScript = new StringBuilder();

        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");

        DynamicObjectType entryEntityType = entryEntity.getDynamicObjectType();
        List<FieldInfo> fieldInfos = DB.getFieldInfo(dbRoute, tablename);
        // Column info is keyed in upper case so entry property names match the table columns
        // without regard to case.
        Map<String, FieldInfo> fieldInfoMap = new HashMap<>(fieldInfos.size());
        for (FieldInfo fieldInfo : fieldInfos) {
            fieldInfoMap.put(fieldInfo.getFieldName().toUpperCase(Locale.ENGLISH), fieldInfo);
        }

        List<String> pkColNames = DB.getPrimaryKeys(dbRoute, tablename);
        HashSet<String> mapPKCols = new HashSet<>(16);
        for (String pk : pkColNames) {
            String upperPK = pk.toUpperCase();
            mapPKCols.add(upperPK);
        }

        // Each row gets a DELETE on its primary key values, when the table has any, followed by an
        // INSERT. Running the script again replaces rows instead of duplicating them.
        for (DynamicObject dynamicObject : entryEntity) {
            StringBuilder valuesSQL = new StringBuilder();
            valuesSQL.append("VALUES (");
            Map<String, Object[]> dictPK = new HashMap<>();
            for (IDataEntityProperty property : entryEntityType.getProperties()) {
                // id and seq belong to the entry grid itself, not to the table, so they are left
                // out of the values.
                if ("id".equals(property.getName()) || "seq".equals(property.getName())) {
                    continue;
                }
                FieldInfo fieldInfo = fieldInfoMap.get(property.getName().toUpperCase(Locale.ENGLISH));
                Object value = property.getValue(dynamicObject);

                // Primary key columns keep their type name and value for the DELETE condition.
                if (mapPKCols.contains(fieldInfo.getFieldName().toUpperCase())) {
                    dictPK.put(fieldInfo.getFieldName().toUpperCase(Locale.ENGLISH), new Object[]{fieldInfo.getDataType(), value});
                }

                String strVal = GetStr(dbRoute, fieldInfo, value);

                valuesSQL.append(strVal).append(',');
            }
            String strVal = valuesSQL.toString();
            // Replaces the final comma with the closing parenthesis: "VALUES (1,'a'," becomes
            // "VALUES (1,'a'); ".
            strVal = strVal.substring(0, strVal.length() - 1) + "); ";

            if (!dictPK.isEmpty()) {
                sbScript.append("DELETE FROM ").append(tablename);
                sbScript.append(" WHERE ");

                int i = 0;
                for (Map.Entry<String, Object[]> entry : dictPK.entrySet()) {
                    if (i > 0) {
                        sbScript.append(" and ");
                    }
                    String type = (String) entry.getValue()[0];
                    String pkVal = entry.getValue()[1].toString();

                    // Character key values are quoted, with inner quotes doubled, so O'K becomes
                    // 'O''K'. Other types go in as written, for example FID = 5.
                    if ("char".equalsIgnoreCase(type) || "varchar".equalsIgnoreCase(type)
                            || "nchar".equalsIgnoreCase(type) || "nvarchar".equalsIgnoreCase(type)) {

                        sbScript.append(entry.getKey()).append(" = '").append(pkVal.replace("'", "''")).append("'");

                    } else {

                        sbScript.append(entry.getKey()).append(" = ").append(pkVal);
                    }
                    i++;
                }
                // Several key columns are joined with and, and the DELETE ends with a semicolon
                // and line break.
                sbScript.append(';').append(System.getProperty("line.separator"));
            }
            sbScript.append(strSQL);
            sbScript.append(strVal);
            sbScript.append(System.lineSeparator());
        }
        sqlList.append(sbScript);
        return true;
    }

    // colType holds the KSQL data type code returned by getColType
    private String GetStr(DBRoute dbRoute, FieldInfo col, Object val) {
        String strVal;
        boolean isNull = null == val || "NULL".equals(val);
        if (isNull) {
            strVal = "NULL";
            return strVal;
        }
        int colType = getColType(col);

        StringBuilder sb = new StringBuilder();
        DBType dbtype = DB.getDBType(dbRoute);
        if (DBType.SQLServer == dbtype) {
            if (colType == 3 || colType == 8 || colType == 2) {
                sb.append('N');
            }
        }
        if (colType == 12) {
            sb.append("{ts'");
        }
        boolean withMark = (colType == 3 || colType == 8 || colType == 2
                || colType == 1 || colType == 0 || colType == 7);
        if (withMark) {
            sb.append("'");
        }
        // A code 14 value equal to the ZERO field is written as 0.00. Other values fall through to
        // the string rules below.
        if (colType == 14 && ZERO.equals(val)) {
            sb.append("0.00");
        } else {
            if (colType == 15) {
                // Codes 15 and 6, and code 8 or 7 values of 1000 or more characters, stop the
                // export with a RuntimeException.
                throw new RuntimeException("notsupport");
            }

            if (colType == 8 || colType == 7) {
                Object clob = val;
                if (clob != null && clob.toString().length() >= 1000) {
                    throw new RuntimeException("notsupport");
                }

                String value = clob == null ? "" : clob.toString();
                value = value.replace("'", "''");
                // An empty string is written as a single space, so a quoted empty value becomes '
                // '.
                if (value.length() == 0) {
                    value = " ";
                }

                sb.append(value);
            } else if (colType == 12) {
                // Code 12 values are cast to String, so any other value type fails here with
                // ClassCastException.
                String value = (String) val;
                value = value.replace("'", "''");
                if (value.length() == 0) {
                    value = " ";
                }

                sb.append(value);
            } else {
                if (colType == 6) {
                    throw new RuntimeException("notsupport");
                }

                Object objValue = val;
                String value = objValue == null ? "" : objValue.toString();
                value = value.replace("'", "''");
                if (value.length() == 0) {
                    value = " ";
                }

                sb.append(value);
            }
        }

        // Closes whichever wrapper was opened above: a quote for quoted codes, or '} for code 12.
        if (withMark) {
            sb.append("'");
        } else if (colType == 12) {
            sb.append("'}");
        }
        strVal = sb.toString();
        return strVal;
    }

    /**
     * Turns the column's JDBC type into the code GetStr switches on. A JDBC 2 column typed number
     * with scale 0 becomes 11 for precision 11 to 19 and 9 for precision up to 10. Above 19 it
     * keeps the raw JDBC value 2 without mapping. All other columns go through
     * KSQLDataType.javaSqlType2KSQLDataType.
     */
    private int getColType(FieldInfo col) {
        int colType = col.getJDBCDataType();
        String colTypeName = col.getDataType();
        if (colType == 2 && "number".equalsIgnoreCase(colTypeName) && col.getDataScale() == 0) {
            int precision = col.getDataPrecision();
            if (precision > 10 && precision <= 19) {
                colType = 11;
            } else if (precision <= 10) {
                colType = 9;
            }
        } else if (colType == 12 && "text".equalsIgnoreCase(colTypeName)) {
            // A JDBC 12 column whose type name is text is converted as if its JDBC code were 8.
            colType = KSQLDataType.javaSqlType2KSQLDataType(8);
        } else {
            colType = KSQLDataType.javaSqlType2KSQLDataType(colType);
        }
        return colType;
    }
}
