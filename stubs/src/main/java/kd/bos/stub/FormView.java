// The stand-in's form view: one open form with its layout, data, page cache, controls and plug-ins.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.container.Tab;
import kd.bos.form.MessageTypes;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.IFormController;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container."};
    private final Host host;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final JSONObject layout;
    private final FormModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    private Object returnData;
    private ConfirmCallBackListener confirm;

    FormView(Host host, FormShowParameter parameter, FormView parent, JSONObject layout) {
        this.host = host;
        this.parameter = parameter;
        this.parent = parent;
        this.layout = layout;
        this.model = new FormModel(this, layout);
        if (layout.getJSONArray("hidden") != null) {
            layout.getJSONArray("hidden").forEach(key -> hidden.add(key.toString()));
        }
    }

    void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    Object returnData() {
        return returnData;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String type = layout.getJSONObject("controls") == null ? null : layout.getJSONObject("controls").getString(key);
            if (type == null && model.getDataEntity().values().containsKey(key)) {
                type = "FieldEdit";
            }
            if (type == null) {
                return (T) pluginControl(key);
            }
            control = newControl(type);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(type.contains(".") ? type : pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No control class " + type);
    }

    public IFormView getParentView() {
        return parent;
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (enable) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    public boolean isEnabled(String key) {
        return !disabled.contains(key);
    }

    /**
     * Sends the text to the host's print, not to a message box in the browser as the platform's
     * view does.
     */
    public void showMessage(String message) {
        host.print("message: " + message);
    }

    public void showTipNotification(String message) {
        host.print("tip: " + message);
    }

    public void showErrorNotification(String message) {
        host.print("error: " + message);
    }

    public void showSuccessNotification(String message) {
        host.print("success: " + message);
    }

    public void openUrl(String url) {
        host.print("url opened: " + url);
    }

    public void showForm(FormShowParameter parameter) {
        String targetKey = parameter.getOpenStyle().getTargetKey();
        if (targetKey != null && getControl(targetKey) instanceof Tab) {
            ((Tab) getControl(targetKey)).addPage(parameter.getPageId());
        }
        host.showForm(parameter, this);
    }

    public void returnDataToParent(Object data) {
        if (parameter instanceof ListShowParameter && data instanceof List) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            // a row is its primary key, or {"primaryKeyValue", "name"}
            for (Object row : (List<?>) data) {
                rows.add(row instanceof Map ? new ListSelectedRow(((Map<?, ?>) row).get("primaryKeyValue"),
                        (String) ((Map<?, ?>) row).get("name")) : new ListSelectedRow(row, null));
            }
            data = rows;
        }
        returnData = data;
        host.print("returned to parent: " + JSON.toJSONString(data));
    }

    public void close() {
        host.close(this);
    }

    /**
     * An empty body in this stub, where the platform's view pushes the current model value of the
     * named field or control to the browser.
     */
    public void updateView(String key) {
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        host.print("confirm (" + options + "): " + message);
    }

    /** The user answers the open confirmation. */
    void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (listener.getPlugin() == null || listener.getPlugin() == plugin) {
                plugin.confirmCallBack(event);
            }
        }
    }

    /** What `show` prints: the form, its values and entry rows, its hidden and disabled keys, the state of its controls. */
    String describe() {
        StringBuilder out = new StringBuilder("form " + parameter.getFormId() + "\n");
        for (Map.Entry<String, Object> entry : model.getDataEntity().values().entrySet()) {
            if (entry.getValue() instanceof List) {
                List<?> rows = (List<?>) entry.getValue();
                out.append("  ").append(entry.getKey()).append(": ").append(rows.size()).append(" row(s)\n");
                for (int i = 0; i < rows.size(); i++) {
                    out.append("    [").append(i).append("] ").append(Host.format(rows.get(i))).append('\n');
                }
            } else {
                out.append("  ").append(entry.getKey()).append(" = ").append(Host.format(entry.getValue())).append('\n');
            }
        }
        if (!hidden.isEmpty()) {
            out.append("  hidden: ").append(hidden).append('\n');
        }
        if (!disabled.isEmpty()) {
            out.append("  disabled: ").append(disabled).append('\n');
        }
        for (Control control : controls.values()) {
            String state = control.state();
            if (state != null) {
                out.append("  ").append(control.getKey()).append(": ").append(state).append('\n');
            }
        }
        return out.toString();
    }

    private final List<Object> actions = new ArrayList<>();

    /** The actions queued for the browser. */
    List<Object> actions() {
        return actions;
    }

    public JSONObject layout() {
        return layout;
    }

    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return type.cast(new ClientViewProxy(this));
        }
        if (type == IFormController.class) {
            // the stand-in loads a form's data when it opens: nothing is left to load
            return type.cast((IFormController) () -> { });
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    /** Moves the other form's queued actions into this form's, to go to the browser with them. */
    public void sendFormAction(IFormView view) {
        if (view != this) {
            actions.addAll(((FormView) view).actions);
            ((FormView) view).actions.clear();
        }
        host.print("actions sent to " + view.getFormShowParameter().getFormId());
    }

    /** Takes the actions queued for the browser. */
    public Object getActionResult() {
        List<Object> taken = new ArrayList<>(actions);
        actions.clear();
        return taken;
    }

    public IFormView getView(String pageId) {
        return host.form(pageId);
    }

    private final Map<String, Object> clientActions = new LinkedHashMap<>();

    /** The data last sent to the client with the action of this name. */
    public Object clientAction(String name) {
        return clientActions.get(name);
    }

    /** An action of this name sent to the browser with its data (IClientViewProxy.addAction); "closeWindow" closes
     * the pages it names. */
    void addClientAction(String name, Object data) {
        clientActions.put(name, data);
        host.print("client action " + name + ": " + Host.format(data));
        if ("closeWindow".equals(name)) {
            for (Object arg : (List<?>) data) {
                FormView page = host.form((String) ((Map<?, ?>) arg).get("pageId"));
                if (page != null) {
                    page.close();
                }
            }
        }
    }

    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    public void showMessage(String message, String detail, MessageTypes type) {
        host.print("message (" + type + "): " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail));
    }

    /** A control the layout lacks, as the form's plug-ins supply it; null when none does. */
    private Control pluginControl(String key) {
        OnGetControlArgs args = new OnGetControlArgs(key);
        plugins.forEach(plugin -> plugin.onGetControl(args));
        return args.getControl();
    }

    public void updateControlMetadata(String key, Map<String, Object> config) {
        host.print("control " + key + " metadata: " + JSON.toJSONString(config));
    }

    public void setFormTitle(LocaleString title) {
        parameter.setCaption(title.toString());
        host.print("title: " + title);
    }

    public void showLoading(LocaleString text) {
        host.print("loading: " + text);
    }

    public void hideLoading() {
        host.print("loading hidden");
    }

    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    /**
     * An empty body in this stub, where the platform's view pushes the whole form's current data
     * to the browser.
     */
    public void updateView() {
    }
}
