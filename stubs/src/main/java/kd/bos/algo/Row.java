// Stand-in for the platform's Row: one row of a DataSet, its values by field name.
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    /** A date, converted from a text or a number as DynamicObject.getDate does. */
    public Date getDate(String field) {
        Object value = values.get(field);
        return value instanceof String || value instanceof Number ? com.alibaba.fastjson.util.TypeUtils.castToDate(value) : (Date) value;
    }
}
