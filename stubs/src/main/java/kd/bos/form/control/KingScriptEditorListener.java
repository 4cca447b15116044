// Stand-in for the platform's KingScriptEditorListener: hears the script editor's client actions.
package kd.bos.form.control;

import kd.bos.form.control.events.KingScriptEditorEvent;

public interface KingScriptEditorListener {
    default void codeEditorAction(KingScriptEditorEvent e) {
    }
}
