// Stand-in for the platform's CodeEdit: its text is kept in the form's data under its key.
package kd.bos.form.control;

public class CodeEdit extends Control {
    public String getText() {
        return (String) view.getModel().getValue(key);
    }

    public void setText(String text) {
        view.getModel().setValue(key, text);
    }
}
