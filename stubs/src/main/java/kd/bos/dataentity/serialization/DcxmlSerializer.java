// Stand-in for the platform's DcxmlSerializer: an object's text is its JSON here, which need only round-trip in the stand-in.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class DcxmlSerializer {
    private final DcBinder binder;
    private boolean indent;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public DcBinder getBinder() {
        return binder;
    }

    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    public void setNewlines(boolean newlines) {
    }

    public String serializeToString(Object value, Object base) {
        return indent ? JSON.toJSONString(value, SerializerFeature.PrettyFormat) : JSON.toJSONString(value);
    }
}
