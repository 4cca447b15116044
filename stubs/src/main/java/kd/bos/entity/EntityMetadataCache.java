// Stand-in for the platform's EntityMetadataCache: an entity's permission items, the rows of entry "permitems" of its
// bos_entitymeta record.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import java.util.Collection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    public static List<String> getPermissionItems(String entityNumber) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject entity : EntityStore.current().find("bos_entitymeta", new QFilter("number", "=", entityNumber).toArray(), null)) {
            for (DynamicObject item : entity.getDynamicObjectCollection("permitems")) {
                ids.add(item.getString("id"));
            }
        }
        return ids;
    }
    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties) {
        return new DynamicObjectType(entityNumber);
    }
}
