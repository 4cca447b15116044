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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.entity.operate.Donothing;
import kd.bos.list.BizCustomList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.form.control.Search;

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

    public static void main(String[] args) throws Exception {
        if (Thread.currentThread().getContextClassLoader() instanceof java.net.URLClassLoader) {
            // under mvn exec:java: java.class.path names the class path the runner runs with (the project's classes, its
            // jars and -Dexec.additionalClasspathElements), not Maven's launcher
            List<String> classPath = new ArrayList<>();
            for (java.net.URL url : ((java.net.URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
                classPath.add(Paths.get(url.toURI()).toString());
            }
            System.setProperty("java.class.path", String.join(java.io.File.pathSeparator, classPath));
        }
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
            while (!clientEvents.isEmpty()) {
                clientEvents.poll().run();
            }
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
                if (value instanceof JSONObject && ((JSONObject) value).containsKey("id")) {
                    value = record(null, (JSONObject) value);
                } else if (value instanceof JSONObject && isLocaleTexts((JSONObject) value)) {
                    value = localeTexts((JSONObject) value);
                }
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
                } else if (usable(view(), words[0])) {
                    control.click();
                }
                break;
            case "isv":
                properties.put("isv", words[0]);
                break;
            case "data":
                DynamicObject record = record(words[0], JSON.parseObject(args.substring(words[0].length()).trim(), Feature.OrderedField));
                store.save(record);
                print("saved " + words[0] + " " + record.getPkValue());
                break;
            case "meta":
                print("stored " + words[0] + " " + metadata.put(words[0], JSON.parseObject(args.substring(words[0].length()).trim())));
                break;
            case "item":
                Toolbar toolbar = control(words[0]);
                FormView toolbarForm = toolbar.getView() == null ? view() : (FormView) toolbar.getView();
                if (usable(toolbarForm, words[0]) && usable(toolbarForm, words[1])) {
                    toolbar.clickItem(words[1]);
                }
                break;
            case "node":
                TreeView tree = view().getControl(words[0]);
                tree.clickNode(words[1]);
                break;
            case "check":
                TreeView checkTree = view().getControl(words[0]);
                String checkIds = args.substring(words[0].length()).trim();
                List<String> checked = checkIds.startsWith("[") ? JSON.parseArray(checkIds, String.class)
                        : words.length > 1 ? Arrays.asList(words[1].split(",")) : List.of();
                String missing = checked.stream().filter(id -> checkTree.findNode(id) == null).findFirst().orElse(null);
                if (missing != null) {
                    print("no node " + missing + " in " + words[0]);
                    break;
                }
                checkTree.userCheck(checked);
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
            case "session":
                String[] attribute = args.split("\\s+", 3);
                session(attribute[0]).put(attribute[1], attribute[2]);
                break;
            case "tab":
                Tab tab = control(words[0]);
                String page = words[1].matches("\\d+") ? tab.page(Integer.parseInt(words[1])) : words[1];
                tab.clickTab(page);
                FormView pageView = form(page);
                if (pageView != null) {
                    // a form shown into the tab: it becomes the form the user works on
                    forms.remove(pageView);
                    forms.push(pageView);
                    print("tab " + words[0] + ": " + pageView.getFormShowParameter().getCaption());
                }
                break;
            case "op":
                operate(view(), words[0]);
                break;
            case "child":
                FormShowParameter childParameter = new FormShowParameter();
                childParameter.setFormId(words[0]);
                String childParams = args.substring(words[0].length()).trim();
                if (!childParams.isEmpty()) {
                    childParameter.setCustomParams(JSON.parseObject(childParams));
                }
                showForm(childParameter, view());
                break;
            case "listitem":
                BizCustomList customList = view().getControl(words[0]);
                customList.clickItem(words[1], args.substring(args.indexOf(words[1]) + words[1].length()).trim());
                break;
            case "base":
                BaseShowParameter base = new BaseShowParameter();
                base.setFormId(words[0]);
                base.setStatus(OperationStatus.valueOf(words[1].toUpperCase()));
                if (words.length > 2) {
                    base.setPkId(words[2]);
                }
                showForm(base, null);
                break;
            case "f7":
                BasedataEdit f7 = view().getControl(words[0]);
                if (words.length > 1) {
                    f7.viewDetail(words[1]);
                } else {
                    f7.select();
                }
                break;
            case "dblnode":
                TreeView dblTree = view().getControl(words[0]);
                dblTree.doubleClickNode(words[1]);
                break;
            case "page": {
                // make the i-th open form of this number (in opening order) the current one
                List<FormView> pages = new ArrayList<>();
                forms.stream().filter(f -> f.getFormShowParameter().getFormId().equals(words[0])).forEach(pages::add);
                pages.sort(Comparator.comparingLong(f -> Long.parseLong(f.getPageId().substring(4))));
                FormView current = pages.get(words.length > 1 ? Integer.parseInt(words[1]) : 0);
                forms.remove(current);
                forms.push(current);
                String caption = current.getFormShowParameter().getCaption();
                print("current form: " + words[0] + (caption == null ? "" : " " + caption));
                break;
            }
            case "dblrow": {
                int[] clicked = Arrays.stream(words[1].split(",")).mapToInt(Integer::parseInt).toArray();
                ((FormModel) view().getModel()).setEntryCurrentRowIndex(words[0], clicked[clicked.length - 1]);
                AbstractGrid clickedGrid = view().getControl(words[0]);
                clickedGrid.doubleClickRows(clicked);
                break;
            }
            case "link": {
                // link <grid> [<field>] <row>
                int linkRow = Integer.parseInt(words[words.length - 1]);
                ((FormModel) view().getModel()).setEntryCurrentRowIndex(words[0], linkRow);
                EntryGrid linkGrid = view().getControl(words[0]);
                linkGrid.clickHyperLink(words.length > 2 ? words[1] : null, linkRow);
                break;
            }
            case "search":
                String[] search = args.split("\\s+", 3);
                List<Map<String, Object>> searchFields = null;
                if (search.length > 2) {
                    searchFields = List.of(Map.of("fieldName", new ArrayList<>(JSON.parseArray(search[2], String.class))));
                }
                ((Search) view().getControl(search[0])).enter(search.length > 1 ? search[1] : "", searchFields);
                break;
            case "task": {
                // task <class> <json>: runs a background task as the platform would; its feedback is printed
                String taskParams = args.substring(words[0].length()).trim();
                AbstractTask task = (AbstractTask) Class.forName(words[0]).getDeclaredConstructor().newInstance();
                task.execute(RequestContext.get(), taskParams.isEmpty() ? new HashMap<>() : JSON.parseObject(taskParams));
                break;
            }
            case "call":
                call(args);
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
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
            print("  list filter: " + ((ListShowParameter) parameter).getListFilterParameter().getFilter());
        }
        FormView view = new FormView(this, parameter, parent, layout);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            view.getModel().getDataEntity().values().putAll(store.get(layout.getString("entity"), pk).values());
        }
        loadRecord(view, layout);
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
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(((FormModel) view.getModel()).getDataEntityType());
        view.plugins().forEach(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            ((FormModel) view.getModel()).setDataEntityType(typeArgs.getNewEntityType());
        }
        LoadCustomControlMetasArgs metasArgs = new LoadCustomControlMetasArgs(parameter);
        view.plugins().forEach(p -> p.loadCustomControlMetas(metasArgs));
        view.plugins().forEach(p -> p.registerListener(event));
        if (pk == null) {
            BizDataEventArgs dataArgs = new BizDataEventArgs();
            view.plugins().forEach(p -> p.createNewData(dataArgs));
            if (dataArgs.getDataEntity() != null) {
                ((FormModel) view.getModel()).setDataEntity(dataArgs.getDataEntity());
            }
            ((FormModel) view.getModel()).fillCreator();
            view.plugins().forEach(p -> p.afterCreateNewData(event));
        }
        view.plugins().forEach(p -> p.beforeBindData(event));
        view.plugins().forEach(p -> p.afterBindData(event));
        view.getModel().setDataChanged(false);
        if (layout.containsKey("list")) {
            refreshList(view);
        }
        if (parent != null && parameter.getOpenStyle().getShowType() == ShowType.NewTabPage
                && parameter.getOpenStyle().getTargetKey() != null && !(parent.getControl(parameter.getOpenStyle().getTargetKey()) instanceof Tab)) {
            // a tab opened into a container of its parent that its layout has no Tab for: the parent stays the form the
            // user works on (a form shown into a Tab is the tab's active page, and the form the user works on)
            forms.remove(view);
            forms.addLast(view);
        }
    }

    /** Closes a form; its parent's plug-in named in the close callback hears of it with the data returned. */
    void close(FormView view) {
        kd.bos.form.events.BeforeClosedEvent beforeClosed = new kd.bos.form.events.BeforeClosedEvent(view);
        view.plugins().forEach(p -> p.beforeClosed(beforeClosed));
        for (FormView child : new ArrayList<>(forms)) {
            if (child.getParentView() == view && child.getFormShowParameter().getOpenStyle().getTargetKey() != null) {
                close(child);
            }
        }
        forms.remove(view);
        print("form closed: " + view.getFormShowParameter().getFormId());
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (parent != null && parent.layout().containsKey("list")) {
            refreshList(parent);
        }
        if (callBack != null && parent != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), view.returnData());
            for (AbstractFormPlugin plugin : parent.plugins()) {
                Object target = callBack.getPlugin();
                if (target == plugin || plugin.getClass().getName().equals(target)) {
                    plugin.closedCallBack(event);
                }
            }
            if (callBack.getPlugin() instanceof BasedataEdit) {
                ((BasedataEdit) callBack.getPlugin()).closedCallBack(event);
            }
        }
    }

    /** A record from JSON: objects are references (or, keyed by language, multi-language texts), arrays entry rows; an
     *  integral id is a long. */
    private static DynamicObject record(String entity, JSONObject json) {
        DynamicObject record = new DynamicObject(entity);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject && isLocaleTexts((JSONObject) value)) {
                value = localeTexts((JSONObject) value);
            } else if (value instanceof JSONObject) {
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
            return JSON.parse(text, Feature.OrderedField);
        } catch (RuntimeException e) {
            return text;
        }
    }

    static String format(Object value) {
        ValueFilter filter = (object, name, v) -> v instanceof DynamicObject ? ((DynamicObject) v).values()
                : v instanceof LocaleString ? v.toString() : v;
        return JSON.toJSONString(filter.process(null, null, value), filter);
    }

    private final Map<String, Map<String, String>> sessions = new HashMap<>();

    /** The attributes kept in a user session. */
    public Map<String, String> session(String sessionId) {
        return sessions.computeIfAbsent(sessionId, k -> new HashMap<>());
    }

    /** The open form of this page id. */
    public FormView form(String pageId) {
        for (FormView form : forms) {
            if (form.getPageId().equals(pageId)) {
                return form;
            }
        }
        return null;
    }

    /** A control the user sees: on the current form or, for a form shown in a container of its parent, on the parent. */
    private <T extends Control> T control(String key) {
        FormView form = view();
        T control = form.getControl(key);
        while (control == null && form.getFormShowParameter().getOpenStyle().getTargetKey() != null && form.getParentView() != null) {
            form = (FormView) form.getParentView();
            control = form.getControl(key);
        }
        return control;
    }

    /** Whether the user can click the control of this key: a hidden or disabled one is refused, with a line saying so. */
    private boolean usable(FormView form, String key) {
        String state = !form.isVisible(key) ? "hidden" : !form.isEnabled(key) ? "disabled" : null;
        if (state != null) {
            print("control " + key + " is " + state + ": not clicked");
        }
        return state == null;
    }

    /** A list form (layout "list": the bill form it lists) shows in its entry "billlistap" the records its plug-ins' filters let through. */
    private void refreshList(FormView view) {
        SetFilterEvent event = new SetFilterEvent(view);
        for (AbstractFormPlugin plugin : view.plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity("billlistap");
        rows.clear();
        rows.addAll(store.find(view.layout().getString("list"), event.getCustomQFilters().toArray(new QFilter[0]), null));
        print("list: " + rows.size() + " row(s)");
    }

    /** Runs an operation of the form: save stores the form's record; a list's new, modify and delete open or delete its
     *  bills; any other only raises its events (a Donothing). */
    private void operate(FormView view, String key) {
        String list = view.layout().getString("list");
        // Only save on a form whose layout names no list, and new, modify and delete on a list
        // form, do anything here. Every other key becomes a Donothing that only raises the before
        // and after events, whereas the platform carries out operations such as submit or audit on
        // the record.
        boolean carriedOut = list == null ? "save".equals(key) : Set.of("new", "modify", "delete").contains(key);
        AbstractOperate operate = carriedOut ? new AbstractOperate(key) : new Donothing(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        new ArrayList<>(view.plugins()).forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            print("operation " + key + " cancelled");
            return;
        }
        AbstractGrid grid = list == null ? null : view.getControl("billlistap");
        DynamicObjectCollection rows = list == null ? null : view.getModel().getEntryEntity("billlistap");
        if ("save".equals(key) && list == null) {
            DynamicObject data = view.getModel().getDataEntity();
            // The record goes straight into the entity store. The platform first runs the
            // operation's validators and operation service plug-ins, which can stop the save.
            store.save(data);
            print("saved " + data.getEntityNumber() + " " + data.getPkValue());
        } else if (list != null && ("new".equals(key) || "modify".equals(key))) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(list);
            if ("modify".equals(key)) {
                bill.setBillStatus(BillOperationStatus.EDIT);
                bill.setPkId(rows.get(grid.getSelectRows()[0]).getPkValue());
            }
            BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(view, bill);
            for (AbstractFormPlugin plugin : view.plugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).beforeShowBill(event);
                }
            }
            showForm(bill, view);
        } else if (list != null && "delete".equals(key)) {
            for (int row : grid.getSelectRows()) {
                print("deleted " + list + " " + rows.get(row).getPkValue() + ": "
                        + store.delete(list, new QFilter[] {new QFilter("id", "=", rows.get(row).getPkValue())}));
            }
        }
        OperationResult result = new OperationResult();
        // Every operation that no plug-in cancels is reported as successful here. The platform's
        // OperationResult can report failure, for example when validation stops a save.
        result.setSuccess(true);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        view.plugins().forEach(p -> p.afterDoOperation(after));
        if (list != null && "delete".equals(key)) {
            refreshList(view);
        }
    }

    /** A base-data form opened on a record (EDIT, VIEW) shows the record from the entity store. */
    private void loadRecord(FormView view, JSONObject layout) {
        if (view.getFormShowParameter() instanceof BaseShowParameter && layout.getString("entity") != null) {
            DynamicObject record = store.get(layout.getString("entity"), ((BaseShowParameter) view.getFormShowParameter()).getPkId());
            if (record != null) {
                view.getModel().getDataEntity().values().putAll(record.values());
            }
        }
    }

    /**
     * Calls a service, check or upgrade class as the platform does: a new instance (unless the method is static), the
     * public method of that name taking as many arguments as given, each JSON argument read as its parameter's type.
     */
    private void call(String args) throws Exception {
        String[] words = args.split("\\s+", 3);
        List<Object> values = new ArrayList<>();
        String rest = words.length > 2 ? words[2].trim() : "";
        while (!rest.isEmpty()) {
            int end = jsonEnd(rest);
            values.add(json(rest.substring(0, end)));
            rest = rest.substring(end).trim();
        }
        Class<?> type = Class.forName(words[0]);
        for (java.lang.reflect.Method method : type.getMethods()) {
            if (method.getName().equals(words[1]) && method.getParameterCount() == values.size()) {
                Object[] arguments = new Object[values.size()];
                for (int i = 0; i < arguments.length; i++) {
                    Object value = values.get(i);
                    arguments[i] = value == null ? null : MetadataStore.parse(JSON.toJSONString(value), method.getGenericParameterTypes()[i]);
                }
                Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                try {
                    print("result: " + format(method.invoke(target, arguments)));
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : e);
                }
                return;
            }
        }
        print("no method " + words[1] + " with " + values.size() + " argument(s) in " + words[0]);
    }

    private final Deque<Runnable> clientEvents = new ArrayDeque<>();

    /** A multi-language field's texts by language ({"zh_CN": "..."}). */
    private static OrmLocaleValue localeTexts(JSONObject json) {
        OrmLocaleValue texts = new OrmLocaleValue();
        json.forEach((lang, text) -> texts.put(lang, text == null ? null : text.toString()));
        return texts;
    }

    /** Whether every key of the JSON names a language (xx_XX). */
    private static boolean isLocaleTexts(JSONObject json) {
        return !json.isEmpty() && json.keySet().stream().allMatch(key -> key.matches("[a-z]{2}_[A-Z]{2}"));
    }

    /** What the browser does in answer to the reply of this command (e.g. an activated tab raises its selection). */
    public void later(Runnable clientEvent) {
        clientEvents.add(clientEvent);
    }
}
