// Stand-in for the platform's DynamicObjectCollection: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entryKey;

    public DynamicObjectCollection(String entryKey) {
        this.entryKey = entryKey;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryKey);
        add(row);
        return row;
    }

    public DynamicObjectCollection() {
        this(null);
    }
}
