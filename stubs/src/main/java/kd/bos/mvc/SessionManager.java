// Stand-in for the platform's SessionManager: finds the host's open forms by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.stub.Host;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Host.current().form(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Host.current().form(pageId);
    }

    public kd.bos.form.IPageCache getPageCache(String pageId) {
        return Host.current().form(pageId).getPageCache();
    }
}
