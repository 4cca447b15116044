package kd.bos.devportal.business.git;

/**
 * The change a commit made to one file: how it changed, and its content before and after.
 */
public class GitDiffEntry {

    /**
     * How a file changed, as git names it.
     */
    public enum ChangeType {
        /**
         * The same names as JGit's DiffEntry.ChangeType, because GitOperationUtils converts by
         * name with valueOf; a name missing here would throw.
         */
        ADD, MODIFY, DELETE, RENAME, COPY
    }

    private final ChangeType changeType;

    /**
     * Null on the side where the file does not exist, e.g. the old content of an ADD.
     */
    private final String oldContent;

    private final String newContent;

    public GitDiffEntry(ChangeType changeType, String oldContent, String newContent) {
        this.changeType = changeType;
        this.oldContent = oldContent;
        this.newContent = newContent;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public String getOldContent() {
        return oldContent;
    }

    public String getNewContent() {
        return newContent;
    }
}
