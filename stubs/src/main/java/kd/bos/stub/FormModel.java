// The stand-in's form model: the form's data as one DynamicObject, its entries as collections in it. A change fires
// propertyChanged on the form's plug-ins, unless between beginInit and endInit.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.lang.Lang;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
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
        value = localeValue(key, value);
        value = reference(key, value);
        Object old = data.get(key);
        data.set(key, value);
        changed(key, data, -1, old, value);
    }

    public void setValue(String key, Object value, int row) {
        value = reference(((DynamicObjectType) ((ICollectionProperty) getDataEntityType().getProperty(fieldEntries.get(key))).getItemType())
                .getProperty(key), value);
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
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(row, entity, value)});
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

    private MainEntityType type;

    /** The form's entity type: from its layout (fields, "basedata" fields as references, entries) unless a plug-in replaced it. */
    public MainEntityType getDataEntityType() {
        if (type == null) {
            type = layoutType(view.layout(), view.getFormShowParameter().getFormId());
        }
        return type;
    }

    /** The stand-in sets the type the form's plug-ins settled on: entry rows are typed by it and their fields found by it. */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty) {
                data.getDynamicObjectCollection(property);
                DynamicObjectType itemType = (DynamicObjectType) ((ICollectionProperty) property).getItemType();
                for (IDataEntityProperty field : itemType.getProperties()) {
                    if (field != itemType.getPrimaryKey()) {
                        fieldEntries.putIfAbsent(field.getName(), property.getName());
                    }
                }
            }
        }
    }

    /** The data a plug-in handed the form replaces its own. */
    public void setDataEntity(DynamicObject dataEntity) {
        data.values().clear();
        data.values().putAll(dataEntity.values());
        setDataEntityType(getDataEntityType());
    }

    /** Variables for the platform's own model events, which the stand-in does not raise. */
    public void putContextVariable(String key, Object value) {
    }

    /** The stand-in loads a form's data when it opens. */
    public boolean isDataLoaded() {
        return true;
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        TreeSet<Integer> descending = new TreeSet<>((a, b) -> b - a);
        for (int row : rows) {
            descending.add(row);
        }
        for (int row : descending) {
            if (row >= 0 && row < entry.size()) {
                entry.remove(row);
            }
        }
        currentRows.remove(entryKey);
        Control grid = view.getControl(entryKey);
        if (grid instanceof AbstractGrid) {
            ((AbstractGrid) grid).selectRows(new int[0], -1);
        }
    }

    /** A reference field's value: the referenced record, loaded by the pk given (blank: none). */
    private Object reference(String key, Object value) {
        return reference(getDataEntityType().getProperty(key), value);
    }

    private Object reference(IDataEntityProperty property, Object value) {
        if (!(property instanceof BasedataProp) || value instanceof DynamicObject) {
            return value;
        }
        return StringUtils.isBlank(value) ? null
                : BusinessDataReader.loadSingle(value, (DynamicObjectType) ((BasedataProp) property).getComplexType());
    }

    private static MainEntityType layoutType(JSONObject layout, String formId) {
        MainEntityType type = new MainEntityType();
        type.setName(layout.getString("entity") == null ? formId : layout.getString("entity"));
        JSONObject basedata = layout.getJSONObject("basedata") == null ? new JSONObject() : layout.getJSONObject("basedata");
        JSONObject fields = layout.getJSONObject("fields") == null ? new JSONObject() : layout.getJSONObject("fields");
        for (String key : fields.keySet()) {
            DynamicProperty property = basedata.containsKey(key) ? new BasedataProp() : new TextProp();
            property.setName(key);
            if (property instanceof BasedataProp) {
                ((BasedataProp) property).setBaseEntityId(basedata.getString(key));
            }
            type.addProperty(property);
        }
        JSONObject entries = layout.getJSONObject("entries") == null ? new JSONObject() : layout.getJSONObject("entries");
        for (String entryKey : entries.keySet()) {
            EntryType entryType = new EntryType();
            entryType.setName(entryKey);
            TextProp pk = new TextProp();
            pk.setName("id");
            entryType.setPrimaryKey(pk);
            for (String key : entries.getJSONObject(entryKey).keySet()) {
                DynamicProperty property = basedata.containsKey(key) ? new BasedataProp() : new TextProp();
                property.setName(key);
                if (property instanceof BasedataProp) {
                    ((BasedataProp) property).setBaseEntityId(basedata.getString(key));
                }
                entryType.addProperty(property);
            }
            type.addProperty(new DynamicCollectionProperty(entryKey, entryType));
        }
        return type;
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    private boolean dataChanged;

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    /** New data: the field the layout names as "creator" holds the current user's bos_user record (one of the user the
     *  runner's `user` command named, if none is stored). */
    void fillCreator() {
        String field = view.layout().getString("creator");
        if (field != null) {
            RequestContext context = RequestContext.get();
            DynamicObject user = EntityStore.current().get("bos_user", context.getCurrUserId());
            if (user == null) {
                user = new DynamicObject("bos_user");
                user.set("id", context.getCurrUserId());
                user.set("masterid", context.getCurrUserId());
                user.set("name", context.getUserName());
            }
            data.set(field, user);
        }
    }

    /** A multi-language field (layout "multilang") given a text, or texts by language, holds an OrmLocaleValue. */
    private Object localeValue(String key, Object value) {
        JSONArray multilang = view.layout().getJSONArray("multilang");
        if (multilang == null || !multilang.contains(key) || value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue locale = new OrmLocaleValue();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((lang, text) -> locale.put(String.valueOf(lang), text == null ? null : text.toString()));
        } else {
            locale.put(Lang.get().name(), value.toString());
        }
        return locale;
    }
}
