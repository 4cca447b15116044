/*
 * Lets a user test KSQL text against a chosen database. When a new form is created, the database
 * combo is filled from the account's instances, and any lookup failure is only logged. A click on
 * the test button parses the text into statements and rejects every one that is not an insert,
 * delete or update, or an IF statement whose branches hold only those. If all statements pass, the
 * whole text is executed in a new transaction that is always marked for rollback, so no change
 * stays. Every outcome is written to the info field.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.SqlParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KSQLExpTestPlugin extends AbstractFormPlugin implements ClickListener {
    private static final Log log = LogFactory.getLog(KSQLExpTestPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never sees the test button.
        addClickListeners("btn_testsql");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ComboEdit dbCombo = this.getControl("list_db");
        try {
            List<DBObject> dbInstanceList = LoginMCService.create().getDbInstanceList(RequestContext.get().getAccountId());
            if (dbInstanceList != null) {
                List<ComboItem> list = new ArrayList<>(dbInstanceList.size());
                for (DBObject dbObject : dbInstanceList) {
                    ComboItem item = new ComboItem(new LocaleString(dbObject.getName()), dbObject.getNumber());
                    list.add(item);
                }
                dbCombo.setComboItems(list);
            }
        } catch (Exception exception) {
            log.error(exception);
        }
    }

    @Override
    public void click(EventObject event) {
        Control control = (Control) event.getSource();
        String key = control.getKey();
        if ("btn_testsql".equals(key)) {
            testSql();
        }
    }

    private void testSql() {
        // Clears the previous message so a stale result is not shown beside a new run.
        showInfo("");
        String routeKey = (String) getModel().getValue("list_db");
        if (StringUtils.isEmpty(routeKey)) {
            showInfo("Please select a db.");
            return;
        }

        CodeEdit codeSQLShow = (CodeEdit) this.getView().getControl("txt_ksql");
        String ksql = codeSQLShow.getText();
        if (StringUtils.isEmpty(ksql)) {
            showInfo("KSQL is empty.");
            return;
        }

        // A parse error is reported and stops the run before the database is touched.
        Collection<SqlStmt> stmtCol;
        try {
            Lexer lexer = new Lexer(ksql);
            SqlParser parser = new SqlParser(lexer);
            stmtCol = parser.parseStmtList();
        } catch (ParserException ex) {
            showInfo(ex.getMessage());
            return;
        }
        List<String> sqlList = new ArrayList<>();
        // All rejected statements are collected, not just the first, so the user sees every one in
        // a single message.
        for (SqlStmt sqlStmt : stmtCol) {
            if (!checkSql(sqlStmt)) {
                sqlList.add(sqlStmt.toString());
            }
        }

        if (!sqlList.isEmpty()) {
            showInfo("KSQL is not supported:\r\n" + String.join("\r\n", sqlList));
            return;
        }

        // 在事务中试执行，结束后回滚
        try (TXHandle txHandler = TX.requiresNew("testsqlTran")) {
            try {
                DB.execute(DBRoute.of(routeKey), ksql);
                showInfo("Check successfully.");
            } catch (Exception ex) {
                showInfo(ex.getMessage());
            } finally {
                txHandler.markRollback();
            }
        }
    }

    private void showInfo(String info) {
        this.getModel().setValue("txt_info", info);
    }

    /**
     * Allow-list: only insert, delete and update pass, and an IF statement passes only if every
     * statement in both branches passes, checked recursively; DDL, index creation, exec and any
     * other type return false. For example, an IF with an insert in one branch and a drop table in
     * the other is rejected.
     */
    private boolean checkSql(SqlStmt sqlStmt) {
        if (sqlStmt instanceof SqlInsertStmt) {
            return true;
        }
        if (sqlStmt instanceof SqlDeleteStmt) {
            return true;
        }
        if (sqlStmt instanceof SqlUpdateStmt) {
            return true;
        }
        if (sqlStmt instanceof SqlIfStmt) {
            List<SqlStmt> list = ((SqlIfStmt)sqlStmt).trueStmtList;
            for (SqlStmt stmt : list) {
                if (!checkSql(stmt)) {
                    return false;
                }
            }
            List<SqlStmt> elseList = ((SqlIfStmt)sqlStmt).falseStmtList;
            for (SqlStmt stmt : elseList) {
                if (!checkSql(stmt)) {
                    return false;
                }
            }
            return true;
        }
        if (sqlStmt instanceof SqlCreateTableStmt) {
            return false;
        }
        if (sqlStmt instanceof SqlAlterTableStmt) {
            return false;
        }
        if (sqlStmt instanceof SqlDropTableStmt) {
            return false;
        }
        if (sqlStmt instanceof SqlCreateIndexStmt) {
            return false;
        }
        if (sqlStmt instanceof SqlExecStmt) {
            return false;
        }
        return false;
    }
}
