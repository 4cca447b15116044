// The stand-in database: one H2 database in memory for every DBRoute of a Host, in a mode that runs the code's SQL as written.
package kd.bos.stub;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.SqlParser;

public class Database {
    public static final List<String> ROUTES = List.of("sys", "meta");
    private static final AtomicInteger COUNT = new AtomicInteger();
    private final Connection connection;

    Database() {
        try {
            connection = DriverManager.getConnection("jdbc:h2:mem:host" + COUNT.incrementAndGet()
                    + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
            try (InputStream in = Database.class.getResourceAsStream("/stub/platform.sql")) {
                if (in != null) {
                    executeScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Connection connection() {
        return connection;
    }

    /** Runs a KSQL script statement by statement; an IF runs the branch its condition picks. */
    public void executeScript(String script) {
        try {
            execute(new SqlParser(new Lexer(script)).parseStmtList());
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private void execute(List<SqlStmt> statements) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (SqlStmt stmt : statements) {
                if (stmt instanceof SqlIfStmt) {
                    SqlIfStmt ifStmt = (SqlIfStmt) stmt;
                    boolean holds;
                    try (ResultSet rs = statement.executeQuery("SELECT CASE WHEN " + ifStmt.condition + " THEN 1 ELSE 0 END")) {
                        holds = rs.next() && rs.getInt(1) == 1;
                    }
                    execute(holds ? ifStmt.trueStmtList : ifStmt.falseStmtList);
                } else {
                    // KSQL's date-time literal {ts'...'} is H2's JDBC escape {ts '...'}
                    statement.execute(stmt.toString().replace("{ts'", "{ts '"));
                }
            }
        }
    }

    /** Prints a query's rows, or the update count of any other statement. */
    String run(String sql) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (Statement statement = connection.createStatement()) {
            if (statement.execute(sql)) {
                try (ResultSet rs = clobsAsText(statement.getResultSet())) {
                    int columns = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder();
                        for (int i = 1; i <= columns; i++) {
                            row.append(i > 1 ? " | " : "").append(rs.getMetaData().getColumnLabel(i)).append('=').append(rs.getObject(i));
                        }
                        out.append("  ").append(row).append('\n');
                    }
                }
            } else {
                out.append("  ").append(statement.getUpdateCount()).append(" row(s)\n");
            }
        }
        return out.toString();
    }

    /** The result set with a CLOB column's getObject giving its text, as the SQL Server driver that DB reports does. */
    public static ResultSet clobsAsText(ResultSet rs) {
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (proxy, method, args) -> {
            Object value;
            try {
                value = method.invoke(rs, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if ("getObject".equals(method.getName()) && value instanceof Clob) {
                Clob clob = (Clob) value;
                return clob.getSubString(1, (int) clob.length());
            }
            return value;
        });
    }
}
