// Stand-in for the platform's EntryGrid: the grid of an entry of the same key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class EntryGrid extends AbstractGrid {
    private final List<Control> items = new ArrayList<>();

    /** The grid's column controls. */
    public List<Control> getItems() {
        return items;
    }
}
