// Stand-in for the platform's KSQL statement: its text; statement kinds the parser does not tell apart stay plain SqlStmt.
package kd.bos.ksql.dom.stmt;

public class SqlStmt {
    private final String text;

    public SqlStmt(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
