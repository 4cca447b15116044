/*
 * Drives a git operation on an app, page or script through up to three modal steps, each resumed
 * from closedCallBack: a log-in dialog whose returned data carries the operation key back into
 * operate, a folder dialog whose chosen path goes to choosePath, and then the commit or restore
 * form built by showOperateForm. The session holds the git log-in and, per user and app, the
 * personal repository folder, so later clicks skip the steps already done. The page cache carries
 * the operation key across the folder dialog.
 */
package kd.bos.devportal.git;

import java.io.File;
import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The git entry of an app, page or script (form bos_devp_gitmanage, custom params bizappid, bizunitid, type, id): its
 * buttons commit and restore open the commit dialog or the restore-from-history dialog on the app's remote (giturl,
 * gitbranch, gitrootpath of the app record), after the git log-in when the session holds none and the choice of the
 * personal repository folder when none is known (the remote is cloned into a folder that is no repository yet). A
 * commit and push returned by the commit dialog is pushed here.
 */
public class GitManagePlugin extends AbstractFormPlugin {

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final String BIZAPPID = "bizappid";

    private static final String GITURL = "giturl";

    private static final String GITBRANCH = "gitbranch";

    private static final String GITROOTPATH = "gitrootpath";

    private static final String OPERATE_KEY = "operateKey";

    private static final String RESTORE = "restore";

    @Override
    public void registerListener(EventObject e) {
        // Only these two button keys reach click; each key goes to operate unchanged as the
        // operation key, and showOperateForm treats every key other than restore as a commit.
        this.addClickListeners(new String[] {"commit", RESTORE});
    }

    @Override
    public void click(EventObject evt) {
        operate(((Control) evt.getSource()).getKey());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        // A null return means the dialog was closed without a result, so the pending operation is
        // dropped and no further step runs.
        if (data == null) {
            return;
        }
        switch (e.getActionId()) {
            case "gitLoginCallBack":
                // The log-in dialog returns a JSON string that echoes the operateKey param given
                // to it in operate, so the operation restarts from its first check, now with a
                // user name in the session.
                operate(JSON.parseObject((String) data).getString(OPERATE_KEY));
                break;
            case "gitPathCallBack":
                // The folder dialog returns the chosen path as a plain string.
                choosePath((String) data);
                break;
            case "gitCommitCallBack":
                // The commit dialog returns a map; only a type of commitAndPush leads to a push
                // here, using the GitContext serialized under gitContext, so a plain commit needs
                // no further step.
                Map<?, ?> result = (Map<?, ?>) data;
                if ("commitAndPush".equals(result.get("type"))) {
                    new GitOperateHandler().push(SerializationUtils.fromJsonString((String) result.get("gitContext"), GitContext.class), this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Carries on with the operation as far as the session allows: log-in, folder, then the operation's form.
     */
    private void operate(String operateKey) {
        DynamicObject app = getApp();
        // An app record that cannot be loaded and one without a remote URL both get the same tip.
        if (app == null || StringUtils.isBlank(app.getString(GITURL))) {
            this.getView().showTipNotification(ResManager.loadKDString("应用未配置Git远程仓库。", "GitManagePlugin_0", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The key is the request-context prefix plus gitusername, the same key gitUser reads; its
        // absence is taken to mean no git log-in yet.
        if (SessionManager.getCurrent().get(GitOperationUtil.getSessionByRequestContext() + "gitusername") == null) {
            // The log-in dialog gets the remote and branch to log in to, plus the operation key
            // and the target's id and type under both sets of names, so its returned data can name
            // the operation to resume.
            FormShowParameter login = modal("bos_devp_gitinfo", "gitLoginCallBack");
            login.setCustomParam(BIZAPPID, parameter.getCustomParam(BIZAPPID));
            login.setCustomParam(GITURL, app.getString(GITURL));
            login.setCustomParam(GITBRANCH, app.getString(GITBRANCH));
            login.setCustomParam("gitoperatekey", operateKey);
            login.setCustomParam("gitoperateid", parameter.getCustomParam("id"));
            login.setCustomParam("gitoperatetype", parameter.getCustomParam("type"));
            login.setCustomParam("type", parameter.getCustomParam("type"));
            login.setCustomParam(OPERATE_KEY, operateKey);
            login.setCustomParam("id", parameter.getCustomParam("id"));
            this.getView().showForm(login);
            return;
        }
        // Looked up per user and app, so each app keeps its own folder within the session.
        String repository = SessionManager.getCurrent().get(repositoryKey());
        if (repository == null) {
            // The folder dialog returns only the path, so the operation key waits in the page
            // cache until choosePath reads it back.
            this.getPageCache().put(OPERATE_KEY, operateKey);
            this.getView().showForm(modal("bos_devp_gitpath", "gitPathCallBack"));
            return;
        }
        showOperateForm(operateKey, app, repository);
    }

    /**
     * The chosen folder becomes the personal repository, cloned from the remote when it is no repository yet.
     */
    private void choosePath(String path) {
        DynamicObject app = getApp();
        // A folder that already holds a .git entry is used as it is, without a check of which
        // remote it tracks.
        if (!new File(path, ".git").exists()) {
            try {
                // Clones the app's remote and branch with the session's decoded log-in.
                GITCodeHostingServiceImpl.cloneRepository(app.getString(GITURL), app.getString(GITBRANCH), path,
                        gitUser("gitusername"), gitUser("gitpassword"));
            } catch (KDBizException e) {
                // On a failed clone the folder is not stored, so the next click asks for a folder
                // again.
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("克隆远程仓库失败：%s", "GitManagePlugin_1", BOS_DEVPORTAL_PLUGIN), e.getMessage()));
                return;
            }
        }
        // Stored only once the folder holds a repository, so later operations on this app go
        // straight to their form.
        SessionManager.getCurrent().put(repositoryKey(), path);
        showOperateForm(this.getPageCache().get(OPERATE_KEY), app, path);
    }

    private void showOperateForm(String operateKey, DynamicObject app, String repository) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The context carries the target, the repository, its metadata root and branch, the app
        // and unit and the git user name to the opened form, which reads it back from the
        // gitContext param.
        GitContext context = new GitContext();
        context.setType((String) parameter.getCustomParam("type"));
        context.setId((String) parameter.getCustomParam("id"));
        context.setPersonalGitRepository(repository);
        context.setGitRootPath(app.getString(GITROOTPATH));
        context.setGitBranch(app.getString(GITBRANCH));
        context.setBizAppId((String) parameter.getCustomParam(BIZAPPID));
        context.setBizUnitId((String) parameter.getCustomParam("bizunitid"));
        context.setUserName(gitUser("gitusername"));
        // Only the commit form gets a close callback; nothing is done here when the restore form
        // closes.
        FormShowParameter form = RESTORE.equals(operateKey) ? modal("bos_devp_gitrestore", null)
                : modal("bos_devp_gitcommit_new", "gitCommitCallBack");
        form.setCustomParam("gitContext", SerializationUtils.toJsonString(context));
        form.setCustomParam("personalgitrepository", repository);
        form.setCustomParam(GITURL, app.getString(GITURL));
        form.setCustomParam(GITBRANCH, app.getString(GITBRANCH));
        this.getView().showForm(form);
    }

    private DynamicObject getApp() {
        // Loads only the three git fields of the app named by the bizappid param; a missing record
        // gives null.
        return BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam(BIZAPPID),
                "bos_devportal_bizapp", GITURL + "," + GITBRANCH + "," + GITROOTPATH);
    }

    /**
     * The session key of the personal repository of the current user and app.
     */
    private String repositoryKey() {
        return GitOperationUtil.getSessionByRequestContext() + this.getView().getFormShowParameter().getCustomParam(BIZAPPID)
                + "_personalgitrepository";
    }

    /**
     * The git log-in's user name or password, as kept encoded in the session.
     */
    private static String gitUser(String key) {
        return Encrypters.decode(SessionManager.getCurrent().get(GitOperationUtil.getSessionByRequestContext() + key));
    }

    private FormShowParameter modal(String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null action id opens the form without a close callback.
        if (actionId != null) {
            parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        }
        return parameter;
    }
}
