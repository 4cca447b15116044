// Stand-in for the platform's EntryAp: an entry grid's layout. The stand-in's runtime build is plain: the grid's
// client metadata lists its columns, the runtime control holds one text control per column.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;

public class EntryAp {
    private String key;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntryFieldAp item : items) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("id", item.getId());
            column.put("key", item.getKey());
            column.put("caption", item.getName() == null ? null : item.getName().toString());
            columns.add(column);
        }
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("columns", columns);
        return control;
    }

    public Control buildRuntimeControl() {
        Container grid = new Container();
        grid.setKey(key);
        for (EntryFieldAp item : items) {
            TextEdit edit = new TextEdit();
            edit.setKey(item.getKey());
            grid.getItems().add(edit);
        }
        return grid;
    }
}
