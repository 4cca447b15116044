// Stand-in for the platform's IDataEntityType: the entity type of a class; its table and its simple properties.
package kd.bos.dataentity.metadata;

public class IDataEntityType {
    private final Class<?> type;

    public IDataEntityType(Class<?> type) {
        this.type = type;
    }

    public String getName() {
        return type.getSimpleName();
    }

    /** The table: T_ and the class name in capitals. */
    public String getAlias() {
        return "T_" + type.getSimpleName().toUpperCase();
    }

    public Object createInstance() {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(type);
    }
}
