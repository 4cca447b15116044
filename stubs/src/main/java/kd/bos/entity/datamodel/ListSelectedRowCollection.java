// Stand-in for the platform's ListSelectedRowCollection: the rows a list form returns.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
