// Stand-in for the platform's ListFilterParameter: the filters a list applies (each one set is added).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> filters = new ArrayList<>();

    public void setFilter(QFilter filter) {
        filters.add(filter);
    }
}
