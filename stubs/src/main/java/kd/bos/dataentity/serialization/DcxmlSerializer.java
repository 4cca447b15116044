// Stand-in for the platform's DcxmlSerializer: reads an XML document into the object its binder names.
package kd.bos.dataentity.serialization;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import kd.bos.exception.KDBizException;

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
}
