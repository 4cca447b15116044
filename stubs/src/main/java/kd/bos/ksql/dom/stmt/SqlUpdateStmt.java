// Stand-in for the platform's KSQL statement class SqlUpdateStmt.
package kd.bos.ksql.dom.stmt;

public class SqlUpdateStmt extends SqlStmt {
    public SqlUpdateStmt(String text) {
        super(text);
    }
}
