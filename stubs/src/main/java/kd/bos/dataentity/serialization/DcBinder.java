// Stand-in for the platform's DcBinder: which class a serializer's text stands for.
package kd.bos.dataentity.serialization;

public class DcBinder {
    private final Class<?> type;

    public DcBinder(Class<?> type) {
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }
}
