// Stand-in for the platform's Instance: the app this instance runs, the host property "appname".
package kd.bos.instance;

import kd.bos.stub.Host;

public class Instance {
    public static String getAppName() {
        return Host.current().property("appname");
    }
    public static boolean isLightWeightDeploy() {
        return "true".equals(Host.current().property("lightweightdeploy"));
    }
}
