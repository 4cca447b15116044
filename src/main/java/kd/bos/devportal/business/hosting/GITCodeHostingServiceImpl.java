package kd.bos.devportal.business.hosting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

import kd.bos.exception.KDBizException;

/**
 * The git code-hosting service: checks an account on the remote, clones it as the personal repository, commits into
 * the personal repository and reads its working tree.
 */
public class GITCodeHostingServiceImpl {

    /**
     * Reaches the remote with the account; a refused account or an unreachable remote throws.
     */
    public static void checkRemoteAccount(String url, String userName, String password) throws GitAPIException {
        // The listing itself is not used; only whether the call succeeds matters.
        Git.lsRemoteRepository().setRemote(url).setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password)).call();
    }

    /**
     * Clones the remote's branch into the folder with the account; a refusal throws with git's message.
     */
    public static void cloneRepository(String url, String branch, String dirPath, String userName, String password) {
        try {
            // The clone is closed right away; later operations open it again from the folder.
            Git.cloneRepository().setURI(url).setBranch(branch).setDirectory(new File(dirPath))
                    .setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password)).call().close();
        } catch (GitAPIException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Commits the files of these names that were written into the working tree (new or changed ones, wherever they lie
     * in it) with the message, as the user; returns the new commit's id.
     */
    public static String commit(String repoDir, String message, List<String> fileNames, String userName) {
        try (Git git = Git.open(new File(repoDir))) {
            Status status = git.status().call();
            // Only untracked and modified files are staged, so a deleted file is never staged. A
            // file already in the index is committed whatever its name.
            Set<String> changed = new LinkedHashSet<>(status.getUntracked());
            changed.addAll(status.getModified());
            for (String path : changed) {
                // Matches by file name alone, so for "x.dym" both "a/x.dym" and "b/x.dym" are
                // committed.
                if (fileNames.contains(path.substring(path.lastIndexOf('/') + 1))) {
                    git.add().addFilepattern(path).call();
                }
            }
            // Returns the new commit's id as hex.
            return git.commit().setMessage(message).setAuthor(userName, "").setCommitter(userName, "").call().getName();
        } catch (GitAPIException | IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * The file of the working tree as text.
     */
    public static String readFromRepository(String dirPath, String fileName) throws IOException {
        // The file is resolved below dirPath and decoded as UTF-8.
        return new String(Files.readAllBytes(Paths.get(dirPath, fileName)), StandardCharsets.UTF_8);
    }
}
