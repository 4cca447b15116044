// Stand-in for the platform's MutexLockInfo: which record a network lock is taken on, and for which operation.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String dataObjId;
    private final String entityKey;
    private final String operationKey;

    public MutexLockInfo(String dataObjId, String groupId, String netCtrlId, String entityKey, String operationKey,
            boolean strict, String client) {
        this.dataObjId = dataObjId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    /** The lock's name: entity, record and operation. */
    public String lockKey() {
        return entityKey + "/" + dataObjId + "/" + operationKey;
    }
}
