package kd.bos.devportal.business;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Checks whether the current user administers the developers' app permissions.
 */
public class PermissionVerify {

    /**
     * Whether the current user may grant and change app permissions: an administrator may.
     */
    public boolean hasPermission() {
        // Asks for the user of the current request context only, so the answer holds for the
        // calling request's user.
        return PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    }
}
