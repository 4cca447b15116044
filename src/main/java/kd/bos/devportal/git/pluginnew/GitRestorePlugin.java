/*
 * Restores chosen metadata files from a chosen git commit into the database. afterCreateNewData
 * fills the address and branch labels from custom parameters and calls showLog. A click on a
 * commit row selects the file rows that match the current git context. The OK button asks for
 * confirmation, and on Yes restoreMetadata reads each selected file's content at that commit,
 * deploys it according to its file suffix, and writes a metadata log. It then records an operation
 * log, returns "success" to the parent and closes. The image panel's shown or hidden state lives
 * in the page cache, and the git context is parsed from a JSON custom parameter each time it is
 * needed.
 */
package kd.bos.devportal.git.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitDiffEntry;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * @Description git还原插件
 */
public class GitRestorePlugin extends GitBaseLogPlugin {

    private static final Log log = LogFactory.getLog(GitRestorePlugin.class);
    private static final String MASTERID = "masterid";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String LOG_ENTRY = "logentry";
    private static final String FILE_PATH_ENTRY = "filepathentry";
    private static final String BTN_OK = "btnok";
    private static final String PICTURE_STATUS = "pictureStatus";
    private static final String EXPAND = "expand";
    private static final String IMAGEAP = "imagepanel";
    /**
     * Page-cache values for the image panel: "0" means shown and "1" means hidden, and
     * expandAndCollapse switches between them.
     */
    private static final String PICTURE_EXPAND = "0";
    private static final String PICTURE_COLLAPSE = "1";
    private static final String ADDRESS = "address";
    private static final String BRANCH = "branch";
    private static final String GITURL = "giturl";
    private static final String GITBRANCH = "gitbranch";
    private static final String GITROOTPATH = "gitrootpath";
    private static final String PERSONALGITREPOSITORY = "personalgitrepository";
    /**
     * Callback id that ties the confirmation opened in click to the check in confirmCallBack, so
     * both must use this same string.
     */
    private static final String UPDATE_METADATA_TO_DB = "updateMetadataToDb";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK, EXPAND});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The status is set to shown before the toggle runs, so the first toggle hides the panel
        // and the form opens with it collapsed.
        this.getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);
        this.expandAndCollapse();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String gitUrl = (String)parameter.getCustomParam(GITURL);
        String gitBranch = (String) parameter.getCustomParam(GITBRANCH);
        Label address = this.getControl(ADDRESS);
        address.setText(gitUrl);
        Label branch = this.getControl(BRANCH);
        branch.setText(gitBranch);
        this.showLog();
        if(Lang.zh_CN != Lang.get()) {
            //非中文环境下隐藏图片面板与展开按钮
        	this.getView().setVisible(false, new String[]{IMAGEAP, EXPAND});
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        /*
            主要处理提交记录与文件列表的联动关系
         */
        super.entryRowClick(evt);
        Control control = (Control) evt.getSource();
        // A negative row index names no commit record, so no file rows are linked.
        if (evt.getRow() < 0) {
            return;
        }
        // Only clicks on the commit log grid change the file selection; clicks on the file grid go
        // no further than super.
        if (LOG_ENTRY.equals(control.getKey())) {
            EntryGrid entryGrid = this.getView().getControl(FILE_PATH_ENTRY);
            // The matching rows depend only on the git context, not on which commit was clicked,
            // so every commit click selects the same files again.
            int[] selectRows = this.getSelectRows();
            if (selectRows != null) {
                // The first matching row becomes the focus row; when nothing matches, the current
                // file selection is left as it is.
                entryGrid.selectRows(selectRows, selectRows[0]);
            }
        }
    }

    private int[] getSelectRows() {
        /*
            根据选中的当前元数据匹配文件列表中是否存在对应的文件，并将文件设置为选中的行，联动在一起
         */
        GitContext context = this.getGitContext();
        String type = context.getType();
        String id = context.getId();
        String number = null;
        // A page number is looked up by id; a script number is its file name up to the first dot,
        // e.g. "demo.ks" gives "demo". Any other type leaves number null and returns no rows.
        if ("page".equals(type)) {
            number = MetadataDao.getNumberById(id);
        } else if ("script".equals(type)) {
            List<DeployFile> scriptDeployFile = MetadataDao.getScriptDeployFile(new String[]{id});
            number = scriptDeployFile.get(0).getFileName().split("\\.")[0];
        }
        if (number == null) {
            return null;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FILE_PATH_ENTRY);
        List<Integer> index = new ArrayList<>(2);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject object = (DynamicObject) entryEntity.get(i);

            String txtPath = (String) object.get("txtpath");
            // Only the last path segment up to its first dot is compared, so "x/demo.dym" and
            // "x/demo.zh_CN.dymx" both match "demo". The initial capacity of 2 fits that pair, but
            // the list can grow.
            String[] split = txtPath.split("/");
            String fileNumber = split[split.length - 1];
            String removeSuffixNumber = fileNumber.split("\\.")[0];
            if (removeSuffixNumber.equals(number)) {
                index.add(i);
            }
        }
        // Returns null rather than an empty array when nothing matches, and entryRowClick checks
        // for null.
        return index.size() == 0 ? null : index.stream().mapToInt(x -> x).toArray();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Restoring starts only when the confirmation for this callback returns Yes; any other
        // result does nothing.
        if (UPDATE_METADATA_TO_DB.equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())) {
            // 开始还原元数据
            restoreMetadata();
        }
    }

    @Override
    public void click(EventObject evt) {
        /*
            主要处理确定、展开与收起按钮的逻辑
         */
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            // 确定按钮
            this.getView().showConfirm(ResManager.loadKDString("将所选元数据还原至数据库，可能会导致其他用户数据被覆盖，请确认是否进行还原操作？", "GitRestorePlugin_7",
                    BOS_DEVPORTAL_PLUGIN),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(UPDATE_METADATA_TO_DB, this));
        } else if ("expand".equals(key)) {
            this.expandAndCollapse();
        }
    }

    private void expandAndCollapse() {
        // Any status other than "0", including a missing cache entry, shows the panel and stores
        // "0".
        String status = this.getPageCache().get(PICTURE_STATUS);
        if (PICTURE_EXPAND.equals(status)) {
            this.getView().setVisible(false, IMAGEAP);
            this.getPageCache().put(PICTURE_STATUS, PICTURE_COLLAPSE);
        } else {
            this.getView().setVisible(true, IMAGEAP);
            this.getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);
        }

    }

    private void restoreMetadata() {
        EntryGrid entryGrid = this.getView().getControl(FILE_PATH_ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        // File rows are checked before the commit row, and each empty selection shows a tip and
        // stops before anything is deployed.
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要还原的元数据。", "GitRestorePlugin_0",
                    BOS_DEVPORTAL_PLUGIN));
            return;
        }
        EntryGrid logGrid = this.getView().getControl(LOG_ENTRY);
        int[] logGridSelectRows = logGrid.getSelectRows();
        if (logGridSelectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择提交记录。", "GitRestorePlugin_1",
                    BOS_DEVPORTAL_PLUGIN));
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String personalGitRepository = (String) parameter.getCustomParam(PERSONALGITREPOSITORY);
        // Only the first selected commit row is used, and its txtname value is passed to the diff
        // lookup as the commit id.
        String sha1 = (String) this.getModel().getValue("txtname", logGridSelectRows[0]);
        String metaNumber = null;
        // Each file is deployed and then logged before the next one starts. A failure stops the
        // loop: files already deployed stay deployed, no operation log is written and the form
        // stays open.
        for (int i = 0; i < selectRows.length; i++) {
            String metaPath = (String) this.getModel().getValue("txtpath", selectRows[i]);
            String[] split = metaPath.split("/");
            // metaNumber keeps the file name with its suffix and is overwritten on each pass, so
            // the operation log after the loop names only the last file.
            metaNumber = split[split.length - 1];
            GitDiffEntry commitDiffEntry = GitOperationUtils.getCommitDiffEntry(personalGitRepository, metaPath, sha1);
            String fileContent;
            // A file deleted in that commit is restored from its old content; for any other change
            // type, the content as of the commit is used.
            if (commitDiffEntry.getChangeType() == GitDiffEntry.ChangeType.DELETE) {
                fileContent = commitDiffEntry.getOldContent();
            } else {
                fileContent = commitDiffEntry.getNewContent();
            }
            // Blank content aborts the whole restore instead of skipping that file.
            if (!StringUtils.isBlank(fileContent)) {
                try {
                    this.deployMetadata(metaPath, fileContent);
                } catch (Exception e) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("还原失败： %s。", "GitRestorePlugin_2",
                            BOS_DEVPORTAL_PLUGIN), e.getMessage()));
                    return;
                }
            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("还原失败： %s。", "GitRestorePlugin_2",
                        BOS_DEVPORTAL_PLUGIN), ResManager.loadKDString("还原内容为空", "GitRestorePlugin_6",
                        BOS_DEVPORTAL_PLUGIN)));
                return;
            }
            // Passes the name with its suffix, which writeLog uses to decide between a form log
            // and an app log.
            this.writeLog(metaNumber);
        }

        MultiLangEnumBridge opName = new MultiLangEnumBridge("还原", "GitRestorePlugin_4", BOS_DEVPORTAL_PLUGIN);
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("Git还原%1$s到指定版本%2$s", "GitRestorePlugin_5", BOS_DEVPORTAL_PLUGIN);
        // The arguments fill the description in order: %1$s is the last file name and %2$s is the
        // commit id.
        AppUtils.addOpLog("bos_devp_gitrestore", "revert", "bos_devp_gitrestore", "1", opName, opDescription, new String[]{metaNumber, sha1});


        // The parent is told "success" before the view closes, and this only happens when every
        // selected file was deployed.
        this.getView().returnDataToParent("success");

        this.getView().close();
    }

    /**
     * Only names ending in ".dym" or ".app" get a log record; e.g. "demo.dym" becomes "demo" and
     * is looked up as a form id. Other suffixes, including ".zh_CN.dymx", add nothing, and any
     * exception is logged and swallowed so it cannot stop the restore loop.
     */
    private void writeLog(String formNumber) {
        try {
            // A new global id is generated for each log record.
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            if (formNumber.endsWith(".dym")) {
                formNumber = formNumber.trim().split("\\.")[0];
                String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
                logService.addMetaLog(formId, formNumber, MetaLogType.Deploy.getValue(), fid, MetaType.Form.getValue());
            } else if(formNumber.endsWith(".app")){
                formNumber = formNumber.trim().split("\\.")[0];
                String appId = BizAppServiceHelp.getAppIdByAppNumber(formNumber);
                logService.addAppMetaLog(appId, MetaLogType.Deploy.getValue(), fid, MetaType.App.getValue());
            }
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + e);
        }
    }

    /**
     * Chooses a deploy path by suffix on the full path. The ".cr", ".wb" and ".bur" families all
     * share the BOTP deserializer. A suffix with no branch deploys nothing and throws nothing, so
     * restoreMetadata still logs it and moves on.
     */
    private void deployMetadata(String fileName, String fileContent) throws Exception {
        if (fileName.endsWith(".dym") || fileName.endsWith(".zh_CN.dymx")) {
            this.deployFormMetadata(fileName, fileContent);
        } else if (fileName.endsWith(".app") || fileName.endsWith(".zh_CN.appx")) {
            this.deployAppMetadata(fileContent);
        } else if (fileName.endsWith(".cr") || fileName.endsWith(".zh_CN.crx")) {
            this.deployBotpMetadata(fileContent);
        } else if (fileName.endsWith(".wb") || fileName.endsWith(".zh_CN.wbx")) {
            this.deployBotpMetadata(fileContent);
        } else if (fileName.endsWith(".bur") || fileName.endsWith(".zh_CN.burx")) {
            this.deployBotpMetadata(fileContent);
        } else if (fileName.endsWith(".ks")) {
            this.deployKsMetadata(fileContent);
        } else if (fileName.endsWith(".cld") || fileName.endsWith(".cldx")) {
            this.deployCloudMetadata(fileContent);
        } else if (fileName.endsWith(".kpdm")) {
            deployDataModel(fileContent);
        }
    }

    private void deployDataModel(String content) {
        MetadataDao.deployMetadata(content, null, null);
    }

    private void deployFormMetadata(String fileName, String fileContent) throws Exception {
        GitContext context = this.getGitContext();
        String id = null;
        // In an app context, the form is matched by the file's number. If no form with that number
        // exists, the content is deployed without unit or app ids, the runtime is rebuilt from the
        // first id returned, and the method ends there.
        if (StringUtils.equals("app", context.getType())) {
            // 根据FileName匹配个人表单，若没匹配到则生成个人表单
            String[] split = fileName.split("/");
            String[] split1 = split[split.length - 1].trim().split("\\.");
            String number = split1[0];
            id = MetadataDao.getIdByNumber(number,MetaCategory.Form );
            if(null == id){
                List<String> metadata = MetadataDao.deployMetadata(fileContent);
                MetadataDao.rebuildRuntimeMetaById(metadata.get(0));
                return;
            }
        }
        if (null == id) {
            // 非应用类型时使用上下文id
            id = context.getId();
        }
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(id, "bos_formmeta", MASTERID);
        // A blank masterid means the form is its own master, so the runtime rebuild falls back to
        // the form id itself.
        String masterId = StringUtils.isBlank(loadSingle.getString(MASTERID)) ? id : loadSingle.getString(MASTERID);
        String bizAppId = context.getBizAppId();
        String bizUnitId = context.getBizUnitId();
        // Other form content is deployed under the unit and app taken from the git context.
        MetadataDao.deployMetadata(fileContent, bizUnitId, bizAppId);
        MetadataDao.rebuildRuntimeMetaById(masterId);
    }

    private void deployKsMetadata(String fileContent) throws Exception {
        GitContext context = this.getGitContext();
        String bizAppId = context.getBizAppId();
        String bizUnitId = context.getBizUnitId();
        MetadataDao.deployScript(fileContent, bizUnitId, bizAppId);
    }

    private void deployCloudMetadata(String fileContent) {
        MetadataDao.deployCloud(fileContent);
    }

    private void deployAppMetadata(String fileContent) throws Exception {
        GitContext context = this.getGitContext();
        String bizAppId = context.getBizAppId();
        MetadataDao.deployAppMetadata(fileContent);
        // The runtime rebuild uses the context's bizAppId, not any id read from the deployed
        // content.
        MetadataDao.rebuildRuntimeAppMetaById(bizAppId);
    }

    private void deployBotpMetadata(String fileContent) throws Exception {
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        // Collection primary-key values are set to be ignored before the BOTP content is
        // deserialized into a DeployMetadata and deployed without unit or app ids.
        serializer.setColloctionIgnorePKValue(true);
        DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(fileContent, null);
        MetadataDao.deployMetadata(deployNew, null, null);
    }

	/**
	 * Parses a fresh GitContext from the "gitContext" JSON custom parameter on every call, with no
	 * caching, so each caller gets its own object.
	 */
	private GitContext getGitContext() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String gitContext = (String) parameter.getCustomParam("gitContext");
		return (GitContext) SerializationUtils.fromJsonString(gitContext, GitContext.class);
	}
}
