/*
 * Tests the new commit form against a bare remote and a personal clone that GitRepos builds in a
 * temp folder. Each test opens the form with a git context for a page, script or app, and then
 * uses commit() to set the message and press a button; GitRepos.returned extracts the JSON the
 * form hands back to its parent. Results are checked in the personal repository through JGit, in
 * the metadata store and in the form's entry rows. The metadata is rewritten with "meta" commands
 * partway through a test to create a difference from the committed file.
 */
package kd.bos.devportal.git.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.stub.Host;
import kd.bos.stub.MetadataStore;

class GitCommitPluginTest {
    /**
     * The page's file relative to the personal repository: the context's root path without its
     * leading slash, then the form number with ".dym".
     */
    private static final String DYM = "demoapp/main/metadata/demo_form.dym";
    private final Host host = new Host();
    private GitRepos repos;

    @TempDir
    Path dir;

    @BeforeEach
    void seed() throws Exception {
        repos = new GitRepos(dir);
        host.run("user 7 alice");
        host.run("meta app {\"id\":\"app1\",\"number\":\"demoapp\",\"name\":\"Demo app\",\"appFunctionPackets\":[{\"id\":\"u1\",\"number\":\"unit1\",\"name\":\"Unit one\"}]}");
        host.run("meta form {\"id\":\"f1\",\"number\":\"demo_form\",\"name\":\"Demo form\"}");
        host.run("meta script {\"id\":\"s1\",\"number\":\"demo_script\",\"name\":\"Demo script\"}");
        host.run("data bos_formmeta {\"id\":\"f1\",\"number\":\"demo_form\",\"name\":\"Demo form\",\"modeltype\":\"BillFormModel\"}");
    }

    private String open(String type, String id) {
        // The context JSON is nested under gitContext, next to the personal repository path,
        // remote URL and branch.
        return host.run("open bos_devp_gitcommit_new " + repos.params(repos.context(type, id)));
    }

    private String commit(String button, String message) {
        // The message must be set before the click; clicking commit with an empty message only
        // yields a tip, as the first test shows.
        host.run("set annotation \"" + message + "\"");
        return host.run("click " + button);
    }

    private Object value(String key, int row) {
        return host.view().getModel().getValue(key, row);
    }

    @Test
    void commitsThePageFileIntoThePersonalRepository() throws Exception {
        open("page", "f1");
        assertEquals("demo_form.dym", value("filename", 0));
        // iscompare is true only while the file matches HEAD: false before the first commit, true
        // right after it, and false again once the metadata changes.
        assertEquals(false, value("iscompare", 0));
        assertEquals("tip: 请先填写提交说明。\n", host.run("click commit"));
        // The returned map has type "commit" and, under "result", the SHA of the new HEAD, whose
        // author is the host user "alice".
        Map<?, ?> result = (Map<?, ?>) GitRepos.returned(commit("commit", "first version"));
        try (Git git = Git.open(repos.personal.toFile())) {
            RevCommit head = git.log().setMaxCount(1).call().iterator().next();
            assertEquals(head.getName(), result.get("result"));
            assertEquals("commit", result.get("type"));
            assertEquals("first version", head.getFullMessage());
            assertEquals("alice", head.getAuthorIdent().getName());
        }
        assertTrue(repos.read(DYM).contains("<name>Demo form</name>"));

        open("page", "f1");
        assertEquals(true, value("iscompare", 0));
        // While the file is unchanged, row 0 shows no operate link, so there is nothing to
        // compare.
        assertTrue(host.run("show").contains("entryentity: no link [0] [operate]"));
        host.run("meta form {\"id\":\"f1\",\"number\":\"demo_form\",\"name\":\"Demo form v2\"}");
        open("page", "f1");
        assertEquals(false, value("iscompare", 0));
    }

    @Test
    void commitAndPushHandsTheContextOnForThePush() {
        open("page", "f1");
        Map<?, ?> result = (Map<?, ?>) GitRepos.returned(commit("commitpush", "push me"));
        assertEquals("commitAndPush", result.get("type"));
        // Commit-and-push returns type commitAndPush with the very context it was opened with,
        // leaving the parent what it needs for the push.
        assertEquals(repos.context("page", "f1"), result.get("gitContext"));
    }

    @Test
    void compareLinkOpensTheDiffOfHeadAndCurrentContent() throws Exception {
        open("script", "s1");
        commit("commit", "script");
        host.run("meta script {\"id\":\"s1\",\"number\":\"demo_script\",\"name\":\"Demo script v2\"}");
        open("script", "s1");
        // For a script the operate link opens the diff form; its gitDiffContext holds HEAD as
        // oldCommit, the committed XML as oldContent and the current metadata as newContent.
        host.run("link entryentity operate 0");
        assertEquals("bos_devp_gitdiff", host.view().getFormShowParameter().getFormId());
        JSONObject diff = JSON.parseObject((String) host.view().getFormShowParameter().getCustomParam("gitDiffContext"));
        try (Git git = Git.open(repos.personal.toFile())) {
            assertEquals(git.getRepository().resolve("HEAD").name(), diff.getString("oldCommit"));
        }
        assertTrue(diff.getString("oldContent").contains("<name>Demo script</name>"));
        assertTrue(diff.getString("newContent").contains("<name>Demo script v2</name>"));
    }

    @Test
    void aMergeFromTheMergeFormIsWhatGetsCommitted() throws Exception {
        open("page", "f1");
        commit("commit", "first version");
        host.run("meta form {\"id\":\"f1\",\"number\":\"demo_form\",\"name\":\"Demo form v2\"}");
        open("page", "f1");
        // For a page the same link opens the merge form; returning "merged" marks the row as
        // merged, and the next commit writes exactly that text as the file.
        assertTrue(host.run("link entryentity operate 0").contains("form opened: bos_devp_metamerge_new"));
        host.run("return \"merged\"");
        assertEquals("已合并", value("filestatus", 0));
        commit("commit", "merged");
        assertEquals("merged", repos.read(DYM));
    }

    @Test
    void appCommitListsTheFilesChosenInTheWizard() {
        // The unit binding and the plugin script in unit u1 give the app commit two candidate
        // files in metaentryentity.
        host.run("data bos_devportal_unitrelform {\"bizapp\":\"app1\",\"bizunit\":\"u1\",\"form\":\"f1\"}");
        host.run("data ide_pluginscript {\"id\":\"s1\",\"txt_scriptnumber\":\"demo_script\",\"txt_scriptname\":\"Demo script\",\"bizappid\":\"app1\",\"bizunitid\":\"u1\"}");
        open("app", "app1");
        assertEquals(2, host.view().getModel().getEntryRowCount("metaentryentity"));
        assertEquals("tip: 请先选择要提交的文件。\n", host.run("click nextstop"));
        // Row 0 stays selected after the unit node is clicked, and checkinapp adds the app file,
        // so the next step lists the form file and demoapp.app.
        host.run("set select true 0");
        host.run("node treeviewap u1");
        assertEquals(true, value("select", 0));
        host.run("set checkinapp true");
        host.run("click nextstop");
        assertEquals(2, host.view().getModel().getEntryRowCount("entryentity"));
        assertEquals("demo_form.dym", value("filename", 0));
        assertEquals("demoapp.app", value("filename", 1));
    }

    @Test
    void pullFollowsThePulledChangesIntoTheMetadataWhenAsked() throws Exception {
        open("page", "f1");
        commit("commit", "first version");
        // The first commit is pushed, and a second clone pulls it, renames the form to v3 and
        // pushes as bob, so the remote is one commit ahead of the personal repository.
        try (Git personal = Git.open(repos.personal.toFile());
                Git other = Git.cloneRepository().setURI(repos.url).setDirectory(dir.resolve("other").toFile()).call()) {
            personal.push().call();
            other.pull().call();
            Path file = dir.resolve("other").resolve(DYM);
            Files.writeString(file, Files.readString(file).replace("Demo form", "Demo form v3"));
            other.commit().setAll(true).setMessage("v3").setAuthor("bob", "").setCommitter("bob", "").call();
            other.push().call();
        }
        open("page", "f1");
        // Pull opens the pull-update form listing the changed file; returning a context with
        // pullUpdate true writes that one file into the metadata store.
        String out = host.run("click pull");
        assertTrue(out.contains("form opened: bos_devp_gitpullupdate") && out.contains(DYM), out);
        out = host.run("return " + JSON.toJSONString(repos.context("page", "f1", "pullUpdate", "true")));
        assertTrue(out.contains("success: 已将拉取的1个元数据文件更新到数据库。"), out);
        assertEquals("Demo form v3", ((DeployMetadata) MetadataStore.current().get("form", "f1")).getName());
        // A second pull finds nothing new; loading lines are stripped from the output before the
        // comparison.
        assertEquals("tip: 当前已是最新版本。\n", host.run("click pull").replaceAll("loading.*\n", ""));
    }

    @Test
    void conflictingPullIsSettledWithTheChosenSide() throws Exception {
        // Another clone pushes its own version of the same file before the personal repository
        // commits one, so the later pull conflicts on that path.
        try (Git other = Git.cloneRepository().setURI(repos.url).setDirectory(dir.resolve("other").toFile()).call()) {
            Files.createDirectories(dir.resolve("other/demoapp/main/metadata"));
            Files.writeString(dir.resolve("other").resolve(DYM), "theirs\n");
            other.add().addFilepattern(DYM).call();
            other.commit().setMessage("theirs").setAuthor("bob", "").setCommitter("bob", "").call();
            other.push().call();
        }
        open("page", "f1");
        commit("commit", "ours");
        open("page", "f1");
        // Pull opens the conflict form; returning "theirs" keeps the remote content and then opens
        // the update form for the file.
        assertTrue(host.run("click pull").contains("form opened: bos_devp_gitpullconflict"));
        String out = host.run("return \"theirs\"");
        assertTrue(out.contains("success: 冲突已解决。") && out.contains("form opened: bos_devp_gitpullupdate") && out.contains(DYM), out);
        assertEquals("theirs\n", repos.read(DYM));
        try (Git git = Git.open(repos.personal.toFile())) {
            assertTrue(git.status().call().isClean());
            // Afterwards the working tree is clean and HEAD is a merge commit with two parents.
            assertEquals(2, git.log().setMaxCount(1).call().iterator().next().getParentCount());
        }
    }
}
