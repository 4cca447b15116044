// Stand-in for the platform's ListSelectedRowCollection: the rows a list form returns.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public ListSelectedRowCollection() {
    }

    /** The rows picked, by primary key. */
    public ListSelectedRowCollection(Collection<?> primaryKeyValues) {
        for (Object primaryKeyValue : primaryKeyValues) {
            add(new ListSelectedRow(primaryKeyValue, null));
        }
    }

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
