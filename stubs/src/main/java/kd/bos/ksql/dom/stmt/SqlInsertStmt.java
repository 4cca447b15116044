// Stand-in for the platform's KSQL statement class SqlInsertStmt.
package kd.bos.ksql.dom.stmt;

public class SqlInsertStmt extends SqlStmt {
    public SqlInsertStmt(String text) {
        super(text);
    }
}
