// Stand-in for the platform's KSQL statement class SqlExecStmt.
package kd.bos.ksql.dom.stmt;

public class SqlExecStmt extends SqlStmt {
    public SqlExecStmt(String text) {
        super(text);
    }
}
