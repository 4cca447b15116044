// Stand-in for the platform's DistributeSessionlessCache: values by key, each with the time to live it was given.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Integer> timeouts = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
        timeouts.remove(key);
    }

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
        timeouts.put(key, timeoutSeconds);
    }
}
