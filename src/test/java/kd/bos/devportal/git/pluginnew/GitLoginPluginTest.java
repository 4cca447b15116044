/*
 * Tests the git login form against a bare local remote from GitRepos. On success it returns a
 * check result, the user name and the encrypted password to the parent, stores both in the session
 * under a request-context prefix, and writes one operation log entry. A blank user name or
 * password, a missing branch or an unreachable remote each stop the form with a message and no
 * returned value.
 */
package kd.bos.devportal.git.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Host;

class GitLoginPluginTest {
    private final Host host = new Host();

    @TempDir
    Path dir;

    private String logIn(String url, String branch) {
        host.run("open bos_devp_gitinfo {\"bizappid\":\"app1\",\"giturl\":\"" + url + "\",\"gitbranch\":\"" + branch + "\"}");
        // The user name is typed with surrounding spaces; the returned and stored name "alice"
        // shows that it is trimmed.
        host.run("set username \" alice \"");
        host.run("set password \"secret\"");
        return host.run("click btnok");
    }

    @Test
    void checksRemoteAndBranchThenKeepsCredentialsForTheSession() throws Exception {
        GitRepos repos = new GitRepos(dir);
        JSONObject msg = JSON.parseObject((String) GitRepos.returned(logIn(repos.url, "master")));
        assertEquals("success", msg.getString("checkResult"));
        assertEquals("alice", msg.getString("username"));
        assertEquals("secret", Encrypters.decode(msg.getString("password")));
        // The session keys are this prefix plus gitusername or gitpassword; the name is stored
        // encrypted, and the password is stored exactly as returned.
        String prefix = GitOperationUtil.getSessionByRequestContext();
        assertEquals("alice", Encrypters.decode(SessionManager.getCurrent().get(prefix + "gitusername")));
        assertEquals(msg.getString("password"), SessionManager.getCurrent().get(prefix + "gitpassword"));
        assertEquals(1, EntityStore.current().find("bos_devp_oplog", new QFilter[] {new QFilter("bizobj", "=", "bos_devp_gitinfo")}, null).size());
    }

    @Test
    void refusesBlankFieldsMissingBranchAndUnreachableRemote() throws Exception {
        GitRepos repos = new GitRepos(dir);
        host.run("open bos_devp_gitinfo {\"bizappid\":\"app1\"}");
        // Blank fields are checked before any remote access, the user name first and then the
        // password.
        assertEquals("tip: 用户名不能为空。\n", host.run("click btnok"));
        host.run("set username \"alice\"");
        assertEquals("tip: 密码不能为空。\n", host.run("click btnok"));
        host.run("close");

        // The remote exists, but the branch "dev" does not, which gives the branch tip.
        assertTrue(logIn(repos.url, "dev").contains("tip: Git远程分支不存在或没有权限查看。"));
        host.run("close");
        // A path with no repository gives a connection error; the password field is cleared and
        // nothing is returned.
        String out = logIn("file://" + dir.resolve("nowhere.git"), "master");
        assertTrue(out.contains("message: 远程仓库连接异常"), out);
        assertEquals("", host.view().getModel().getValue("password"));
        assertEquals(null, GitRepos.returned(out));
    }
}
