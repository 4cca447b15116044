// Stand-in for the platform's entity item that holds other items: the root entity or an entry, with its table (alias)
// and key column; the root entity also has the entity's operations with their plug-ins.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.metadata.entity.operation.Operation;

public class Entity extends EntityItem<Object> {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private String pk;

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public void setItems(JSONArray json) {
        items.clear();
        if (json != null) {
            for (int i = 0; i < json.size(); i++) {
                items.add(EntityItem.of(json.getJSONObject(i)));
            }
        }
    }

    /** The primary key column. */
    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    private List<Operation> operations = new ArrayList<>();

    public List<Operation> getOperations() {
        return operations;
    }

    public void setOperations(List<Operation> operations) {
        this.operations = operations;
    }
}
