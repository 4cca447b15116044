/*
 * Tests the page history form for a form's metadata files kept in SVN. One temporary repository is
 * built once per class by SvnRepository.create, and its path is shared by every test. Before each
 * test, Host text commands seed an app pointing at that path, form f1 of that app and a unit
 * relation for it. Each test then opens bos_devp_pagesvnlog with the form id and credentials and
 * drives toolbar items, tabs and row selection. The checks cover the revision list, the two
 * compare actions and restoring a revision into the stored form and its runtime metadata.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;

class PageSvnLogTest {
    /**
     * JUnit makes a new test instance per method by default, so each test starts from a fresh Host
     * with no seeded data and no open view.
     */
    private final Host host = new Host();
    private static String svnPath;

    @BeforeAll
    static void createRepository(@TempDir Path dir) throws Exception {
        svnPath = SvnRepository.create(dir);
    }

    @BeforeEach
    void open() {
        // Seeds app app1 with the repository as its svnpath, form f1 of type "0" in that app, and
        // a unit relation binding f1 to the app.
        host.run("data bos_devportal_bizapp {\"id\":\"app1\",\"number\":\"demoapp\",\"svnpath\":\"" + svnPath + "\"}");
        host.run("data bos_formmeta {\"id\":\"f1\",\"number\":\"demo_form\",\"name\":\"Demo\",\"type\":\"0\",\"bizappid\":\"app1\"}");
        host.run("data bos_devportal_unitrelform {\"id\":\"r1\",\"form\":\"f1\",\"bizunit\":\"u1\",\"bizapp\":\"app1\"}");
    }

    private String openLog() {
        // The parameters carry the form id f1, the repository path and credentials whose password
        // must match the repository's, SvnRepository.PASSWORD.
        return host.run("open bos_devp_pagesvnlog {\"id\":\"f1\",\"svnpath\":\"" + svnPath
                + "\",\"username\":\"alice\",\"password\":\"" + SvnRepository.PASSWORD + "\"}");
    }

    @Test
    void listsEachFileRevisionsNewestFirst() {
        // Sets the user's zone to one that differs from the machine's: GMT+08:00 when the machine
        // runs at offset 0, otherwise GMT. A date converted with the wrong zone is then off by the
        // zone gap and fails the ten-minute check below.
        host.run("prop timezone " + (TimeZone.getDefault().getRawOffset() == 0 ? "GMT+08:00" : "GMT"));
        String out = openLog();
        // Opening lands on the bos_devp_pagesvnlog_one view listing demo_form.zh_CN.dymx first.
        assertTrue(out.contains("form opened: bos_devp_pagesvnlog_one {\"filename\":\"demo_form.zh_CN.dymx\""), out);
        IDataModel dymx = host.view().getModel();
        assertEquals(2, dymx.getEntryRowCount("entryentity"));
        // Two revisions, newest first, so revision 1 is the last row, index 1.
        assertEquals("1", dymx.getValue("version", 1));

        // Tab 0 switches the list to the .dym file, so the model is read again from the current
        // view.
        host.run("tab tabap 0");
        IDataModel dym = host.view().getModel();
        assertEquals(3, dym.getEntryRowCount("entryentity"));
        assertEquals("3", dym.getValue("version", 0));
        assertEquals("alice", dym.getValue("author", 0));
        assertEquals("change 3", dym.getValue("message", 0));
        assertInstanceOf(Date.class, dym.getValue("date", 0));
        // committed moments ago: shown at that time in the user's time zone, not shifted by the server's
        assertTrue(Math.abs(((Date) dym.getValue("date", 0)).getTime() - System.currentTimeMillis()) < 600_000);
        assertEquals("demo_form.dym", dym.getValue("filename", 2));
    }

    @Test
    void comparesTwoRevisionsOrOneWithHead() {
        openLog();
        host.run("tab tabap 0");
        // With no rows selected, comparing two versions answers with a message asking to select
        // two records first.
        assertTrue(host.run("item toolbarap comparetovertions").contains("message: 请先选中两条记录。"));
        host.run("row entryentity 0,1,2");
        // With three rows selected, both compare actions refuse: two versions need exactly two
        // rows, and comparing with SVN needs exactly one.
        assertTrue(host.run("item toolbarap comparetovertions").contains("message: 两版本比较，只能选中两条记录。"));
        assertTrue(host.run("item toolbarap comparetosvn").contains("message: 与svn比较，只能选中一条记录。"));

        // Rows 0 and 2 hold revisions 3 and 1, and the newer one becomes newversion whatever the
        // selection order.
        host.run("row entryentity 0,2");
        host.run("item toolbarap comparetovertions");
        FormShowParameter diff = host.view().getFormShowParameter();
        assertEquals("bos_devp_svndiff", diff.getFormId());
        assertEquals("3", diff.getCustomParam("newversion"));
        assertEquals("1", diff.getCustomParam("oldversion"));
        assertEquals(svnPath, diff.getCustomParam("svnpath"));
        assertEquals(true, diff.getCustomParam("compare"));

        // Closing the diff form returns to the log view, where a single row is compared with head
        // and compare is false.
        host.run("close");
        host.run("row entryentity 1");
        host.run("item toolbarap comparetosvn");
        diff = host.view().getFormShowParameter();
        assertEquals("head", diff.getCustomParam("newversion"));
        assertEquals("2", diff.getCustomParam("oldversion"));
        assertEquals(false, diff.getCustomParam("compare"));
    }

    @Test
    void restoresARevisionIntoThePageAndRebuildsItsRuntime() {
        openLog();
        host.run("tab tabap 0");
        assertTrue(host.run("item toolbarap updatetoversion").contains("message: 请先选中一条记录。"));
        // Row 2 of the .dym list is revision 1, the oldest.
        host.run("row entryentity 2");
        String out = host.run("item toolbarap updatetoversion");
        assertTrue(out.contains("returned to parent: {\"date\":"), out);
        assertTrue(out.contains("\"output\":\"页面 Demo v1 已成功更新至版本 1\"}"), out);
        DynamicObject form = host.store().get("bos_formmeta", "f1");
        assertEquals("rev1", form.getString("caption"));
        assertEquals("Demo v1", host.metadata().<DynamicObject>get("runtime", "f1").getString("name"));
        // After returning its result to the parent, the log form is closed, so no view remains.
        assertNull(host.view());
    }

    @Test
    void restoringAnExtensionPageRebuildsItsMaster() {
        // Re-seeding id f1 replaces the @BeforeEach record with an extension page (type "2") whose
        // master is m1.
        host.run("data bos_formmeta {\"id\":\"f1\",\"number\":\"demo_form\",\"name\":\"Demo\",\"type\":\"2\",\"masterid\":\"m1\",\"bizappid\":\"app1\"}");
        host.run("data bos_formmeta {\"id\":\"m1\",\"number\":\"master_form\",\"name\":\"Master\",\"type\":\"0\"}");
        openLog();
        // No tab switch, so row 0 is the newest revision in the opening list.
        host.run("row entryentity 0");
        assertTrue(host.run("item toolbarap updatetoversion").contains("runtime rebuilt: m1"));
        assertEquals("Demo v3", host.store().get("bos_formmeta", "f1").getString("name"));
        assertNotNull(host.metadata().get("runtime", "m1"));
        // The runtime is rebuilt for the master m1 only, not for the extension f1.
        assertNull(host.metadata().get("runtime", "f1"));
    }
}
