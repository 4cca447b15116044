// Stand-in for the platform's metadata Plugin: a plug-in registered on a form or an operation (type 1: a script, its id
// in fpk).
package kd.bos.metadata;

public class Plugin {
    private String className;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
    private int type;
    private String fpk;
    private boolean enabled;

    public int getType() {
        return type;
    }

    public String getFpk() {
        return fpk;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
