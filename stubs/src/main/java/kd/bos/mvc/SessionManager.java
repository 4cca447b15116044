// Stand-in for the platform's SessionManager: finds the user's open forms by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.stub.Host;

public class SessionManager {
    public static SessionManager getCurrent() {
        return new SessionManager();
    }

    public IFormView getView(String pageId) {
        return Host.current().form(pageId);
    }

    /** The open form without its plug-ins running; the stand-in's forms are the same either way. */
    public IFormView getViewNoPlugin(String pageId) {
        return Host.current().form(pageId);
    }
}
