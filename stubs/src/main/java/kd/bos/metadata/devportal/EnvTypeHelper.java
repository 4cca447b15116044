// Stand-in for the platform's EnvTypeHelper: this machine is a development environment; the platform is being upgraded while the runner's `prop deploying true` says so.
package kd.bos.metadata.devportal;

import kd.bos.stub.Host;

public class EnvTypeHelper {
    public static boolean isProductEnv() {
        return false;
    }

    public static boolean isDeploying() {
        return "true".equals(Host.current().property("deploying"));
    }
}
