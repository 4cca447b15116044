// Stand-in for the platform's DcBinder: tells a DcxmlSerializer what a document's root element becomes.
package kd.bos.dataentity.serialization;

import java.util.function.BiFunction;

import org.dom4j.Element;

public class DcBinder {
    private final BiFunction<Element, Boolean, Object> reader;

    public DcBinder() {
        this(null);
    }

    public DcBinder(BiFunction<Element, Boolean, Object> reader) {
        this.reader = reader;
    }

    /** The object the root element stands for; collection rows lose their pk when ignorePk is set. */
    Object read(Element root, boolean ignorePk) {
        return reader.apply(root, ignorePk);
    }
    private String lcId;

    public void setLCId(String lcId) {
        this.lcId = lcId;
    }
}
