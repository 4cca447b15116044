package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;

/**
 * Reads the personal git repository: files at HEAD, the change a commit made to a file, and the metadata files a pull
 * brought, which it deploys into the metadata.
 */
public class GitOperationUtils {

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * The content of a file at HEAD, or null when there is no commit yet or the file was never committed.
     *
     * @param repoDir   the working tree of the repository
     * @param dirInRepo the file's folder below the working tree, with either separator, leading one or not
     * @param fileName  the file's name
     */
    public static String getLastCommitFile(String repoDir, String dirInRepo, String fileName) {
        // The RevWalk is closed together with the repository; both are opened per call.
        try (Git git = Git.open(new File(repoDir)); RevWalk walk = new RevWalk(git.getRepository())) {
            Repository repo = git.getRepository();
            ObjectId head = repo.resolve(Constants.HEAD);
            // A repository without any commit has no HEAD.
            if (head == null) {
                return null;
            }
            // forPath gives null when the path is not in the commit's tree. repoPath normalizes
            // the path, e.g. "\meta\a" with "x.dym" gives "meta/a/x.dym".
            try (TreeWalk treeWalk = TreeWalk.forPath(repo, repoPath(dirInRepo, fileName), walk.parseCommit(head).getTree())) {
                return treeWalk == null ? null : read(repo, treeWalk.getObjectId(0));
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * The id of the HEAD commit, or null when there is none.
     */
    public static String getCommitId(String repoDir) {
        try (Git git = Git.open(new File(repoDir))) {
            ObjectId head = git.getRepository().resolve(Constants.HEAD);
            return head == null ? null : head.name();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * The change the commit made to the file; when the commit left the file as it was, the file's content at that
     * commit as both sides.
     *
     * @param pathInRepo the file's path below the working tree, '/'-separated
     * @param sha1       the commit's id
     */
    public static GitDiffEntry getCommitDiffEntry(String repoDir, String pathInRepo, String sha1) {
        try (Git git = Git.open(new File(repoDir)); RevWalk walk = new RevWalk(git.getRepository())) {
            Repository repo = git.getRepository();
            RevCommit commit = walk.parseCommit(repo.resolve(sha1));
            // A root commit has no parent. Scanning from null compares against an empty tree, so
            // the file shows as added.
            ObjectId parent = commit.getParentCount() > 0 ? commit.getParent(0).getId() : null;
            // PathFilter also matches everything below a folder, so a folder path can give several
            // entries; only the first is used.
            List<DiffEntry> entries = scan(repo, parent, commit.getId(), PathFilter.create(pathInRepo));
            // No entry means the commit did not touch the file. A file the commit lacks gives null
            // on both sides.
            if (entries.isEmpty()) {
                try (TreeWalk treeWalk = TreeWalk.forPath(repo, pathInRepo, commit.getTree())) {
                    String content = treeWalk == null ? null : read(repo, treeWalk.getObjectId(0));
                    return new GitDiffEntry(GitDiffEntry.ChangeType.MODIFY, content, content);
                }
            }
            DiffEntry entry = entries.get(0);
            return new GitDiffEntry(GitDiffEntry.ChangeType.valueOf(entry.getChangeType().name()),
                    read(repo, entry.getOldId().toObjectId()), read(repo, entry.getNewId().toObjectId()));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Deploys into the metadata the metadata files the last pull added or changed below the context's metadata root.
     */
    public static void updateMetadata(GitContext context, AbstractFormPlugin plugin) {
        // Counts only deployed files; deleted files and files of unknown types are neither
        // deployed nor counted.
        int count = 0;
        try (Git git = Git.open(new File(context.getPersonalGitRepository()))) {
            Repository repo = git.getRepository();
            for (DiffEntry entry : pulledChanges(repo, context.getGitRootPath())) {
                // Deleted files are skipped, so nothing is removed from the metadata.
                if (entry.getChangeType() != DiffEntry.ChangeType.DELETE
                        && deploy(context, entry.getNewPath(), read(repo, entry.getNewId().toObjectId()))) {
                    count++;
                }
            }
        } catch (IOException e) {
            // An IOException stops the loop. Files deployed before it stay deployed, and no count
            // is shown.
            plugin.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("更新元数据失败：%s", "GitOperationUtils_0", BOS_DEVPORTAL_PLUGIN), e.getMessage()));
            return;
        }
        plugin.getView().showSuccessNotification(String.format(
                ResManager.loadKDString("已将拉取的%s个元数据文件更新到数据库。", "GitOperationUtils_1", BOS_DEVPORTAL_PLUGIN), count));
    }

    /**
     * Picks the deploy call by extension; a file of any other type, e.g. ".txt", returns false.
     */
    private static boolean deploy(GitContext context, String path, String content) {
        if (path.endsWith(".dym") || path.endsWith(".dymx")) {
            List<String> ids = MetadataDao.deployMetadata(content, context.getBizUnitId(), context.getBizAppId());
            // Rebuilds the runtime metadata of the first returned id only.
            MetadataDao.rebuildRuntimeMetaById(ids.get(0));
        } else if (path.endsWith(".app") || path.endsWith(".appx")) {
            MetadataDao.deployAppMetadata(content);
            // Rebuilds the runtime metadata of the context's app, not of an app read from the
            // file.
            MetadataDao.rebuildRuntimeAppMetaById(context.getBizAppId());
        } else if (path.endsWith(".ks")) {
            MetadataDao.deployScript(content, context.getBizUnitId(), context.getBizAppId());
        } else if (path.endsWith(".cld") || path.endsWith(".cldx")) {
            MetadataDao.deployCloud(content);
        } else if (path.endsWith(".cr") || path.endsWith(".crx") || path.endsWith(".wb") || path.endsWith(".wbx")
                || path.endsWith(".bur") || path.endsWith(".burx") || path.endsWith(".kpdm")) {
            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            // Conversion, write-back and business-rule files, as
            // GitOperationUtil.getBotpDeployFiles writes them, are deployed with no unit and no
            // app.
            MetadataDao.deployMetadata((DeployMetadata) serializer.deserializeFromString(content, null), null, null);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The changes from the commit HEAD was on before the last pull (or merge) to HEAD, below the metadata root.
     */
    static List<DiffEntry> pulledChanges(Repository repo, String gitRootPath) throws IOException {
        // The reflog entry before HEAD's last move. Any later commit or reset shifts it, so the
        // result shows the pulled changes only right after a pull or a merge commit.
        ObjectId before = repo.resolve("HEAD@{1}");
        ObjectId head = repo.resolve(Constants.HEAD);
        // No commit, or an unmoved HEAD, gives no changes.
        if (head == null || head.equals(before)) {
            return new ArrayList<>();
        }
        // A null or empty root means the whole tree; "\meta\" becomes "meta".
        String root = repoPath(gitRootPath, "");
        return scan(repo, before, head, root.isEmpty() ? TreeFilter.ALL : PathFilter.create(root));
    }

    private static List<DiffEntry> scan(Repository repo, ObjectId from, ObjectId to, TreeFilter filter) throws IOException {
        // Only the entries are wanted, so no patch text is written.
        try (DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
            formatter.setRepository(repo);
            formatter.setPathFilter(filter);
            return formatter.scan(from, to);
        }
    }

    /**
     * A path below the working tree, '/'-separated, from a folder written either way and a file name.
     */
    static String repoPath(String dir, String fileName) {
        // Empty parts are dropped, so doubled, leading and trailing separators vanish, e.g.
        // "/meta//bill/" with "a.dym" gives "meta/bill/a.dym".
        List<String> parts = new ArrayList<>();
        for (String part : ((dir == null ? "" : dir) + "/" + fileName).replace('\\', '/').split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    static String read(Repository repo, ObjectId id) throws IOException {
        // The zero id marks the missing side of an add or a delete. Content is decoded as UTF-8.
        return ObjectId.zeroId().equals(id) ? null : new String(repo.open(id).getBytes(), StandardCharsets.UTF_8);
    }
}
