// Stand-in for the platform's BasedataEdit: a reference field. Its F7 opens the list of its base entity (after the
// before-F7 listeners); the row chosen there becomes the field's value. Its detail is shown by its listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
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

    /** The user opens the F7 list: the listeners shape its parameters (or cancel it), then the list opens. */
    public void select() {
        IDataEntityProperty property = view.getModel().getDataEntityType().getProperty(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        if (property instanceof BasedataProp) {
            parameter.setBillFormId(((BasedataProp) property).getBaseEntityId());
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter);
        selectListeners.forEach(l -> l.beforeF7Select(event));
        if (!event.isCancel()) {
            parameter.setCloseCallBack(new CloseCallBack(this, key));
            view.showForm(parameter);
        }
    }

    /** The list closed: its first chosen row becomes the value. */
    public void closedCallBack(ClosedCallBackEvent event) {
        if (event.getReturnData() instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) event.getReturnData()).isEmpty()) {
            view.getModel().setValue(key, ((ListSelectedRowCollection) event.getReturnData()).get(0).getPrimaryKeyValue());
        }
    }

    /** The user asks for the detail of the record pk: the listeners show it. */
    public void viewDetail(Object pk) {
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this, pk);
        viewDetailListeners.forEach(l -> l.beforeF7ViewDetail(event));
    }
}
