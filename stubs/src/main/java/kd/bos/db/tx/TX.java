// Stand-in for the platform's TX: opens a transaction on the stand-in database.
package kd.bos.db.tx;

import kd.bos.stub.Host;

public class TX {
    /**
     * This stub nests inside an open transaction as a savepoint, so an outer rollback undoes it;
     * the platform starts a separate transaction instead.
     */
    public static TXHandle requiresNew(String name) {
        return new TXHandle(Host.current().database().connection());
    }

    public static TXHandle required(String name) {
        return new TXHandle(Host.current().database().connection());
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }
}
