// Stand-in for the platform's ComboEdit: a drop-down field with its items.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String state() {
        List<String> items = new ArrayList<>();
        for (ComboItem item : comboItems) {
            items.add(item.getValue() + "=" + item.getCaption());
        }
        return "items " + items;
    }
}
