// Stand-in for the platform's DeleteServiceHelper: deletes records from the stand-in's entity store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.current().delete(entity, filters);
    }

    public static int delete(IDataEntityType type, Object[] ids) {
        return EntityStore.current().delete(type.getName(), new QFilter("id", "in", ids).toArray());
    }
}
