/*
 * Shows the history of a local git repository read with JGit: showLog, left for subclasses to
 * call, fills a grid with the commits reachable from HEAD, and a click on a row reads that
 * commit's id back from the grid and lists the files it changed compared with its first parent.
 * Both steps open the repository afresh from the folder in the personalgitrepository param and
 * close it when done.
 */
package kd.bos.devportal.git.pluginnew;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.util.io.DisabledOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the git history forms: lists the commits of the personal repository (custom param personalgitrepository)
 * in logentry, newest first, and on a click on a commit the files it changed in filepathentry.
 */
public class GitBaseLogPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final String LOG_ENTRY = "logentry";

    private static final String FILE_PATH_ENTRY = "filepathentry";

    @Override
    public void registerListener(EventObject e) {
        // Clicks from other grids are filtered out again in entryRowClick by the control key.
        EntryGrid logGrid = this.getView().getControl(LOG_ENTRY);
        logGrid.addRowClickListener(this);
    }

    /**
     * Fills logentry with the repository's commits: txtname the commit id, txtmessage, txtauthor and txttime.
     */
    protected void showLog() {
        // Both grids are cleared first, so an empty or unreadable repository leaves no stale
        // commits and no file list from an earlier click.
        this.getModel().deleteEntryData(LOG_ENTRY);
        this.getModel().deleteEntryData(FILE_PATH_ENTRY);
        List<RevCommit> commits = new ArrayList<>();
        try (Git git = Git.open(new File(getRepository()))) {
            // A repository with no commits has no HEAD to resolve, and JGit's log needs a start
            // point, so such a repository just shows an empty list.
            if (git.getRepository().resolve(Constants.HEAD) != null) {
                git.log().call().forEach(commits::add);
            }
        } catch (IOException | GitAPIException e) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("读取提交记录失败：%s", "GitBaseLogPlugin_0",
                    BOS_DEVPORTAL_PLUGIN), e.getMessage()));
            return;
        }
        if (commits.isEmpty()) {
            return;
        }
        // Rows are created in one batch and filled by index, so row i holds the i-th commit as the
        // log walk returned it, newest first.
        this.getModel().batchCreateNewEntryRow(LOG_ENTRY, commits.size());
        for (int i = 0; i < commits.size(); i++) {
            RevCommit commit = commits.get(i);
            this.getModel().setValue("txtname", commit.getName(), i);
            this.getModel().setValue("txtmessage", commit.getFullMessage(), i);
            this.getModel().setValue("txtauthor", commit.getAuthorIdent().getName(), i);
            // The author time as an ISO-8601 instant in UTC, not in the server's time zone.
            this.getModel().setValue("txttime", commit.getAuthorIdent().getWhenAsInstant().toString(), i);
        }
    }

    /**
     * A click on a commit lists the files it changed (txtpath, the path in the repository).
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        // A row below zero means no row was clicked.
        if (!LOG_ENTRY.equals(control.getKey()) || evt.getRow() < 0) {
            return;
        }
        // The full commit id written by showLog is resolved back to the commit.
        String sha1 = (String) this.getModel().getValue("txtname", evt.getRow());
        List<String> paths = new ArrayList<>();
        try (Git git = Git.open(new File(getRepository()));
                DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
            formatter.setRepository(git.getRepository());
            RevCommit commit = git.getRepository().parseCommit(git.getRepository().resolve(sha1));
            // A root commit has no parent; scanning against null compares it with an empty tree,
            // so every file it holds is listed as added.
            for (DiffEntry entry : formatter.scan(commit.getParentCount() > 0 ? commit.getParent(0) : null, commit)) {
                // A deleted file's new path is /dev/null in JGit, so its old path is shown
                // instead.
                paths.add(entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath() : entry.getNewPath());
            }
        } catch (IOException e) {
            // On a read error the previous file list stays, since it is cleared only after the
            // commit has been read.
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        this.getModel().deleteEntryData(FILE_PATH_ENTRY);
        if (paths.isEmpty()) {
            return;
        }
        this.getModel().batchCreateNewEntryRow(FILE_PATH_ENTRY, paths.size());
        for (int i = 0; i < paths.size(); i++) {
            this.getModel().setValue("txtpath", paths.get(i), i);
        }
    }

    private String getRepository() {
        return (String) this.getView().getFormShowParameter().getCustomParam("personalgitrepository");
    }
}
