// Stand-in for the platform's MetaLogType: what a metadata log entry records.
package kd.bos.metadata.dao;

public enum MetaLogType {
    AppEnable("AppEnable"), Deploy("deploy"), PageDelete("PageDelete");

    private final String value;

    MetaLogType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
