// Stand-in for the platform's DistributeSessionlessCache: values by key in memory (the time to live is kept, not enforced).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeout) {
        values.put(key, value);
    }
}
