// The stand-in's ORM tables: a record of an entity whose metadata is stored (`meta entity`) is also written to the
// entity's tables as its metadata names them (main table and table groups, entries, multi-base-data and
// multi-language tables), so the project's SQL reads what the entity store holds.
package kd.bos.stub;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class EntityTables {
    static void write(DynamicObject record) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(record.getEntityNumber());
        if (type != null) {
            write(type, record, null, null);
        }
    }

    /** Replaces the row's rows in the type's tables, then its collections' rows (keyed to it by parentColumn). */
    private static void write(DynamicObjectType type, DynamicObject row, String parentColumn, Object parentPk) {
        if (row.getPkValue() == null) {
            row.set("id", EntityStore.current().newId());
        }
        Object pk = row.getPkValue();
        String pkColumn = type.getPrimaryKey().getAlias();
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
        tables.put(type.getAlias(), new LinkedHashMap<>(Collections.singletonMap(pkColumn, pk)));
        if (parentColumn != null) {
            tables.get(type.getAlias()).put(parentColumn, parentPk);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty || property == type.getPrimaryKey()) {
                continue;
            }
            String group = property.getTableGroup();
            String table = group == null || group.isEmpty() ? type.getAlias() : type.getAlias() + "_" + group;
            Object value = row.get(property instanceof BasedataProp ? property.getName() + "_id" : property.getName());
            tables.computeIfAbsent(table, t -> new LinkedHashMap<>(Collections.singletonMap(pkColumn, pk)))
                    .put(((DynamicProperty) property).getAlias(), value);
        }
        for (Map.Entry<String, Map<String, Object>> table : tables.entrySet()) {
            DB.execute(route, "DELETE FROM " + table.getKey() + " WHERE " + pkColumn + " = ?", new Object[] {pk});
            String marks = String.join(", ", Collections.nCopies(table.getValue().size(), "?"));
            DB.execute(route, "INSERT INTO " + table.getKey() + " (" + String.join(", ", table.getValue().keySet()) + ") VALUES ("
                    + marks + ")", table.getValue().values().toArray());
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty) {
                DynamicObjectType itemType = (DynamicObjectType) ((ICollectionProperty) property).getItemType();
                DB.execute(route, "DELETE FROM " + itemType.getAlias() + " WHERE " + pkColumn + " = ?", new Object[] {pk});
                List<DynamicObject> rows = property instanceof DynamicLocaleProperty ? List.of(localeRow(itemType, row))
                        : row.getDynamicObjectCollection(property.getName());
                for (DynamicObject itemRow : rows) {
                    write(itemType, itemRow, pkColumn, pk);
                }
            }
        }
    }

    /** The row of the multi-language table: the row's values of the type's fields. */
    private static DynamicObject localeRow(DynamicObjectType type, DynamicObject row) {
        DynamicObject localeRow = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property != type.getPrimaryKey()) {
                localeRow.set(property.getName(), row.get(property.getName()));
            }
        }
        return localeRow;
    }
}
