// Stand-in for the platform's EntryGrid: the grid of an entry of the same key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<Control> items = new ArrayList<>();

    /** The grid's column controls. */
    public List<Control> getItems() {
        return items;
    }

    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A column's look in the browser: nothing on the server changes. */
    public void setColumnProperty(String column, String property, Object value) {
    }

    /** The user clicks the link in a cell: its row becomes the selected one. */
    public void clickHyperLink(String fieldName, int row) {
        selectRows(new int[] {row}, row);
        for (HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** The rows as the client would get them: the cells each row shows without a link. */
    @Override
    public String state() {
        if (packageDataListeners.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder("no link");
        DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        for (int i = 0; i < rows.size(); i++) {
            PackageDataEvent event = new PackageDataEvent(rows.get(i));
            packageDataListeners.forEach(listener -> listener.accept(event));
            out.append(" [").append(i).append("] ").append(event.getNoLinkKey());
        }
        return out.toString();
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** Selects the row (none when it is below 0). */
    public void selectRows(int row, boolean focus) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }
}
