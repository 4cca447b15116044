// The host runner: plays the platform's part. It opens forms from their layouts in forms/<formNumber>.json, creates
// their plug-ins, fires their events for each command and prints what a user would see. Commands: see README.md.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Host {
    private static Host current;
    private final Database database = new Database();
    private final EntityStore store = new EntityStore();
    private final MetadataStore metadata = new MetadataStore();
    private final Set<String> admins = new HashSet<>();
    private final Map<String, String> properties = new HashMap<>();
    private final Deque<FormView> forms = new ArrayDeque<>();
    private final StringBuilder output = new StringBuilder();

    public Host() {
        current = this;
        RequestContext.set("1", "user");
    }

    public static Host current() {
        return current;
    }

    public static void main(String[] args) throws IOException {
        Host host = new Host();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                args.length > 0 ? Files.newInputStream(Paths.get(args[0])) : System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    System.out.println("> " + line.trim());
                    System.out.print(host.run(line));
                }
            }
        }
    }

    public Database database() {
        return database;
    }

    public EntityStore store() {
        return store;
    }

    public MetadataStore metadata() {
        return metadata;
    }

    public boolean isAdmin(String userId) {
        return admins.contains(userId);
    }

    public String property(String key) {
        return properties.get(key);
    }

    /** The form the next command acts on. */
    public FormView view() {
        return forms.peek();
    }

    public void print(String line) {
        output.append(line).append('\n');
    }

    /** Runs one command line and returns what it printed. */
    public String run(String line) {
        output.setLength(0);
        current = this;
        String[] parts = line.trim().split("\\s+", 2);
        String args = parts.length > 1 ? parts[1] : "";
        try {
            command(parts[0], args);
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause.getMessage() == null) {
                cause = cause.getCause();
            }
            print("exception: " + cause);
        }
        return output.toString();
    }

    private void command(String name, String args) throws Exception {
        String[] words = args.isEmpty() ? new String[0] : args.split("\\s+");
        switch (name) {
            case "user":
                RequestContext.set(words[0], words[1]);
                if (words.length > 2 && "admin".equals(words[2])) {
                    admins.add(words[0]);
                } else {
                    admins.remove(words[0]);
                }
                break;
            case "prop":
                properties.put(words[0], args.substring(words[0].length()).trim());
                break;
            case "sql":
                output.append(database.run(args));
                break;
            case "file":
                try (InputStream in = Files.newInputStream(Paths.get(args))) {
                    print("url: " + CacheFactory.getCommonCacheFactory().getTempFileCache()
                            .saveAsUrl(Paths.get(args).getFileName().toString(), in, 5000));
                }
                break;
            case "open":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(words[0]);
                String params = args.substring(words[0].length()).trim();
                if (!params.isEmpty()) {
                    parameter.setCustomParams(JSON.parseObject(params));
                }
                showForm(parameter, null);
                break;
            case "set":
                String rest = args.substring(words[0].length()).trim();
                int end = jsonEnd(rest);
                Object value = json(rest.substring(0, end));
                String row = rest.substring(end).trim();
                if (row.isEmpty()) {
                    view().getModel().setValue(words[0], value);
                } else {
                    view().getModel().setValue(words[0], value, Integer.parseInt(row));
                }
                break;
            case "click":
                Control control = view().getControl(words[0]);
                if (control == null) {
                    print("no control " + words[0]);
                } else {
                    control.click();
                }
                break;
            case "isv":
                properties.put("isv", words[0]);
                break;
            case "data":
                DynamicObject record = record(words[0], JSON.parseObject(args.substring(words[0].length()).trim()));
                store.save(record);
                print("saved " + words[0] + " " + record.getPkValue());
                break;
            case "meta":
                print("stored " + words[0] + " " + metadata.put(words[0], JSON.parseObject(args.substring(words[0].length()).trim())));
                break;
            case "item":
                Toolbar toolbar = view().getControl(words[0]);
                toolbar.clickItem(words[1]);
                break;
            case "node":
                TreeView tree = view().getControl(words[0]);
                tree.clickNode(words[1]);
                break;
            case "check":
                TreeView checkTree = view().getControl(words[0]);
                checkTree.checkNodes(words.length > 1 ? Arrays.asList(words[1].split(",")) : List.of());
                break;
            case "row":
                int[] rows = Arrays.stream(words[1].split(",")).mapToInt(Integer::parseInt).toArray();
                ((FormModel) view().getModel()).setEntryCurrentRowIndex(words[0], rows[rows.length - 1]);
                AbstractGrid grid = view().getControl(words[0]);
                grid.clickRows(rows);
                break;
            case "answer":
                view().answer(MessageBoxResult.valueOf(words[0]));
                break;
            case "action":
                String actionParam = args.substring(words[0].length()).trim().substring(words[1].length()).trim();
                view().<Control>getControl(words[0]).clientAction(words[1], actionParam.isEmpty() ? null : json(actionParam));
                break;
            case "select":
                kd.bos.entity.datamodel.ListSelectedRowCollection selected = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                Object selectedJson = json(args);
                for (Object one : selectedJson instanceof JSONArray ? (JSONArray) selectedJson : List.of(selectedJson)) {
                    JSONObject selectedRow = (JSONObject) one;
                    selected.add(new kd.bos.entity.datamodel.ListSelectedRow(selectedRow.get("primaryKeyValue"), selectedRow.getString("name")));
                }
                view().returnDataToParent(selected);
                view().close();
                break;
            case "return":
                view().returnDataToParent(json(args));
                view().close();
                break;
            case "close":
                view().close();
                break;
            case "show":
                output.append(view().describe());
                break;
            default:
                print("unknown command " + name);
        }
    }

    /** Opens a form: from its layout with its plug-ins when there is one, else a form that waits for a `return`. */
    public void showForm(FormShowParameter parameter, FormView parent) throws RuntimeException {
        JSONObject layout;
        try (InputStream in = Host.class.getResourceAsStream("/forms/" + parameter.getFormId() + ".json")) {
            layout = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        print("form opened: " + parameter.getFormId() + " " + JSON.toJSONString(parameter.getCustomParams()));
        boolean newRoot = parent == null || parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.NewWindow;
        parameter.setRootPageId(newRoot ? parameter.getPageId() : parent.getFormShowParameter().getRootPageId());
        FormView view = new FormView(this, parameter, parent, layout);
        forms.push(view);
        if (layout.getJSONArray("plugins") != null) {
            for (Object plugin : layout.getJSONArray("plugins")) {
                try {
                    view.addPlugin((AbstractFormPlugin) Class.forName(plugin.toString()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        kd.bos.form.events.PreOpenFormEventArgs preOpen = new kd.bos.form.events.PreOpenFormEventArgs(view, parameter);
        view.plugins().forEach(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            forms.remove(view);
            print("form not opened: " + preOpen.getCancelMessage());
            return;
        }
        EventObject event = new EventObject(view);
        view.plugins().forEach(AbstractFormPlugin::initialize);
        view.plugins().forEach(p -> p.registerListener(event));
        view.plugins().forEach(p -> p.afterCreateNewData(event));
        view.plugins().forEach(p -> p.beforeBindData(event));
        view.plugins().forEach(p -> p.afterBindData(event));
        view.getModel().setDataChanged(false);
    }

    /** Closes a form; its parent's plug-in named in the close callback hears of it with the data returned. */
    void close(FormView view) {
        kd.bos.form.events.BeforeClosedEvent beforeClosed = new kd.bos.form.events.BeforeClosedEvent(view);
        view.plugins().forEach(p -> p.beforeClosed(beforeClosed));
        forms.remove(view);
        print("form closed: " + view.getFormShowParameter().getFormId());
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (callBack != null && parent != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), view.returnData());
            for (AbstractFormPlugin plugin : parent.plugins()) {
                Object target = callBack.getPlugin();
                if (target == plugin || plugin.getClass().getName().equals(target)) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    /** A record from JSON: objects are references, arrays entry rows; an integral id is a long. */
    private static DynamicObject record(String entity, JSONObject json) {
        DynamicObject record = new DynamicObject(entity);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                value = record(null, (JSONObject) value);
            } else if (value instanceof JSONArray) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(entry.getKey());
                for (Object row : (JSONArray) value) {
                    rows.add(record(entry.getKey(), (JSONObject) row));
                }
                continue;
            } else if ("id".equals(entry.getKey()) && value instanceof Integer) {
                value = ((Integer) value).longValue();
            }
            record.set(entry.getKey(), value);
        }
        return record;
    }

    /** The end of the JSON value at the start of text. */
    static int jsonEnd(String text) {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                    if (depth == 0) {
                        return i + 1;
                    }
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (--depth == 0) {
                    return i + 1;
                }
            } else if (depth == 0 && Character.isWhitespace(c)) {
                return i;
            }
        }
        return text.length();
    }

    /** A JSON value; a word that is not JSON stands for itself. */
    static Object json(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    static String format(Object value) {
        ValueFilter filter = (object, name, v) -> v instanceof DynamicObject ? ((DynamicObject) v).values()
                : v instanceof LocaleString ? v.toString() : v;
        return JSON.toJSONString(filter.process(null, null, value), filter);
    }

    /** The open form of this page id, or null. */
    public FormView view(String pageId) {
        for (FormView view : forms) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return null;
    }
}
