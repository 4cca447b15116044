// Stand-in for the platform's KSQL statement class SqlCreateTableStmt.
package kd.bos.ksql.dom.stmt;

public class SqlCreateTableStmt extends SqlStmt {
    public SqlCreateTableStmt(String text) {
        super(text);
    }
}
