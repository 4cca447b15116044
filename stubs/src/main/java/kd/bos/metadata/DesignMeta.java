// Stand-in for the platform's DesignMeta: a form's stored design-metadata row.
package kd.bos.metadata;

public class DesignMeta extends AbstractDesignMeta {
    private String number;
    private String isv;
    private String inheritPath;
    private String devType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }
}
