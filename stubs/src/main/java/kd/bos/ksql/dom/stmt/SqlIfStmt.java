// Stand-in for the platform's KSQL IF statement: its condition and the statements of each branch.
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;

public class SqlIfStmt extends SqlStmt {
    public String condition;
    public List<SqlStmt> trueStmtList = new ArrayList<>();
    public List<SqlStmt> falseStmtList = new ArrayList<>();

    public SqlIfStmt(String text) {
        super(text);
    }
}
