// Stand-in for the platform's MetaType: the kind of metadata a log entry is about.
package kd.bos.metadata.dao;

public enum MetaType {
    Form("form"), App("app");

    private final String value;

    MetaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
