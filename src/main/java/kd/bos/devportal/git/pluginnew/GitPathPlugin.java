/*
 * Lets the user browse directories on the local file system of the running process and return one
 * chosen path to the calling page. getFilePath lists either the file-system roots or the visible
 * subdirectories of a folder as FilePath rows, and fillEntryEntity loads them into the grid.
 * Navigation can start from a row double-click, the up button or picking an ancestor in the
 * rootfile combo. Each of these updates the currentPath page-cache entry, copies it into the
 * read-only currentpath field through setCurrentPath, and rebuilds the combo as the chain of
 * ancestors. The OK button returns the currentpath value to the parent and closes the dialog.
 */
package kd.bos.devportal.git.pluginnew;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 本地路径选择插件
 *
 */
public class GitPathPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * 文件路径单据体
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 文件名
     */
    private static final String NAME = "name";

    /**
     * 文件路径
     */
    private static final String PATH = "path";

    /**
     * 获取父级目录
     */
    private static final String PARENT_PATH = "parentpath";

    /**
     * 上上级目录
     */
    private static final String LAST_PATH = "lastpath";

    /**
     * 当前路径
     */
    private static final String CURRENT_PATH = "currentpath";


    /**
     * 上一级
     */
    private static final String LAST = "last";

    /**
     * 确定按钮
     */
    private static final String BTN_OK = "btnok";

    /**
     * 根文件
     */
    private static final String ROOT_FILE = "rootfile";

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";


    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(GitPathPlugin.class);


    /**
     * The plugin registers itself as the grid's row-click listener, so double-clicks on rows
     * arrive in entryRowDoubleClick, while last and btnok are routed to click.
     */
    @Override
    public void registerListener(EventObject e) {

        EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY);

        entryGrid.addRowClickListener(this);

        addClickListeners(LAST, BTN_OK);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both the grid and the combo start at the file-system roots, so the root listing is
        // computed twice.
        initFile();

        initRootFile();

        //当前路径不能修改
        getView().setEnable(false, CURRENT_PATH);


    }

    /**
     * 初始化当前文件
     */
    private void initFile() {

        List<FilePath> filePath;
        try {
            // A null listing leaves the new grid empty, and an IOException from resolving
            // canonical paths is only logged.
            filePath = getFilePath(null);

            fillEntryEntity(filePath);

        } catch (IOException e) {

            log.error(e);
        }

    }

    /**
     * RootFile属性初始化
     */
    private void initRootFile() {

        ComboEdit comboEdit = getView().getControl(ROOT_FILE);

        try {
            List<FilePath> filePath = getFilePath(null);

            // When the root listing is null, the combo keeps whatever items it already had.
            if (filePath == null) {
                return;
            }

            List<ComboItem> items = new ArrayList<>(filePath.size());

            for (FilePath path : filePath) {
                ComboItem item = new ComboItem();

                LocaleString name = new LocaleString();

                // Roots such as / can have a blank name, so the path is used as the caption; the
                // stored value is the path in every case.
                if (StringUtils.isBlank(path.getName())) {

                    name.setLocaleValue(path.getPath());

                } else {
                    name.setLocaleValue(path.getName());
                }

                item.setCaption(name);

                item.setValue(path.getPath());

                items.add(item);

            }

            comboEdit.setComboItems(items);

        } catch (IOException e) {

            log.error(e);
        }


    }


    /**
     * 给单据体填充值
     */
    private void fillEntryEntity(List<FilePath> filePaths) {

        // A null list means the folder could not be listed, and the current rows stay in place; an
        // empty list clears the grid, so an empty folder shows no rows.
        if (filePaths == null) {
            return;
        }

        getModel().deleteEntryData(ENTRY_ENTITY);

        if (filePaths.isEmpty()) {
            return;
        }

        // Rows are created in one batch and then filled by index in list order.
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, filePaths.size());


        for (int i = 0; i < filePaths.size(); i++) {

            FilePath filePath = filePaths.get(i);

            getModel().setValue(NAME, filePath.getName(), i);

            getModel().setValue(PATH, filePath.getPath(), i);

            getModel().setValue(PARENT_PATH, filePath.getParentPath(), i);

            getModel().setValue(LAST_PATH, filePath.getLastPath(), i);

        }

    }

    /**
     * 单据体双击事件
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {

        int row = evt.getRow();

        DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, row);

        String path = rowEntity.getString(PATH);

        String lastPath = rowEntity.getString(LAST_PATH);

        // The cache and the current-path field change only for a non-blank path; the combo and
        // grid are rebuilt from the path afterwards either way.
        if (StringUtils.isNotBlank(path)) {
            getPageCache().put("currentPath", path);
            getPageCache().put("currentLastPath", lastPath);
            setCurrentPath();
        }

        File file = new File(path);

        // Passing true makes the combo end at the clicked folder itself, for example /a/b yields
        // the items /, /a and /a/b with /a/b selected.
        fillComboEdit(file.getPath(), true);


        try {
            List<FilePath> filePath = getFilePath(file);

            fillEntryEntity(filePath);

        } catch (IOException e) {
            log.error(e);
        }

    }

    /**
     * 填充RootFILE属性
     */
    private void fillComboEdit(String path, boolean isContainsItself) {

        // A blank path resets the combo to the file-system roots.
        if (StringUtils.isBlank(path)) {
            initRootFile();
            return;

        }

        File file = new File(path);

        // A path that no longer exists leaves the combo unchanged.
        if (!file.exists()) {
            return;
        }

        List<ComboItem> comboItems = new ArrayList<>(10);

        if (isContainsItself) {
            recursionFile(file, comboItems);
        } else {
            // The false case comes from the up button: the chain stops at the parent, and a path
            // with no parent, meaning a root, falls back to the roots list.
            File parentFile = file.getParentFile();
            if (parentFile == null) {
                initRootFile();
                return;
            }
            recursionFile(parentFile, comboItems);
        }


        ComboEdit comboEdit = getView().getControl(ROOT_FILE);

        comboEdit.setComboItems(comboItems);

        // The list is not empty here because recursionFile always adds the starting folder, and
        // its last item is the deepest folder in the chain. That value is set between the model's
        // beginInit and endInit calls and then pushed to the client with updateView.
        getModel().beginInit();

        getModel().setValue(ROOT_FILE, comboItems.get(comboItems.size() - 1).getValue());

        getModel().endInit();

        getView().updateView("rootfile");
    }


    /**
     * 从根目录起依次收集各级路径
     */
    private void recursionFile(File file, List<ComboItem> comboItems) {

        // Recursing before adding puts the outermost ancestor first, so /a/b produces /, /a, /a/b.
        // Captions and values are raw getPath strings, not canonical paths.
        if (file.getParentFile() != null) {
            recursionFile(file.getParentFile(), comboItems);
        }

        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(file.getPath()));
        item.setValue(file.getPath());

        comboItems.add(item);

    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();

        String key = control.getKey();

        if (LAST.equals(key)) {
            // 获取当前路径
            String lastPath = getPageCache().get("currentPath");
            // Nothing happens before any folder has been entered. Otherwise the grid moves up one
            // level and the combo is built from the same parent, so from /a/b both end up showing
            // /a.
            if (StringUtils.isNotBlank(lastPath)) {
                fillParentFile(lastPath);
                fillComboEdit(lastPath, false);
            }

        } else if (BTN_OK.equals(key)) {
            returnFilePath();
        }

    }

    /**
     * 数据改变属性事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        if (ROOT_FILE.equals(name)) {
            // Only the first entry of the change set is read.
            ChangeData changeData = e.getChangeSet()[0];

            String newValue = (String) changeData.getNewValue();

            try {
                // Clearing the combo goes back to the roots, and any other value lists that
                // folder. The selected value then becomes the current path, and the combo is
                // rebuilt to end at it.
                if (StringUtils.isBlank(newValue)) {
                    fillEntryEntity(getFilePath(null));
                } else {
                    fillEntryEntity(getFilePath(new File(newValue)));
                }
                getPageCache().put("currentPath", newValue);
                setCurrentPath();
                fillComboEdit(newValue, true);
            } catch (IOException exception) {
                log.error(exception);
            }
        }
    }

    /**
     * 返回路径
     */
    private void returnFilePath() {
        String path = (String) getModel().getValue(CURRENT_PATH);

        // The field is disabled and filled only by navigation, so a blank value means no folder
        // was entered or the user moved up past a root.
        if (StringUtils.isBlank(path)) {
            getView().showTipNotification(ResManager.loadKDString("当前路径不能为空。", "GitPathPlugin_0", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // The parent receives the plain path string, not a JSON object.
        getView().returnDataToParent(path);
        getView().close();
    }

    /**
     * 填写上级目录
     */
    private void fillParentFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        File parentFile = file.getParentFile();

        try {

            // A root has no parent, so the grid shows the roots and the current path becomes
            // empty; setCurrentPath writes "" to the field because it skips only null.
            if (parentFile == null) {
                fillEntryEntity(getFilePath(null));
                getPageCache().put("currentPath", "");
                setCurrentPath();

                return;
            }

            fillEntryEntity(getFilePath(parentFile));

            // The canonical form is cached here, which can differ from the raw path used to build
            // the combo.
            getPageCache().put("currentPath", parentFile.getCanonicalPath());
            setCurrentPath();
        } catch (IOException e) {
            log.error(e);
        }


    }

    /**
     * 设置当前路径
     */
    private void setCurrentPath() {
        // The page cache, not the form field, holds the current location between requests, and
        // this method copies it into the field.
        String currentPath = getPageCache().get("currentPath");
        if (currentPath != null) {
            getModel().setValue(CURRENT_PATH, currentPath);
        }
    }

    /**
     * 获取当前路径下的所有路径
     *
     * @param f 根文件目录
     * @return list
     * @throws IOException IO异常
     */
    private List<FilePath> getFilePath(File f) throws IOException {

        File[] files;
        boolean isRoot = false;
        if (f == null) {
            // Roots are listed without the hidden check, because isRoot bypasses isHidden below;
            // inside folders, hidden directories and all non-directories are dropped.
            files = File.listRoots();
            isRoot = true;
        } else {
            files = f.listFiles();
        }
        // listRoots or listFiles can return null, for example when f is not a directory or cannot
        // be read, and callers then keep their current content.
        if (files == null) {
            return null;
        }
        List<FilePath> filePaths = new ArrayList<>(files.length);

        for (File file : files) {
            if (file.isDirectory() && (isRoot || !file.isHidden())) {

                FilePath filePath = new FilePath();

                // Roots have a blank getName, so their canonical path becomes the display name.
                if (StringUtils.isBlank(file.getName())) {
                    filePath.setName(file.getCanonicalPath());
                } else {
                    filePath.setName(file.getName());
                }

                // parentPath holds the parent's canonical path and lastPath the grandparent's; at
                // root level both stay null, and one level below only parentPath is set.
                if (StringUtils.isNotBlank(file.getParentFile())) {
                    filePath.setParentPath(file.getParentFile().getCanonicalPath());

                    if (StringUtils.isNotBlank(file.getParentFile().getParentFile())) {
                        filePath.setLastPath(file.getParentFile().getParentFile().getCanonicalPath());
                    }
                }

                // Canonical resolution can throw an IOException, which ends the whole listing and
                // passes the exception to the caller.
                filePath.setPath(file.getCanonicalPath());

                filePaths.add(filePath);

            }
        }

        return filePaths;
    }

    /**
     * FilePath对象
     */
    static class FilePath {
        /**
         * 当前路径
         */
        private String path;

        /**
         * 父级路径
         */
        private String parentPath;

        /**
         * 上上级路径
         */
        private String lastPath;

        /**
         * 名称
         */
        private String name;

        /**
         * Plain accessors; any of the four fields stays null when getFilePath does not set it.
         */
        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        public String getLastPath() {
            return lastPath;
        }

        public void setLastPath(String lastPath) {
            this.lastPath = lastPath;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
