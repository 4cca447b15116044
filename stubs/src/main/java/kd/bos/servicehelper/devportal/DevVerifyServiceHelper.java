// Stand-in for the platform's DevVerifyServiceHelper: the apps a user may work on are those of the app-permission
// records (bos_app_isolation) naming the user as account.
package kd.bos.servicehelper.devportal;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

public class DevVerifyServiceHelper {
    public static Set<String> getPermissionAppByUser(long userId) {
        Set<String> apps = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_app_isolation", "isolationapp",
                new QFilter[] {new QFilter("account", "=", userId)})) {
            if (row.get("isolationapp") != null) {
                apps.add(row.getString("isolationapp"));
            }
        }
        return apps;
    }
    public static boolean isOEMEnv() {
        return Boolean.parseBoolean(Host.current().property("oemenv"));
    }
}
