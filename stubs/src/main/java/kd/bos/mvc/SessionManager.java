// Stand-in for the platform's SessionManager: the user's session values, one session for each Host.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.stub.Host;

public class SessionManager {
    private static final Map<Host, SessionManager> SESSIONS = new WeakHashMap<>();
    private final Map<String, String> values = new HashMap<>();

    public static synchronized SessionManager getCurrent() {
        return SESSIONS.computeIfAbsent(Host.current(), h -> new SessionManager());
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }
}
