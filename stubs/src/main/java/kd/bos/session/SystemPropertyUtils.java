// Stand-in for the platform's SystemPropertyUtils: a tenant's property is the host runner's `prop`.
package kd.bos.session;

import kd.bos.stub.Host;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return Host.current().property(key);
    }
}
