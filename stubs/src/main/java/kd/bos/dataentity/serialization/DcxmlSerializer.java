// Stand-in for the platform's DcxmlSerializer: writes an object as the XML document its binder reads back, and reads an
// XML document into the object its binder names.
package kd.bos.dataentity.serialization;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import kd.bos.exception.KDBizException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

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
        StringWriter text = new StringWriter();
        try {
            XMLWriter writer = new XMLWriter(text, new OutputFormat("  ", true, "UTF-8"));
            writer.write(DocumentHelper.createDocument(binder.write(value)));
            writer.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return text.toString();
    }

    /** The stand-in marks no property to be left out for the database. */
    public void setNeedDBIgnore(boolean needDBIgnore) {
    }
}
