// Stand-in for the platform's AfterDoOperationEventArgs: an operation of the form ran, with its result.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs {
    private final String objectId;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(String objectId, OperationResult operationResult) {
        this.objectId = objectId;
        this.operationResult = operationResult;
    }

    public String getObjectId() {
        return objectId;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
