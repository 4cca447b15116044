// Stand-in for the platform's MetaType: the kind of metadata a log entry is about.
package kd.bos.metadata.dao;

public enum MetaType {
    App;

    public String getValue() {
        return name();
    }
}
