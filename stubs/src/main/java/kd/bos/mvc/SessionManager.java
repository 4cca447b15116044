// Stand-in for the platform's SessionManager: the user's session (one for each Host): its values, and its open forms
// found by page id.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.form.IFormView;
import kd.bos.stub.Host;

public class SessionManager {
    private static final Map<Host, SessionManager> SESSIONS = new WeakHashMap<>();
    private final Map<String, String> values = new HashMap<>();

    public static synchronized SessionManager getCurrent() {
        return SESSIONS.computeIfAbsent(Host.current(), h -> new SessionManager());
    }

    public IFormView getView(String pageId) {
        return Host.current().form(pageId);
    }

    /** The open form without its plug-ins running; the stand-in's forms are the same either way. */
    public IFormView getViewNoPlugin(String pageId) {
        return Host.current().form(pageId);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public kd.bos.form.IPageCache getPageCache(String pageId) {
        return Host.current().form(pageId).getPageCache();
    }
}
