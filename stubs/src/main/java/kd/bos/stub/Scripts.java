// The stand-in's own machinery: the INSERT statement that recreates a stored record in its entity's table (the
// entity's table mapping: its table, a column a property; rows of collections are left out).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class Scripts {
    public static String insert(String entityNumber, DynamicObject record) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty) {
                continue;
            }
            Object value = record.get(property.getName());
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            value = value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
            columns.add(property.getAlias());
            values.add(value == null ? "NULL" : value instanceof Number ? value.toString() : "'" + value.toString().replace("'", "''") + "'");
        }
        return "INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", values) + ");";
    }
}
