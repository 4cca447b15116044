// Stand-in for the platform's DynamicObjectType: the type of the records of one entity (here: its number), and of the
// class its rows are read into where there is one.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType extends IDataEntityType {
    private final String name;

    public DynamicObjectType(String name) {
        this(null, name);
    }

    public DynamicObjectType(Class<?> type, String name) {
        super(type);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
