// Stand-in for the platform's KSQL statement class SqlDeleteStmt.
package kd.bos.ksql.dom.stmt;

public class SqlDeleteStmt extends SqlStmt {
    public SqlDeleteStmt(String text) {
        super(text);
    }
}
