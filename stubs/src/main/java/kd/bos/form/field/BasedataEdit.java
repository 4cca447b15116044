// Stand-in for the platform's BasedataEdit: a reference field. A click opens the list of its base entity (after the
// before-F7 listeners); the row chosen there becomes the field's value.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    @Override
    public void click() {
        BasedataProp property = (BasedataProp) view.getModel().getDataEntityType().getProperty(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getBaseEntityId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(event);
        }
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
}
