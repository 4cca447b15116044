// Stand-in for the platform's Plugin (a form's plug-in registration). Whether scripts may be registered is the
// host runner's property `enableRegisterKingScript` (on unless it is "false").
package kd.bos.entity.plugin;

import kd.bos.stub.Host;

public class Plugin {
    public static boolean enableRegisterKingScript() {
        return !"false".equals(Host.current().property("enableRegisterKingScript"));
    }
}
