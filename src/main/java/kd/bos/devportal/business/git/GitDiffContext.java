/*
 * Holds the two sides the diff form compares, and where they come from. Its fields are plain and
 * are never checked, so any of them stays null until a caller sets it.
 */
package kd.bos.devportal.business.git;

/**
 * What the diff form compares: a file of the personal repository at its last commit and as it is now.
 */
public class GitDiffContext {
    private String gitRootPath;
    private String personalGitRepository;
    private String fileName;
    private String filePath;
    /**
     * Commit id as text, the form GitOperationUtils.getCommitId returns; that method returns null
     * for a repository with no commit yet.
     */
    private String oldCommit;
    private String newCommit;
    /**
     * May be null: GitOperationUtils gives null content for a file that is absent at a commit, or
     * when there is no commit.
     */
    private String oldContent;
    private String newContent;

    public String getGitRootPath() {
        return gitRootPath;
    }

    public void setGitRootPath(String gitRootPath) {
        this.gitRootPath = gitRootPath;
    }

    public String getPersonalGitRepository() {
        return personalGitRepository;
    }

    public void setPersonalGitRepository(String personalGitRepository) {
        this.personalGitRepository = personalGitRepository;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getOldCommit() {
        return oldCommit;
    }

    public void setOldCommit(String oldCommit) {
        this.oldCommit = oldCommit;
    }

    public String getNewCommit() {
        return newCommit;
    }

    public void setNewCommit(String newCommit) {
        this.newCommit = newCommit;
    }

    public String getOldContent() {
        return oldContent;
    }

    public void setOldContent(String oldContent) {
        this.oldContent = oldContent;
    }

    public String getNewContent() {
        return newContent;
    }

    public void setNewContent(String newContent) {
        this.newContent = newContent;
    }
}
