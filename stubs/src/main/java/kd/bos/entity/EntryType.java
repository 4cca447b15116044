// Stand-in for the platform's EntryType: the type of an entry's rows.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryType extends DynamicObjectType {
    public void registerSimpleProperty(DynamicProperty property) {
        addProperty(property);
    }
}
