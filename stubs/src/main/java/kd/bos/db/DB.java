// Stand-in for the platform's DB: runs SQL on the stand-in H2 database, inside the current TX when one is open.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.stub.Database;
import kd.bos.stub.Host;
import kd.bos.stub.EntityStore;

/**
 * Every method here that takes a DBRoute ignores it and uses the one stub database, whereas the
 * platform's DB runs the SQL on the database that the route names.
 */
public class DB {
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database database = Host.current().database();
        if (params == null || params.length == 0) {
            database.executeScript(sql);
            return true;
        }
        try (PreparedStatement ps = database.connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection connection = Host.current().database().connection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = Database.clobsAsText(ps.executeQuery())) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            SQLException cause = e instanceof SQLException ? (SQLException) e : new SQLException(e.getMessage(), e);
            throw new KDException(cause, new ErrorCode("sql", "%s"), cause.getMessage());
        }
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }


    public static long genLongId(String tableName) {
        return kd.bos.stub.EntityStore.current().newId();
    }

    public static long genGlobalLongId() {
        return EntityStore.current().newId();
    }
    /**
     * This stub always returns SQLServer, whatever the route; the platform returns the type of the
     * route's own database.
     */
    public static DBType getDBType(DBRoute route) {
        return DBType.SQLServer;
    }

    /** The table's columns as the database describes them (name, type, precision, scale, comment). */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        List<FieldInfo> fields = new ArrayList<>();
        try (ResultSet rs = metaData().getColumns(null, null, tableName(table), null)) {
            while (rs.next()) {
                int type = rs.getInt("DATA_TYPE");
                String typeName;
                try {
                    typeName = JDBCType.valueOf(type).getName().toLowerCase(Locale.ENGLISH);
                } catch (IllegalArgumentException e) {
                    typeName = rs.getString("TYPE_NAME").toLowerCase(Locale.ENGLISH);
                }
                fields.add(new FieldInfo(rs.getString("COLUMN_NAME"), typeName, type, rs.getInt("COLUMN_SIZE"),
                        rs.getInt("DECIMAL_DIGITS"), rs.getString("REMARKS")));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return fields;
    }

    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        List<String> keys = new ArrayList<>();
        try (ResultSet rs = metaData().getPrimaryKeys(null, null, tableName(table))) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return keys;
    }

    private static DatabaseMetaData metaData() throws SQLException {
        return Host.current().database().connection().getMetaData();
    }

    /** The table's name as the database keeps it (names are matched ignoring case). */
    private static String tableName(String table) throws SQLException {
        try (PreparedStatement ps = Host.current().database().connection().prepareStatement(
                "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : table;
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params, ResultSetHandler<T> handler) {
        Object[] values = params == null ? null : new Object[params.length];
        for (int i = 0; values != null && i < params.length; i++) {
            values[i] = params[i].getValue();
        }
        return query(route, sql, values, handler);
    }

    /** Runs the builder's SQL; an enum value (a language) is bound by its name. */
    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        Object[] values = sql.getParams();
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i] instanceof Enum ? values[i].toString() : values[i];
        }
        return query(route, sql.getSQL(), values, handler);
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    /** Runs the statement once for each row of values; a SqlParameter in a row is bound by its value. */
    public static int[] executeBatch(DBRoute route, String sql, java.util.List<Object[]> rows) {
        try (PreparedStatement ps = Host.current().database().connection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                Object[] values = new Object[row.length];
                for (int i = 0; i < row.length; i++) {
                    values[i] = row[i] instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) row[i]).getValue() : row[i];
                }
                bind(ps, values);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static String genStringId(String tableName) {
        return String.valueOf(EntityStore.current().newId());
    }
}
