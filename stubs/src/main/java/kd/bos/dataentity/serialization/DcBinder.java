// Stand-in for the platform's DcBinder: tells a DcxmlSerializer what a text stands for: the class it becomes, or how a
// document's root element is read.
package kd.bos.dataentity.serialization;

import java.util.function.BiFunction;

import org.dom4j.Element;

import com.alibaba.fastjson.JSONObject;

public class DcBinder {
    private final BiFunction<Element, Boolean, Object> reader;
    private final Class<?> type;

    public DcBinder() {
        this((BiFunction<Element, Boolean, Object>) null);
    }

    public DcBinder(BiFunction<Element, Boolean, Object> reader) {
        this.reader = reader;
        this.type = null;
    }

    public DcBinder(Class<?> type) {
        this.reader = null;
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }

    /** The object the root element stands for: as the reader reads it, else the class with the root's children as its
     *  properties; collection rows lose their pk when ignorePk is set. */
    Object read(Element root, boolean ignorePk) {
        if (reader != null) {
            return reader.apply(root, ignorePk);
        }
        JSONObject properties = new JSONObject(true);
        for (Element property : root.elements()) {
            properties.put(property.getName(), property.getText());
        }
        return properties.toJavaObject(type);
    }
    private String lcId;

    public void setLCId(String lcId) {
        this.lcId = lcId;
    }
}
