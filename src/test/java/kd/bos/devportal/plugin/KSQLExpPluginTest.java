/*
 * Tests the older KSQL export form, which builds INSERT statements from free-text route, table,
 * column, where and order fields. It can group rows into multi-row statements and offer the script
 * as a download. Each test starts from a three-row table with the form filled in as admin user 7.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class KSQLExpPluginTest {
    private final Host host = new Host();

    @BeforeEach
    void openForm() {
        host.run("user 7 alice admin");
        host.run("sql CREATE TABLE t_demo (fid INT, fname VARCHAR(50))");
        // Row 2 holds a single quote, which every script must double.
        host.run("sql INSERT INTO t_demo VALUES (1, 'one'), (2, 'it''s'), (3, 'three')");
        host.run("open bos_devp_ksqlexport");
        host.run("set routefield \"sys\"");
        host.run("set fromfield \"t_demo\"");
        host.run("set selectfield \"fid, fname\"");
    }

    private Object value(String key) {
        return host.view().getModel().getValue(key);
    }

    @Test
    void exportsRowsAsInsertScriptAndDownloadsIt() {
        host.run("set wherefield \"fid < 3\"");
        host.run("set orderfield \"fid\"");
        // With downloadfile set, the script is also offered as a file whose name starts with the
        // table name and an underscore.
        host.run("set downloadfile true");
        String out = host.run("click buttonap");
        assertEquals("INSERT INTO t_demo (fid, fname) VALUES (1, 'one');\nINSERT INTO t_demo (fid, fname) VALUES (2, 'it''s');\n", value("ksqltext"));
        assertTrue(out.contains("url opened: tempfile/download.do?id=") && out.contains("t_demo_"), out);
    }

    @Test
    void batchModeGroupsRowsAndShowsBatchSize() {
        // batchsize stays hidden until batch mode is turned on.
        assertTrue(host.run("show").contains("hidden: [batchsize]"));
        host.run("set genbatchsql true");
        host.run("set batchsize 2");
        host.run("set orderfield \"fid\"");
        String out = host.run("click buttonap");
        assertTrue(!host.run("show").contains("hidden"), out);
        // A batch size of 2 puts rows 1 and 2 in one multi-row INSERT and row 3 in its own.
        assertEquals("INSERT INTO t_demo (fid, fname) VALUES (1, 'one'),\n(2, 'it''s');\nINSERT INTO t_demo (fid, fname) VALUES (3, 'three');\n", value("ksqltext"));
    }

    @Test
    void refusesNonAdminsAndBlankInput() {
        host.run("set selectfield \"\"");
        assertEquals("error: 请指定字段名。\n", host.run("click buttonap"));
        // The blank field list is still in place, yet user 8 gets the permission error, so
        // permission is checked before the input.
        host.run("user 8 bob");
        assertEquals("error: 当前用户没有权限使用该功能。\n", host.run("click buttonap"));
    }
}
