// Stand-in for the platform's SessionDAOFactory: the sessions the host runner keeps (filled by its `session` command).
package kd.bos.session;

import kd.bos.stub.Host;

public class SessionDAOFactory {
    public static SessionDAO getSessionDAO(String sessionId) {
        return new SessionDAO(Host.current().session(sessionId));
    }
}
