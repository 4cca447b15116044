// Stand-in for the platform's SessionDAO: the attributes kept in one user session.
package kd.bos.session;

import java.util.Map;

public class SessionDAO {
    private final Map<String, String> attributes;

    public SessionDAO(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }
}
