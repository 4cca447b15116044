package kd.bos.devportal.business.util;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.session.SystemPropertyUtils;

/**
 * The developer portal's governance settings and the apps a developer may work on.
 */
public class DevportalVerify {
    private static final String GOVERNANCE_MODE = "dev_governance_mode";
    private static final String APART = "apart";

    /**
     * A developer-portal parameter of the current tenant, or null when it is not set.
     */
    public static Object getParameter(String key) {
        // Read for the tenant of the current request, so this needs a RequestContext on the
        // calling thread.
        return SystemPropertyUtils.getProptyByTenant(key, RequestContext.get().getTenantId());
    }

    /**
     * Whether the governance mode is "apart": each developer manages the permissions of their own apps.
     */
    public static boolean isApart() {
        // The constant comes first, so an unset (null) parameter gives false instead of throwing.
        // The match is case-sensitive, so only exactly "apart" counts.
        return APART.equals(getParameter(GOVERNANCE_MODE));
    }

    /**
     * The ids of the apps the user holds a permission on.
     */
    public static Set<String> getAppByUser(long userId) {
        return DevVerifyServiceHelper.getPermissionAppByUser(userId);
    }
}
