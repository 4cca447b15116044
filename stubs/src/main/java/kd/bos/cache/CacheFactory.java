// Stand-in for the platform's CacheFactory.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final TempFileCache TEMP_FILE_CACHE = new TempFileCache();
    private static final DistributeSessionlessCache SESSIONLESS_CACHE = new DistributeSessionlessCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILE_CACHE;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return SESSIONLESS_CACHE;
    }
}
