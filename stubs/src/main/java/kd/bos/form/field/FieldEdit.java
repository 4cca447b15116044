// Stand-in for the platform's FieldEdit: a control bound to the field of the same key.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    /**
     * This stub ignores the argument and does nothing, whereas the platform's control moves the
     * client's focus to the field.
     */
    public void setFocus(boolean focus) {
    }
}
