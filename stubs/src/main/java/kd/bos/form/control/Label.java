// Stand-in for the platform's Label: shows a text.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String state() {
        return text == null ? null : "text " + text;
    }
}
