/*
 * Builds an insert-data SQL script for a chosen database route, table, column list, where clause
 * and order clause, and shows it in a code editor, with an option to download it. When a new form
 * is created, the route combo is filled with the account's database instances. After binding, and
 * whenever the batch checkbox changes, the batch-size field is shown or hidden to match. A button
 * click runs execScript, which checks admin rights, validates the inputs and calls either the
 * plain or the batch builder. It then offers the script, and any extra text files the builder
 * returned, as temporary downloads before displaying at most 100000 characters of the script.
 */
package kd.bos.devportal.plugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.sqlscript.BatchPreInsDataScriptBuilder;
import kd.bos.sqlscript.PreInsDataScriptBuilder;

public class KSQLExpPlugin extends AbstractFormPlugin implements ClickListener {
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final Log log = LogFactory.getLog(KSQLExpPlugin.class);

    @Override
    public void initialize() {
        // Without this registration, click never receives events from the "buttonap" button and
        // the script is never generated.
        addClickListeners("buttonap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Each combo item shows the instance name and stores its number, which execScript later
        // passes to DBRoute.of as the route key.
        ComboEdit routeCombo = this.getControl("routefield");
        try {
            List<DBObject> dbInstanceList = LoginMCService.create().getDbInstanceList(RequestContext.get().getAccountId());
            if (dbInstanceList != null) {
                List<ComboItem> list = new ArrayList<>(dbInstanceList.size());
                for (DBObject dbObject : dbInstanceList) {
                    ComboItem item = new ComboItem(new LocaleString(dbObject.getName()), dbObject.getNumber());
                    list.add(item);
                }
                routeCombo.setComboItems(list);
            }
        } catch (Exception exception) {
            log.error(exception);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Applies the stored checkbox value when the form is first shown, because propertyChanged
        // only fires on later edits.
        showBatchSize();
    }

    @Override
    public void click(EventObject event) {
        Control control = (Control) event.getSource();

        switch(control.getKey()) {
            case "buttonap":
                execScript();
                break;

            default:
                break;
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String name = event.getProperty().getName();
        switch(name) {
            case "genbatchsql":
                showBatchSize();
                break;
            default:
                break;
        }
    }

    private void execScript() {
        // Only admin users may generate scripts; any other user gets an error notification and no
        // input is read.
        boolean admin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (!admin) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有权限使用该功能。", "KSQLExpPlugin_4", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        String textfield = (String) this.getModel().getValue("textfield");
        // Route and table are trimmed so that a value made only of spaces counts as blank in the
        // checks below.
        String routefield = ((String)this.getModel().getValue("routefield")).trim();
        String selectField = (String) this.getModel().getValue("selectfield");
        String fromfield = ((String)this.getModel().getValue("fromfield")).trim();
        String wherefield = (String) this.getModel().getValue("wherefield");
        String orderfield = (String)this.getModel().getValue("orderfield");
        // The checks run in the order database, table, columns; the first one that fails shows its
        // message and stops the method.
        if(StringUtils.isBlank(routefield)) {
            // 请选择数据库。
            this.getView().showErrorNotification(ResManager.loadKDString("请选择数据库。", "KSQLExpPlugin_0", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        if(StringUtils.isBlank(fromfield)) {
            // 请指定表名。
            this.getView().showErrorNotification(ResManager.loadKDString("请指定表名。", "KSQLExpPlugin_1", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        if(StringUtils.isBlank(selectField)) {
            // 请指定字段名。
            this.getView().showErrorNotification(ResManager.loadKDString("请指定字段名。", "KSQLExpPlugin_2", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        boolean genBatchSql = ((Boolean)this.getModel().getValue("genbatchsql"));
        // batchSize is used only when genBatchSql is true, where it is passed to the batch
        // builder's constructor.
        int batchSize = (Integer) this.getModel().getValue("batchsize");

        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map =null;
        try {
            if (genBatchSql) {
                BatchPreInsDataScriptBuilder batchBuilder = new BatchPreInsDataScriptBuilder(batchSize);
                map =batchBuilder.genInsertSQLScript(DBRoute.of(routefield), fromfield, selectField, wherefield, orderfield, textfield);
            } else {
                map =builder.genInsertSQLScript(DBRoute.of(routefield), fromfield, selectField, wherefield, orderfield, textfield);
            }
        } catch (Exception ex) {
            // Any builder failure is rethrown as a business exception carrying the original
            // message, so nothing is exported or displayed.
            throw new KDBizException(ex, BosErrorCode.bOS, String.format("KSQLExpPlugin Error:%s.", ex.getMessage()));
        }

        // The builder result holds the script text under "sql" and, optionally, extra files under
        // "xml".
        String sql =(String)map.get("sql");

        boolean downloadFile = (Boolean) this.getModel().getValue("downloadfile");
        if (downloadFile) {
            // The download name is the table name plus a yyyyMMddHHmmss timestamp and ".sql", so
            // repeated exports of one table get distinct names.
            String sqlFileName = String.format("%s_%s.sql", fromfield, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            try (InputStream strInputStream = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8))) {
                exportFile(strInputStream, sqlFileName);
            } catch(Exception ex) {
                throw new KDException(ex, BosErrorCode.downloadFailed, String.format("KSQLExpPlugin error:%s.", ex.getMessage()));
            }
            // When present, "xml" maps each file name to a StringWriter with that file's content,
            // and each one is offered as its own UTF-8 download.
            Object xmlObj = map.get("xml");
            if (xmlObj != null) {
                HashMap<String,Object>longTextFiles = (HashMap<String,Object>) xmlObj;
                for (Map.Entry<String, Object> entry : longTextFiles.entrySet()) {
                    StringWriter writer = (StringWriter) entry.getValue();
                    byte[] bytes = writer.toString().getBytes(StandardCharsets.UTF_8);
                    try (InputStream strInputStream = new ByteArrayInputStream(bytes)) {
                        exportFile(strInputStream, entry.getKey());
                    } catch(Exception ex) {
                        throw new KDException(ex, BosErrorCode.downloadFailed, String.format("KSQLExpPlugin error:%s.", ex.getMessage()));
                    }
                }
            }
        }
        CodeEdit codeSQLshow = this.getView().getControl("ksqltext");
        // Display is capped at 100000 characters: a 150000-character script shows the notice, a
        // line separator and the first 100000 characters, and the full text is available only
        // through the download.
        int length = sql.length();
        //最大长度
        if (length > 100000) {
            // 脚本太大，将被截断展示，完整脚本内容可勾选【下载SQL文件】导出后查看%1$s%2$s
            codeSQLshow.setText(String.format(ResManager.loadKDString("脚本太大，将被截断展示，完整脚本内容可勾选【下载SQL文件】导出后查看%1$s%2$s", "KSQLExpPlugin_3", BOS_DEVPORTAL_PLUGIN), System.lineSeparator(), sql.substring(0, 100000)));
        } else {
            codeSQLshow.setText(sql);
        }
    }

    private void exportFile(InputStream ins, String sqlFileName) {
        // The stream is saved to the common temporary-file cache under the given name, and the
        // view opens the returned URL so the browser fetches the file.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
        this.getView().openUrl(url);
    }

    private void showBatchSize() {
        // The batch-size field is visible only while "generate batch SQL" is checked.
        boolean genBatchSql = ((Boolean)this.getModel().getValue("genbatchsql"));
        this.getView().setVisible(genBatchSql, "batchsize");
    }
}
