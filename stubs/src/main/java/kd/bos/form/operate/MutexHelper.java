// Stand-in for the platform's MutexHelper: network locks kept per host; a lock another user holds is refused.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.stub.Host;

public class MutexHelper {
    private static final Map<Host, Map<String, String>> LOCKS = new WeakHashMap<>();

    /**
     * Unlike the platform's network lock across servers, this lock lives only in this Host's
     * memory.
     */
    public static synchronized boolean require(IFormView view, MutexLockInfo lockInfo, StringBuilder errorMsg) {
        Map<String, String> locks = LOCKS.computeIfAbsent(Host.current(), h -> new HashMap<>());
        String holder = locks.putIfAbsent(lockInfo.lockKey(), RequestContext.get().getUserName());
        if (holder != null && !holder.equals(RequestContext.get().getUserName())) {
            errorMsg.append("The data is locked by user ").append(holder).append('.');
            return false;
        }
        return true;
    }
}
