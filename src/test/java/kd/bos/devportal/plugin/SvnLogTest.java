/*
 * Tests the script history form, bos_devp_svnlog, for plugin scripts kept in SVN. It shares one
 * temporary repository per class as the page tests do. Before each test it seeds the current user,
 * an app on that repository and two scripts, one with commits and one without. It also stores a
 * session entry holding the SVN credentials. Tests open the form with the script id, type script
 * and the session id, then check the listing, restoring, comparing and the empty case.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;

class SvnLogTest {
    private final Host host = new Host();
    private static String svnPath;

    @BeforeAll
    static void createRepository(@TempDir Path dir) throws Exception {
        svnPath = SvnRepository.create(dir);
    }

    @BeforeEach
    void seed() {
        // User id 7 is the current user, and it is later expected as the restored script's
        // modifier.
        host.run("user 7 bob");
        host.run("data bos_devportal_bizapp {\"id\":\"app1\",\"number\":\"demoapp\",\"svnpath\":\"" + svnPath + "\"}");
        // Script s1 has committed history. Its current content differs from revision 1's, so a
        // restore is visible in the stored record.
        host.run("data ide_pluginscript {\"id\":\"s1\",\"txt_scriptnumber\":\"demo_script\",\"txt_scriptcontext_tag\":\"print('now')\",\"bizappid\":\"app1\"}");
        // Script s2 has no content, and its number was never committed, so its list must come out
        // empty.
        host.run("data ide_pluginscript {\"id\":\"s2\",\"txt_scriptnumber\":\"never_committed\",\"bizappid\":\"app1\"}");
        // The session key is built by AppUtils.getSessionKey from the repository path and sess1,
        // the same pair the open parameters carry.
        host.run("session sess1 " + AppUtils.getSessionKey(svnPath, "sess1") + " {\"username\":\"alice\",\"password\":\"" + SvnRepository.PASSWORD + "\"}");
    }

    private void openLog(String scriptId) {
        host.run("open bos_devp_svnlog {\"id\":\"" + scriptId + "\",\"type\":\"script\",\"svnpath\":\"" + svnPath
                + "\",\"username\":\"alice\",\"password\":\"" + SvnRepository.PASSWORD + "\",\"sessionid\":\"sess1\"}");
    }

    @Test
    void listsTheScriptRevisionsAndRestoresOne() {
        // The user's zone is set apart from the machine's, as in the page tests, so a wrongly
        // shifted date1 misses the ten-minute window.
        host.run("prop timezone " + (TimeZone.getDefault().getRawOffset() == 0 ? "GMT+08:00" : "GMT"));
        openLog("s1");
        IDataModel model = host.view().getModel();
        // Two revisions, newest first: row 0 is revision 2 and row 1 is revision 1.
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals("2", model.getValue("version", 0));
        assertEquals("change 1", model.getValue("message", 1));
        // committed moments ago: the time the user's zone shows, read back as that moment
        assertTrue(Math.abs(((Date) model.getValue("date1", 1)).getTime() - System.currentTimeMillis()) < 600_000);

        // Restoring revision 1 writes its content into the stored script and stamps modifier and
        // modifydate.
        host.run("row entryentity 1");
        String out = host.run("item toolbarap updatetoversion");
        assertTrue(out.contains("\"output\":\"脚本 demo_script.ks 成功更新至版本 1\"}"), out);
        DynamicObject script = host.store().get("ide_pluginscript", "s1");
        assertEquals("print('v1')", script.getString("txt_scriptcontext_tag"));
        assertEquals(7L, script.get("modifier"));
        assertNotNull(script.get("modifydate"));
    }

    @Test
    void comparesRevisionsAndListsNothingForAFileNotInSvn() {
        openLog("s1");
        // Comparing with SVN when no row is selected answers with a message asking to select one
        // record first.
        assertTrue(host.run("item toolbarap comparetosvn").contains("message: 请先选中一条记录。"));
        // Rows 0 and 1 hold revisions 2 and 1, and the diff form also receives type script.
        host.run("row entryentity 0,1");
        host.run("item toolbarap comparetovertions");
        FormShowParameter diff = host.view().getFormShowParameter();
        assertEquals("bos_devp_svndiff", diff.getFormId());
        assertEquals("2", diff.getCustomParam("newversion"));
        assertEquals("1", diff.getCustomParam("oldversion"));
        assertEquals("script", diff.getCustomParam("type"));

        // Two closes: the first closes the diff form, the second the log form, before s2's log
        // opens.
        host.run("close");
        host.run("close");
        openLog("s2");
        assertEquals(0, host.view().getModel().getEntryRowCount("entryentity"));
    }
}
