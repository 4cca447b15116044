/*
 * Tests the folder chooser. It refuses an empty path, lists only the subfolders of the chosen
 * root, moves into a folder on a double-click and back up with "last", and returns the current
 * folder to its parent on OK.
 */
package kd.bos.devportal.git.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.stub.Host;

class GitPathPluginTest {
    private final Host host = new Host();

    @TempDir
    Path dir;

    private Object value(String key) {
        return host.view().getModel().getValue(key);
    }

    @Test
    void jumpsOpensGoesUpAndReturnsTheFolder() throws Exception {
        // The real path is used so that string comparisons hold where the temp folder sits behind
        // a symbolic link.
        Path root = dir.toRealPath();
        Files.createDirectories(root.resolve("a/b"));
        // The plain file is never listed: inside a, the only row is b, so the row count is 1.
        Files.createFile(root.resolve("a/file.txt"));
        host.run("open bos_devp_gitpath");
        assertEquals("tip: 当前路径不能为空。\n", host.run("click btnok"));
        host.run("set rootfile \"" + root + "\"");
        assertEquals(root.resolve("a").toString(), value("path"));
        host.run("dblrow entryentity 0");
        assertEquals(root.resolve("a").toString(), value("currentpath"));
        assertEquals(1, host.view().getModel().getEntryRowCount("entryentity"));
        assertEquals("b", value("name"));
        host.run("click last");
        assertEquals(root.toString(), value("currentpath"));
        // After going back up, OK returns the root as a JSON string and closes the chooser.
        assertEquals("returned to parent: \"" + root + "\"\nform closed: bos_devp_gitpath\n", host.run("click btnok"));
    }
}
