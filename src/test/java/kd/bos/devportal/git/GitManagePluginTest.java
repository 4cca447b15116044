/*
 * Runs the old git manage page end to end against a bare local remote that already holds one
 * commit. The test goes from the manage page through the login form, the folder chooser and the
 * commit form, where each OK or commit click opens the next form, so the order of clicks and field
 * values is required. The remote's log and the metadata file written under the chosen work folder
 * confirm that the commit was pushed.
 */
package kd.bos.devportal.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.stub.Host;

class GitManagePluginTest {
    private final Host host = new Host();

    @TempDir
    Path dir;

    @Test
    void commitAndPushFromTheEntryReachesTheRemote() throws Exception {
        Path remote = dir.resolve("remote.git");
        // A bare repository on branch master accepts pushes and matches the app's gitbranch.
        Git.init().setBare(true).setInitialBranch("master").setDirectory(remote.toFile()).call().close();
        String url = "file://" + remote.toAbsolutePath();
        // The seed clone pushes an initial commit so that master exists on the remote; an empty
        // bare repository has no branch for the login step to find.
        try (Git seed = Git.cloneRepository().setURI(url).setDirectory(dir.resolve("seed").toFile()).call()) {
            Files.writeString(dir.resolve("seed/README.md"), "demo\n");
            seed.add().addFilepattern("README.md").call();
            seed.commit().setMessage("init").setAuthor("admin", "").setCommitter("admin", "").call();
            seed.push().call();
        }
        Files.createDirectories(dir.resolve("work"));
        host.run("user 7 alice");
        host.run("meta app {\"id\":\"app1\",\"number\":\"demoapp\",\"name\":\"Demo app\"}");
        host.run("meta form {\"id\":\"f1\",\"number\":\"demo_form\",\"name\":\"Demo form\"}");
        // gitrootpath decides where the form's file lands under the work folder, here
        // demoapp/main/metadata, as the last assertion reads.
        host.run("data bos_devportal_bizapp {\"id\":\"app1\",\"number\":\"demoapp\",\"giturl\":\"" + url
                + "\",\"gitbranch\":\"master\",\"gitrootpath\":\"/demoapp/main/metadata\"}");
        host.run("open bos_devp_gitmanage {\"bizappid\":\"app1\",\"bizunitid\":\"u1\",\"type\":\"page\",\"id\":\"f1\"}");
        assertTrue(host.run("click commit").contains("form opened: bos_devp_gitinfo"));
        host.run("set username \"alice\"");
        host.run("set password \"secret\"");
        assertTrue(host.run("click btnok").contains("form opened: bos_devp_gitpath"));
        // The form's file is later found under this folder, at the root path plus number.dym.
        host.run("set rootfile \"" + dir.resolve("work") + "\"");
        assertTrue(host.run("click btnok").contains("form opened: bos_devp_gitcommit_new"));
        host.run("set annotation \"push me\"");
        assertTrue(host.run("click commitpush").contains("success: 已推送到远程分支master。"));
        List<String> messages = new ArrayList<>();
        try (Git git = Git.open(remote.toFile())) {
            for (RevCommit commit : git.log().call()) {
                messages.add(commit.getFullMessage());
            }
        }
        // git log walks from the newest commit back, so the pushed commit comes before "init".
        assertEquals(List.of("push me", "init"), messages);
        assertTrue(Files.readString(dir.resolve("work/demoapp/main/metadata/demo_form.dym")).contains("<name>Demo form</name>"));
    }
}
