// Stand-in for the platform's DevVerifyServiceHelper: the apps a user may work on are those of the app-permission
// records (bos_app_isolation) naming the user as account.
package kd.bos.servicehelper.devportal;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import java.util.List;
import kd.bos.stub.EntityStore;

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
    private static final String LOCKING = "bos_app_locking";

    /** Who holds the lock of the page with this number; null when it is not locked. */
    public static String getLockInfo(String formNumber) {
        List<DynamicObject> locks = EntityStore.current().find(LOCKING, new QFilter[] {new QFilter("formnumber", "=", formNumber)}, "createtime");
        return locks.isEmpty() ? null : locks.get(0).getString("account");
    }

    public static void deleteLock(String formNumber) {
        EntityStore.current().delete(LOCKING, new QFilter[] {new QFilter("formnumber", "=", formNumber)});
    }
}
