// Stand-in for the platform's InitailVersionServiceHelper: the version the environment was first installed with is
// the host runner's property `initailversion`.
package kd.bos.servicehelper.portal;

import kd.bos.stub.Host;

public class InitailVersionServiceHelper {
    public static boolean isInitailVersion(int version) {
        return String.valueOf(version).equals(Host.current().property("initailversion"));
    }
}
