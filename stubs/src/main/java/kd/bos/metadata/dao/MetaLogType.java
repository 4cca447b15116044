// Stand-in for the platform's MetaLogType.
package kd.bos.metadata.dao;

public enum MetaLogType {
    Deploy("deploy");

    private final String value;

    MetaLogType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
