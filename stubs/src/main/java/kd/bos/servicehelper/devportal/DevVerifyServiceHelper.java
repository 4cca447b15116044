// Stand-in for the platform's DevVerifyServiceHelper: an OEM environment is the host property "oemenv" set to true.
package kd.bos.servicehelper.devportal;

import kd.bos.stub.Host;

public class DevVerifyServiceHelper {
    public static boolean isOEMEnv() {
        return Boolean.parseBoolean(Host.current().property("oemenv"));
    }
}
