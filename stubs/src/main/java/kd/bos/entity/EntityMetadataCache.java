// Stand-in for the platform's EntityMetadataCache: entity types by number (records are schema-free here).
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties) {
        return new DynamicObjectType(entityNumber);
    }
}
