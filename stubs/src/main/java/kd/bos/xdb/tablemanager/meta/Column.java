// Stand-in for the platform's Column: a table column by name.
package kd.bos.xdb.tablemanager.meta;

public class Column {
    private final String columnName;

    public Column(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }
}
