// Stand-in for the platform's ErrorInfo: one error of a metadata save.
package kd.bos.metadata.exception;

public class ErrorInfo {
    private final String error;

    public ErrorInfo(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
