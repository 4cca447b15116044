// Stand-in for the platform's DesignAppMeta: an app's stored design metadata.
package kd.bos.metadata.devportal;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignAppMeta extends AbstractDesignMeta {
    private String number;
    private String devType;
    private String masterId;
    private String version;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
