// Stand-in for the platform's EntryFieldAp: a column of an entry grid's layout, bound to a field.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.TextField;

public class EntryFieldAp {
    private String id;
    private String key;
    private LocaleString name;
    private boolean fireUpdEvt;
    private TextField field;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /**
     * No getter reads fireUpdEvt or field here, unlike the platform's class.
     */
    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setField(TextField field) {
        this.field = field;
    }
}
