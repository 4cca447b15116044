// Stand-in for the platform's metadata Plugin: a plug-in registered on a form (type 1: a script, its id in fpk).
package kd.bos.metadata;

public class Plugin {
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
