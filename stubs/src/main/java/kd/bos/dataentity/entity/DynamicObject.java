// Stand-in for the platform's DynamicObject: a schema-free record kept in a map. `x_id` reads the pk of reference x;
// a dotted path such as `creater.name` walks references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final String entityNumber;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<String, Object> values() {
        return values;
    }

    /**
     * An unknown key gives null here, whereas the platform's DynamicObject, bound to its type's
     * properties, throws for a property the type does not define.
     */
    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object ref = get(key.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
        }
        if (!values.containsKey(key) && key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return values.get(key);
    }

    /**
     * Any key is stored here, even one no type defines, whereas the platform's DynamicObject
     * refuses to set a property its type lacks.
     */
    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : (value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString()));
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String key) {
        Object value = get(key);
        return value instanceof String || value instanceof Number ? com.alibaba.fastjson.util.TypeUtils.castToDate(value) : (Date) value;
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = values.get(key);
        if (value == null) {
            value = new DynamicObjectCollection(key);
            values.put(key, value);
        }
        return (DynamicObjectCollection) value;
    }

    public LocaleString getLocaleString(String key) {
        Object value = get(key);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    @Override
    public String toString() {
        return entityNumber + values;
    }

    /** The value of the index-th property: the id first, then the others in the order they were set; null past the last. */
    public Object get(int index) {
        java.util.List<Object> ordered = new java.util.ArrayList<>();
        ordered.add(getPkValue());
        values.forEach((k, v) -> {
            if (!"id".equals(k)) {
                ordered.add(v);
            }
        });
        return index < ordered.size() ? ordered.get(index) : null;
    }

    public DynamicObject() {
        this((String) null);
    }

    private DynamicObjectType type;

    public DynamicObject(DynamicObjectType type) {
        this(type.getName());
        this.type = type;
    }

    /** The record's type; null for a record read schema-free from the store. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The rows of a collection property, typed by its item type. */
    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        DynamicObjectCollection rows = getDynamicObjectCollection(property.getName());
        if (rows.getDynamicObjectType() == null && property instanceof ICollectionProperty) {
            rows.setDynamicObjectType((DynamicObjectType) ((ICollectionProperty) property).getItemType());
        }
        return rows;
    }
}
