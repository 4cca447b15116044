// Stand-in for the platform's EntityMetadata: an entity's design metadata as stored by the runner's `meta entity`:
// {"id", "key", "name", "type": "bill"|"basedata", "dbRoute", "alias": main table, "pk": key column, "items": [...]}.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    private final Entity rootEntity = new Entity();
    private String id;
    private String key;
    private LocaleString name;
    private String type;
    private String dbRoute;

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
        rootEntity.setKey(key);
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public Entity getRootEntity() {
        return rootEntity;
    }

    public void setAlias(String alias) {
        rootEntity.setAlias(alias);
    }

    public void setPk(String pk) {
        rootEntity.setPk(pk);
    }

    public void setItems(JSONArray items) {
        rootEntity.setItems(items);
    }

    /** The entity's number is its key. */
    public String getNumber() {
        return key;
    }
}
