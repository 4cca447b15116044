/*
 * Carries the settings of a git operation from form to form: GitOperateHandler writes it as JSON
 * into each follow-up form's "gitContext" parameter and reads it back in the conflict callback,
 * and the handlers read the fields below from it.
 */
package kd.bos.devportal.business.git;

/**
 * The git context a form is opened with: what is committed (type and id), where the personal repository and its metadata
 * root are, the branch, the app and unit, the git user, and the choices made after a pull.
 */
public class GitContext {
    private String type;
    private String id;
    /**
     * Working tree that every handler opens with Git.open before pulling, pushing, committing or
     * exporting.
     */
    private String personalGitRepository;
    /**
     * Metadata folder below the working tree, written with either separator; null or blank makes
     * the pulled changes cover the whole tree.
     */
    private String gitRootPath;
    /**
     * Short branch name, e.g. "master": a pull fetches it from the remote, a push sends HEAD to
     * "refs/heads/" plus it, and the merge message quotes it.
     */
    private String gitBranch;
    /**
     * Deploying pulled .dym and .ks files uses it, and it names the app whose runtime metadata is
     * rebuilt after an .app file.
     */
    private String bizAppId;
    private String bizUnitId;
    /**
     * Author and committer of merge commits, each with an empty e-mail.
     */
    private String userName;
    private boolean pullUpdate;
    private boolean exportToLocal;
    /**
     * Export folder of GitSaveFileHandler; when it is blank, nothing is exported and a tip is
     * shown instead.
     */
    private String localPath;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPersonalGitRepository() {
        return personalGitRepository;
    }

    public void setPersonalGitRepository(String personalGitRepository) {
        this.personalGitRepository = personalGitRepository;
    }

    public String getGitRootPath() {
        return gitRootPath;
    }

    public void setGitRootPath(String gitRootPath) {
        this.gitRootPath = gitRootPath;
    }

    public String getGitBranch() {
        return gitBranch;
    }

    public void setGitBranch(String gitBranch) {
        this.gitBranch = gitBranch;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }

    public void setBizUnitId(String bizUnitId) {
        this.bizUnitId = bizUnitId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean getPullUpdate() {
        return pullUpdate;
    }

    public void setPullUpdate(boolean pullUpdate) {
        this.pullUpdate = pullUpdate;
    }

    public boolean isExportToLocal() {
        return exportToLocal;
    }

    public void setExportToLocal(boolean exportToLocal) {
        this.exportToLocal = exportToLocal;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
