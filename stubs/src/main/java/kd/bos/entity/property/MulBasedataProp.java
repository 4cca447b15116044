// Stand-in for the platform's MulBasedataProp: several references, kept as rows of their own table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
