// Stand-in for the platform's CacheFactory.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final TempFileCache TEMP_FILE_CACHE = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILE_CACHE;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    private static final Map<String, DistributeSessionlessCache> SESSIONLESS_CACHES = new HashMap<>();

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return SESSIONLESS_CACHES.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
