package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;

/**
 * Git operations a form starts on the personal repository, and the follow-up forms they open. The close callbacks of
 * those forms come back to the plug-in that started the operation.
 */
public class GitOperateHandler {

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * Pulls the context's branch from the remote into the personal repository, with the credentials the git log-in
     * kept for the session. Conflicts open the conflict form (callback gitPullConflictCallBack); pulled commits open
     * the form that asks whether to update the metadata or export the files (callback gitPullUpdateMetaCallBack).
     *
     * @param flag passed by the caller; the pull does not depend on it
     */
    public void pull(GitContext context, AbstractFormPlugin plugin, boolean flag) {
        IFormView view = plugin.getView();
        // The repository is opened and closed per call; nothing stays open while the follow-up
        // forms are shown.
        try (Git git = Git.open(new File(context.getPersonalGitRepository()))) {
            // HEAD before the pull, null when there is no commit yet. An unchanged HEAD afterwards
            // means nothing was pulled.
            ObjectId before = git.getRepository().resolve(Constants.HEAD);
            PullResult result = git.pull().setRemote(Constants.DEFAULT_REMOTE_NAME)
                    .setRemoteBranchName(context.getGitBranch()).setCredentialsProvider(sessionCredentials()).call();
            MergeResult merge = result.getMergeResult();
            // Conflicts are checked before success, because a conflicting pull is not successful
            // and would otherwise only show an error.
            if (merge != null && merge.getMergeStatus() == MergeResult.MergeStatus.CONFLICTING) {
                FormShowParameter parameter = followUpForm("bos_devp_gitpullconflict", context);
                // Only the conflicting paths are passed. The form answers "ours", "theirs" or
                // anything else.
                parameter.setCustomParam("conflicts", new ArrayList<>(merge.getConflicts().keySet()));
                parameter.setCloseCallBack(new CloseCallBack(plugin, "gitPullConflictCallBack"));
                view.showForm(parameter);
                return;
            }
            if (!result.isSuccessful()) {
                // Without a merge result, e.g. when fetching fails, the whole pull result is
                // shown.
                view.showErrorNotification(String.format(ResManager.loadKDString("拉取失败：%s", "GitOperateHandler_0",
                        BOS_DEVPORTAL_PLUGIN), merge == null ? result.toString() : merge.getMergeStatus()));
                return;
            }
            // A fast-forward or a merge moves HEAD; the same commit as before means the remote
            // brought nothing new.
            if (git.getRepository().resolve(Constants.HEAD).equals(before)) {
                view.showTipNotification(ResManager.loadKDString("当前已是最新版本。", "GitOperateHandler_1", BOS_DEVPORTAL_PLUGIN));
                return;
            }
            // showPullUpdate diffs HEAD@{1} against HEAD, so it must run right after the pull has
            // moved HEAD.
            showPullUpdate(git, context, plugin);
        } catch (GitAPIException | IOException e) {
            view.showErrorNotification(String.format(ResManager.loadKDString("拉取失败：%s", "GitOperateHandler_0",
                    BOS_DEVPORTAL_PLUGIN), e.getMessage()));
        }
    }

    /**
     * The conflict form closed: "ours" keeps the personal repository's side of every conflicting file, "theirs" takes
     * the remote's, and the merge is committed and its pulled files offered as after a pull without conflict; any other
     * answer gives the merge up.
     */
    public void gitPullConflictCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        // The context is read from the plugin's own form parameter, so that form must carry a
        // gitContext custom parameter like the one followUpForm writes.
        String gitContext = (String) plugin.getView().getFormShowParameter().getCustomParam("gitContext");
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        // String.valueOf turns a null answer (the form was closed without a choice) into "null",
        // which gives the merge up.
        String side = String.valueOf(event.getReturnData());
        try (Git git = Git.open(new File(context.getPersonalGitRepository()))) {
            // The conflicting paths are read from the index, not from the pull result, which is
            // gone after the form round trip.
            Set<String> conflicts = git.status().call().getConflicting();
            if ("ours".equals(side) || "theirs".equals(side)) {
                git.checkout().setStage("ours".equals(side) ? CheckoutCommand.Stage.OURS : CheckoutCommand.Stage.THEIRS)
                        .addPaths(new ArrayList<>(conflicts)).call();
                // Adding each path clears its conflict stages; the commit below needs an index
                // without conflicts.
                for (String path : conflicts) {
                    git.add().addFilepattern(path).call();
                }
                // Author and committer get the user name and an empty e-mail.
                git.commit().setMessage("Merge branch '" + context.getGitBranch() + "'")
                        .setAuthor(context.getUserName(), "").setCommitter(context.getUserName(), "").call();
                plugin.getView().showSuccessNotification(ResManager.loadKDString("冲突已解决。", "GitOperateHandler_2", BOS_DEVPORTAL_PLUGIN));
                // The merge commit moved HEAD from the local commit, so HEAD@{1} is the state
                // before the pull and the diff shows what it brought.
                showPullUpdate(git, context, plugin);
            } else {
                // A hard reset to HEAD drops the merge state and every uncommitted change in the
                // working tree, not only the conflicting files.
                git.reset().setMode(ResetCommand.ResetType.HARD).call();
                plugin.getView().showTipNotification(ResManager.loadKDString("已放弃本次合并。", "GitOperateHandler_3", BOS_DEVPORTAL_PLUGIN));
            }
        } catch (GitAPIException | IOException e) {
            plugin.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Pushes HEAD to the context's branch of the remote with the credentials the git log-in kept for the session, and
     * shows the outcome; a refused update shows git's status and message.
     */
    public void push(GitContext context, AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        try (Git git = Git.open(new File(context.getPersonalGitRepository()))) {
            // Pushes HEAD to refs/heads/<branch>, e.g. "HEAD:refs/heads/master", whatever branch
            // is checked out locally.
            PushCommand push = git.push().setRemote(Constants.DEFAULT_REMOTE_NAME)
                    .setRefSpecs(new RefSpec(Constants.HEAD + ":" + Constants.R_HEADS + context.getGitBranch()))
                    .setCredentialsProvider(sessionCredentials());
            for (PushResult result : push.call()) {
                for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                    // UP_TO_DATE counts as success. The first other status stops with an error, so
                    // later updates are not reported.
                    if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        view.showErrorNotification(String.format(ResManager.loadKDString("推送失败：%s", "GitOperateHandler_4",
                                BOS_DEVPORTAL_PLUGIN), update.getStatus() + (update.getMessage() == null ? "" : " " + update.getMessage())));
                        return;
                    }
                }
            }
            view.showSuccessNotification(String.format(ResManager.loadKDString("已推送到远程分支%s。", "GitOperateHandler_5",
                    BOS_DEVPORTAL_PLUGIN), context.getGitBranch()));
        } catch (GitAPIException | IOException e) {
            view.showErrorNotification(String.format(ResManager.loadKDString("推送失败：%s", "GitOperateHandler_4",
                    BOS_DEVPORTAL_PLUGIN), e.getMessage()));
        }
    }

    /**
     * The credentials the git log-in kept for the session; none when it kept none.
     */
    private static CredentialsProvider sessionCredentials() {
        // The keys are <prefix>gitusername and <prefix>gitpassword, set by the git log-in. Both
        // values are stored encoded and are decoded here.
        String prefix = GitOperationUtil.getSessionByRequestContext();
        String userName = SessionManager.getCurrent().get(prefix + "gitusername");
        String password = SessionManager.getCurrent().get(prefix + "gitpassword");
        // Null when either value is missing. A remote that needs credentials then fails the call
        // with a GitAPIException.
        return userName == null || password == null ? null
                : new UsernamePasswordCredentialsProvider(Encrypters.decode(userName), Encrypters.decode(password));
    }

    /**
     * Opens the form that asks whether to update the metadata with the files the pull (or merge) brought in, or export
     * them (callback gitPullUpdateMetaCallBack).
     */
    private static void showPullUpdate(Git git, GitContext context, AbstractFormPlugin plugin) throws IOException {
        List<String> files = new ArrayList<>();
        for (DiffEntry entry : GitOperationUtils.pulledChanges(git.getRepository(), context.getGitRootPath())) {
            // A deleted file has no new path, so its old path is listed instead.
            files.add(entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath() : entry.getNewPath());
        }
        FormShowParameter parameter = followUpForm("bos_devp_gitpullupdate", context);
        parameter.setCustomParam("files", files);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitPullUpdateMetaCallBack"));
        plugin.getView().showForm(parameter);
    }

    /**
     * Every follow-up form is modal and carries the context as JSON under gitContext, where the
     * callbacks read it back.
     */
    private static FormShowParameter followUpForm(String formId, GitContext context) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("gitContext", SerializationUtils.toJsonString(context));
        return parameter;
    }
}
