// The stand-in's own machinery: the INSERT statement that recreates a stored record in a table.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class Scripts {
    public static String insert(String table, DynamicObject record) {
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : record.values().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            value = value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
            columns.add(entry.getKey());
            values.add(value == null ? "NULL" : value instanceof Number ? value.toString() : "'" + value.toString().replace("'", "''") + "'");
        }
        return "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", values) + ");";
    }
}
