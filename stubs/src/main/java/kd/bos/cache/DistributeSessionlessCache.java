// Stand-in for the platform's DistributeSessionlessCache: values by key, each with the time to live it was given.
package kd.bos.cache;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.Host;

public class DistributeSessionlessCache {
    private final Map<Host, Map<String, String>> values = new WeakHashMap<>();
    private final Map<Host, Map<String, Integer>> timeouts = new WeakHashMap<>();

    public void put(String key, String value) {
        values().put(key, value);
        timeouts().remove(key);
    }

    /**
     * The timeout is stored but never enforced, while the platform's cache expires the key.
     */
    public void put(String key, String value, int timeoutSeconds) {
        values().put(key, value);
        timeouts().put(key, timeoutSeconds);
    }

    public String get(String key) {
        return values().get(key);
    }

    /** The values of the current host: each host is its own cluster, so hosts (and tests) share none. */
    private synchronized Map<String, String> values() {
        return values.computeIfAbsent(Host.current(), host -> new ConcurrentHashMap<>());
    }

    private synchronized Map<String, Integer> timeouts() {
        return timeouts.computeIfAbsent(Host.current(), host -> new ConcurrentHashMap<>());
    }
}
