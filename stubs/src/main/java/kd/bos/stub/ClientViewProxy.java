// The stand-in's client view proxy: a control method invoked for the browser is printed, recorded on the script editor
// it targets, and queued among the form's actions until they are taken (getActionResult); an action goes to the form's
// client actions; a value for the browser's local storage is printed.
package kd.bos.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.KingScriptEdit;

class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    ClientViewProxy(FormView view) {
        this.view = view;
    }

    public void invokeControlMethod(String key, String methodName, Object... args) {
        Control control = view.getControl(key);
        if (control instanceof KingScriptEdit) {
            ((KingScriptEdit) control).invoked(methodName, args);
        }
        JSONObject action = new JSONObject(true);
        action.put("key", key);
        action.put("methodname", methodName);
        action.put("args", args);
        view.actions().add(action);
        Host.current().print("control method: " + key + "." + methodName + " " + JSON.toJSONString(args));
    }

    public void addAction(String name, Object data) {
        view.addClientAction(name, data);
    }

    public void setClientLocalStorage(String key, String value) {
        Host.current().print("client storage: " + key + " = " + value);
    }
}
