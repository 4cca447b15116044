// Stand-in for the platform's BeforeDoOperationEventArgs: an operation is about to run.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
    private final Object source;

    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
