// Stand-in for the platform's ListSelectedRowCollection: the rows chosen in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    /** The rows' keys: their places in the list. */
    public int[] getRowKeys() {
        int[] keys = new int[size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = i;
        }
        return keys;
    }
}
