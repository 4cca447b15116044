// Stand-in for the platform's KSQL statement class SqlAlterTableStmt.
package kd.bos.ksql.dom.stmt;

public class SqlAlterTableStmt extends SqlStmt {
    public SqlAlterTableStmt(String text) {
        super(text);
    }
}
