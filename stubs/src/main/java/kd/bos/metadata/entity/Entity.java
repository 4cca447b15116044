// Stand-in for the platform's entity item that holds other items: the root entity or an entry, with its table and key column.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

public class Entity extends EntityItem<Object> {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private String pk;
    private String tableAlias;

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

    @Override
    public String getAlias() {
        return tableAlias == null ? super.getAlias() : tableAlias;
    }

    public void setAlias(String alias) {
        this.tableAlias = alias;
    }
}
