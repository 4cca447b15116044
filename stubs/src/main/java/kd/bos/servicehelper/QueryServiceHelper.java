// Stand-in for the platform's QueryServiceHelper: flat rows of the asked fields (dotted paths walk references) from the
// stand-in's entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.algo.DataSet;

public class QueryServiceHelper {
    public static boolean exists(String entity, Object pk) {
        return EntityStore.current().get(entity, pk) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.current().find(entity, filters, null).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (DynamicObject record : EntityStore.current().find(entity, filters, orderBy)) {
            rows.add(row(entity, fields, record));
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = EntityStore.current().find(entity, filters, null);
        return found.isEmpty() ? null : row(entity, fields, found.get(0));
    }

    private static DynamicObject row(String entity, String fields, DynamicObject record) {
        DynamicObject row = new DynamicObject(entity);
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+(?:as\\s+)?");
            Object value = record.get(parts[0]);
            row.set(parts.length > 1 ? parts[1] : parts[0], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return row;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, fields, filters, orderBy)) {
            rows.add(new LinkedHashMap<>(row.values()));
        }
        return new DataSet(rows);
    }
}
