// Stand-in for the platform's IClientViewProxy: what a plug-in sends to the browser's controls.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
    void addAction(String name, Object data);
}
