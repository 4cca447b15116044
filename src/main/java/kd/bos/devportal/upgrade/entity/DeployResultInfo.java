package kd.bos.devportal.upgrade.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * What came of deploying one file of a package (or a patch, a dm zip and the files in it): its result code, its order
 * among the deployed files, its messages, and the results of the files it holds. A new result is a success; an error
 * makes it a failure, a warning a warning unless it has failed.
 */
public class DeployResultInfo {
    private String fileName;
    /**
     * Held as the enum's code string, not the enum itself.
     */
    private String result = DeployResultEnum.SUCCESS.getCode();
    private int seq;
    private final List<String> errorMsgs = new ArrayList<>();
    private final List<String> warnMsgs = new ArrayList<>();
    private final List<String> infos = new ArrayList<>();
    private final List<DeployResultInfo> subDeployResultInfoList = new ArrayList<>();

    public DeployResultInfo() {
    }

    public DeployResultInfo(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getResult() {
        return result;
    }

    /**
     * Sets the code directly, bypassing the rule that a failure is never lowered.
     */
    public void setResult(String result) {
        this.result = result;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Returns the live list, so what a caller adds to it is kept without changing the result.
     */
    public List<String> getErrorMsgs() {
        return errorMsgs;
    }

    public List<String> getWarnMsgs() {
        return warnMsgs;
    }

    public List<String> getInfos() {
        return infos;
    }

    public void addErrorMsg(String msg) {
        errorMsgs.add(msg);
        // Any error makes the result a failure, whatever it was before.
        result = DeployResultEnum.FAIL.getCode();
    }

    public void addWarnMsg(String msg) {
        warnMsgs.add(msg);
        // A warning never lowers a failure back to a warning.
        if (!DeployResultEnum.FAIL.getCode().equals(result)) {
            result = DeployResultEnum.WARN.getCode();
        }
    }

    public void addInfo(String info) {
        infos.add(info);
    }

    public List<DeployResultInfo> getSubDeployResultInfoList() {
        return subDeployResultInfoList;
    }

    public void addSubDeployResultInfo(DeployResultInfo subDeployResultInfo) {
        subDeployResultInfoList.add(subDeployResultInfo);
    }
}
