// Stand-in for the platform's DevVerifyServiceHelper: page locks, kept as bos_app_locking records in the entity store.
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class DevVerifyServiceHelper {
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
