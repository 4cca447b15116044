// Stand-in for the platform's DistributeCacheHAPolicy.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean readFromBackup, boolean writeToBackup) {
    }
}
