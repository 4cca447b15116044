package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * A git user's log-in (session id and encoded password) kept in the distributed cache under the session id.
 */
public class UserCacheInfo {

    /**
     * All log-ins share this region; the key tells the entries apart, and saving again under the
     * same key replaces the entry.
     */
    private static final String REGION = "devportal_git_user";

    private final String sessionId;

    private final String password;

    public UserCacheInfo(String sessionId, String password) {
        this.sessionId = sessionId;
        this.password = password;
    }

    /**
     * Keeps the log-in for the given seconds ("remember me").
     */
    public void saveUserInfo(String key, int timeoutSeconds) {
        cache().put(key, toJson(), timeoutSeconds);
    }

    /**
     * Keeps the log-in for the cache's own time.
     */
    public void saveUserInfo(String key) {
        cache().put(key, toJson());
    }

    /**
     * Stored as JSON with the keys sessionid and password. The password is kept exactly as it was
     * given.
     */
    private String toJson() {
        JSONObject info = new JSONObject();
        info.put("sessionid", sessionId);
        info.put("password", password);
        return info.toJSONString();
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
