// Stand-in for the platform's EnvConfigurationUtil: a pure-platform environment is one the runner's `prop pureplatform true` names.
package kd.bos.config;

import kd.bos.stub.Host;

public class EnvConfigurationUtil {
    public static boolean isPurePlatform() {
        return "true".equals(Host.current().property("pureplatform"));
    }
}
