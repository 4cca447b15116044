/*
 * Tests the KSQL check form. It runs the entered statements on the chosen route and reports the
 * outcome in txt_info while leaving the data unchanged. It also lists the statements it refuses
 * and passes on database errors.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class KSQLExpTestPluginTest {
    private final Host host = new Host();

    @BeforeEach
    void openForm() {
        host.run("sql CREATE TABLE t_demo (fid INT, fname VARCHAR(50))");
        host.run("sql INSERT INTO t_demo VALUES (1, 'one'), (2, 'two')");
        host.run("open bos_devp_ksqltest");
        host.run("set list_db \"sys\"");
    }

    private String test(String ksql) {
        // The KSQL is put inside the quoted set command as is, so it must not contain a double
        // quote.
        host.run("set txt_ksql \"" + ksql + "\"");
        host.run("click btn_testsql");
        return (String) host.view().getModel().getValue("txt_info");
    }

    @Test
    void runsChangesAndRollsThemBack() {
        // The insert, update and conditional delete all pass, yet the table keeps its two original
        // rows, so the run is rolled back.
        assertEquals("Check successfully.", test("INSERT INTO t_demo VALUES (3, 'x'); UPDATE t_demo SET fname = 'y' WHERE fid = 1;"
                + " IF EXISTS (SELECT 1 FROM t_demo WHERE fid = 2) BEGIN DELETE FROM t_demo WHERE fid = 2; END"));
        assertEquals("  fid=1 | fname=one\n  fid=2 | fname=two\n", host.run("sql SELECT * FROM t_demo ORDER BY fid"));
    }

    @Test
    void reportsDatabaseErrorsAndUnsupportedStatements() {
        // A database error is passed through and names the missing table.
        assertTrue(test("INSERT INTO t_none VALUES (1)").contains("t_none"));
        // SELECT and DROP are listed, each on its own CRLF-separated line, while the DELETE
        // between them is accepted.
        assertEquals("KSQL is not supported:\r\nSELECT * FROM t_demo\r\nDROP TABLE t_demo",
                test("SELECT * FROM t_demo; DELETE FROM t_demo; DROP TABLE t_demo"));
        String dropInElse = "IF EXISTS (SELECT 1 FROM t_demo WHERE fid = 9) BEGIN DELETE FROM t_demo WHERE fid = 9; END"
                + " ELSE BEGIN DROP TABLE t_demo; END";
        // A DROP inside an ELSE branch causes the whole IF statement to be listed.
        assertEquals("KSQL is not supported:\r\n" + dropInElse, test(dropInElse));
        assertEquals("KSQL is empty.", test(""));
    }
}
