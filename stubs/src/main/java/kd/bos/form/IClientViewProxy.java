// Stand-in for the platform's IClientViewProxy: actions sent to the user's browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object params);

    void setClientLocalStorage(String key, String value);

    void invokeControlMethod(String key, String method, Object... args);
}
