// Stand-in for the platform's ListSelectedRowCollection: the rows picked in a list, by primary key.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<Object> {
    public ListSelectedRowCollection(Collection<?> primaryKeyValues) {
        super(primaryKeyValues);
    }

    public Object[] getPrimaryKeyValues() {
        return toArray();
    }
}
