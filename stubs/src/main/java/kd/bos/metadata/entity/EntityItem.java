// Stand-in for the platform's EntityItem: one item (the entity, an entry, a field) of an entity's design metadata. Its
// JSON's "type" names its class (see MetadataStore: "entry", "treeentry", "qty", "basedata", ...; any other kind is a
// plain field). Besides id (the key when none is given), key, name and the id of its parent it keeps what the stand-in
// builds the runtime type from: the kind ("text", "basedata", "itemclass", "mulbasedata", "multilang" ...), the column
// (alias), table group and the multi-base-data table. T: the runtime property kind the item stands for.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.MetadataStore;

public class EntityItem<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private String type;
    private String alias;
    private String tableGroup;
    private String table;

    public String getId() {
        return id == null ? key : id;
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

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    /** An item from its JSON, of the class its "type" names; entries read their own "items". */
    static EntityItem<?> of(JSONObject json) {
        return MetadataStore.parse(json.toJSONString(), EntityItem.class);
    }
}
