/*
 * Checks Git credentials typed into a login dialog against a remote repository and hands them back
 * to the calling page. On the OK click, btnOk reads the username and password from the model and
 * rejects blank values through checkAccount. It trims them, asks the hosting service to check the
 * account and list the remote branches, and requires the branch passed in the show parameters to
 * be among them. On success it caches the encoded credentials in the user cache, the client and
 * the server session, writes an operation log, returns a JSON payload to the parent and closes; a
 * GitAPIException instead shows a message and clears the password.
 */
package kd.bos.devportal.git.pluginnew;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * 远程仓库登录插件
 *
 */
public class GitLoginPlugin extends AbstractFormPlugin
{

    /**
     * Custom parameter keys read from the form show parameters that the opening page supplied.
     */
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String KEY_GITURL = "giturl";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * 分支
     */
    private final static String GIT_BRANCH = "gitbranch";

    /**
     * 用户名
     */
    private final static String USERNAME = "username";

    /**
     * 密码
     */
    private final static String HIDEITEM = "password";

    /**
     * 用户信息标识
     */
    private final static String GITMSG = "gitmsg";

    /**
     * 日志
     */
    public final static Log logger = LogFactory.getLog(GitLoginPlugin.class);

    /**
     * Only btnok gets a click listener, so click never receives events from other controls.
     */
    @Override
    public void registerListener(EventObject e)
    {
        this.addClickListeners(new String[] { "btnok" });
    }

    /**
     * 创建数据后触发事件
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        // A missing application ID only triggers a warning; the form stays open and btnOk still
        // runs, with a null bizAppId.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String bizAppId = (String)formShowParameter.getCustomParam(KEY_BIZAPPID);
        if (StringUtils.isBlank(bizAppId))
        {
            this.getView().showTipNotification(ResManager.loadKDString("应用ID为空，请联系管理员。", "GITLoginPlugin_0", BOS_DEVPORTAL_PLUGIN));
        }
    }

    /**
     * 事件监听调度
     */
    @Override
    public void click(EventObject evt)
    {
        Object eventSrc = evt.getSource();
        // The key is lowercased before the comparison, so a control key written in another case
        // still matches btnok.
        String key = ((Control)eventSrc).getKey().toLowerCase();
        if ("btnok".equals(key))
        {
            this.btnOk();
        }
    }

    /**
     * btnok点击后台逻辑
     */
    private void btnOk()
    {
        String userName = (String)this.getModel().getValue("username");
        String passWord = (String)this.getModel().getValue("password");
        // checkAccount returns true when the input is rejected and has already shown the tip, so
        // true means stop here.
        if (checkAccount(userName, passWord))
        {
            return;
        }
        // Trimming happens after the blank check, which already rejects whitespace-only input, so
        // a trimmed value cannot become empty.
        if (StringUtils.isNotBlank(userName))
        {
            userName = userName.trim();
        }
        if (StringUtils.isNotBlank(passWord))
        {
            passWord = passWord.trim();
        }

        // The encoded password is what gets cached and returned to the parent, while the plain
        // trimmed password is used only for the remote calls below. The encoded user name serves
        // as the key of the cache entry and of the client-side session value.
        String encryptPassWord = Encrypters.encode(passWord);
        String sessionId = Encrypters.encode(userName);
        // Unboxed directly, so the ischecked field is expected to hold a Boolean.
        boolean isChecked = (Boolean)this.getModel().getValue("ischecked");

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String bizAppId = (String)parameter.getCustomParam(KEY_BIZAPPID);
        String gitUrl = (String)parameter.getCustomParam(KEY_GITURL);
        String gitBranch = (String)parameter.getCustomParam(GIT_BRANCH);
        try
        {
            // The loading mask is hidden on the missing-branch and exception paths; on success the
            // dialog closes instead.
            this.getView().showLoading(new LocaleString(""));
            //是否能获取分支
            GITCodeHostingServiceImpl.checkRemoteAccount(gitUrl, userName, passWord);
            // Failures from either remote call that arrive as GitAPIException go to the catch
            // block; other exception types propagate out of btnOk.
            List<String> branchs = GitOperationUtil.getBranchs(gitUrl, userName, passWord);

            //用户填入的分支在远程仓库是否存在。
            String branch = gitBranch == null ? "" : gitBranch;
            // A null branch parameter becomes the empty string, and matching uses exact,
            // case-sensitive equality against the remote branch names.
            boolean existBranch = branchs.stream().anyMatch(b -> b.equals(branch));
            if (!existBranch)
            {
                this.getView().showTipNotification(ResManager.loadKDString("Git远程分支不存在或没有权限查看。", "GITManagePlugin_5", BOS_DEVPORTAL_PLUGIN));
                this.getView().hideLoading();
                return;
            }
            // Credentials are cached only after both the account check and the branch check have
            // passed.
            this.saveGitLoginInfo(sessionId, encryptPassWord, isChecked);
        }
        catch (GitAPIException e)
        {
            // The mask is hidden first, then a message containing "not authorized" is treated as a
            // credential or permission problem naming the user; anything else is reported as a
            // connection failure quoting the raw message.
            this.getView().hideLoading();
            // 返回异常提示
            if (e.getMessage().contains("not authorized"))
            {
                this.getView().showTipNotification(this.buildErrorInfo(userName));
            }
            else
            {
                this.getView().showMessage(
                        String.format(ResManager.loadKDString("远程仓库连接异常，无法连接“%s”。", "GITLoginPlugin_9", BOS_DEVPORTAL_PLUGIN), e.getMessage()));
            }
            // 异常记录日志
            logger.error(e);
            // Only the password field is cleared, so a retry keeps the user name but needs the
            // password again.
            this.getModel().setValue("password", "");
            return;
        }
        MultiLangEnumBridge opName = new MultiLangEnumBridge("确定", "GITManagePlugin_16", BOS_DEVPORTAL_PLUGIN);
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("Git认证", "GitLoginPlugin_10", BOS_DEVPORTAL_PLUGIN);
        // The operation log is written only on the success path, because every failure branch
        // above returned early.
        AppUtils.addOpLog("bos_devp_gitinfo", "save", "bos_devp_gitinfo", "1", opName, opDescription, new String[] {});
        // 将登录信息返回给父页面
        JSONObject msg = new JSONObject();
        // The parent receives the encoded password, never the plain one, along with the custom
        // parameters it passed in, so it can resume the operation that needed the login. The
        // bizappid parameter appears under both the KEY_BIZAPPID key and the bizAppId key with the
        // same value.
        msg.put("giturl", (Object)gitUrl);
        msg.put("username", (Object)userName);
        msg.put("password", (Object)encryptPassWord);
        msg.put("ischecked", (Object)isChecked);
        msg.put("gitoperatekey", parameter.getCustomParam("gitoperatekey"));
        msg.put("gitoperateid", parameter.getCustomParam("gitoperateid"));
        msg.put("gitoperatetype", parameter.getCustomParam("gitoperatetype"));
        msg.put(GITMSG, (Object)sessionId);
        msg.put(GIT_BRANCH, (Object)gitBranch);
        msg.put(KEY_BIZAPPID, (Object)bizAppId);
        // Always success here, since every failure returned before this point.
        msg.put("checkResult", (Object)"success");
        msg.put("type", parameter.getCustomParam("type"));
        msg.put("operateKey", parameter.getCustomParam("operateKey"));
        msg.put("bizAppId", parameter.getCustomParam("bizappid"));
        msg.put("id", parameter.getCustomParam("id"));
        this.getView().returnDataToParent(msg.toJSONString());
        this.getView().close();
    }

    /**
     * 构建异常提示信息
     */
    private String buildErrorInfo(String userName)
    {
        // Inserts the trimmed user name into the localized hint about account correctness and
        // permissions.
        return String
                .format(ResManager.loadKDString("请确认当前账号：%s是否正确，或者检查账号是否具有相应的权限。", "GITManagePlugin_19", BOS_DEVPORTAL_PLUGIN), userName);
    }

    /**
     * 账号密码校验
     *
     * @param userName 用户名
     * @param passWord 密码
     */
    private boolean checkAccount(String userName, String passWord)
    {
        // The user name is checked first, so when both fields are blank only the user-name tip
        // appears.
        if (StringUtils.isBlank(userName))
        {
            this.getView().showTipNotification(ResManager.loadKDString("用户名不能为空。", "GITLoginPlugin_2", BOS_DEVPORTAL_PLUGIN));
            return true;
        }
        if (StringUtils.isBlank(passWord))
        {
            this.getView().showTipNotification(ResManager.loadKDString("密码不能为空。", "GITLoginPlugin_3", BOS_DEVPORTAL_PLUGIN));
            return true;
        }
        return false;
    }

    /**
     * 保存用户信息
     */
    private void saveGitLoginInfo(String sessionId, String passWord, boolean isChecked)
    {
        // 缓存用户信息
        UserCacheInfo userCacheInfo = new UserCacheInfo(sessionId, passWord);
        // With remember-me checked, the entry lives 28800 seconds (8 hours) on a lightweight
        // deployment and 2592000 seconds (30 days) otherwise. When it is unchecked, saveUserInfo
        // is called without a lifetime, which leaves the duration to UserCacheInfo.
        if (isChecked)
        {
            // 记住密码，有效时间单位为秒

            if (Instance.isLightWeightDeploy())
            {
                userCacheInfo.saveUserInfo(sessionId, 28800);
            }
            else
            {
                userCacheInfo.saveUserInfo(sessionId, 2592000);
            }
        }
        else
        {
            userCacheInfo.saveUserInfo(sessionId);
        }
        // The same encoded credentials go to four places: the client actions SAVE_SVN_MSG and
        // SAVE_JSESSION_ID, client local storage under gitmsg, and the server session.
        JSONObject userInfo = new JSONObject();
        userInfo.put("password", (Object)passWord);
        userInfo.put("sessionid", (Object)sessionId);

        // 通知客户端保存用户信息，并写入当前会话
        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("SAVE_SVN_MSG", (Object)userInfo);
        JSONObject sessionObj = new JSONObject();
        sessionObj.put("svnmsg", (Object)sessionId);
        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("SAVE_JSESSION_ID", (Object)sessionObj);
        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).setClientLocalStorage("gitmsg", sessionId);
        // The session keys are prefixed with the request-context value from GitOperationUtil, so
        // each context gets its own gitusername and gitpassword entries.
        SessionManager.getCurrent().put(GitOperationUtil.getSessionByRequestContext() + "gitusername", sessionId);
        SessionManager.getCurrent().put(GitOperationUtil.getSessionByRequestContext() + "gitpassword", passWord);
    }
}
