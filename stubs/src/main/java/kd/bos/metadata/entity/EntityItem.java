// Stand-in for the platform's EntityItem: one item (field or entry) of an entity's design metadata. Besides id, key and
// name it keeps what the stand-in builds the runtime type from: the kind ("text", "basedata", "itemclass",
// "mulbasedata", "multilang"), the column (alias), table group, base entity, type property and the multi-base-data table.
// T: the runtime property kind the item stands for.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class EntityItem<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String type;
    private String alias;
    private String tableGroup;
    private String baseEntity;
    private String typeProp;
    private String table;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getAlias() {
        return alias;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    public String getTypeProp() {
        return typeProp;
    }

    public String getTable() {
        return table;
    }

    /** An item from its JSON: "entry" and "treeentry" items are entries with items of their own; the id defaults to the key. */
    static EntityItem<?> of(JSONObject json) {
        String kind = json.getString("type");
        EntityItem<?> item = "entry".equals(kind) ? new EntryEntity() : "treeentry".equals(kind) ? new TreeEntryEntity() : new EntityItem<>();
        item.key = json.getString("key");
        item.id = json.containsKey("id") ? json.getString("id") : item.key;
        item.name = new LocaleString(json.getString("name"));
        item.type = kind;
        item.alias = json.getString("alias");
        item.tableGroup = json.getString("tableGroup");
        item.baseEntity = json.getString("baseEntity");
        item.typeProp = json.getString("typeProp");
        item.table = json.getString("table");
        if (item instanceof Entity) {
            ((Entity) item).setPk(json.getString("pk"));
            ((Entity) item).setItems(json.getJSONArray("items"));
        }
        return item;
    }
}
