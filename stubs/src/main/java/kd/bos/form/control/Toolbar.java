// Stand-in for the platform's Toolbar: its items' clicks go to the item click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The user clicks an item of this toolbar. */
    public void clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener listener : itemClickListeners) {
            listener.beforeItemClick(before);
        }
        if (!before.isCancel()) {
            for (ItemClickListener listener : itemClickListeners) {
                listener.itemClick(new ItemClickEvent(this, itemKey));
            }
        }
    }
}
