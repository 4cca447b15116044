// Stand-in for the platform's BusinessDataReader: loads records from the stand-in's entity store, typed by the given
// type (entry and other collection rows by their item types); a design object of a class's type is read from the
// metadata store, whose kind is the type's name.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.EntityStore;
import kd.bos.stub.MetadataStore;

public class BusinessDataReader {
    public static Object read(Object pk, IDataEntityType type, boolean loadReferenceData) {
        return MetadataStore.current().get(type.getName(), String.valueOf(pk));
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = loadSingle(pk, (DynamicObjectType) type);
            if (record != null) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject record = EntityStore.current().get(type.getName(), pk);
        return record == null ? null : typed(record, type);
    }

    private static DynamicObject typed(DynamicObject record, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        copy.values().putAll(record.values());
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty && record.values().get(property.getName()) instanceof DynamicObjectCollection) {
                copy.values().remove(property.getName());
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(property);
                for (DynamicObject row : record.getDynamicObjectCollection(property.getName())) {
                    rows.add(typed(row, (DynamicObjectType) ((ICollectionProperty) property).getItemType()));
                }
            }
        }
        return copy;
    }
}
