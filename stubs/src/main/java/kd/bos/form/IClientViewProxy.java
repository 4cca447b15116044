// Stand-in for the platform's IClientViewProxy: the actions sent to a form's client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object data);
}
