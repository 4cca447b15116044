// Stand-in for the platform's DcxmlSerializer: writes an object as its JSON text (which need only round-trip in this
// stand-in); reads such a text, or an XML document, into the object its binder names.
package kd.bos.dataentity.serialization;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import kd.bos.exception.KDBizException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class DcxmlSerializer {
    private final DcBinder binder;
    private boolean ignorePk;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean ignorePk) {
        this.ignorePk = ignorePk;
    }

    public Object deserializeFromString(String text, Object base) {
        if (!text.trim().startsWith("<")) {
            return JSON.parseObject(text, binder.getType());
        }
        try {
            return binder.read(DocumentHelper.parseText(text).getRootElement(), ignorePk);
        } catch (DocumentException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public DcBinder getBinder() {
        return binder;
    }

    /** The text is always indented. */
    public void setIndent(boolean indent) {
    }

    public void setNewlines(boolean newlines) {
    }

    public String serializeToString(Object value, Object base) {
        return JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.MapSortField);
    }
}
