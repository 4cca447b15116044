// Stand-in for the platform's SystemPropertyUtils: tenant properties are those the runner's `prop` command set.
package kd.bos.session;

import kd.bos.stub.Host;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return Host.current().property(key);
    }
}
