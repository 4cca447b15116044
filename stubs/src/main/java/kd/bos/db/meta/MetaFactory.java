// Stand-in for the platform's MetaFactory: the table metadata reader of a database kind; here the one stand-in database's.
package kd.bos.db.meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.xdb.tablemanager.meta.Column;

public class MetaFactory {
    public static MetaFactory getMeta(DBType dbType) {
        return new MetaFactory();
    }

    public List<Column> queryColumns(DBRoute route, String table) {
        List<Column> columns = new ArrayList<>();
        for (FieldInfo field : DB.getFieldInfo(route, table)) {
            columns.add(new Column(field.getFieldName()));
        }
        return columns;
    }
}
