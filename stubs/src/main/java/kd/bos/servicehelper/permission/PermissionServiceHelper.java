// Stand-in for the platform's PermissionServiceHelper: the admins are those the host runner's `user ... admin` names.
package kd.bos.servicehelper.permission;

import kd.bos.stub.Host;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        return Host.current().isAdmin(String.valueOf(userId));
    }

    /** The stand-in keeps no cache of the users' apps: nothing to clear. */
    public static void clearAllUserAppCache() {
    }
}
