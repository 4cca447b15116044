// Stand-in for the platform's DistributeSessionlessCache: values by key in memory (the time to live is kept, not enforced).
package kd.bos.cache;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.Host;

public class DistributeSessionlessCache {
    private final Map<Host, Map<String, String>> values = new WeakHashMap<>();

    public void put(String key, String value, int timeout) {
        values().put(key, value);
    }

    public void put(String key, String value) {
        values().put(key, value);
    }

    public String get(String key) {
        return values().get(key);
    }

    /** The values of the current host: each host is its own cluster, so hosts (and tests) share none. */
    private synchronized Map<String, String> values() {
        return values.computeIfAbsent(Host.current(), host -> new ConcurrentHashMap<>());
    }
}
