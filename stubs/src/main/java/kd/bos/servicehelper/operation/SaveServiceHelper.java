// Stand-in for the platform's SaveServiceHelper: writes records to the stand-in's entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            EntityStore.current().save(record);
        }
        return records;
    }
}
