// Stand-in for the platform's BizCustomList: a list drawn by the client; a click on an action of one of its items
// reaches the listeners as an item click (operation key = the action, item key = the item's arguments).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class BizCustomList extends Control {
    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addCustomListListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /** The user clicks an action on an item of the list. */
    public void clickItem(String operationKey, String itemKey) {
        for (ItemClickListener listener : listeners) {
            listener.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
    }
}
