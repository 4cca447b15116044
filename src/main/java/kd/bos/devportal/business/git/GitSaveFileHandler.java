/*
 * Copies the files the last pull brought into the personal repository out to a local folder.
 * handler checks the folder, then takes the changes from HEAD@{1} to HEAD below the metadata root
 * from GitOperationUtils.pulledChanges. It writes the HEAD content of each file that was not
 * deleted and reports how many it wrote.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Repository;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Exports the metadata files the last pull added or changed to the local folder chosen for the context, each below
 * its path in the repository.
 */
public class GitSaveFileHandler {

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    public void handler(GitContext context, AbstractFormPlugin plugin) {
        // When the folder is blank, the repository is never opened and nothing is written.
        if (StringUtils.isBlank(context.getLocalPath())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择本地路径。", "GitSaveFileHandler_0", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        int count = 0;
        try (Git git = Git.open(new File(context.getPersonalGitRepository()))) {
            Repository repo = git.getRepository();
            // The list is empty when HEAD is the same commit as HEAD@{1}, so the success message
            // then reports 0 files.
            for (DiffEntry entry : GitOperationUtils.pulledChanges(repo, context.getGitRootPath())) {
                // A deleted file has no new content (read returns null for the zero id), so it is
                // skipped, and any local copy of it is left as it is.
                if (entry.getChangeType() != DiffEntry.ChangeType.DELETE) {
                    // The file keeps its repository folders, e.g. folder "out" and path
                    // "meta/a.dym" give out/meta/a.dym. An existing file there is overwritten.
                    Path target = Paths.get(context.getLocalPath(), entry.getNewPath());
                    Files.createDirectories(target.getParent());
                    Files.write(target, GitOperationUtils.read(repo, entry.getNewId().toObjectId()).getBytes(StandardCharsets.UTF_8));
                    count++;
                }
            }
        } catch (IOException e) {
            // An I/O failure stops the loop: files already written stay, and no count is shown.
            plugin.getView().showErrorNotification(e.getMessage());
            return;
        }
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已导出%s个文件到%s。", "GitSaveFileHandler_1",
                BOS_DEVPORTAL_PLUGIN), count, context.getLocalPath()));
    }
}
