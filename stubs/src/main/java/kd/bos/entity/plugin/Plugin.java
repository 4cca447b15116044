// Stand-in for the platform's entity Plugin: whether scripts may run here; the stand-in's script engine always runs.
package kd.bos.entity.plugin;

import kd.bos.stub.Host;

public class Plugin {
    public static boolean enableRunKingScript() {
        return true;
    }
    public static boolean enableRegisterKingScript() {
        return !"false".equals(Host.current().property("enableRegisterKingScript"));
    }
}
