// Stand-in for the platform's EntityMetadata: an entity's design metadata as stored by the runner's `meta entity`:
// {"id", "key", "name", "type": "bill"|"basedata", "dbRoute", "alias": main table, "pk": key column, "items": [...],
// "operations": [{"plugins": [{"className"}]}]}. Items are nested (an entry holds its "items") or in one list, each
// naming its "parentId" (an item of type "entity" is the root entity itself). It keeps the errors a build of it found.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.exception.ErrorInfo;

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

    public void setItems(JSONArray json) {
        rootEntity.setItems(null);
        Map<String, Entity> entities = new HashMap<>();
        for (int i = 0; i < json.size(); i++) {
            EntityItem<?> item = EntityItem.of(json.getJSONObject(i));
            if ("entity".equals(item.getType())) {
                rootEntity.setId(item.getId());
                rootEntity.setKey(item.getKey());
                rootEntity.setName(item.getName());
                entities.put(rootEntity.getId(), rootEntity);
                continue;
            }
            entities.getOrDefault(item.getParentId(), rootEntity).getItems().add(item);
            if (item instanceof Entity) {
                entities.put(item.getId(), (Entity) item);
            }
        }
    }

    /** Every item: the root entity first, then each entity's items, depth first. */
    public List<EntityItem<?>> getItems() {
        List<EntityItem<?>> all = new ArrayList<>();
        all.add(rootEntity);
        collect(rootEntity, all);
        return all;
    }

    private static void collect(Entity entity, List<EntityItem<?>> all) {
        for (EntityItem<?> item : entity.getItems()) {
            all.add(item);
            if (item instanceof Entity) {
                collect((Entity) item, all);
            }
        }
    }

    /** The stand-in's items carry their ids and parent ids as given: nothing to index. */
    public void createIndex() {
    }

    private final List<ErrorInfo> buildErrors = new ArrayList<>();

    public List<ErrorInfo> getBuildErrors() {
        return buildErrors;
    }

    public void setOperations(List<Operation> operations) {
        rootEntity.setOperations(operations);
    }

    /** The entity's number is its key. */
    public String getNumber() {
        return key;
    }
}
