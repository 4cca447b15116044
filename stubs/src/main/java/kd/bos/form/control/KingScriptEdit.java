// Stand-in for the platform's KingScriptEdit: the script editor. Its text is kept in the form's data under its key, the
// text set by the server also in the page cache under its key; it records the methods the server invokes on it and
// hands its client actions to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.events.KingScriptEditorEvent;

public class KingScriptEdit extends Control {
    private final List<KingScriptEditorListener> listeners = new ArrayList<>();
    private final List<String> invoked = new ArrayList<>();

    public void addScriptEditorListener(KingScriptEditorListener listener) {
        listeners.add(listener);
    }

    public String getText() {
        return (String) view.getModel().getValue(key);
    }

    public void setText(String text) {
        view.getModel().setValue(key, text);
        view.getPageCache().put(key, text);
    }

    /** The server invoked a method of this editor. */
    public void invoked(String methodName, Object[] args) {
        invoked.add(methodName + " " + JSON.toJSONString(args));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void clientAction(String name, Object param) {
        KingScriptEditorEvent event = new KingScriptEditorEvent(this, name, (Map<String, Object>) param);
        for (KingScriptEditorListener listener : new ArrayList<>(listeners)) {
            listener.codeEditorAction(event);
        }
    }

    @Override
    public String state() {
        return invoked.isEmpty() ? null : "invoked " + invoked;
    }
}
