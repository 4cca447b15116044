// Stand-in for the platform's MetaLogType: what a metadata log entry records.
package kd.bos.metadata.dao;

public enum MetaLogType {
    AppEnable;

    public String getValue() {
        return name();
    }
}
