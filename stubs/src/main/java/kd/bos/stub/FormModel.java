// The stand-in's form model: the form's data as one DynamicObject, its entries as collections in it. A change fires
// propertyChanged on the form's plug-ins, unless between beginInit and endInit.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObject data;
    private final Map<String, String> fieldEntries = new HashMap<>();
    private final Map<String, JSONObject> entryFields = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    FormModel(FormView view, JSONObject layout) {
        this.view = view;
        this.data = new DynamicObject(layout.getString("entity"));
        JSONObject fields = layout.getJSONObject("fields");
        if (fields != null) {
            data.values().putAll(fields);
        }
        JSONObject entries = layout.getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                JSONObject defaults = entries.getJSONObject(entryKey);
                entryFields.put(entryKey, defaults);
                data.getDynamicObjectCollection(entryKey);
                for (String field : defaults.keySet()) {
                    fieldEntries.put(field, entryKey);
                }
            }
        }
    }

    public Object getValue(String key) {
        String entryKey = fieldEntries.get(key);
        return entryKey == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entryKey));
    }

    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(fieldEntries.get(key));
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    public void setValue(String key, Object value) {
        String entryKey = fieldEntries.get(key);
        if (entryKey != null) {
            setValue(key, value, getEntryCurrentRowIndex(entryKey));
            return;
        }
        Object old = data.get(key);
        value = basedata(key, value);
        data.set(key, value);
        changed(key, data, -1, old, value);
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject rowData = data.getDynamicObjectCollection(fieldEntries.get(key)).get(row);
        Object old = rowData.get(key);
        rowData.set(key, value);
        changed(key, rowData, row, old, value);
    }

    private void changed(String key, DynamicObject entity, int row, Object old, Object value) {
        if (initDepth > 0 || Objects.equals(old, value)) {
            return;
        }
        dataChanged = true;
        IDataEntityProperty property = () -> key;
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(row, entity, old, value)});
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.propertyChanged(args);
        }
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObject row = getEntryEntity(entryKey).addNew();
        JSONObject defaults = entryFields.get(entryKey);
        if (defaults != null) {
            row.values().putAll(defaults);
        }
        return getEntryRowCount(entryKey) - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    /** The user selects a row of an entry grid. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    private boolean dataChanged;

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    /** A basedata field (layout "basedata": field -> entity) given a pk holds that record of the entity store. */
    private Object basedata(String key, Object value) {
        JSONObject basedata = view.layout().getJSONObject("basedata");
        if (basedata == null || !basedata.containsKey(key) || value == null || value instanceof DynamicObject) {
            return value;
        }
        return "".equals(value) ? null : EntityStore.current().get(basedata.getString(key), value);
    }
}
