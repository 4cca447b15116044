// Stand-in for the platform's MultiLangEnumBridge: a text with its resource key, there being one language here.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String description;

    public MultiLangEnumBridge(String description, String resourceId, String project) {
        this.description = description;
    }

    public String loadKDString() {
        return description;
    }
}
