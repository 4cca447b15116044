// Stand-in for the platform's MetaLogType.
package kd.bos.metadata.dao;

public enum MetaLogType {
    PageDelete;

    public String getValue() {
        return name();
    }
}
