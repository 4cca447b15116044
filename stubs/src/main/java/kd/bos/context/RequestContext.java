// Stand-in for the platform's RequestContext: the current user, set by the host runner's `user` command.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    /**
     * One context serves the whole JVM here, read and replaced by every thread alike, whereas the
     * platform keeps the current context per thread.
     */
    private static RequestContext current = new RequestContext();
    private String userId = "1";
    private String userName = "admin";
    private String accountId = "stub_account";
    private String tenantId = "stub_tenant";

    public static RequestContext get() {
        return current;
    }

    public static void set(String userId, String userName) {
        RequestContext context = new RequestContext();
        context.userId = userId;
        context.userName = userName;
        current = context;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Lang getLang() {
        return Lang.get();
    }

    public String getGlobalSessionId() {
        return "session-" + userId;
    }

    public String getTenantCode() {
        return tenantId;
    }
    private final String traceId = java.util.UUID.randomUUID().toString();

    public String getTraceId() {
        return traceId;
    }

    /** Makes a copy of the context the current one (on a worker thread). */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.userId = context.userId;
        copy.userName = context.userName;
        copy.accountId = context.accountId;
        copy.tenantId = context.tenantId;
        current = copy;
        return copy;
    }
}
