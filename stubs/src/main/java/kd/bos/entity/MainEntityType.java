// Stand-in for the platform's MainEntityType: an entity's main type; its entities are itself and its entries, nested
// ones too. One known only by its number has that number for its table and the route "sys".
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType() {
    }

    public MainEntityType(String number) {
        super(number);
        setAlias(number);
        setDBRouteKey("sys");
    }

    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> entities = new LinkedHashMap<>();
        addEntities(this, entities);
        return entities;
    }

    private static void addEntities(DynamicObjectType type, Map<String, DynamicObjectType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty && ((ICollectionProperty) property).getItemType() instanceof EntryType) {
                addEntities((DynamicObjectType) ((ICollectionProperty) property).getItemType(), entities);
            }
        }
    }
}
