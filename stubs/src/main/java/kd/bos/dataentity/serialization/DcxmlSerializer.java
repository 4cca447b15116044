// Stand-in for the platform's DcxmlSerializer: the text is the object's JSON, which need only round-trip in this stand-in.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class DcxmlSerializer {
    private final DcBinder binder;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean ignore) {
    }

    public Object deserializeFromString(String text, Object base) {
        return JSON.parseObject(text, binder.getType());
    }

    public String serializeToString(Object value, Object base) {
        return JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.MapSortField);
    }
}
