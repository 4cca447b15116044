/*
 * Shows the result of a caller-supplied SQL query in an entry grid whose columns come from the
 * comma-separated "fields" custom parameter. That one field list is used in three places:
 * getEntityType and registDynamicProps add matching text properties to a copy of the entity type,
 * loadCustomControlMetas and beforeBindData add grid columns and runtime controls, and
 * onGetControl hands back a text edit for each of those keys. afterBindData runs the query on the
 * database named by "routefield" and maps each column's JDBC type to a KSQL type code. Each
 * requested value goes through getObject to become display text, at most 100 rows are read, and
 * the rows are then copied into the entry.
 */
package kd.bos.devportal.plugin;

import java.util.Arrays;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.sqlscript.KSQLDataType;

/**
 * @Description ksql数据导出动态实体插件
 **/
public class KSQLExpDataPlugin extends AbstractFormPlugin {

    /**
     * Key of the entry that every dynamic column, control and property is attached to.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * BigDecimal.equals also compares scale, so getObject's zero test matches 0.00 but not 0 or
     * 0.000.
     */
    private BigDecimal ZERO = new BigDecimal("0.00");
    /**
     * Resource project passed to ResManager.loadKDString for the localized error texts.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * Row cap used in afterBindData: the 101st row aborts the whole query instead of cutting the
     * result down to 100 rows.
     */
    private static final int limitCnt=100;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void createNewData(BizDataEventArgs e) {

    }

    /**
     * Splits "fields" on commas and upper-cases each part with the English locale, so "id,name"
     * gives ["ID","NAME"]. These keys match the upper-cased column names in colTypes. Parts are
     * not trimmed. A null or empty parameter gives an empty array.
     */
    private String[] getFieldNames(){
        String fields= (String) getView().getFormShowParameter().getCustomParam("fields");
        if (StringUtils.isEmpty(fields)){
           return new String[0];
        }
        String[] fieldNames = fields.split(",");
        if (fieldNames != null) {
            String[] newfieldNames = new String[fieldNames.length];
            for (int i = 0; i < fieldNames.length; i++) {
                if (fieldNames[i] != null) {
                    newfieldNames[i] = fieldNames[i].toUpperCase(Locale.ENGLISH);
                }
            }
            fieldNames = newfieldNames;
        }
        return fieldNames;
    }

    @Override
    public void beforeBindData(EventObject e) {
        String fields= (String) getView().getFormShowParameter().getCustomParam("fields");
        // Uses the raw field list, not the upper-cased one, so column keys keep the caller's
        // spelling.
        EntryAp dynamicEntryAp = createDynamicEntryAp(fields);
        EntryGrid entryGrid = getView().getControl(KEY_ENTRYENTITY);
        // Each built field control is bound to this view and appended to the grid, giving the grid
        // one runtime control per dynamic column.
        List<Control> fieldEdits = ( (Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Clearing first keeps a rebind from adding rows on top of earlier results. On the early
        // return below, the grid is left empty and the finally refresh is not reached.
        getModel().deleteEntryData(KEY_ENTRYENTITY);
        String executorsql = (String) getView().getFormShowParameter().getCustomParam("executorsql");
        String routefield = (String) getView().getFormShowParameter().getCustomParam("routefield");
        String[] fieldNames = getFieldNames();
        if(StringUtils.isEmpty(executorsql)||StringUtils.isEmpty(routefield)||fieldNames==null||fieldNames.length==0){
            return;
        }
        try{
            // The callback reads the column metadata once, then walks the rows, returning a list
            // of maps keyed by upper-cased field name.
            List<Map<String, Object>> dataList = DB.query(DBRoute.of(routefield), executorsql, rs -> {
                List<Map<String, Object>> list = new ArrayList<>(8);
                Map<String, Integer> colTypes = new HashMap<>(8);
                ResultSetMetaData resultSetMetaData = rs.getMetaData();
                int fieldCount = resultSetMetaData.getColumnCount();
                for (int colIndex = 1; colIndex <= fieldCount; colIndex++) {
                    String fieldName = resultSetMetaData.getColumnName(colIndex);
                    int colType = resultSetMetaData.getColumnType(colIndex);
                    //适配获取oracle数据库数字类型
                    String colTypeName = resultSetMetaData.getColumnTypeName(colIndex);
                    // An Oracle NUMBER with scale 0 is narrowed by precision: NUMBER(19,0) becomes
                    // the long code 11 and NUMBER(10,0) becomes the integer code 9.
                    if (colType == Types.NUMERIC && "NUMBER".equals(colTypeName) && resultSetMetaData.getScale(colIndex) == 0) {
                        int precision = resultSetMetaData.getPrecision(colIndex);
                        if (precision > 10 && precision <= 19) {
                            // KSQL长整型
                            colType = 11;
                        } else if (precision <= 10) {
                            // KSQL整型
                            colType = 9;
                        }
                    }else if(colType == Types.VARCHAR && "text".equals(resultSetMetaData.getColumnTypeName(colIndex))){
                        // KSQL文本类型
                        colType = 8;
                    }else{
                        colType = KSQLDataType.javaSqlType2KSQLDataType(colType);
                    }
                    // Keys are upper-cased so that lookups with the upper-cased fieldNames work
                    // whatever case the driver reports.
                    colTypes.put(fieldName.toUpperCase(Locale.ENGLISH), colType);
                }
                // The database type is only used in getObject, to choose how text and CLOB values
                // are read.
                DBType dbtype = DB.getDBType(DBRoute.of(routefield));
                int cnt=0;
                while (rs.next()) {
                    cnt++;
                    // 限制查询数量
                    if(cnt>limitCnt){
                        throw new KDBizException(ResManager.loadKDString("至多查询100条数据，请调整查询条件。","KSQLExpDataPlugin_3",BOS_DEVPORTAL_PLUGIN));
                    }
                    // Only the requested fields are read from each row. Columns in the result that
                    // are not listed in "fields" are ignored.
                    Map<String, Object> row = new HashMap<>(fieldNames.length);
                    for (String fieldName : fieldNames) {
                        Object objVal = getObject(dbtype, rs, colTypes, fieldName);
                        row.put(fieldName, objVal);
                    }
                    list.add(row);
                }
                return list;
            });
            if (!dataList.isEmpty()) {
                // Rows are created in one batch and then filled by index. The map keys are the
                // upper-cased names that registDynamicProps registered as properties.
                getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, dataList.size());
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(KEY_ENTRYENTITY);
                for (int i = 0; i < dataList.size(); i++) {
                    Map<String, Object> objects = dataList.get(i);
                    DynamicObject dynamicObject = entryEntity.get(i);
                    for (Map.Entry<String, Object> entry : objects.entrySet()) {
                        dynamicObject.set(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (KDException exception){
            // Looks for a KDBizException nested two levels down, under an SQLException inside the
            // KDException, and shows its message as a tip. The row-limit and unsupported-type
            // errors raised in the callback are KDBizExceptions of this kind. Any other
            // KDException is rethrown.
            if(exception.getCause() instanceof SQLException && exception.getCause().getCause() instanceof KDBizException) {
                getView().showTipNotification(exception.getCause().getCause().getMessage());
                return ;
            }
            throw exception;
        } finally {
            // The grid is refreshed on success, on a tip and on a rethrow alike.
            getView().updateView(KEY_ENTRYENTITY);
        }

    }


    /**
     * Turns one column value into display text. A null becomes "NULL", but the text, decimal and
     * date branches below then replace it with their own value. Types with no branch of their own
     * are returned as the driver's object. XMLTYPE and BLOB columns, and text over the length
     * limit, raise a KDBizException, which stops the whole query.
     */
    private Object getObject(DBType dbtype, ResultSet rs, Map<String, Integer> colTypes, String fieldName) throws SQLException {
        Object objVal = rs.getObject(fieldName);
        boolean isNull = objVal == null;
        if (isNull) {
            objVal = "NULL";
        }
        Integer colType = colTypes.get(fieldName);
        // Only a decimal whose value equals 0.00 at scale 2 is rewritten. Other decimals keep the
        // driver's object.
        if (colType == 14 && ZERO.equals(rs.getBigDecimal(fieldName))) {
            // decimal零值统一显示为0.00
            objVal = "0.00";
        } else if (colType == 15) {
            // XMLTYPE
            throw new KDBizException(String.format(ResManager.loadKDString("字段%1$s类型为%2$s，不支持编辑，请使用KSQL生成脚本方式。","KSQLExpDataPlugin_1",BOS_DEVPORTAL_PLUGIN,new Object[0]), fieldName, "XMLTYPE"));
        } else if (colType == 8 || colType == 7) {
            // 文本或CLOB
            Object clob=null;
            // DM is read through getString. Every other database is read through getObject, and
            // its toString is what gets measured and shown.
            if(dbtype == DBType.DM){
                clob=rs.getString(fieldName);
            }else {
                clob = rs.getObject(fieldName);
            }
            // The limit is inclusive: 999 characters pass, 1000 raise.
            if (clob!=null&&clob.toString().length()>=1000) {
                throw new KDBizException(String.format(ResManager.loadKDString("字段%1$s类型为%2$s，数据过长不支持编辑，请使用KSQL生成脚本方式。","KSQLExpDataPlugin_2",BOS_DEVPORTAL_PLUGIN,new Object[0]), fieldName, "CLOB"));
            }
            // 转义单引号，空串替换为空格
            String value =clob==null?"":clob.toString();
            // Single quotes are doubled, so O'Brien becomes O''Brien.
            value=value.replace("'", "''");
            // Both an empty string and a null text value end up as one space, not "NULL".
            if(value.length()==0){
                value=" ";
            }
            objVal=value;
        } else if (colType == 6) {
            // BLOB
            throw new KDBizException(String.format(ResManager.loadKDString("字段%1$s类型为%2$s，不支持编辑，请使用KSQL生成脚本方式。","KSQLExpDataPlugin_1",BOS_DEVPORTAL_PLUGIN,new Object[0]), fieldName, "BLOB"));
        } else if (colType == 12) {
            // 日期
            Date objValue =rs.getTimestamp(fieldName);
            String value="";
            if (objValue!=null) {
                // The pattern gives a 24-hour timestamp with seconds. A null timestamp becomes
                // "NULL".
                SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                value= sFormat.format(objValue);
            }else{
                value="NULL";
            }
            objVal=value;
        }
        return objVal;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

        // The set is rebuilt on every call. The incoming key is upper-cased before the lookup, so
        // a key in any case gets a TextEdit.
        HashSet<String> hashSet=new HashSet<>(Arrays.asList(getFieldNames()));
        if (hashSet.contains(e.getKey().toUpperCase(Locale.ENGLISH))) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(e.getKey());
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }
    }


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        //注册动态分录
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // Builds the same column layout as beforeBindData from the show parameter and registers
        // only its "columns" metadata under the entry id.
        EntryAp entryAp=createDynamicEntryAp((String) formShowParameter.getCustomParam("fields"));
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", KEY_ENTRYENTITY);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * Adds one text-field column per comma-separated name, using the raw name as id, key and
     * caption, with update events turned on. Null or empty input gives an entry with no columns.
     */
    private EntryAp createDynamicEntryAp(String fields){
        EntryAp entryAp=new EntryAp();
        entryAp.setKey(KEY_ENTRYENTITY);
        if (StringUtils.isNotEmpty(fields)){
            for (String filed : fields.split(",")) {
                EntryFieldAp fieldAp=new EntryFieldAp();
                fieldAp.setId(filed);
                fieldAp.setKey(filed);
                fieldAp.setName(new LocaleString(filed));
                fieldAp.setFireUpdEvt(true);
                TextField field=new TextField();
                field.setId(filed);
                field.setKey(filed);
                fieldAp.setField(field);
                entryAp.getItems().add(fieldAp);
            }
        }
        return entryAp;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Cloning means the dynamic properties are added to a copy, not to the original type.
            // A clone failure is wrapped in a KDException.
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetas", exp.getMessage()), new Object[0]);
        }
        this.registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }



    /**
     * Registers one text property per upper-cased field name on the entry type. dbIgnore keeps
     * these properties out of storage mapping. The names are the keys afterBindData writes to.
     */
    private void registDynamicProps(MainEntityType newMainType){
        String[] fieldNames = getFieldNames();
        if(fieldNames==null||fieldNames.length==0){
            return;
        }
        EntryType entryType = (EntryType)newMainType.getAllEntities().get(KEY_ENTRYENTITY);
        for (String fieldName : fieldNames) {
            TextProp textProp2 = new TextProp();
            textProp2.setName(fieldName);
            textProp2.setDisplayName(new LocaleString(fieldName));
            textProp2.setDbIgnore(true);
            textProp2.setAlias("");
            entryType.registerSimpleProperty(textProp2);
        }
    }

}
