// Stand-in for the platform's AbstractGrid: a grid with selected rows and row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows;
        entryState.focusRow = focusRow;
    }

    /** The user selects these rows; the last one is clicked. */
    public void clickRows(int[] rows) {
        selectRows = rows;
        entryState.focusRow = rows[rows.length - 1];
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new RowClickEvent(this, rows[rows.length - 1]));
        }
    }

    public EntryState getEntryState() {
        return entryState;
    }

    private final EntryState entryState = new EntryState();

    /** Stand-in for the platform's grid entry state: the selected rows and the focused row, -1 when it names no row of the entry. */
    public class EntryState {
        private int focusRow = -1;

        public int[] getSelectedRows() {
            return selectRows;
        }

        public int getFocusRow() {
            return focusRow < view.getModel().getEntryRowCount(key) ? focusRow : -1;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }

    /** The user double-clicks these rows (they become the selected ones). */
    public void doubleClickRows(int[] rows) {
        selectRows = rows;
        entryState.focusRow = rows[rows.length - 1];
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowDoubleClick(new RowClickEvent(this, rows[rows.length - 1]));
        }
    }
}
