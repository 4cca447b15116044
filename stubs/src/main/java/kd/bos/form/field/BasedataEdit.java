// Stand-in for the platform's BasedataEdit: a base-data field whose F7 opens a list to pick from, or a record's detail.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> selectListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        selectListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    /** The user clicks the field's button: the F7 list opens. */
    @Override
    public void click() {
        select();
    }

    /** The user opens the F7 list: the listeners shape its parameters, then the list opens. */
    public void select() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter);
        selectListeners.forEach(l -> l.beforeF7Select(event));
        view.showForm(parameter);
    }

    /** The user asks for the detail of the record pk: the listeners show it. */
    public void viewDetail(Object pk) {
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this, pk);
        viewDetailListeners.forEach(l -> l.beforeF7ViewDetail(event));
    }
}
