// The platform tables the entity store keeps in step with its records (stub/tables.json: entity -> table, property ->
// column, name -> its locale table), so the project's SQL reads what its ORM calls wrote. A blank value is kept as ' ',
// as the project's SQL expects (e.g. `fmasterid = ' '`). References named there are kept as the referenced record.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;

public class Tables {
    private static final JSONObject MAPPING = load();

    private static JSONObject load() {
        try (InputStream in = Tables.class.getResourceAsStream("/stub/tables.json")) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A reference given by its id becomes the referenced record (a record of that id only, when there is none). */
    static void resolveReferences(EntityStore store, DynamicObject record) {
        JSONObject entity = MAPPING.getJSONObject(record.getEntityNumber());
        JSONObject refs = entity == null ? null : entity.getJSONObject("refs");
        if (refs == null) {
            return;
        }
        for (String property : refs.keySet()) {
            Object value = record.values().get(property);
            if (value != null && !(value instanceof DynamicObject) && !"".equals(value.toString().trim())) {
                DynamicObject ref = store.get(refs.getString(property), value);
                if (ref == null) {
                    ref = new DynamicObject(refs.getString(property));
                    ref.set("id", value);
                }
                record.set(property, ref);
            }
        }
    }

    /** Writes the record's row (and its locale row) anew. */
    static void write(DynamicObject record) {
        JSONObject entity = MAPPING.getJSONObject(record.getEntityNumber());
        if (entity == null || entity.getString("table") == null) {
            return;
        }
        delete(record.getEntityNumber(), record.getPkValue());
        insert(entity.getString("table"), entity.getJSONObject("columns"), record, null);
        JSONObject locale = entity.getJSONObject("locale");
        if (locale != null) {
            insert(locale.getString("table"), locale.getJSONObject("columns"), record, entity.getJSONObject("columns").getString("id"));
        }
    }

    /** Deletes the rows of the record with this primary key. */
    static void delete(String entityNumber, Object pk) {
        JSONObject entity = MAPPING.getJSONObject(entityNumber);
        if (entity == null || entity.getString("table") == null) {
            return;
        }
        String idColumn = entity.getJSONObject("columns").getString("id");
        execute("DELETE FROM " + entity.getString("table") + " WHERE " + idColumn + " = ?", List.of(pk.toString()));
        JSONObject locale = entity.getJSONObject("locale");
        if (locale != null) {
            execute("DELETE FROM " + locale.getString("table") + " WHERE " + idColumn + " = ?", List.of(pk.toString()));
        }
    }

    private static void insert(String table, JSONObject columns, DynamicObject record, String localeIdColumn) {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (localeIdColumn != null) {
            names.add("fpkid");
            values.add(record.getPkValue() + "_" + Lang.get());
            names.add(localeIdColumn);
            values.add(record.getPkValue().toString());
            names.add("flocaleid");
            values.add(Lang.get().toString());
        }
        for (Map.Entry<String, Object> column : columns.entrySet()) {
            Object value = record.get(column.getKey());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            names.add(column.getValue().toString());
            values.add(value == null || value.toString().trim().isEmpty() ? " " : value.toString());
        }
        execute("INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + "?, ".repeat(names.size() - 1) + "?)", values);
    }

    private static void execute(String sql, List<Object> values) {
        try (PreparedStatement ps = Host.current().database().connection().prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
