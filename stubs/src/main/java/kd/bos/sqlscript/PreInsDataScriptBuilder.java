// Stand-in for the platform's PreInsDataScriptBuilder: reads the chosen rows of a table and writes one INSERT a row.
package kd.bos.sqlscript;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {
    /** Rows in one INSERT statement. */
    protected int batchSize = 1;

    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where, String order, String desc) {
        String executorSql = "SELECT " + fields + " FROM " + table
                + (where == null || where.trim().isEmpty() ? "" : " WHERE " + where)
                + (order == null || order.trim().isEmpty() ? "" : " ORDER BY " + order);
        StringBuilder sql = new StringBuilder();
        if (desc != null && !desc.trim().isEmpty()) {
            sql.append("/* ").append(desc).append(" */\n");
        }
        DB.query(route, executorSql, (ResultSet rs) -> {
            int count = rs.getMetaData().getColumnCount();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                columns.add(rs.getMetaData().getColumnLabel(i));
            }
            String head = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ";
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    values.add(literal(rs.getObject(i)));
                }
                rows.add("(" + String.join(", ", values) + ")");
                if (rows.size() == batchSize) {
                    sql.append(head).append(String.join(",\n", rows)).append(";\n");
                    rows.clear();
                }
            }
            if (!rows.isEmpty()) {
                sql.append(head).append(String.join(",\n", rows)).append(";\n");
            }
            return null;
        });
        Map<String, Object> result = new HashMap<>();
        result.put("sql", sql.toString());
        result.put("executorsql", executorSql);
        return result;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Timestamp || value instanceof java.util.Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
