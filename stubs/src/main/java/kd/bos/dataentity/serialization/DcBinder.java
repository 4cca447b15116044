// Stand-in for the platform's DcBinder: tells a DcxmlSerializer what a document's root element becomes and how an object
// is written; a binder of a class reads and writes the stand-in's plain object XML (kd.bos.stub.XmlBeans).
package kd.bos.dataentity.serialization;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.dom4j.Element;

import kd.bos.stub.XmlBeans;

public class DcBinder {
    private final BiFunction<Element, Boolean, Object> reader;

    public DcBinder() {
        this((Class<?>) null);
    }

    public DcBinder(BiFunction<Element, Boolean, Object> reader) {
        this.reader = reader;
    }

    /** The object the root element stands for; collection rows lose their pk when ignorePk is set. */
    Object read(Element root, boolean ignorePk) {
        return reader == null ? XmlBeans.read(root, type) : reader.apply(root, ignorePk);
    }
    private String lcId;

    public void setLCId(String lcId) {
        this.lcId = lcId;
    }

    private Class<?> type;
    private Function<Object, Element> writer;

    /** A binder of objects of the class (null: of the class the document names). */
    public DcBinder(Class<?> type) {
        this.reader = null;
        this.type = type;
    }

    /** A binder reading and writing its own kind of document. */
    public DcBinder(BiFunction<Element, Boolean, Object> reader, Function<Object, Element> writer) {
        this.reader = reader;
        this.writer = writer;
    }

    /** The object as the root element of its document. */
    Element write(Object value) {
        return writer == null ? XmlBeans.write(value) : writer.apply(value);
    }
}
