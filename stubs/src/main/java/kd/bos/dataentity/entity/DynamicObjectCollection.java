// Stand-in for the platform's DynamicObjectCollection: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entryKey;

    public DynamicObjectCollection(String entryKey) {
        this.entryKey = entryKey;
    }

    public DynamicObject addNew() {
        DynamicObject row = type == null ? new DynamicObject(entryKey) : new DynamicObject(type);
        add(row);
        return row;
    }

    public DynamicObjectCollection() {
        this(null);
    }

    private DynamicObjectType type;

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The stand-in types the rows when it knows their type. */
    public void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }
}
