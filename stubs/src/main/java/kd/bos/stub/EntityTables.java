// The stand-in's ORM tables: a record of an entity whose type names its tables (an entity whose metadata is stored with
// `meta entity`, or a platform entity of stub/tables.json) is also kept in them (main table and table groups, entries,
// multi-base-data and multi-language tables), so the project's SQL reads what the entity store holds. A text column
// keeps the value's text, a blank one ' ' (as the project's SQL expects, e.g. `fmasterid = ' '`); a multi-language row
// is in the current language. A reference given by its id becomes the referenced record.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.lang.Lang;

public class EntityTables {
    /** A reference given by its id becomes the referenced record (a record of that id only, when there is none); so too
     *  in entry rows. */
    static void resolveReferences(EntityStore store, DynamicObject record) {
        resolveReferences(store, EntityMetadataCache.getDataEntityType(record.getEntityNumber()), record);
    }

    private static void resolveReferences(EntityStore store, DynamicObjectType type, DynamicObject record) {
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = record.values().get(property.getName());
            if (property instanceof ICollectionProperty && value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    resolveReferences(store, (DynamicObjectType) ((ICollectionProperty) property).getItemType(), row);
                }
            } else if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject) && !value.toString().trim().isEmpty()) {
                String entity = ((BasedataProp) property).getBaseEntityId();
                DynamicObject ref = store.get(entity, value);
                if (ref == null) {
                    ref = new DynamicObject(entity);
                    ref.set("id", value);
                }
                record.set(property.getName(), ref);
            }
        }
    }

    /** Writes the record's rows anew. */
    static void write(DynamicObject record) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(record.getEntityNumber());
        if (type.getPrimaryKey() != null) {
            DBRoute route = DBRoute.of(type.getDBRouteKey());
            delete(route, type, record.getPkValue());
            insert(route, type, record, null, null);
        }
    }

    /** Deletes the rows of the record with this primary key. */
    static void delete(String entityNumber, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type.getPrimaryKey() != null) {
            delete(DBRoute.of(type.getDBRouteKey()), type, pk);
        }
    }

    /** Deletes the row's rows in the type's tables, after those of its collections (keyed to it by its key column). */
    private static void delete(DBRoute route, DynamicObjectType type, Object pk) {
        String pkColumn = type.getPrimaryKey().getAlias();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty) {
                DynamicObjectType itemType = (DynamicObjectType) ((ICollectionProperty) property).getItemType();
                List<Object> itemPks = DB.query(route, "SELECT " + itemType.getPrimaryKey().getAlias() + " FROM " + itemType.getAlias()
                        + " WHERE " + pkColumn + " = ?", new Object[] {value(route, itemType.getAlias(), pkColumn, pk)}, rs -> {
                            List<Object> pks = new ArrayList<>();
                            while (rs.next()) {
                                pks.add(rs.getObject(1));
                            }
                            return pks;
                        });
                for (Object itemPk : itemPks) {
                    delete(route, itemType, itemPk);
                }
            }
        }
        for (String table : tables(type).keySet()) {
            DB.execute(route, "DELETE FROM " + table + " WHERE " + pkColumn + " = ?", new Object[] {value(route, table, pkColumn, pk)});
        }
    }

    /** Inserts the row's rows in the type's tables, then its collections' rows (keyed to it by parentColumn). */
    private static void insert(DBRoute route, DynamicObjectType type, DynamicObject row, String parentColumn, Object parentPk) {
        if (row.getPkValue() == null) {
            row.set("id", EntityStore.current().newId());
        }
        Object pk = row.getPkValue();
        String pkColumn = type.getPrimaryKey().getAlias();
        Map<String, Map<String, Object>> tables = tables(type);
        for (Map.Entry<String, Map<String, Object>> table : tables.entrySet()) {
            table.getValue().put(pkColumn, pk);
            if (parentColumn != null && table.getKey().equals(type.getAlias())) {
                table.getValue().put(parentColumn, parentPk);
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            String column = ((DynamicProperty) property).getAlias();
            if (!(property instanceof ICollectionProperty) && property != type.getPrimaryKey() && column != null) {
                Object value = row.get(property instanceof BasedataProp ? property.getName() + "_id" : property.getName());
                tables.get(table(type, property)).put(column, value);
            }
        }
        for (Map.Entry<String, Map<String, Object>> table : tables.entrySet()) {
            List<Object> values = new ArrayList<>();
            Set<String> text = textColumns(route, table.getKey());
            table.getValue().forEach((column, value) -> values.add(value(text, column, value)));
            DB.execute(route, "INSERT INTO " + table.getKey() + " (" + String.join(", ", table.getValue().keySet()) + ") VALUES ("
                    + "?, ".repeat(values.size() - 1) + "?)", values.toArray());
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty) {
                DynamicObjectType itemType = (DynamicObjectType) ((ICollectionProperty) property).getItemType();
                List<DynamicObject> rows = property instanceof DynamicLocaleProperty ? List.of(localeRow(itemType, row))
                        : row.getDynamicObjectCollection(property.getName());
                for (DynamicObject itemRow : rows) {
                    insert(route, itemType, itemRow, pkColumn, pk);
                }
            }
        }
    }

    /** The type's tables, each with no columns yet: its own and one a table group of its properties. */
    private static Map<String, Map<String, Object>> tables(DynamicObjectType type) {
        Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
        tables.put(type.getAlias(), new LinkedHashMap<>());
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof ICollectionProperty)) {
                tables.putIfAbsent(table(type, property), new LinkedHashMap<>());
            }
        }
        return tables;
    }

    private static String table(DynamicObjectType type, IDataEntityProperty property) {
        String group = property.getTableGroup();
        return group == null || group.isEmpty() ? type.getAlias() : type.getAlias() + "_" + group;
    }

    /** The row of the multi-language table: the row's values of the type's fields, in the current language. */
    private static DynamicObject localeRow(DynamicObjectType type, DynamicObject row) {
        DynamicObject localeRow = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property != type.getPrimaryKey()) {
                localeRow.set(property.getName(), "localeid".equals(property.getName()) ? Lang.get().toString() : row.get(property.getName()));
            }
        }
        return localeRow;
    }

    /** The table's text columns, their names in capitals. */
    private static Set<String> textColumns(DBRoute route, String table) {
        Set<String> text = new HashSet<>();
        for (FieldInfo field : DB.getFieldInfo(route, table)) {
            if (field.getDataType().contains("char") || field.getDataType().contains("clob")) {
                text.add(field.getFieldName().toUpperCase(Locale.ENGLISH));
            }
        }
        return text;
    }

    private static Object value(DBRoute route, String table, String column, Object value) {
        return value(textColumns(route, table), column, value);
    }

    /** The value as its column keeps it: a reference by its key; in a text column its text, a blank one ' '. */
    private static Object value(Set<String> textColumns, String column, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (!textColumns.contains(column.toUpperCase(Locale.ENGLISH))) {
            return value;
        }
        return value == null || value.toString().trim().isEmpty() ? " " : value.toString();
    }
}
