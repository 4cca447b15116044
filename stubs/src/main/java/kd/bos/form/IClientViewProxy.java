// Stand-in for the platform's IClientViewProxy: sends actions to the form's client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
}
