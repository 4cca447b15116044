/*
 * Drives a two-step dialog that gathers deployed metadata files into a grid and commits them to a
 * personal Git repository. The form opens with a serialized GitContext in its gitContext custom
 * parameter. afterCreateNewData reads the context's type and either fills the commit grid directly
 * (page, script, cloud, conversion rules, data model) or, for an app, shows a menu tree and a
 * tickable list of pages and scripts; the ticked ids sit in the page cache until nextStep turns
 * them into grid rows. Each row carries the current file content, which compareContent checks
 * against the last committed version, and compare or merge dialogs report back through
 * closedCallBack to update that row. commit writes the rows into the repository folder, commits
 * the listed names and hands the commit id back to the parent view.
 */
package kd.bos.devportal.git.pluginnew;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.metadata.dao.PDMEntityMetaBuilder;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitDiffContext;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.business.git.GitSaveFileHandler;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.git.GitUtil;
import kd.bos.devportal.git.proxy.GitAppPluginProxy;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.SAXReaderUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Form plugin for the commit dialog. It reacts to its own buttons, toolbar items, grid hyperlinks,
 * tree clicks and property changes. All its fields are static constants, so any state shared
 * across events lives in the page cache or in the form model, keyed by the strings below.
 */
@SuppressWarnings("unchecked")
public class GitCommitPlugin extends AbstractFormPlugin implements HyperLinkClickListener,EntryGridColAllCheckedListener,EntryGridBindDataListener,TreeNodeClickListener {

	private static final Log log = LogFactory.getLog(GitCommitPlugin.class);



	private static final String KEY_GITURL = "giturl";

	private static final String KEY_GITBRANCH = "gitbranch";

	private static final String KEY_ANNOTATION = "annotation";

	private static final String KEY_GITREPOSITORY = "gitrepository";

	//git根路径
	private static final String KEY_GITROOTPATH = "gitrootpath";

	private static final String KEY_PAGEIDS = "pageids";

	private static final String COMMIT = "commit";

	private static final String COMMIT_PUSH = "commitpush";

	private static final String PULL = "pull";

	private static final String TOOL_BARAP = "toolbarap";

	private static final String IMAGEAP = "imagepanel";

	private static final String EXPAND = "expand";

	/**
	 * Page-cache key whose value is PICTURE_EXPAND or PICTURE_COLLAPSE. afterCreateNewData seeds
	 * it with PICTURE_EXPAND, so the first click on the expand control hides the image panel.
	 */
	private static final String PICTURE_STATUS = "pictureStatus";

	private static final String PICTURE_EXPAND = "0";

	private static final String PICTURE_COLLAPSE = "1";

	private static final String FILE_STATUS = "filestatus";

	private static final String OPERATE = "operate";

	public static final String GITBRANCH = "gitbranch";

	public static final String PERSONALGITREPOSITORY = "personalgitrepository";

	/**
	 * Grid of files to commit, one row per deployed file. Besides the visible name, status,
	 * merge-state and action columns, each row keeps hidden content, save and compare flags and,
	 * for data models, a repository path.
	 */
	private static final String ENTRY_ENTITY = "entryentity";

	/**
	 * Grid of the pages and scripts listed for the tree node that is picked. Its select column
	 * feeds the SELECT_PAGE and SELECT_SCRIPT cache lists.
	 */
	private static final String META_ENTRY_ENTITY = "metaentryentity";

	private static final String COMMIT_PANEL = "commitfilepanel";

	private static final String COMMIT_MESSAGE_PANEL = "commitmessagepanel";

	private static final String CHOOSE_FILE_PANEL = "choosepanel";

	private static final String LAST_STEP = "laststep";

	private static final String NEXT_STEP = "nextstop";

	private static final String BIZAPPID = "bizappid";

	private static final String SELECT = "select";

	private static final String NAME = "name";

	private static final String NUMBER = "number";

	private static final String MODIFY_DATE = "modifydate";

	private static final String ID = "id";

	private static final String UNIT_ID = "unitid";

	private static final String UNIT_NAME = "unitname";

	private static final String CHOOSE_FILE_STATUS = "choosefilestatus";

	private static final String FILE_NAME = "filename";

	private static final String TYPE = "type";

	private static final String PAGE = "page";

	/**
	 * Type value given to script rows. Every other type value in the meta grid is treated as a
	 * page, so this is the only marker that routes a tick to the script list instead of the page
	 * list.
	 */
	private static final String KS = "ks";

	private static final String LAST = "last";

	private static final String CURRENT = "current";

	private static final String CONTENT = "content";

	private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";

	private static final String KEY_NUMBER = "number";
	
	private static final String CLOUD = "cloud";

	private static final String APP = "app";

	/**
	 * Hidden row flag, set once a compare or merge dialog has already written the row's file into
	 * the repository; commitChooseFile then skips writing that row again.
	 */
	private static final String IS_SAVE = "issave";

	private static final String COMMIT_ID = "commitId";

	private static final String CURRENT_COMMIT_ID = "currentCommitId";

	private static final String ADDRESS = "address";

	private static final String BRANCH = "branch";

	private static final String TREEVIEWAP = "treeviewap";

	/**
	 * Page-cache keys that hold JSON lists of ticked page ids and ticked script ids. The lists
	 * outlive tree navigation, so a node that is rendered again can restore its ticks.
	 */
	private static final String SELECT_PAGE = "selectPage";

	private static final String SELECT_SCRIPT = "selectScript";
	
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	
	private static final String PATH = "path";
	
	private static final String DATA_MODEL = "dataModel";
	
	private static final String  BOS_DM_SQLCONTENT = "bos_dm_sqlcontent";
	
	/**
	 * Registers packageData on the commit grid, so each row is packed through it and unchanged
	 * rows lose their compare link.
	 */
	@Override
	public void initialize() {

		EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);

		entryGrid.addPackageDataListener(this::packageData);

	}

	/**
	 * Wires the buttons, the toolbar, hyperlinks in the commit grid and tree node clicks to this
	 * plugin; click and itemClick then dispatch on the control key.
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(EXPAND, COMMIT, COMMIT_PUSH, NEXT_STEP, LAST_STEP,PULL);

		this.addItemClickListeners(TOOL_BARAP);

		EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);

		entryGrid.addHyperClickListener(this);

		TreeView treeView = this.getView().getControl(TREEVIEWAP);

		treeView.addTreeNodeClickListener(this);

	}

	/**
	 * Builds the initial view from the GitContext type. Most branches load deploy files, drop
	 * names GitOperationUtil ignores and append them from row 0. The app branch returns before
	 * compareContent, because its commit rows are built later in nextStep, which runs its own
	 * comparison. A data model with a blank modelId also returns early and leaves the grid empty.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		this.getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);

		// Turns off column filtering on the operate column of the commit grid.
		hideSelectOrderAndFilter();

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		String gitContext = (String)formShowParameter.getCustomParam("gitContext");

		GitContext context = SerializationUtils.fromJsonString(gitContext,GitContext.class);

		// Shows the single-step commit layout first; the app branch switches back to the
		// file-choosing layout with switchViewVisible(false).
		switchViewVisible();

		String gitRepository = context.getPersonalGitRepository();

		GitUtil.getMetadataRootPath(context.getGitRootPath());

		String gitBranch = context.getGitBranch();

		Label addressLabel = this.getView().getControl(ADDRESS);

		Label branchLabel = this.getView().getControl(BRANCH);

		addressLabel.setText(gitRepository);

		branchLabel.setText(gitBranch);

		String type = context.getType();

		String id = context.getId();

		// Page type: every non-ignored deploy file of the form goes in, starting at row 0 because
		// the grid is still empty here.
		if (PAGE.equals(type)) {
			List<DeployFile> list = MetadataDao.getFormDeployFile(id);

			list = list.stream().filter(f->!GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());

			addToEntryRow(list, 0);
		}else if("script".equals(type)){
			// Script type: only the first deploy file returned for the id is used. It gets one row
			// with the same status, merge and action texts that addToEntryRow would write.
			List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(new String[]{id});

			DeployFile df = deployFileList.get(0);

			String fileName = df.getFileName();

			this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, 1);

			this.getModel().setValue(FILE_NAME, fileName, 0);

			this.getModel().setValue("status", ResManager.loadKDString("待提交", "GITCommitPlugin_0", BOS_DEVPORTAL_PLUGIN), 0);

			this.getModel().setValue(FILE_STATUS, ResManager.loadKDString("未合并", "GitCommitPlugin_10", BOS_DEVPORTAL_PLUGIN), 0);

			this.getModel().setValue(OPERATE, ResManager.loadKDString("比较", "GitCommitPlugin_7", BOS_DEVPORTAL_PLUGIN), 0);

			this.getModel().setValue(CONTENT, df.getFileContent(), 0);

		}else if (APP.equals(type)) {

			// The tree root's id is bizAppId, so fillEntryEntity(bizAppId) hits the root branch of
			// getMetaTypeCache and lists every page and script in the app.
			renderMenuTree(context.getBizAppId());

			fillEntryEntity(context.getBizAppId());

			switchViewVisible(false);

			initImageVisible();

			return;

		}else if (CLOUD.equals(type)) {
			List<DeployFile> list = MetadataDao.getCloudDeployFile(id);

			list = list.stream().filter(f->!GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());

			addToEntryRow(list, 0);

		}else if("botp_cr".equals(type)||"botp_wb".equals(type)||"botp_bur".equals(type)){

			// Conversion-rule types read their rule ids from the ruleIds custom parameter, parsed
			// as a JSON array.
			JSONArray ruleIds = (JSONArray) JSONArray.parse(formShowParameter.getCustomParam("ruleIds").toString());
			List<DeployFile> convertRuleDeployFiles = GitOperationUtil.getBotpDeployFiles(type,ruleIds);
			convertRuleDeployFiles = convertRuleDeployFiles.stream().filter(f->!GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
			addToEntryRow(convertRuleDeployFiles, 0);
		}else if(DATA_MODEL.equals(type)) {
			String modelId = (String) formShowParameter.getCustomParam("modelId");
			if(StringUtils.isBlank(modelId)) {
				initImageVisible();
				return;
			}
			// The pdm folder is whatever comes before the first "main" in the root path, plus
			// "pdm/" and the app number. For example, gitRootPath "proj/main/metadata" with number
			// "demo" gives "proj/" + "pdm/demo" = "proj/pdm/demo".
			String gitRootPath = context.getGitRootPath();
			AppInfo appInfo = AppMetadataCache.getAppInfo(context.getBizAppId());
			String number = appInfo.getNumber();
			String dbRoute = appInfo.getDbRoute();
			//拼接pdm库路径
			String pdmPath = gitRootPath.split("main")[0]+"pdm/"+number;
			String personalGitRepository = context.getPersonalGitRepository();
			//获取部署的pdm文件
			List<DeployFile> dataModelDeployFile = getDataModelDeployFile(modelId);
			// A null list means the reflective DAO call failed. Nothing is added to the grid then,
			// and compareContent below runs on an empty grid.
			if(dataModelDeployFile!=null) {
				
				// The previous model content is read from the last commit under pdmPath. Here and
				// in getDataModelType, only element 0 of the deploy list is treated as the model
				// file.
				String lastPdm = GitOperationUtils.getLastCommitFile(personalGitRepository,pdmPath,dataModelDeployFile.get(0).getFileName());
				//当前部署的模型内容
				String currPdm = dataModelDeployFile.get(0).getFileContent();
				// getSql returns one row per generated SQL script, or null when the comparison
				// fails. Only a non-null list causes the xml descriptor to be rebuilt with one
				// SqlScript entry per script name.
				List<DataModelType> sqlList = getSql(currPdm,lastPdm,gitRootPath);
				
				DataModelType xml = null;
				if(sqlList != null) {
					List<String> fileNames = new ArrayList<String>(sqlList.size());
					sqlList.forEach(s->{
						fileNames.add(s.getFileName());
					});
					xml = getXml(gitRootPath,personalGitRepository,dbRoute,fileNames);
				}
				// Row order in the grid becomes: model file first, then the SQL scripts, then the
				// xml descriptor. initDataModelEntry maps each list position straight to a row
				// index.
				List<DataModelType> dataModelType = getDataModelType(dataModelDeployFile,pdmPath);
				if(sqlList != null && !sqlList.isEmpty()) {
					dataModelType.addAll(sqlList);
				}
				if(xml != null) {
					dataModelType.add(xml);
				}
				//获取提交日志
				DataModelLog dataModelLog = getDataModelLog(modelId);
				// The annotation is prefilled from the current user's newest model version record.
				// It holds the description, a CRLF, then the localized submitter label followed by
				// the submitter's name, or by nothing when the name is null.
				if(dataModelLog != null) {
					String content = dataModelLog.getContent();
					
					String commit = ResManager.loadKDString("【提交人】","GitCommitPlugin_19",BOS_DEVPORTAL_PLUGIN);
					
					String commitName = dataModelLog.getCommitName() == null ? "" : dataModelLog.getCommitName();
					
					String submit = commit+commitName;
					this.getModel().setValue("annotation", content+"\r\n"+submit);
				}
				// Data-model rows carry their own repository path, so after filling them the path
				// column is shown and the merge-state column is hidden.
				initDataModelEntry(dataModelType);
				
				//显示路径列
				this.getView().setVisible(true, PATH);
				//隐藏未合并列
				this.getView().setVisible(false, FILE_STATUS);
			}
		}

		// Rows whose content matches the last commit get iscompare set here. packageData reads
		// that flag when the grid renders.
		compareContent();

		initImageVisible();

	}

	/**
	 * 非中文环境下隐藏图片面板和展开按钮
	 */
	private void initImageVisible(){
		// The image panel and the expand control stay visible only when the current language is
		// zh_CN.
		if(Lang.zh_CN!=Lang.get())
			this.getView().setVisible(false, IMAGEAP,EXPAND);
	}

	/**
	 * 获取模型实体
	 * @param dataModelDeployFile
	 * @param pdmPath
	 * @return
	 */
	private List<DataModelType> getDataModelType(List<DeployFile> dataModelDeployFile, String pdmPath) {
		//将模型放入实体
		DataModelType dataModelType = new DataModelType();
		// Wraps the first deploy file as a single compare row stored under pdmPath. The returned
		// ArrayList is mutable, so afterCreateNewData can append the SQL and xml rows to it.
		dataModelType.setFileName(dataModelDeployFile.get(0).getFileName());
		dataModelType.setFileContent(dataModelDeployFile.get(0).getFileContent());
		dataModelType.setFilePath(pdmPath);
		dataModelType.setOperate(ResManager.loadKDString("比较","GitCommitPlugin_7",BOS_DEVPORTAL_PLUGIN));
		List<DataModelType> dataModelTypes = new ArrayList<DataModelType>(1);
		dataModelTypes.add(dataModelType);
		return dataModelTypes;

	}

	/**
	 * 获取业务元数据实体
	 * @param rootPath
	 * @param repositoryPath
	 * @param dbRoute 当前dbRoute
	 * @param fileNames
	 * @return
	 */
	private DataModelType getXml(String rootPath,String repositoryPath,String dbRoute,List<String> fileNames) {
		// An empty name list returns null, so no descriptor row is added when the model comparison
		// produced no SQL files.
		if(fileNames.isEmpty()) {
			return null;
		}
		//读取仓库中的xml，并为每个sql文件追加SqlScript节点
		try {
			// Derives the descriptor location from the root path. For example, rootPath
			// "proj/main/metadata" gives path "proj/main", xmlName "main" and xmlPath "proj/main"
			// + separator + "main.xml"; the file is then looked up under repositoryPath.
			String  path = rootPath.replaceAll("/metadata", "");
			String [] split = path.split("/");
			String xmlName = split[split.length-1];
			String xmlPath = path+File.separator+xmlName+".xml";
			File file = new File(repositoryPath+File.separator+xmlPath);
			// A missing descriptor is only logged. The method returns null, and the model and SQL
			// rows are committed without it.
			if(!file.exists()) {
				log.info("xml not exits");
				return null;
			}
			SAXReader reader = SAXReaderUtil.getSAXReader();
			reader.setEncoding("utf-8");
			Document document = reader.read(file);
			Element root = document.getRootElement();
			List<Element> lists = root.elements();

			// In dom4j, the list from elements() is backed by the root element, so each SqlScript
			// added to it becomes a child of the root and shows up when the document is written.
			for (String fileName : fileNames) {
				Element createElement = DocumentHelper.createElement("SqlScript");
				createElement.addAttribute("Type", "KSQL");
				createElement.addAttribute("Separator", ";");
				createElement.addAttribute("dbkey", dbRoute);
				createElement.setText("dbschema/"+fileName);
				lists.add(createElement);
			}
			// The edited document is pretty-printed with a 4-space indent into a string. The file
			// on disk is left as it was; the new text travels in the row until commit writes it.
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setIndentSize(4);
			StringWriter stringWriter = new StringWriter();
			XMLWriter writer = new XMLWriter(stringWriter,format);
			writer.write(document);
			DataModelType dataModelType = new DataModelType();
			dataModelType.setFileName(xmlName+".xml");
			dataModelType.setFileContent(stringWriter.toString());
			dataModelType.setFilePath(path);
			dataModelType.setOperate(ResManager.loadKDString("比较","GitCommitPlugin_7","bos-devportal-plugin"));
			return dataModelType;
		} catch (Exception e) {
			// Any read, parse or write failure is logged and turns into null, the same result as a
			// missing file.
			log.error(e);
			return null;
		}
	}

	/**
	 * 通过反射调用模型比较类生成sql，避免编译期依赖
	 * @param currPdm
	 * @param lastPdm
	 * @return
	 */
	private List<DataModelType> getSql(String currPdm,String lastPdm,String gitRootPath){
		try {
			// The SQL folder is the root path with every "metadata" removed, plus "dbschema". For
			// example, "proj/main/metadata" becomes "proj/main/", which already ends in "/", and
			// then "proj/main/dbschema".
			String  path = gitRootPath.replaceAll("metadata", "");
			if(!path.endsWith("/")) {
				path = path + "/";
			}
			path = path + "dbschema";
			PDMEntityMetadata currMeta = PDMEntityMetaBuilder.buildPDMEntityMetadata(currPdm);
			PDMEntityMetadata lastMeta = PDMEntityMetaBuilder.buildPDMEntityMetadata(lastPdm);

			// The comparer class is looked up by name at run time. If it cannot be loaded or
			// called, the exception is caught below and the method returns null.
			Class<?> pdmCompare = Class.forName("kd.bos.designer.plugin.PDMModelCompare");

			Object instance = pdmCompare.newInstance();
			Method method = pdmCompare.getMethod("comparePDModel",PDMEntityMetadata.class,PDMEntityMetadata.class);
			// Arguments go in last-then-current order. The result maps outer keys to inner maps of
			// file name to SQL text; the outer keys are dropped, and each inner entry becomes one
			// row whose action is "view" rather than "compare".
			Map<String, Map<String, String>> res = (Map<String, Map<String, String>>) method.invoke(instance, lastMeta,currMeta);
			//将生成的结果放入实体
			List<DataModelType> dataModelTypes = new ArrayList<DataModelType>(res.size());
			for (Map.Entry<String, Map<String, String>> entry : res.entrySet()) {
				Map<String, String> sqlMap = entry.getValue();
				for (Map.Entry<String, String> sql : sqlMap.entrySet()) {
					DataModelType dataModelType = new DataModelType();
					dataModelType.setFileName(sql.getKey());
					dataModelType.setFileContent(sql.getValue());
					dataModelType.setFilePath(path);
					dataModelType.setOperate(ResManager.loadKDString("查看","GitCommitPlugin_18","bos-devportal-plugin"));
					dataModelTypes.add(dataModelType);
				}
			}
			return dataModelTypes;
		} catch (Exception e) {
			// Any failure, including model building or reflection, yields null. afterCreateNewData
			// then adds neither SQL rows nor the xml descriptor.
			log.error(e);
			return null;
		}
	}

	/**
	 * 获取当前用户最新的一条提交记录
	 * @param modelId
	 * @return
	 */
	private DataModelLog getDataModelLog(String modelId) {
		// TOP 1 with ORDER BY operate time descending fetches only the newest version row that the
		// current user wrote for this model.
		String sql = "SELECT TOP 1 FSUBMIT,FDESCRIPTION FROM T_DM_PDMMODELVERSION WHERE FMODELID = ? AND FOPERATOR = ? ORDER BY FOPERATETIME DESC" ;
		SqlParameter[] parameters = new SqlParameter[2];
		// The type codes follow java.sql.Types: 12 is VARCHAR for the model id and -5 is BIGINT
		// for the current user id.
		parameters[0] = new SqlParameter(":FMODELID", 12, modelId);
		parameters[1] = new SqlParameter(":FOPERATOR", -5, RequestContext.get().getCurrUserId());
		// The handler returns null when no row matches, so callers must check for null. FSUBMIT
		// becomes the commit name and FDESCRIPTION the content.
		return DB.query(DBRoute.meta,sql,parameters,resultSet -> {
			if(resultSet.next()) {
				String submit = resultSet.getString("FSUBMIT");
				String description = resultSet.getString("FDESCRIPTION");
				return new DataModelLog(submit,description);
			}
			return null;
		});

	}

	/**
	 * 将模型文件填充到提交分录
	 * @param dataModelTypes
	 */
	private void initDataModelEntry(List<DataModelType> dataModelTypes) {
		// The row indexes returned by batchCreateNewEntryRow double as list indexes. They line up
		// only while the grid starts empty, as it does in afterCreateNewData.
		int[] rows = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, dataModelTypes.size());
		for (int rowIndex : rows) {
			DataModelType dataModelType = dataModelTypes.get(rowIndex);
			addEntryRow(dataModelType,rowIndex);
		}
	}

	/**
	 * 将模型填充到实体中
	 * @param dataModelType
	 * @param index
	 */
	private void addEntryRow(DataModelType dataModelType,int index) {
		// Writes one DataModelType into a row. Unlike addToEntryRow, it takes the action text from
		// the object (compare or view) and fills the path column, which getLastCommitFileContent
		// and commitDataModelFile both read.
		this.getModel().setValue(FILE_NAME, dataModelType.getFileName(), index);

		this.getModel().setValue("status", ResManager.loadKDString("待提交","GITCommitPlugin_0",BOS_DEVPORTAL_PLUGIN), index);

		this.getModel().setValue(FILE_STATUS, ResManager.loadKDString("未合并","GitCommitPlugin_10",BOS_DEVPORTAL_PLUGIN), index);

		this.getModel().setValue(OPERATE, dataModelType.getOperate(), index);

		this.getModel().setValue(CONTENT, dataModelType.getFileContent(), index);
		
		this.getModel().setValue(PATH, dataModelType.getFilePath(), index);
	}


	/**
	 * 获取模型的部署文件
	 * @param modelId
	 * @return
	 */
	private List<DeployFile> getDataModelDeployFile(String modelId) {
		// The DAO class is found by name and its String-argument method is invoked with the Class
		// object as the receiver, which reflection ignores for a static method. Any failure is
		// logged and returns null.
		try {
			Class<?> dataModel = Class.forName("kd.bos.datamodel.metadata.pdm.DeployPDMMetadataDao");
			Method method = dataModel.getDeclaredMethod("getDataModelDeployFile",String.class);
			return (List<DeployFile>) method.invoke(dataModel, modelId);
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * 隐藏过滤按钮
	 */
	private void hideSelectOrderAndFilter() {
		// Turns off the column filter on the operate column of the commit grid.
		EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);

		grid.setColumnProperty(OPERATE, "filter", false);
	}

	/**
	 * 隐藏比较
	 * packageData
	 * 
	 */
	private void packageData(PackageDataEvent event) {
		// 获取是否与上次提交一致
		boolean isBase = (Boolean)event.getRowData().get("iscompare");

		// Called for each row as the grid packs its data. Adding OPERATE to the no-link keys
		// renders that cell as plain text, so a row identical to its last commit cannot open a
		// compare dialog.
		if(isBase) {
			// 不显示比较按钮
			event.getNoLinkKey().add(OPERATE);
		}
	}

	/**
	 * 
	 * 当前互斥的2个面板，调整可见
	 * 
	 */
	private void switchViewVisible() {

		// Layout for types that go straight to committing: the chooser panel, the step buttons and
		// the path column are hidden, and the commit and message panels are shown.
		this.getView().setVisible(false, CHOOSE_FILE_PANEL,LAST_STEP,NEXT_STEP,PATH);

		// Content, the save flag, the compare flag and status are internal row fields; no layout
		// in this class ever makes them visible.
		this.getView().setVisible(true, COMMIT_PANEL,COMMIT_MESSAGE_PANEL);
		
		//隐藏内部字段列
		this.getView().setVisible(false,CONTENT,IS_SAVE,"iscompare","status");

	}

	/**
	 * 
	 * 当前互斥的2个面板，调整可见
	 * 
	 * @param isNext
	 */
	private void switchViewVisible(boolean isNext) {
		// true shows the commit step (commit panels, the commit, push and pull buttons, and the
		// back button) and hides the chooser. false does the reverse, so only one of the two steps
		// is visible at a time.
		if (isNext) {
			// 提交
			this.getView().setVisible(false, NEXT_STEP,CHOOSE_FILE_PANEL);

			this.getView().setVisible(true, COMMIT_PANEL,COMMIT_MESSAGE_PANEL,COMMIT,COMMIT_PUSH,LAST_STEP,PULL);

		}else {
			//返回
			this.getView().setVisible(false, LAST_STEP,COMMIT,COMMIT_PUSH,COMMIT_PANEL,COMMIT_MESSAGE_PANEL,PULL);
			
			this.getView().setVisible(true, CHOOSE_FILE_PANEL,NEXT_STEP);
		}

	}

	/**
	 * fillMenuEntryEntity
	 * 
	 * @param nodeId
	 */
	private void fillEntryEntity(String nodeId) {

		// Rebuilds the meta grid for a tree node from cached or freshly queried MetaTypes. Rows
		// whose ids are in the cached tick lists are ticked again, so selections survive moving
		// between nodes. An empty result only clears the grid.
		List<MetaType> metaTypes = getMetaTypeCache(nodeId);

		if (metaTypes.isEmpty()) {
			this.getModel().deleteEntryData(META_ENTRY_ENTITY);

			return;
		}

		String selectPage = this.getPageCache().get(SELECT_PAGE);

		String selectScript = this.getPageCache().get(SELECT_SCRIPT);

		List<String> selectPageIds = new ArrayList<>(10);

		List<String> selectScriptIds = new ArrayList<>(10);

		if (selectPage != null) {
			selectPageIds = SerializationUtils.fromJsonStringToList(selectPage, String.class);
		}

		if (selectScript != null) {
			selectScriptIds = SerializationUtils.fromJsonStringToList(selectScript, String.class);
		}

		// Old rows are deleted before new ones are created, so entryEntity.get(i) lines up with
		// metaTypes.get(i).
		this.getModel().deleteEntryData(META_ENTRY_ENTITY);

		this.getModel().batchCreateNewEntryRow(META_ENTRY_ENTITY, metaTypes.size());

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(META_ENTRY_ENTITY);


		for (int i = 0; i < metaTypes.size(); i++) {
			// Script rows (type ks) are checked against the script list and all other rows against
			// the page list, so a page and a script that share an id cannot tick each other.
			MetaType metaType = metaTypes.get(i);

			DynamicObject row = entryEntity.get(i);

			// 恢复勾选
			if (!KS.equals(metaType.getType())) {
				if (selectPageIds.contains(metaType.getId())) {
					row.set(SELECT, true);
				}
			}
			if (KS.equals(metaType.getType())) {
				if (selectScriptIds.contains(metaType.getId())) {
					row.set(SELECT, true);
				}
			}

			row.set(NAME, metaType.getName());
			row.set(NUMBER, metaType.getNumber());
			row.set(MODIFY_DATE, metaType.getModifyDate());
			row.set(TYPE, metaType.getType());
			row.set(ID, metaType.getId());
			row.set(UNIT_ID, metaType.getUnitId());

		}
		// row.set only changes the data objects, so updateView is needed to push the rebuilt grid
		// to the client.
		this.getView().updateView(META_ENTRY_ENTITY);

	}

	/**
	 * rendertree
	 * 
	 * @param bizAppId
	 */
	private void renderMenuTree(String bizAppId) {
		// bizAppId is cached before the tree is shown, because getMetaTypeCache and the
		// no-argument fillEntryEntity read it back on later events.
		this.getPageCache().put("bizAppId", bizAppId);
		AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		Map<String, TreeNode> nodeList = getTreeNode(bizAppId, appMetadata);
		TreeNode root = renderRoot(bizAppId, appMetadata);
		// Links every function-packet node under its parent or under the root before the whole
		// tree is added to the view in one call.
		buildNode(root, nodeList);
		TreeView tree = this.getView().getControl(TREEVIEWAP);
		tree.addNode(root);
		tree.focusNode(root);

	}

	/**
	 * 渲染根节点
	 * 
	 * @param bizAppId
	 * @param appMetadata
	 * @return
	 */
	private TreeNode renderRoot(String bizAppId, AppMetadata appMetadata) {
		// The root shows the app's localized name. Its id equals bizAppId, which is how
		// getMetaTypeCache recognises a click on the root.
		String name = appMetadata.getName().getLocaleValue();
		TreeNode root = new TreeNode();
		root.setText(name);
		root.setId(bizAppId);
		root.setIsOpened(true);
		root.setParentid("");
		return root;
	}

	/**
	 * 获取树节点
	 * 
	 * @param bizAppId
	 * @param appMeta
	 * @return
	 */
	private Map<String, TreeNode> getTreeNode(String bizAppId, AppMetadata appMeta) {
		// Makes one node per function packet, keyed by packet id in insertion order. A packet
		// without a parent points to bizAppId, so buildNode attaches it to the root. The node text
		// is the name's default item, and the node data holds the packet number.
		List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();

		Map<String, TreeNode> funcNode = new LinkedHashMap<>(functionElements.size());

		for (AppFunctionPacketElement function : functionElements) {
			String nodeId = function.getId();
			String text = (String)function.getName().getDefaultItem();

			String number = function.getNumber();

			String parentId = function.getParentId() == null ? bizAppId : function.getParentId();
			TreeNode func = new TreeNode();
			func.setText(text);
			func.setId(nodeId);
			func.setParentid(parentId);
			func.setData(number);
			funcNode.put(nodeId, func);

		}
		return funcNode;

	}

	/**
	 * buildNode
	 * 
	 * @param root
	 * @param childNode
	 */
	private void buildNode(TreeNode root, Map<String, TreeNode> childNode) {

		// Each node is hung under the map node whose id equals its parent id. Nodes whose parent
		// is not in the map, including those whose parent is bizAppId, go under the root. All
		// nodes exist before linking starts, so map order does not affect the result.
		for (TreeNode node : childNode.values()) {

			TreeNode parentNode = childNode.get(node.getParentid());

			if (parentNode != null) {

				parentNode.addChild(node);

			} else {
				root.addChild(node);
			}
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Node ids are function-packet ids, or bizAppId for the root; a click without an id is
		// ignored.
		String nodeId = (String)evt.getNodeId();

		if (nodeId == null) {
			return;
		}

		fillEntryEntity(nodeId);

	}

	/**
	 * 
	 * getMetaTypeCache
	 * 
	 * @param nodeId
	 * @return
	 */
	private List<MetaType> getMetaTypeCache(String nodeId) {

		// Results are cached as JSON in the page cache under the node id itself, so each node is
		// queried at most once per page. The root lists everything in the app; any other node
		// filters by its id as business unit.
		String bizAppId = this.getPageCache().get("bizAppId");

		String metaCache = this.getPageCache().get(nodeId);

		if (metaCache != null) {
			return SerializationUtils.fromJsonStringToList(metaCache, MetaType.class);
		}

		if (nodeId.equals(bizAppId)) {
			// 查询所有页面和脚本
			List<MetaType> pageInfo = getPageInfo(bizAppId);

			List<MetaType> scriptInfo = getScriptInfo(bizAppId);
			pageInfo.addAll(scriptInfo);

			// Sorts newest first. A pair where either date is null compares equal, and List.sort
			// is stable, so such items keep their relative order.
			pageInfo.sort((o1, o2) -> {
				Date d1 = o1.getModifyDate();
				Date d2 = o2.getModifyDate();
				if (d1 != null && d2 != null) {

					return d2.compareTo(d1);
				}
				return 0;

			});

			this.getPageCache().put(nodeId, SerializationUtils.toJsonString(pageInfo));

			return pageInfo;
		}

		// For a node other than the root, the node id serves as the business-unit filter for both
		// pages and scripts.
		List<MetaType> pageInfo = getPageInfo(bizAppId, nodeId);

		List<MetaType> scriptInfo = getScriptInfo(bizAppId, nodeId);

		pageInfo.addAll(scriptInfo);

		pageInfo.sort((o1, o2) -> {
			Date d1 = o1.getModifyDate();
			Date d2 = o2.getModifyDate();
			if (d1 != null && d2 != null) {

				return d2.compareTo(d1);
			}
			return 0;

		});

		this.getPageCache().put(nodeId, SerializationUtils.toJsonString(pageInfo));

		return pageInfo;
	}

	/**
	 * 获取页面信息
	 * 
	 * @param bizAppId
	 * @return
	 */

	private List<MetaType> getPageInfo(String bizAppId) {
		return getPageInfo(bizAppId, null);
	}

	/**
	 * 
	 * 获取页面信息
	 * 
	 * @param bizAppId
	 * @param bizUnitId
	 * @return
	 */
	private List<MetaType> getPageInfo(String bizAppId, String bizUnitId) {
		// Joins unit-form relations, filtered by app and, when bizUnitId is not blank, by unit,
		// with form metadata on form = id, and orders by modify date descending. The MetaType type
		// comes from the form's modeltype column.
		QFilter qFilter = new QFilter("bizapp", "=", bizAppId);
		if (StringUtils.isNotBlank(bizUnitId)) {
			QFilter unitFilter = new QFilter("bizunit", "=", bizUnitId);
			qFilter.and(unitFilter);
		}
		QFilter[] filters = {qFilter};
		String unitFormFields = "bizapp,bizunit,form";

		String formFields = "id,number,name,type,parentid,modifydate,modeltype";

		List<MetaType> metaTypes = new ArrayList<>(10);
		// try-with-resources closes all three DataSets, including the joined result, even if
		// reading a row fails.
		try (DataSet unitFormDataSet = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
				"bos_devportal_unitrelform", unitFormFields, filters, "form asc");
				DataSet formDataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", formFields, null,
						MODIFY_DATE + " desc");
				DataSet result = unitFormDataSet.join(formDataSet, JoinType.INNER).on("form", ID)
						.select(new String[]{"bizunit", "form"},
								new String[]{ID, NUMBER, NAME, TYPE, "parentid", MODIFY_DATE, "modeltype"})
						.finish().orderBy(new String[]{MODIFY_DATE + " desc"})) {
			Iterator<Row> iter = result.iterator();

			while (iter.hasNext()) {
				Row row = iter.next();
				MetaType metaType = new MetaType();
				metaType.setId(row.getString(ID));
				metaType.setName(row.getString(NAME));
				metaType.setNumber(row.getString(NUMBER));
				metaType.setType(row.getString("modeltype"));
				String unitId = row.getString("bizunit");

				metaType.setUnitId(unitId);
				metaType.setModifyDate(row.getDate(MODIFY_DATE));

				metaTypes.add(metaType);
			}
		}
		return metaTypes;

	}

	/**
	 * 获取脚本信息
	 * 
	 * @param bizAppId
	 * @return
	 */
	private List<MetaType> getScriptInfo(String bizAppId) {
		return getScriptInfo(bizAppId, null);
	}

	/**
	 * 获取脚本
	 * 
	 * @param bizAppId
	 * @param bizUnitId
	 * @return
	 */
	private List<MetaType> getScriptInfo(String bizAppId, String bizUnitId) {
		// Scripts come from ide_pluginscript, filtered by app and optionally by unit. Each one is
		// typed ks, so the selection and grid logic treat it as a script.
		String scriptFields = "id, txt_scriptnumber, txt_scriptname, bizunitid,modifydate";
		QFilter scriptFilter_1 = new QFilter(BIZAPPID, "=", bizAppId);
		if (StringUtils.isNotBlank(bizUnitId)) {
			QFilter unitFilter = new QFilter("bizunitid", "=", bizUnitId);
			scriptFilter_1.and(unitFilter);
		}
		QFilter[] scriptFilters = {scriptFilter_1};
		String scriptOrderBy = "modifydate desc";

		List<MetaType> metaTypes = new ArrayList<>(10);

		// 查询脚本
		DynamicObjectCollection scriptInfo = QueryServiceHelper.query("ide_pluginscript", scriptFields, scriptFilters,
				scriptOrderBy);
		for (DynamicObject obj : scriptInfo) {
			MetaType metaType = new MetaType();
			metaType.setId(obj.getString("id"));
			metaType.setName(obj.getString("txt_scriptname"));
			metaType.setNumber(obj.getString(TXT_SCRIPTNUMBER));
			String unitId = obj.getString("bizunitid");

			metaType.setUnitId(unitId);
			metaType.setModifyDate(obj.getDate(MODIFY_DATE));
			metaType.setType(KS);

			metaTypes.add(metaType);

		}

		return metaTypes;

	}

	/**
	 * fillEntryEntity
	 * 
	 */
	private void fillEntryEntity() {
		// Builds the commit grid from the ids nextStep cached: script files first, then each
		// page's files, then the app's deploy files when the include-app flag is "true". Ignored
		// names are filtered out of page and app files but not out of script files.
		String bizAppId = this.getPageCache().get("bizAppId");

		String ids = this.getPageCache().get("scriptids");

		List<String> scriptIds = null;

		if (StringUtils.isNotBlank(ids)) {
			scriptIds = SerializationUtils.fromJsonString(ids, List.class);
		}

		String formIds = this.getPageCache().get(KEY_PAGEIDS);

		List<String> pageIds = null;

		if (StringUtils.isNotBlank(formIds)) {
			pageIds = SerializationUtils.fromJsonString(formIds, List.class);
		}

		String containAppMenu = this.getPageCache().get("checkinappflag");

		// Clearing first lets startIndex count from row 0. Going back and forward again rebuilds
		// the grid from scratch, dropping any merged state on earlier rows.
		this.getModel().deleteEntryData(ENTRY_ENTITY);

		int startIndex = 0;

		if (scriptIds != null && !scriptIds.isEmpty()) {

			List<DeployFile> scriptDeployFile = MetadataDao.getScriptDeployFile(scriptIds.toArray(new String[]{}));

			addToEntryRow(scriptDeployFile, startIndex);

			// Tracks the next free row. For example, 2 script files fill rows 0–1, so the first
			// page's files start at row 2; if that page has 3 files, the next page starts at row
			// 5.
			startIndex += scriptDeployFile.size();

		}

		if (pageIds != null && !pageIds.isEmpty()) {
			for (String pageId : pageIds) {

				List<DeployFile> formDeployFile = MetadataDao.getFormDeployFile(pageId);
				
				formDeployFile = formDeployFile.stream().filter(f->!GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());

				addToEntryRow(formDeployFile, startIndex);

				startIndex += formDeployFile.size();
			}

		}

		if ("true".equals(containAppMenu)) {
			List<DeployFile> appMenus = AppMetaServiceHelper.getAppDeployFile(bizAppId);
			
			appMenus = appMenus.stream().filter(f->!GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());

			addToEntryRow(appMenus, startIndex);

		}

		// Comparison runs before updateView, so packageData sees the iscompare flags when the rows
		// are sent to the client.
		compareContent();

		this.getView().updateView(ENTRY_ENTITY);

	}

	/**
	 * 
	 * addToEntryRow
	 * 
	 * @param fileList
	 * @param startIndex
	 */
	private void addToEntryRow(List<DeployFile> fileList, int startIndex) {
		// Appends fileList.size() rows and writes to startIndex + i, so startIndex must equal the
		// row count before the call. Each row gets the pending status, the unmerged state, a
		// compare link and the deploy content.
		this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, fileList.size());
		for (int i = 0; i < fileList.size(); i++) {
			this.getModel().setValue(FILE_NAME, fileList.get(i).getFileName(), startIndex + i);

			this.getModel().setValue("status", ResManager.loadKDString("待提交","GITCommitPlugin_0",BOS_DEVPORTAL_PLUGIN), startIndex + i);

			this.getModel().setValue(FILE_STATUS, ResManager.loadKDString("未合并","GitCommitPlugin_10",BOS_DEVPORTAL_PLUGIN), startIndex + i);

			this.getModel().setValue(OPERATE, ResManager.loadKDString("比较","GitCommitPlugin_7",BOS_DEVPORTAL_PLUGIN), startIndex + i);

			this.getModel().setValue(CONTENT, fileList.get(i).getFileContent(), startIndex + i);
		}
	}

	/**
	 * 比较内容
	 */
	private void compareContent() {

		// For each row, reads the last committed content and sets iscompare only when the current
		// content is not blank and its trimmed text equals the trimmed last text. A null last
		// content never matches, so new files keep their compare link. The flag is only ever set
		// to true here.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);

		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject object = entryEntity.get(i);

			String currentContent = object.getString(CONTENT);

			String lastContent = this.getLastCommitFileContent(i);
			if (StringUtils.isNotBlank(currentContent)) {

				lastContent = lastContent == null ? null : lastContent.trim();

				if (currentContent.trim().equals(lastContent)) {
					this.getModel().setValue("iscompare", true, i);
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {

		// The toolbar's commit and commit-and-push items run the same commit path as the buttons
		// of the same keys.
		String key = evt.getItemKey();
		if (COMMIT.equals(key) || COMMIT_PUSH.equals(key)) {
			commit(key);
		}
	}

	@Override
	public void click(EventObject e) {
		// 点击事件
		Control control = (Control)e.getSource();

		// Control keys are the constants registered in registerListener; any other key does
		// nothing.
		String key = control.getKey();

		switch (key) {
		case EXPAND:
			expandAndCollapse();
			break;
		case COMMIT:
		case COMMIT_PUSH:
			commit(key);
			break;
		case NEXT_STEP:
			nextStep();
			break;
		case LAST_STEP:
			lastStep();
			break;
		case PULL:
			pull();
			break;
		default:
			break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the select column is handled, using the first change-set entry. After each tick or
		// untick, the header check-all box is synced: false as soon as one row is unticked, true
		// when every row is ticked. The tick lists in the page cache are then updated.
		String name = e.getProperty().getName();

		if (SELECT.equals(name)) {

			boolean isSelect = (Boolean)e.getChangeSet()[0].getNewValue();

			DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();

			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(META_ENTRY_ENTITY);

			boolean isAllSelect = true;

			for (DynamicObject object : entryEntity) {
				boolean select = object.getBoolean(SELECT);

				if (select == false) {

					setGridColAllValue(name, false);

					isAllSelect = false;

					break;

				}
			}

			if (isAllSelect) {

				setGridColAllValue(name, true);

			}

			handleSelectMetaInfo(isSelect, dataEntity);

		}
	}

	/**
	 * 
	 * 记录勾选信息
	 * 
	 * @param isSelect
	 * @param dataEntity
	 */
	private void handleSelectMetaInfo(boolean isSelect, DynamicObject dataEntity) {

		// Routes the row to the script list when its type is ks, and to the page list otherwise.
		String type = dataEntity.getString(TYPE);
		String id = dataEntity.getString(ID);

		if (!KS.equals(type)) {
			handleSelectMetaInfo(SELECT_PAGE, id, isSelect);

		} else {
			handleSelectMetaInfo(SELECT_SCRIPT, id, isSelect);

		}
	}

	private void handleSelectMetaInfo(String type, String id, boolean isSelect) {

		// Adds the id once on a tick and removes it on an untick, then writes the list back. With
		// no list cached yet, an untick does nothing and a tick creates a one-element list.
		String selectIds = this.getPageCache().get(type);

		if (selectIds != null) {
			List<String> pageIds = SerializationUtils.fromJsonStringToList(selectIds, String.class);

			if (isSelect && !pageIds.contains(id)) {
				pageIds.add(id);
			}
			if (!isSelect) {
				pageIds.remove(id);
			}

			this.getPageCache().put(type, SerializationUtils.toJsonString(pageIds));

		} else {
			if (isSelect) {
				List<String> pageIds = new ArrayList<>(1);

				pageIds.add(id);

				this.getPageCache().put(type, SerializationUtils.toJsonString(pageIds));

			}
		}

	}

	/**
	 * 
	 * 设置分录列的全选状态
	 */
	private void setGridColAllValue(String colKey, boolean checked) {
		// Calls a client-side method on the meta grid with c = column key and v = the checked
		// state. It changes only the header check-all box, not the row values.
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> ret = new HashMap<>(2);
		ret.put("c", colKey);
		ret.put("v", checked);

		clientViewProxy.invokeControlMethod(META_ENTRY_ENTITY, "setGridColAllValue", new Object[]{ret});

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// The row index is cached under "index" because the compare and merge dialogs report back
		// through closedCallBack, which does not carry the row.
		String fieldName = evt.getFieldName();
		// 超链接点击，得到是操作列，获取当前行的索引
		if (OPERATE.equals(fieldName)) {
			int rowIndex = evt.getRowIndex();
			this.getPageCache().put("index", String.valueOf(rowIndex));

			// 获取文件名
			String fileName = (String)this.getModel().getValue(FILE_NAME, rowIndex);

			String currentContent = (String)this.getModel().getValue(CONTENT, rowIndex);
			//sql文件直接查看内容，不做比较
			if(fileName.endsWith(".sql") ) {

				// .sql rows open a read-only viewer with the generated script instead of a
				// comparison.
				showViewSql(currentContent);

				return;
			}
			// 获取上次提交的内容
			String content = this.getLastCommitFileContent(rowIndex);

			// StringUtils.equals treats two nulls as equal, so a row with no content and no
			// committed version also gets the "no difference" tip.
			if (StringUtils.equals(content, currentContent)) {
				this.getView().showTipNotification(ResManager.loadKDString("当前元数据没有差异，无需比较。","GitCommitPlugin_5",BOS_DEVPORTAL_PLUGIN));
				return;
			}
			FormShowParameter parameter = new FormShowParameter();

			// The merge dialog opens only for form and app metadata files (.dym, .dymx, .app,
			// .appx) whose last committed content is not blank and does not contain
			// "PrintMetadata". All other files, including new ones, go to the plain diff.
			if ((fileName.endsWith(".dym") || fileName.endsWith(".dymx") || fileName.endsWith(".app")
					|| fileName.endsWith(".appx")) && StringUtils.isNotBlank(content)
					&& !content.contains("PrintMetadata")) {
				// 合并
				if (fileName.endsWith(".dymx") || fileName.endsWith(".appx")) {

					// For multi-language files, the second dot-separated part of the name becomes
					// localeId; for example, "a.b.dymx" gives "b".
					String[] split = fileName.trim().split("\\.");

					parameter.setCustomParam("localeId", split[1]);

					parameter.setCustomParam("multiLang", "true");

				}

				if (fileName.endsWith(".dym") || fileName.endsWith(".dymx")) {
					parameter.setCustomParam("metaType", PAGE);
				} else {
					parameter.setCustomParam("metaType", APP);
				}

				parameter.setCustomParam("number", fileName);
				showMerge(rowIndex, content, parameter);

			} else {

				// 比较
				showDiff(rowIndex, content, parameter);
				// When the diff opens for a file with blank previous content that is not a .ks
				// script, a tip also says the metadata may be newly added.
				if(StringUtils.isBlank(content)&&!fileName.endsWith(".ks"))
					this.getView().showTipNotification(ResManager.loadKDString("当前元数据可能处于新增状态，无差异项。","GitCommitPlugin_16",BOS_DEVPORTAL_PLUGIN));
			}

		}

	}

	/**
	 * 查看
	 * @param value 脚本内容
	 */
	private void showViewSql(String value) {

		// Opens the SQL viewer form modally, with the script text passed as the sqlContent
		// parameter.
		FormShowParameter parameter = new FormShowParameter();

		parameter.setFormId(BOS_DM_SQLCONTENT);

		parameter.getOpenStyle().setShowType(ShowType.Modal);

		parameter.setCustomParam("sqlContent",value);

		this.getView().showForm(parameter);
	}

	/**
	 * 下一步
	 */
	private void nextStep() {
		// Needs at least one ticked page, one ticked script or the include-app box. It then caches
		// the page list, the script list and the app flag under the keys fillEntryEntity reads,
		// switches to the commit step and builds the grid.
		String selectPage = this.getPageCache().get(SELECT_PAGE);
		String selectScript = this.getPageCache().get(SELECT_SCRIPT);
		List<String> pages = new ArrayList<>(10);
		List<String> scripts = new ArrayList<>(10);
		if (selectPage != null) {
			pages = SerializationUtils.fromJsonStringToList(selectPage, String.class);
		}
		if (selectScript != null) {
			scripts = SerializationUtils.fromJsonStringToList(selectScript, String.class);
		}
		
		boolean isContainApp = (Boolean)this.getModel().getValue("checkinapp");
		if (pages.isEmpty() && scripts.isEmpty()&&!isContainApp) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择要提交的文件。","GitChooseFilePlugin_0",BOS_DEVPORTAL_PLUGIN));
			return;
		}
		this.getPageCache().put("checkinappflag",String.valueOf(isContainApp));
		this.getPageCache().put(KEY_PAGEIDS, SerializationUtils.toJsonString(pages));

		this.getPageCache().put("scriptids", SerializationUtils.toJsonString(scripts));

		switchViewVisible(true);

		// 渲染提交信息
		fillEntryEntity();

		hideSelectOrderAndFilter();

	}

	/**
	 * 上一步
	 */
	private void lastStep() {
		// Only switches the layout. The tick lists and the built rows stay in place until the next
		// nextStep rebuilds the grid.
		switchViewVisible(false);
	}

	/**
	 * 拉取
	 */
	private void pull() {
		// The loading mask wraps the pull handler. closedCallBack handles the
		// gitPullConflictCallBack and gitPullUpdateMetaCallBack action ids.
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在拉取...","GitCommitPlugin_17",BOS_DEVPORTAL_PLUGIN)));
		GitContext context = getGitContext();
		GitOperateHandler handler = new GitOperateHandler();
		handler.pull(context,this,false);
		this.getView().hideLoading();
	}

	/**
	 * showDiff
	 * 
	 * @param row
	 * @param lastContent
	 * @param parameter
	 */
	private void showDiff(int row, String lastContent, FormShowParameter parameter) {
		// The old side is the repository's current commit id with the last committed content; the
		// new side is labelled "YourVersion" with the row's content. The file name also serves as
		// the file path, and closing the dialog triggers diffCloseCallBack.
		GitDiffContext diffContext = new GitDiffContext();
		GitContext context = getGitContext();
		diffContext.setGitRootPath(context.getGitRootPath());
		diffContext.setPersonalGitRepository(context.getPersonalGitRepository());
		String fileName = (String)this.getModel().getValue(FILE_NAME, row);
		diffContext.setFileName(fileName);
		diffContext.setFilePath(fileName);

		String personalRepository = context.getPersonalGitRepository();

		String oldCommitId = GitOperationUtils.getCommitId(personalRepository);
		String newCommitId = "YourVersion";
		String newContent = (String)this.getModel().getValue(CONTENT, row);
		diffContext.setOldCommit(oldCommitId);
		diffContext.setNewCommit(newCommitId);
		diffContext.setNewContent(newContent);
		diffContext.setOldContent(lastContent);
		parameter.setCloseCallBack(new CloseCallBack(this, "diffCloseCallBack"));
		GitUtil.showDiff(diffContext, parameter);
		this.getView().showForm(parameter);

	}

	/**
	 * showMerge
	 * 
	 * @param row
	 * @param content
	 * @param parameter
	 */
	private void showMerge(int row, String content, FormShowParameter parameter) {

		// 组装参数
		parameter.setFormId("bos_devp_metamerge_new");
		// Opens the merge form modally, with lastDym as the committed content and baseDym as the
		// row's current content. The merged text comes back through gitMergeCallBack.
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("lastDym", content);
		String currentContent = (String)this.getModel().getValue(CONTENT, row);
		parameter.setCustomParam("baseDym", currentContent);
		parameter.setCloseCallBack(new CloseCallBack(this, "gitMergeCallBack"));
		this.getView().showForm(parameter);

	}

	/**
	 * 获取之前提交的文件内容
	 * 
	 * @param row
	 * @return
	 */
	private String getLastCommitFileContent(int row) {

		// The context is deserialized again on each call, once per row during compareContent.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		String gitContext = (String)formShowParameter.getCustomParam("gitContext");

		GitContext context = SerializationUtils.fromJsonString(gitContext,GitContext.class);

		String name = (String)this.getModel().getValue(FILE_NAME, row);

		String personalRepository = context.getPersonalGitRepository();
		
		//数据模型按行上记录的路径获取
		if(DATA_MODEL.equals(context.getType())) {
			//path是模型路径
			String path = (String)this.getModel().getValue(PATH, row);
			// Data-model rows are read from their own path column. Every other type uses the
			// metadata root derived from gitRootPath.
			return GitOperationUtils.getLastCommitFile(personalRepository,path,name);
		}

		String rootPath = context.getGitRootPath();

		String metadataRootPath = getMetadataRootPath(rootPath);

		return GitOperationUtils.getLastCommitFile(personalRepository, metadataRootPath, name);

	}

	/**
	 * handleGitPullUpdateMetaCallBack
	 * 
	 * @param e
	 */
	private void handleGitPullUpdateMetaCallBack(ClosedCallBackEvent e) {
		// The return data is a serialized GitContext. Its pull-update and export-to-local flags
		// are independent: when both are set, the metadata is updated first and the files are then
		// saved locally.
		String gitContext = (String)e.getReturnData();

		GitContext context = SerializationUtils.fromJsonString(gitContext,GitContext.class);

		// 直接更新元数据
		if (context.getPullUpdate()) {
			GitOperationUtils.updateMetadata(context, this);

		}

		// 导出到本地
		if (context.isExportToLocal()) {
			GitSaveFileHandler saveFileHandler = new GitSaveFileHandler();

			saveFileHandler.handler(context, this);
		}
	}

	/**
	 * Callbacks that return no data are ignored. The two row-level callbacks find their row
	 * through the "index" value cached by hyperLinkClick.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// 关闭之后更新信息
		if ((e.getReturnData() != null) && "diffCloseCallBack".equals(e.getActionId())) {
			// The diff form returns a boolean-like string. When it is true, the row is flagged
			// saved and its content is reloaded from the repository through getLocalContent, so a
			// later commit does not overwrite the file.
			boolean isSave = Boolean.parseBoolean(e.getReturnData().toString());
			// 获取当前更新的行的索引
			String index = this.getPageCache().get("index");
			// 是否已经合并
			if (isSave) {
				this.getModel().setValue(IS_SAVE, Boolean.TRUE, Integer.parseInt(index));

				// 更新内容
				String fileName = (String)this.getModel().getValue(FILE_NAME, Integer.parseInt(index));

				String localContent = getLocalContent(fileName);

				this.getModel().setValue(CONTENT, localContent, Integer.parseInt(index));

				this.getModel().setValue(FILE_STATUS, ResManager.loadKDString("已合并","GitCommitPlugin_11",BOS_DEVPORTAL_PLUGIN));

			}
		} else if ((e.getReturnData() != null) && "gitMergeCallBack".equals(e.getActionId())) {
			// 获取返回的内容
			String content = (String)e.getReturnData();

			// The merged text is written to the personal repository plus the metadata root, then
			// stored in the row and flagged saved, so commitChooseFile will not write it a second
			// time.
			GitContext context = this.getGitContext();
			// 已经合并
			// 获取当前更新的行的索引
			String index = this.getPageCache().get("index");

			String fileName = (String)this.getModel().getValue(FILE_NAME, Integer.parseInt(index));

			String personalGitRepository = context.getPersonalGitRepository();

			String gitRootPath = context.getGitRootPath();

			String metadataRootPath = getMetadataRootPath(gitRootPath);

			String metaDataGitRepository = personalGitRepository + metadataRootPath;

			GitOperationUtil.saveFile(fileName, content, metaDataGitRepository);

			this.getModel().setValue(CONTENT, content, Integer.parseInt(index));
			this.getModel().setValue(IS_SAVE, Boolean.TRUE, Integer.parseInt(index));
			this.getModel().setValue(FILE_STATUS, ResManager.loadKDString("已合并","GitCommitPlugin_11",BOS_DEVPORTAL_PLUGIN));
		}

		else if ((e.getReturnData() != null) && "gitPullConflictCallBack".equals(e.getActionId())) {

			// Conflicts from a pull are handed to the app plugin proxy under the same action name.
			GitAppPluginProxy.getProxy(this).invoke("gitPullConflictCallBack", e);

		}
		//拉取回写
		else if ((e.getReturnData() != null) && "gitPullUpdateMetaCallBack".equals(e.getActionId())) {

			handleGitPullUpdateMetaCallBack(e);

		}

	}

	/**
	 * 展开和收缩
	 */
	private void expandAndCollapse() {
		// Toggles the image panel; any cached value other than PICTURE_EXPAND counts as collapsed.
		String status = this.getPageCache().get(PICTURE_STATUS);
		if(PICTURE_EXPAND.equals(status)) {
			this.getView().setVisible(false, IMAGEAP);
			this.getPageCache().put(PICTURE_STATUS, PICTURE_COLLAPSE);
		}else {
			this.getView().setVisible(true, IMAGEAP);
			this.getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);
		}
	}

	/**
	 * 提交相关
	 */
	private void commit(String type) {
		// A blank annotation blocks the commit with a tip, before anything is written to disk.
		String annotation = (String)this.getModel().getValue(KEY_ANNOTATION);

		if (StringUtils.isBlank(annotation)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先填写提交说明。","GitCommitPlugin_9",BOS_DEVPORTAL_PLUGIN));
			return;
		}

		// The commit id from commitChooseFile goes back to the parent as "result". For a push, the
		// raw gitContext is added and the type becomes commitAndPush, which also selects the
		// operation-log texts.
		String result = commitChooseFile(annotation);

		Map<String, String> res = new HashMap<>();

		res.put("result", result);

		res.put("type", "commit");

		if (COMMIT_PUSH.equals(type)) {
			String gitContext = (String)getView().getFormShowParameter().getCustomParam("gitContext");
			res.put("gitContext", gitContext);
			res.put("type", ("commitAndPush"));
		}

		addOperateLog(res.get("type"));

		this.getView().returnDataToParent(res);

		this.getView().close();

	}

	/**
	 * 记录操作日志
	 * @param type
	 */
	private void addOperateLog(String type) {
		// "commit" maps to the plain commit log texts; any other type is logged as
		// commit-and-push.
		MultiLangEnumBridge opName;
		MultiLangEnumBridge opDescription;
		if (StringUtils.equals("commit",type)) {
			opName = new MultiLangEnumBridge("提交","GitCommitPlugin_12",BOS_DEVPORTAL_PLUGIN);
			opDescription = new MultiLangEnumBridge("Git提交元数据","GitCommitPlugin_14",BOS_DEVPORTAL_PLUGIN);
		}else {
			opName = new MultiLangEnumBridge("提交并推送","GitCommitPlugin_13",BOS_DEVPORTAL_PLUGIN);
			opDescription = new MultiLangEnumBridge("Git提交并推送元数据","GitCommitPlugin_15",BOS_DEVPORTAL_PLUGIN);
		}

		AppUtils.addOpLog("bos_devp_gitcommit_new", type, "bos_devp_gitcommit_new","1",opName,opDescription,new String[]{});
	}

	/**
	 * 提交文件
	 * 
	 * @param annotation
	 * @return
	 */
	private String commitChooseFile(String annotation) {

		// The annotation is trimmed before use. Data models take a separate path, because their
		// rows live in different folders.
		annotation = annotation.trim();

		GitContext context = getGitContext();
		//如果是模型
		if(DATA_MODEL.equals(context.getType())) {
			//模型按各行的路径单独处理
			return commitDataModelFile(annotation,context);

		}

		// The user name from the context is passed along as the commit author name.
		String userName = context.getUserName();
		// 获取单版本库地址
		String personalGitRepository = context.getPersonalGitRepository();

		context.getId();

		String gitRootPath = context.getGitRootPath();

		// Files are written under the repository plus the normalized root. For example, with the
		// "/" separator, "proj/main/metadata" becomes "/proj/main/metadata" and is appended to the
		// repository path.
		String metadataRootPath = getMetadataRootPath(gitRootPath);

		// 需要保存文件的路径
		String metadataPath = personalGitRepository + metadataRootPath;

		//需要提交的文件名
		List<String> fileNames = new ArrayList<>();

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);

		// Rows already flagged as saved are not written again, but every row's name still goes
		// into the commit list.
		for (DynamicObject object : entryEntity) {

			boolean isSave = object.getBoolean(IS_SAVE);

			String fileName = object.getString(FILE_NAME);
			String content = object.getString(CONTENT);

			if (!isSave) {
				saveFileToLocal(fileName, content, metadataPath);
			}
			fileNames.add(fileName);

		}

		// 提交、成功之后获取提交的id
		return GITCodeHostingServiceImpl.commit(personalGitRepository, annotation, fileNames, userName);
	}

	/**
	 * 提交模型文件，每个文件保存到其所在行记录的路径下
	 * @param annotation 提交说明
	 * @param context 上下文
	 * @return 提交id
	 */
	private String commitDataModelFile(String annotation,GitContext context) {

		// Unlike commitChooseFile, this writes every row that has a path, whatever its save flag,
		// each into repository + separator + its own path; for example, SQL rows go to
		// ".../dbschema".
		annotation = annotation.trim();

		String userName = context.getUserName();
		// 获取单版本库地址
		String personalGitRepository = context.getPersonalGitRepository();

		//需要提交的文件名
		List<String> fileNames = new ArrayList<>();

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);

		for (DynamicObject object : entryEntity) {

			String fileName = object.getString(FILE_NAME);
			String content = object.getString(CONTENT);
			// Rows with a blank path are neither written nor committed.
			String path = object.getString(PATH);
			//没有路径的行不提交
			if(StringUtils.isBlank(path))
				continue;
			
			//需要保存文件的路径
			path = path.replace("/", File.separator).replace("\\", File.separator);

			// Both "/" and "\" are turned into the platform separator before the path is joined to
			// the repository.
			String metadataPath = personalGitRepository + File.separator +  path;
			
			saveFileToLocal(fileName, content, metadataPath);
			
			fileNames.add(fileName);

		}

		// 提交、成功之后获取提交的id
		return GITCodeHostingServiceImpl.commit(personalGitRepository, annotation, fileNames, userName);

	}
	/**
	 * 获取本地元数据文件的内容
	 * 
	 * @param fileName
	 * @return
	 */
	private String getLocalContent(String fileName) {
		// Reads the file from the repository's metadata folder. Any error is logged and yields
		// null, which the diff callback then stores as the row content.
		try {
			GitContext context = getGitContext();

			String personalGitRepository = context.getPersonalGitRepository();

			String gitRootPath = context.getGitRootPath();

			String metadataRootPath = getMetadataRootPath(gitRootPath);
			// 单版本库路径
			String metadataPath = personalGitRepository + metadataRootPath;

			return GITCodeHostingServiceImpl.readFromRepository(metadataPath, fileName);
		} catch (Exception e) {
			log.error("get local content error " + e);
			return null;
		}

	}

	/**
	 * 保存至本地
	 * 
	 * @param fileName
	 * @param content
	 * @param metaDataGitRepository
	 */
	private void saveFileToLocal(String fileName,String content,String metaDataGitRepository) {
		// Writes one file's content into the given folder through GitOperationUtil.
		GitOperationUtil.saveFile(fileName, content, metaDataGitRepository);
	}

	/**
	 * Builds a fresh GitContext from the form parameter on every call, so changes made to a
	 * returned context are not kept.
	 */
	private GitContext getGitContext() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		String gitContext = (String)formShowParameter.getCustomParam("gitContext");

		return SerializationUtils.fromJsonString(gitContext,GitContext.class);
	}

	/**
	 * Blank input gives "", which leaves paths at the repository root. Otherwise both separators
	 * are normalized and a leading separator is ensured; for example, with "/",
	 * "proj\main/metadata" becomes "/proj/main/metadata". quoteReplacement keeps a "\" separator
	 * from being read as an escape in the replacement string.
	 */
	private String getMetadataRootPath(String gitRootpath) {
		String result = "";

		String separator = Matcher.quoteReplacement(File.separator);

		if (!StringUtils.isBlank(gitRootpath)) {

			gitRootpath = gitRootpath.replaceAll("\\\\", separator).replaceAll("/", separator);
			if (!gitRootpath.startsWith(File.separator)) {
				result = File.separator + gitRootpath;
			} else {
				result = gitRootpath;
			}
		}
		return result;
	}

	/**
	 * Row of the meta grid, and the element type cached as JSON per tree node. type holds the
	 * form's modeltype for pages or ks for scripts.
	 */
	static class MetaType implements Serializable {

		private static final long serialVersionUID = -4899288175276899799L;

		private String id;

		private String name;

		private String number;

		private String type;

		private String unitId;

		private String unitName;

		private String status;
		
		private Date modifyDate;

		public Date getModifyDate() {
			return modifyDate;
		}

		public void setModifyDate(Date modifyDate) {
			this.modifyDate = modifyDate;
		}

		public MetaType() {
			;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUnitId() {
			return unitId;
		}

		public void setUnitId(String unitId) {
			this.unitId = unitId;
		}

		public String getUnitName() {
			return unitName;
		}

		public void setUnitName(String unitName) {
			this.unitName = unitName;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public MetaType(String id, String name, String number, String type, String unitId, String unitName) {
			this.id = id;
			this.name = name;
			this.number = number;
			this.type = type;
			this.unitId = unitId;
			this.unitName = unitName;
		}
	}
	/**
	 * DataModelType
	 * 数据模型提交时分录中的一行文件（模型、sql或xml）
	 */
	static class DataModelType{
		private String fileName;
		private String fileContent;
		/**
		 * Folder inside the repository where the row's file is read from and written to at commit
		 * time.
		 */
		private String filePath;

		/**
		 * Localized action text shown in the link column: compare for model and xml rows, view for
		 * SQL rows.
		 */
		private String operate;

		public String getFileName() {
			return fileName;
		}
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
		public String getFileContent() {
			return fileContent;
		}
		public void setFileContent(String fileContent) {
			this.fileContent = fileContent;
		}
		public String getFilePath() {
			return filePath;
		}
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
		public String getOperate() {
			return operate;
		}
		public void setOperate(String operate) {
			this.operate = operate;
		}


	}

	/**
	 * 数据模型的提交日志
	 */
	static class DataModelLog{
		/**
		 * Filled from the FSUBMIT column; content holds FDESCRIPTION.
		 */
		private String commitName;
		private String content;
		public DataModelLog() {

		}
		public DataModelLog(String commitName,String content) {
			this.commitName = commitName;
			this.content = content;
		}
		public String getCommitName() {
			return commitName;
		}
		public void setCommitName(String commitName) {
			this.commitName = commitName;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}

	}
}
