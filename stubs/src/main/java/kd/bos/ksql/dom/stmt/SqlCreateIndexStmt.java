// Stand-in for the platform's KSQL statement class SqlCreateIndexStmt.
package kd.bos.ksql.dom.stmt;

public class SqlCreateIndexStmt extends SqlStmt {
    public SqlCreateIndexStmt(String text) {
        super(text);
    }
}
