// Stand-in for the platform's AbstractMetadata: a form's design metadata, kept as the designer gave it.
package kd.bos.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

public class AbstractMetadata {
    private final Map<String, Object> content;

    public AbstractMetadata(Map<String, Object> content) {
        this.content = new LinkedHashMap<>(content);
    }

    public String getId() {
        return (String) content.get("id");
    }

    public Map<String, Object> getContent() {
        return content;
    }
}
