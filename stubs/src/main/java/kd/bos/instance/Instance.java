// Stand-in for the platform's Instance: the runner's `prop lightweightdeploy true` makes a light-weight deployment.
package kd.bos.instance;

import kd.bos.stub.Host;

public class Instance {
    public static boolean isLightWeightDeploy() {
        return "true".equals(Host.current().property("lightweightdeploy"));
    }
}
