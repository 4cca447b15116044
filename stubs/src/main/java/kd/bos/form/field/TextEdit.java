// Stand-in for the platform's TextEdit: a text field with its caption.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    private LocaleString caption;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String state() {
        return caption == null ? null : "caption " + caption;
    }
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
