/*
 * Tests the new KSQL export form, which builds INSERT scripts in two ways. In tabpagebytable it
 * uses one table's chosen columns; in tabpagebyobject it uses a business object's records across
 * every table of its metadata. It can also preview rows in an editable grid and export them as
 * DELETE plus INSERT, and it opens a second copy of itself for related base data. SETUP runs
 * before each test against a fresh Host: it creates the tables, entity metadata, records and
 * lookup rows, then opens the form as admin user 7.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

class KSQLExpNewPluginTest {
    /**
     * The order entity maps to T_ORDER with pk FID. Its multilang title lives in T_ORDER_L, entry
     * rows in T_ORDERENTRY (keyed by FENTRYID, linked by FID), and sub-entry rows in T_ORDERSUB
     * (keyed by FDETAILID, linked by FENTRYID). Order 1001 has entry 3001 with sub row 6001 and
     * customer 2001; order 1002 has no entry rows and no date.
     */
    private static final String[] SETUP = {
        "user 7 alice admin",
        "sql CREATE TABLE T_CUST (FID BIGINT PRIMARY KEY, FNAME VARCHAR(40))",
        "sql CREATE TABLE T_ORDER (FID BIGINT PRIMARY KEY, FBILLNO VARCHAR(30), FCUSTID BIGINT, FDATE TIMESTAMP)",
        "sql COMMENT ON COLUMN T_ORDER.FBILLNO IS '单号'",
        "sql CREATE TABLE T_ORDER_L (FPKID BIGINT PRIMARY KEY, FID BIGINT, FTITLE VARCHAR(40))",
        "sql CREATE TABLE T_ORDERENTRY (FENTRYID BIGINT PRIMARY KEY, FID BIGINT, FQTY INT)",
        "sql CREATE TABLE T_ORDERSUB (FDETAILID BIGINT PRIMARY KEY, FENTRYID BIGINT, FNOTE CLOB)",
        "meta entity {\"id\":\"1CUST\",\"key\":\"demo_cust\",\"name\":\"客户\",\"type\":\"basedata\",\"dbRoute\":\"sys\",\"alias\":\"T_CUST\","
            + "\"pk\":\"FID\",\"items\":[{\"key\":\"name\",\"name\":\"名称\",\"alias\":\"FNAME\"}]}",
        "meta entity {\"id\":\"1ORDER\",\"key\":\"demo_order\",\"name\":\"订单\",\"type\":\"bill\",\"dbRoute\":\"sys\",\"alias\":\"T_ORDER\","
            + "\"pk\":\"FID\",\"items\":[{\"key\":\"billno\",\"name\":\"单号\",\"alias\":\"FBILLNO\"},{\"key\":\"date\",\"alias\":\"FDATE\"},"
            + "{\"key\":\"cust\",\"alias\":\"FCUSTID\",\"type\":\"basedata\",\"baseEntityId\":\"demo_cust\"},"
            + "{\"key\":\"title\",\"alias\":\"FTITLE\",\"type\":\"multilang\"},"
            + "{\"key\":\"entry\",\"name\":\"明细\",\"type\":\"entry\",\"alias\":\"T_ORDERENTRY\",\"pk\":\"FENTRYID\",\"items\":["
            + "{\"key\":\"qty\",\"alias\":\"FQTY\"},{\"key\":\"sub\",\"name\":\"子明细\",\"type\":\"entry\",\"alias\":\"T_ORDERSUB\","
            + "\"pk\":\"FDETAILID\",\"items\":[{\"key\":\"note\",\"alias\":\"FNOTE\"}]}]}]}",
        "data demo_cust {\"id\":2001,\"name\":\"Acme\"}",
        "data demo_cust {\"id\":2002,\"name\":\"Bolt\"}",
        "data demo_order {\"id\":1001,\"billno\":\"SO-1\",\"date\":\"2024-05-01 10:30:00\",\"cust\":{\"id\":2001},\"title\":\"one\","
            + "\"entry\":[{\"id\":3001,\"qty\":5,\"sub\":[{\"id\":6001,\"note\":\"n1\"}]}]}",
        "data demo_order {\"id\":1002,\"billno\":\"SO-2\",\"cust\":{\"id\":2002},\"title\":\"two\"}",
        "data bos_entityobject {\"id\":\"demo_order\",\"name\":\"订单\"}",
        "data bos_entityobject {\"id\":\"demo_cust\",\"name\":\"客户\"}",
        "data bos_devportal_bizapp {\"id\":\"APP1\",\"name\":\"Demo\"}",
        "open bos_devp_ksqlexportnew"};
    private final Host host = new Host();

    @BeforeEach
    void setUp() {
        for (String line : SETUP) {
            host.run(line);
        }
    }

    private Object value(String key) {
        return host.view().getModel().getValue(key);
    }

    private static String written(String out) throws IOException {
        // Finds the first line starting with "file written: " and reads the file at the path that
        // follows. orElseThrow fails the test when no file was written.
        String line = out.lines().filter(l -> l.startsWith("file written: ")).findFirst().orElseThrow();
        return Files.readString(Paths.get(line.substring("file written: ".length())));
    }

    private String items(String combo) {
        // Joins the values of a combo's items with commas, in their order.
        return ((ComboEdit) host.view().getControl(combo)).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.joining(","));
    }

    /** By object with the order's records 1001 chosen. */
    private void chooseOrder() {
        // The app is set before the object picker is used, and each return command answers the
        // picker opened by the click just before it.
        host.run("set exportmodel \"tabpagebyobject\"");
        host.run("set bizapp \"APP1\"");
        host.run("click exportobj");
        host.run("return [\"demo_order\"]");
        host.run("click ids");
        host.run("return [1001]");
    }

    @Test
    void exportsTheChosenColumnsOfATableAndDownloadsTheScript() throws IOException {
        host.run("set routefield \"sys\"");
        // Choosing route sys fills the table combo with the tables on that route.
        assertTrue(items("tablename").contains("T_ORDER,T_ORDER_L,T_ORDERENTRY"), items("tablename"));
        host.run("set tablename \"T_ORDER\"");
        // Columns come in table order.
        assertEquals("FID,FBILLNO,FCUSTID,FDATE", items("selectfield"));
        // The multi-select value is wrapped in commas, and textareafield shows the same list
        // without them.
        host.run("set selectfield \",FID,FBILLNO,\"");
        assertEquals("FID,FBILLNO", value("textareafield"));
        host.run("set orderfield \"FID\"");
        host.run("click buttonap");
        // Only the chosen columns are exported, one statement per row, ordered by FID.
        assertEquals("INSERT INTO T_ORDER (FID, FBILLNO) VALUES (1001, 'SO-1');\nINSERT INTO T_ORDER (FID, FBILLNO) VALUES (1002, 'SO-2');\n",
                value("ksqltext"));
        String out = host.run("click btn_exportsql");
        // The downloaded file's name starts with the table name and an underscore, and its content
        // equals the generated script.
        assertTrue(out.contains("T_ORDER_") && out.contains("url opened:"), out);
        assertEquals(value("ksqltext"), written(out));
    }

    @Test
    void switchingTheExportModelEnablesOnlyTheChosenTab() {
        host.run("set exportmodel \"tabpagebyobject\"");
        // Only the tab of the last chosen mode is current and enabled.
        host.run("set exportmodel \"tabpagebytable\"");
        FormView view = host.view();
        assertEquals("tabpagebytable", ((Tab) view.getControl("tabap")).getCurrentTab());
        assertTrue(view.isEnabled("tabpagebytable"));
        assertFalse(view.isEnabled("tabpagebyobject"));
    }

    @Test
    void exportsTheChosenRecordsFromEveryTableOfTheObject() {
        // The object picker is refused until an app is chosen.
        assertEquals("tip: 请指定应用。\n", host.run("click exportobj"));
        chooseOrder();
        assertEquals("1001", value("ids"));
        // The base-data combo offers demo_cust, the entity the order's cust field refers to.
        assertEquals("demo_cust", items("cmbbasedata"));
        // The field page lists four rows. Selecting rows 0 and 1 there narrows T_ORDER's insert to
        // FID and FBILLNO, while the entry and sub-entry tables keep all their columns.
        host.run("page bos_exppreins_fields 0");
        assertEquals(4, host.view().getModel().getEntryRowCount("entryentity"));
        host.run("row entryentity 0,1");
        host.run("page bos_devp_ksqlexportnew");
        host.run("click buttonap");
        String sql = (String) value("ksqltext");
        assertTrue(sql.contains("INSERT INTO T_ORDER (FID, FBILLNO) VALUES (1001, 'SO-1');"), sql);
        // The multilang title goes to the localized table with its own FPKID.
        assertTrue(sql.contains("INSERT INTO T_ORDER_l (FPKID, FID, FTITLE) VALUES ("), sql);
        assertTrue(sql.contains("INSERT INTO T_ORDERENTRY (FENTRYID, FID, FQTY) VALUES (3001, 1001, 5);"), sql);
        assertTrue(sql.contains("INSERT INTO T_ORDERSUB (FDETAILID, FENTRYID, FNOTE) VALUES (6001, 3001, 'n1');"), sql);
        // Nothing from order 1002 appears, since only 1001 was chosen.
        assertFalse(sql.contains("SO-2") || sql.contains("two"), sql);
    }

    @Test
    void exportsTheRelatedBaseDataInItsOwnDialog() {
        chooseOrder();
        // Without a base-data choice the dialog is refused.
        assertEquals("error: 请选择相关基础资料。\n", host.run("click btnexportbase"));
        host.run("set cmbbasedata \"demo_cust\"");
        // The dialog receives the customer id of order 1001.
        assertTrue(host.run("click btnexportbase").contains("{\"exportbase\":\"true\",\"exportobj\":\"demo_cust\",\"exportids\":\"2001\"}"));
        // buttonap now acts on the base-data dialog, which is the current view, so its script
        // holds only customer 2001.
        host.run("click buttonap");
        assertEquals("2001", value("ids"));
        assertTrue(((String) value("ksqltext")).endsWith("INSERT INTO T_CUST (FID, FNAME) VALUES (2001, 'Acme');\n"), (String) value("ksqltext"));
    }

    @Test
    void previewsTheRowsAndExportsTheEditedGridAsDeleteAndInsert() throws IOException {
        chooseOrder();
        // Querying opens preview pages; the first bos_exppreins_data page holds T_ORDER's columns.
        host.run("click btn_querydata");
        host.run("page bos_exppreins_data 0");
        assertEquals("2024-05-01 10:30:00", host.view().getModel().getValue("FDATE", 0));
        // The edited bill number holds a single quote, which the script doubles.
        host.run("set FBILLNO \"SO-1'b\" 0");
        host.run("page bos_devp_ksqlexportnew");
        host.run("set filename \"order.sql\"");
        String script = written(host.run("click btn_exportsqlprev"));
        // Each previewed row is written as a DELETE by primary key followed by an INSERT of every
        // column, with timestamps as {ts'...'} literals.
        assertTrue(script.startsWith("DELETE FROM T_ORDER WHERE FID = 1001;\nINSERT INTO T_ORDER(FID,FBILLNO,FCUSTID,FDATE) "
                + "VALUES (1001,'SO-1''b',2001,{ts'2024-05-01 10:30:00'}); \n"), script);
        assertTrue(script.contains("DELETE FROM T_ORDERSUB WHERE FDETAILID = 6001;\nINSERT INTO T_ORDERSUB(FDETAILID,FENTRYID,FNOTE) VALUES (6001,3001,'n1');"), script);
    }

    @Test
    void previewOfATableWithoutPrimaryKeyExportsOnlyInserts() throws IOException {
        // T_LOG has no primary key, so no DELETE is formed and only the INSERT is written.
        host.run("sql CREATE TABLE T_LOG (FID BIGINT, FMSG VARCHAR(40))");
        host.run("sql INSERT INTO T_LOG VALUES (1, 'start')");
        host.run("set routefield \"sys\"");
        host.run("set tablename \"T_LOG\"");
        host.run("set selectfield \",FID,FMSG,\"");
        host.run("click btn_querydata");
        assertEquals("INSERT INTO T_LOG(FID,FMSG) VALUES (1,'start'); \n", written(host.run("click btn_exportsqlprev")));
    }

    @Test
    void previewRefusesMoreThanAHundredRows() {
        host.run("sql CREATE TABLE T_BIG (FID BIGINT PRIMARY KEY)");
        // 101 rows exceed the preview limit of 100; the where clause FID > 99 later keeps rows 100
        // and 101.
        host.run("sql INSERT INTO T_BIG SELECT X FROM SYSTEM_RANGE(1, 101)");
        host.run("set routefield \"sys\"");
        host.run("set tablename \"T_BIG\"");
        host.run("set selectfield \",FID,\"");
        assertTrue(host.run("click btn_querydata").endsWith("tip: 至多查询100条数据，请调整查询条件。\n"));
        host.run("set wherefield \"FID > 99\"");
        host.run("click btn_querydata");
        host.run("page bos_exppreins_data");
        assertEquals(2, host.view().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void refusesWhatIsNotReadyOrNotAllowed() {
        // Exporting before a script exists is refused, as is exporting a preview before a query
        // has run.
        assertEquals("tip: 请先生成脚本。\n", host.run("click btn_exportsql"));
        assertEquals("tip: 请先查询数据。\n", host.run("click btn_exportsqlprev"));
        host.run("set exportmodel \"tabpagebyobject\"");
        // Generation by object needs an object first, then at least one record id.
        assertEquals("error: 请选择需要导出的业务对象。\n", host.run("click buttonap"));
        host.run("set bizapp \"APP1\"");
        host.run("set exportobj \"demo_order\"");
        assertEquals("error: 至少一条数据。\n", host.run("click buttonap"));
        host.run("user 8 bob");
        // With the same missing ids, user 8 gets the permission error, so permission is checked
        // before the record count. The query button is guarded the same way.
        assertEquals("error: 当前用户没有权限使用该功能。\n", host.run("click buttonap"));
        host.run("set exportmodel \"tabpagebytable\"");
        host.run("set routefield \"sys\"");
        host.run("set tablename \"T_ORDER\"");
        host.run("set selectfield \",FID,\"");
        assertEquals("error: 当前用户没有权限使用该功能。\n", host.run("click btn_querydata"));
    }
}
