// Stand-in for the platform's MetadataDeployResult: what a custom metadata deploy service answers.
package kd.bos.service.metadata;

public class MetadataDeployResult {
    private boolean success;
    private String errorInfo;
    private String log;
    private String el;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getLog() {
        return log;
    }

    public String getEl() {
        return el;
    }
}
