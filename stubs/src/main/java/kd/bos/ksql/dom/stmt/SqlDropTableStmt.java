// Stand-in for the platform's KSQL statement class SqlDropTableStmt.
package kd.bos.ksql.dom.stmt;

public class SqlDropTableStmt extends SqlStmt {
    public SqlDropTableStmt(String text) {
        super(text);
    }
}
