/*
 * Copies each non-blank title from the scheme template main table into that template's zh_CN row
 * of the multilingual table, as an upgrade step that runs after SQL execution. The entry point
 * opens a new transaction and reads every id/title pair into a map. It then looks up the zh_CN row
 * for each id and queues either an update of that row or an insert of a new one. Queued rows are
 * sent in batches of up to 1000 through two helpers, each of which builds its own statement.
 */
package kd.bos.devportal.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 将方案模板主表的标题同步到多语子表（zh_CN）
 */
public class SchemeTemplateTitleRepairUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(SchemeTemplateTitleRepairUpgradeServiceImpl.class);
    // 主表
    private static final String mainTableName = "T_BAS_PROGRAMTEMPLATE";
    private static final String mainTableId = "FID";
    private static final String mainTableColumn = "FTITLE";
    // 多语子表
    private static final String multiTableName = "T_BAS_PROGRAMTEMPLATE_L";
    /**
     * Primary key of a multilingual row; the update targets one row by this key rather than by
     * template id and locale.
     */
    private static final String multiTablePKID = "FPKID";
    private static final String multiTableColumn = "FTITLE";


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder resultLog = new StringBuilder();

        // The work runs in its own transaction, so a failure here rolls back only this repair and
        // not an enclosing transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                resultLog.append("repair data begin\n");
                repairSchemeTemplateTitle(dbKey);
                resultLog.append("repair data success");
            } catch (Exception ex) {
                // Rollback is marked before rethrowing so that closing the handle undoes any
                // batches already sent, and the caller sees the exception instead of a result.
                tx.markRollback();
                log.error("repair bos_schemetemplate title data error", ex);
                throw ex;
            }
        }

        result.setLog(resultLog.toString());

        return result;
    }
    

    private void repairSchemeTemplateTitle(String dbKey) {
        Map<String, String> idAndTitleMap = getIdAndTitleMap(dbKey);
        repair(idAndTitleMap, dbKey);
    }

    private Map<String, String> getIdAndTitleMap(String dbKey) {
        // In SQL a NULL title fails both comparisons, so null, empty and single-space titles are
        // all skipped and never overwrite the multilingual row.
        String idTitleSql = String.format("SELECT %s,%s FROM %s WHERE %s != '' AND %s != ' '",
                mainTableId, mainTableColumn, mainTableName, mainTableColumn, mainTableColumn);
        return DB.query(DBRoute.of(dbKey), idTitleSql, rs -> {
            Map<String, String> temp = new HashMap<>(8);
            while (rs.next()) {
                String id = rs.getString("FID");
                String title = rs.getString("FTITLE");
                // Ids are keys, so a repeated id keeps the last title read.
                temp.put(id, title);
            }
            return temp;
        });
    }

    private void repair(Map<String, String> idAndTitleMap, String dbKey) {
        // The query filters on the template id column of the multilingual table, so it finds the
        // existing Chinese row for one template, if there is one.
        final String queryPKIDSql = String.format("SELECT %s FROM %s WHERE %s = ? AND FLOCALEID = 'zh_CN'",
                multiTablePKID, multiTableName, mainTableId);
        List<Object[]> updateParamList = new ArrayList<>(8);
        List<Object[]> insertParamList = new ArrayList<>(8);

        for (Map.Entry<String, String> entry : idAndTitleMap.entrySet()) {
            String id = entry.getKey();
            String title = entry.getValue();
            SqlParameter[] sqlParameters = {
                    new SqlParameter(":FID", -5, id)
            };
            // One query per template; an empty string stands for no zh_CN row, and if several rows
            // match, only the first key is used.
            String pkId = DB.query(DBRoute.of(dbKey), queryPKIDSql, sqlParameters, rs -> {
                if (rs.next()) {
                    return rs.getString("FPKID");
                }
                return "";
            });
            // Existing row: only its title is replaced. Missing row: a new row is inserted with a
            // freshly generated key and locale zh_CN.
            if (StringUtils.isNotBlank(pkId)) {
                SqlParameter[] updateParam = new SqlParameter[] {
                        new SqlParameter(":FTITLE", -9, title),
                        new SqlParameter(":FPKID", 12, pkId)
                };
                updateParamList.add(updateParam);

                // Flushing at exactly 1000 keeps each batch bounded; for example, 2500 updates are
                // sent as 1000 and 1000 during the loop, and the final 500 after it.
                if (updateParamList.size() == 1000) {
                    update(dbKey, updateParamList);
                    updateParamList.clear();
                }
            } else {
                SqlParameter[] insertParam = new SqlParameter[] {
                        new SqlParameter(":FID", -5, id),
                        new SqlParameter(":FPKID", 12, ID.genStringId()),
                        new SqlParameter(":FLOCALEID", 12, "zh_CN"),
                        new SqlParameter(":FTITLE", -9, title)
                };
                insertParamList.add(insertParam);

                if (insertParamList.size() == 1000) {
                    insert(dbKey, insertParamList);
                    insertParamList.clear();
                }
            }
        }

        // These send whatever is left below 1000. All updates are sent before any remaining
        // inserts, but the two lists never touch the same template.
        if (!updateParamList.isEmpty()) {
            update(dbKey, updateParamList);
        }
        if (!insertParamList.isEmpty()) {
            insert(dbKey, insertParamList);
        }
    }

    private void update(String dbKey, List<Object[]> updateParamList) {
        final String updateSql = String.format("UPDATE %s SET %s = ? WHERE %S = ?",
                multiTableName, multiTableColumn, multiTablePKID);
        // Each queued parameter array becomes one execution of the statement, in list order.
        DB.executeBatch(DBRoute.of(dbKey), updateSql, updateParamList);
    }

    private void insert(String dbKey, List<Object[]> insertParamList) {
        // Column order here must match the order of each insert parameter array: id, key, locale,
        // title.
        final String insertSql = String.format("INSERT INTO %s(%s,%s,%s,%s) VALUES(?,?,?,?)",
                multiTableName, mainTableId, multiTablePKID, "FLOCALEID", multiTableColumn);
        DB.executeBatch(DBRoute.of(dbKey), insertSql, insertParamList);
    }
}
