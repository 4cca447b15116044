// Stand-in for the platform's DcBinder: tells a DcxmlSerializer what a text stands for and how an object is written: a
// binder of a class (or of the class the document names) reads and writes the stand-in's plain object XML
// (kd.bos.stub.XmlBeans: a flat document's root children are the class's properties); a binder with its own reader reads
// (and writes) its own kind of document.
package kd.bos.dataentity.serialization;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.dom4j.Element;

import kd.bos.stub.XmlBeans;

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

    /** The object the root element stands for; collection rows lose their pk when ignorePk is set. */
    Object read(Element root, boolean ignorePk) {
        return reader == null ? XmlBeans.read(root, type) : reader.apply(root, ignorePk);
    }
    private String lcId;

    public void setLCId(String lcId) {
        this.lcId = lcId;
    }

    private Function<Object, Element> writer;

    /** A binder reading and writing its own kind of document. */
    public DcBinder(BiFunction<Element, Boolean, Object> reader, Function<Object, Element> writer) {
        this.reader = reader;
        this.type = null;
        this.writer = writer;
    }

    /** The object as the root element of its document. */
    Element write(Object value) {
        return writer == null ? XmlBeans.write(value) : writer.apply(value);
    }
}
