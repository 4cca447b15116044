// Stand-in for the platform's kd.bos.service.MultiLangEnumBridge: an enum's text with its resource key, there being one language here.
package kd.bos.service;

public class MultiLangEnumBridge {
    private final String description;

    public MultiLangEnumBridge(String description, String resourceId, String project) {
        this.description = description;
    }

    public String loadKDString() {
        return description;
    }
}
