// Stand-in for the platform's EntryGrid: the grid of an entry of the same key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Selects the row (none when it is below 0). */
    public void selectRows(int row, boolean focus) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }

    /** The user clicks a link in a row. */
    public void clickLink(int row) {
        clickRows(new int[] {row});
        for (HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this));
        }
    }
}
