/*
 * Builds a file-backed SVN repository with SVNKit and makes three commits to the same app folder
 * through a commit editor, giving tests a short history. Revision 1 adds the directories and all
 * three files. Each later revision opens them again and sends the full text of every file it lists
 * as a delta. A file left out of a revision keeps its previous content: the resource file keeps
 * its revision 1 text in revision 2, and the script keeps its revision 2 text in revision 3. The
 * returned URL points at the app folder, not at the repository root.
 */
package kd.bos.devportal.plugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/** A local SVN repository with three revisions of app "demoapp": page demo_form (.dym, .zh_CN.dymx) and script demo_script.ks. */
final class SvnRepository {
    static final String PASSWORD = "c2VjcmV0"; // "secret", encoded

    private SvnRepository() {
    }

    /** Creates the repository under dir, committed by alice; returns the app's svn path. */
    static String create(Path dir) throws Exception {
        // Registers the factory for the local file protocol; without it, create(url) cannot open
        // the repository made on the next line.
        FSRepositoryFactory.setup();
        // enableRevisionProperties is true and force is false, so creation fails rather than
        // overwriting an existing repository in dir.
        SVNURL url = SVNRepositoryFactory.createLocalRepository(dir.toFile(), true, false);
        SVNRepository repository = SVNRepositoryFactory.create(url);
        // The user name given here is recorded as the author of every revision.
        repository.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager("alice", "secret".toCharArray()));
        for (int revision = 1; revision <= 3; revision++) {
            // Insertion order is kept, so files are sent in the same order in every revision.
            Map<String, String> files = new LinkedHashMap<>();
            files.put("demo_form.dym", "<form><id>f1</id><number>demo_form</number><name>Demo v" + revision + "</name><caption>rev"
                    + revision + "</caption></form>");
            if (revision != 2) {
                files.put("demo_form.zh_CN.dymx", "<formres><id>f1</id><name>Demo v" + revision + "</name></formres>");
            }
            if (revision != 3) {
                files.put("demo_script.ks", "<DeployScript><Script><id>9</id><number>demo_script</number><context>print('v" + revision
                        + "')</context></Script></DeployScript>");
            }
            ISVNEditor editor = repository.getCommitEditor("change " + revision, null);
            editor.openRoot(-1);
            // In revision 1 nothing exists yet, so directories and files must be added. From
            // revision 2 on they already exist and are opened instead, and every path opened there
            // was added in revision 1.
            if (revision == 1) {
                editor.addDir("demoapp", null, -1);
                editor.addDir("demoapp/metadata", null, -1);
            } else {
                editor.openDir("demoapp", -1);
                editor.openDir("demoapp/metadata", -1);
            }
            for (Map.Entry<String, String> file : files.entrySet()) {
                String path = "demoapp/metadata/" + file.getKey();
                if (revision == 1) {
                    editor.addFile(path, null, -1);
                } else {
                    editor.openFile(path, -1);
                }
                // A null base checksum plus computeChecksum true sends the whole content as new
                // text. sendDelta returns its checksum, which closeFile passes on so the commit
                // can be verified.
                editor.applyTextDelta(path, null);
                String checksum = new SVNDeltaGenerator().sendDelta(path,
                        new ByteArrayInputStream(file.getValue().getBytes(StandardCharsets.UTF_8)), editor, true);
                editor.closeFile(path, checksum);
            }
            // The three closeDir calls pair with the root, demoapp and demoapp/metadata; closeEdit
            // then commits the revision.
            editor.closeDir();
            editor.closeDir();
            editor.closeDir();
            editor.closeEdit();
        }
        // The URL's string form with "/demoapp" appended, the folder that holds metadata.
        return url + "/demoapp";
    }
}
