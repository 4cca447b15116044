// Stand-in for the platform's BusinessDataWriter: writes objects' properties into the records of the type's entity
// that have their ids, in the stand-in's entity store.
package kd.bos.data;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.EntityStore;

public class BusinessDataWriter {
    public static void save(DynamicObjectType type, Object[] objects) {
        EntityStore store = EntityStore.current();
        for (Object object : objects) {
            JSONObject values = (JSONObject) JSON.toJSON(object);
            DynamicObject record = store.get(type.getName(), values.get("id"));
            if (record == null) {
                record = new DynamicObject(type.getName());
            }
            for (Map.Entry<String, Object> value : values.entrySet()) {
                record.set(value.getKey(), value.getValue());
            }
            store.save(record);
        }
    }
}
