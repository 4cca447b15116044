// Stand-in for the platform's OperationResult: whether an operation succeeded.
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success;

    public OperationResult() {
    }

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
