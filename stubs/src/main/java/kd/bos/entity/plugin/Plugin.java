// Stand-in for the platform's entity Plugin: whether scripts may run here; the stand-in's script engine always runs.
package kd.bos.entity.plugin;

public class Plugin {
    public static boolean enableRunKingScript() {
        return true;
    }
}
