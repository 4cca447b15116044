// Stand-in for the platform's MetaType.
package kd.bos.metadata.dao;

public enum MetaType {
    Form;

    public String getValue() {
        return name();
    }
}
