// Stand-in for the platform's Control: a control of a form with its key and click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks this control. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : clickListeners) {
            listener.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener listener : clickListeners) {
                listener.click(new EventObject(this));
            }
        }
    }

    /** What `show` prints of this control's state beside the field values; null when nothing. */
    public String state() {
        return null;
    }

    /** The browser raises a client action on this control; a control that has none ignores it. */
    public void clientAction(String name, Object param) {
    }
}
