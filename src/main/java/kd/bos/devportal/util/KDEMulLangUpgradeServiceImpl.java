/*
 * Upgrade hook that gives each row of t_meta_scenecode a Simplified Chinese row in
 * t_meta_scenecode_l holding its fname and fdescription. afterExecuteSqlWithResult runs
 * repairData, which opens a new transaction and lets a Migrator copy the values. The Migrator
 * reads all base rows and the existing zh_CN rows keyed by base id. It then batch-updates the rows
 * that exist and batch-inserts the missing ones. Progress lines collect in resultLog, which
 * becomes the log of the returned UpgradeResult.
 */
package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @description: 升级时补齐场景编码多语言表中的中文数据
 */
public class KDEMulLangUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(KDEMulLangUpgradeServiceImpl.class);

    /**
     * Kept across calls on this instance, so lines from earlier runs stay in later results.
     */
    private StringBuilder resultLog = new StringBuilder();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // ver, iteration and sqlFileName don't affect the repair; only dbKey chooses the database
        // route.
        UpgradeResult result = new UpgradeResult();
        repairData(dbKey);
        result.setLog(resultLog.toString());
        return result;
    }

    private void repairData(String dbKey) {
        innerRepairData(DBRoute.of(dbKey), "t_meta_scenecode", "t_meta_scenecode_l", "fid",
            new String[] {"fname", "fdescription"});
    }

    private void innerRepairData(DBRoute dbRoute, String table, String lTable, String tablePk, String[] columns) {
        // requiresNew keeps the repair in its own transaction, so marking rollback undoes only
        // these writes.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                resultLog.append("repair data begin ").append(table).append("\n");
                Migrator migrator = new Migrator(dbRoute, table, lTable, tablePk, columns);
                migrator.execute();
                resultLog.append("repair data success ").append(table).append("\n");
            } catch (Exception e) {
                tx.markRollback();
                log.error("repair data error table:{} ", table, e);
                // Rethrowing after the rollback lets the upgrade framework see the failure; in
                // that case no result and no log are returned.
                throw e;
            }
        }
    }

    static class Migrator {

        private final String table;
        private final String lTable;
        private final String tablePk;
        private final String[] columns;
        private final DBRoute dbRoute;
        /**
         * The field is static, so setBatchSize changes the batch size for every Migrator at once.
         */
        private static int batchSize = 1000;

        Migrator(DBRoute dbRoute, String table, String lTable, String tablePk, String[] columns) {
            this.table = table;
            this.lTable = lTable;
            this.tablePk = tablePk;
            this.columns = columns;
            this.dbRoute = dbRoute;
        }

        public void setBatchSize(int batchSize) {
            Migrator.batchSize = batchSize;
        }

        /**
         * Base rows are matched to zh_CN rows by primary key: a key with a non-empty fpkid is
         * updated, and any other key is inserted. Each list is flushed when it reaches batchSize.
         * With a size of 1000, 2500 missing rows give two inserts inside the loop and one insert
         * of 500 after it.
         */
        void execute() {
            Map<Object, String[]> tableData = getTableData();
            Map<Object, String> pkIds = getFpkidFromLtable();
            List<Object[]> insertParamList = new ArrayList<>(tableData.size());
            List<Object[]> updateParamList = new ArrayList<>(8);
            for (Map.Entry<Object, String[]> entry : tableData.entrySet()) {
                Object id = entry.getKey();
                String[] columnDatas = entry.getValue();
                String fpkid = pkIds.get(id);
                if (StringUtils.isNotEmpty(fpkid)) {
                    // Update parameters follow the SET order: column values first, then fpkid last
                    // for the WHERE clause.
                    Object[] param = new Object[columns.length + 1];
                    System.arraycopy(columnDatas, 0, param, 0, columnDatas.length);
                    //fpkid
                    param[columns.length] = fpkid;
                    updateParamList.add(param);
                    if (updateParamList.size() == batchSize) {
                        update(updateParamList);
                        updateParamList.clear();
                    }
                } else {
                    // Insert parameters follow the column list built in insert: a new fpkid, the
                    // locale, the base key, then the column values.
                    Object[] param = new Object[columns.length + 3];
                    param[0] = DB.genStringId(lTable);
                    param[1] = Lang.zh_CN.toString();
                    param[2] = id;
                    for (int i = 0; i < columnDatas.length; i++) {
                        param[i + 3] = columnDatas[i];
                    }
                    insertParamList.add(param);
                    if (insertParamList.size() == batchSize) {
                        insert(insertParamList);
                        insertParamList.clear();
                    }
                }
            }
            if (!insertParamList.isEmpty()) {
                insert(insertParamList);
            }
            if (!updateParamList.isEmpty()) {
                update(updateParamList);
            }
        }

        private Map<Object, String> getFpkidFromLtable() {
            // Only zh_CN rows are read, so a row in another locale never counts as existing.
            String sql = String.format("SELECT fpkid,%s FROM %s WHERE FLOCALEID = '%s'", tablePk, lTable, Lang.zh_CN);
            Map<Object, String> pkIds = DB.query(dbRoute, sql, rs -> {
                Map<Object, String> set = new HashMap<>(6);
                while (rs.next()) {
                    set.put(rs.getObject(tablePk), rs.getString("fpkid"));
                }
                return set;
            });
            return pkIds;
        }

        private Map<Object, String[]> getTableData() {
            String columnsStr = StringUtils.join(columns, ',');
            String sql = String.format("SELECT %s,%s FROM %s ", tablePk, columnsStr, table);
            return DB.query(dbRoute, sql, rs -> {
                // LinkedHashMap keeps the order in which the query returned rows, so the batches
                // follow that order.
                Map<Object, String[]> temp = new LinkedHashMap<>(8);
                while (rs.next()) {
                    Object id = rs.getObject(tablePk);
                    //columns data
                    String[] columnsData = new String[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        String str = rs.getString(columns[i]);
                        //空值以空格代替
                        if (StringUtils.isEmpty(str)) {
                            str = " ";
                        }
                        columnsData[i] = str;
                    }
                    temp.put(id, columnsData);
                }
                return temp;
            });
        }

        private void insert(List<Object[]> insertParamList) {
            // For columns fname and fdescription this builds INSERT INTO
            // t_meta_scenecode_l(fpkid,flocaleid,fid,fname,fdescription) VALUES(?,?,?,?,?).
            String columnsStr = StringUtils.join(columns, ',');
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                sb.append("?,");
            }
            // Drops the trailing comma after the last placeholder; this requires at least one
            // column.
            sb.setLength(sb.length() - 1);
            String insertSql = String.format("INSERT INTO %s(fpkid,flocaleid,%s,%s) VALUES(?,?,?,%s)", lTable, tablePk,
                columnsStr, sb);
            DB.executeBatch(dbRoute, insertSql, insertParamList);
        }

        private void update(List<Object[]> updateParamList) {
            String separator = "= ?,";
            // For fname and fdescription the statement becomes UPDATE t_meta_scenecode_l SET
            // fname= ?,fdescription= ? WHERE fpkid = ?.
            String columnsStr = StringUtils.join(columns, separator);
            columnsStr = columnsStr + "= ? ";
            String updateSql = String.format("UPDATE %s SET %s WHERE fpkid = ?", lTable, columnsStr);
            DB.executeBatch(dbRoute, updateSql, updateParamList);
        }
    }
}
