/*
 * Tests the restore form on a personal repository that holds two commits of a page's file. Setup
 * commits "Demo form" and then "Demo form v2" through the commit form, and then opens the restore
 * form. There, a log grid lists the commits, and a file grid lists the files of the selected
 * commit. Confirming restores the chosen file into the metadata, rebuilds the runtime, returns
 * "success" and writes a revert operation log entry.
 */
package kd.bos.devportal.git.pluginnew;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Host;
import kd.bos.stub.MetadataStore;

class GitRestorePluginTest {
    private final Host host = new Host();
    private GitRepos repos;

    @TempDir
    Path dir;

    /** Two commits of the page's file: "Demo form", then "Demo form v2"; the metadata holds v2. */
    @BeforeEach
    void commitTwoVersions() throws Exception {
        // GitRepos' init commit plus the two commits below give the log three rows.
        repos = new GitRepos(dir);
        host.run("user 7 alice");
        host.run("data bos_formmeta {\"id\":\"f1\",\"number\":\"demo_form\",\"name\":\"Demo form\"}");
        // Each pass writes the metadata before committing, so each commit holds the name of that
        // pass.
        for (String name : new String[] {"Demo form", "Demo form v2"}) {
            host.run("meta form {\"id\":\"f1\",\"number\":\"demo_form\",\"name\":\"" + name + "\"}");
            host.run("open bos_devp_gitcommit_new " + repos.params(repos.context("page", "f1")));
            host.run("set annotation \"" + name + "\"");
            host.run("click commit");
        }
        host.run("open bos_devp_gitrestore " + repos.params(repos.context("page", "f1")));
    }

    private String formName() {
        return ((DeployMetadata) MetadataStore.current().get("form", "f1")).getName();
    }

    @Test
    void restoresTheChosenFileAsItWasAtTheCommit() {
        // Log rows run from the newest: v2, then "Demo form", then init, so row 1 is the first
        // version.
        assertEquals(3, host.view().getModel().getEntryRowCount("logentry"));
        assertEquals("Demo form", host.view().getModel().getValue("txtmessage", 1));
        // Selecting a log row fills the file grid with that commit's file and selects its only
        // row.
        host.run("row logentry 1");
        assertEquals("demoapp/main/metadata/demo_form.dym", host.view().getModel().getValue("txtpath", 0));
        assertArrayEquals(new int[] {0}, ((EntryGrid) host.view().getControl("filepathentry")).getSelectRows());
        // txtname holds the commit SHA, which the operation log description ends with.
        String sha1 = (String) host.view().getModel().getValue("txtname", 1);
        host.run("click btnok");
        // OK asks for confirmation, and the restore runs only on "Yes".
        String out = host.run("answer Yes");
        assertTrue(out.contains("runtime rebuilt: f1") && out.contains("returned to parent: \"success\""), out);
        assertEquals("Demo form", formName());
        assertEquals("Git还原demo_form.dym到指定版本" + sha1, EntityStore.current()
                .find("bos_devp_oplog", new QFilter[] {new QFilter("opkey", "=", "revert")}, null).get(0).getString("opdescription"));
    }

    @Test
    void aDeletedFileIsRestoredAsItWasBeforeTheDeletion() throws Exception {
        // A deletion commit by bob becomes the newest log row.
        try (Git git = Git.open(repos.personal.toFile())) {
            git.rm().addFilepattern("demoapp/main/metadata/demo_form.dym").call();
            git.commit().setMessage("delete").setAuthor("bob", "").setCommitter("bob", "").call();
        }
        host.run("meta form {\"id\":\"f1\",\"number\":\"demo_form\",\"name\":\"changed\"}");
        // The form was opened before this commit, so it is reopened to list the new log.
        host.run("close");
        host.run("open bos_devp_gitrestore " + repos.params(repos.context("page", "f1")));
        host.run("click btnok");
        // With no log row chosen there is nothing to restore, and the form gives a tip.
        assertEquals("tip: 请先选择要还原的元数据。\n", host.run("answer Yes"));
        // Row 0 is the deletion commit; restoring from it yields the file as it stood before the
        // deletion, v2, which replaces "changed".
        host.run("row logentry 0");
        host.run("click btnok");
        host.run("answer Yes");
        assertEquals("Demo form v2", formName());
    }
}
