// Stand-in for the platform's UpgradeResult: what an upgrade service reports, its log.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private String log;

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
