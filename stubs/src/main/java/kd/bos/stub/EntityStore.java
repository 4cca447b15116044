// The stand-in's entity store (the ORM's part): records by entity number, each a DynamicObject. Saving gives a new
// record an id; reads hand out copies, so only a save changes what is kept.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class EntityStore {
    private final Map<String, Map<String, DynamicObject>> records = new LinkedHashMap<>();
    private long nextId = 100000;

    public static EntityStore current() {
        return Host.current().store();
    }

    public long newId() {
        return ++nextId;
    }

    public DynamicObject save(DynamicObject record) {
        Object id = record.getPkValue();
        if (id == null || "".equals(id) || Long.valueOf(0).equals(id) || "0".equals(id.toString())) {
            record.set("id", newId());
        }
        EntityTables.resolveReferences(this, record);
        EntityTables.write(record);
        records.computeIfAbsent(record.getEntityNumber(), k -> new LinkedHashMap<>()).put(record.getPkValue().toString(), copy(record));
        return record;
    }

    public DynamicObject get(String entity, Object pk) {
        DynamicObject record = pk == null ? null : records.getOrDefault(entity, Map.of()).get(pk.toString());
        return record == null ? null : copy(record);
    }

    public List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : records.getOrDefault(entity, Map.of()).values()) {
            if (matches(record, filters)) {
                found.add(copy(record));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(order(orderBy));
        }
        return found;
    }

    public int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : find(entity, filters, null)) {
            records.get(entity).remove(record.getPkValue().toString());
            EntityTables.delete(entity, record.getPkValue());
            count++;
        }
        return count;
    }

    /** What puts the records back as they are now (a transaction's rollback). */
    public Runnable snapshot() {
        return snapshot(records);
    }

    /** What puts these maps by kind and id back as they are now. */
    static <V> Runnable snapshot(Map<String, Map<String, V>> byKind) {
        Map<String, Map<String, V>> kept = new LinkedHashMap<>();
        byKind.forEach((kind, byId) -> kept.put(kind, new LinkedHashMap<>(byId)));
        return () -> {
            byKind.clear();
            byKind.putAll(kept);
        };
    }

    static boolean matches(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.trim().split("\\s*,\\s*")) {
            String[] words = part.split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        return comparator;
    }

    /** Compares two values: numbers by their value, anything else by its text; null first. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    /** A deep copy of a record and its entry rows; references stay shared. */
    public static DynamicObject copy(DynamicObject record) {
        DynamicObject copy = new DynamicObject(record.getEntityNumber());
        for (Map.Entry<String, Object> entry : record.values().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row));
                }
            } else {
                copy.set(entry.getKey(), value);
            }
        }
        return copy;
    }
}
