package kd.bos.devportal.plugin;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.upgrade.factory.ConfDeployServiceFactory;
import kd.bos.devportal.upgrade.service.ConfDeployService;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadataBinder;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.devportal.DesignAppMetaL;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;

public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {
	
	private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);
	
	// app id -> app file name -> info of the exported sql files
	private Map<String, Map<String, List<Map<String, String>>>> selectAppFileInfoMap = new HashMap<String, Map<String, List<Map<String, String>>>>();
	
	/**
	 * Rebuilds the design meta's data xml from selectAppMeta, limited to the selected ids, then
	 * builds the .app and locale .appx files.
	 */
	private List<DeployFile> getAppDeployFile(String bizAppId, List<String> appMetadataIds, AppMetadata selectAppMeta) {
		DesignAppMeta designMeta = (DesignAppMeta) BusinessDataReader.read(bizAppId,
				OrmUtils.getDataEntityType(DesignAppMeta.class), false);
		serializeMetadata(designMeta, selectAppMeta, appMetadataIds);
		List<Object> designAppMetaLs = getAppLocale(OrmUtils.getDataEntityType(DesignAppMetaL.class), bizAppId);
		return getAppDeployFile(designMeta, designAppMetaLs);
	}
	
	private void serializeMetadata(AbstractDesignMeta designMeta, AppMetadata appMetadata,List<String> appMetadataIds) {
		// Extension apps return here, so designMeta keeps its data xml as read.
		if (isExtApp(appMetadata)) {
			return;
		}

		List<AppMenuElement> appMenus = appMetadata.getAppMenus();
		Iterator<AppMenuElement> menuIterator = appMenus.iterator();
		// Removing through the iterator keeps the loop valid while entries are dropped.
		while (menuIterator.hasNext()) {
			AppMenuElement menu = menuIterator.next();
			if (!appMetadataIds.contains(menu.getId())) {
				menuIterator.remove();
			}
		}
		// The filtered lists are written back into appMetadata, so the caller's object afterwards
		// holds only the menus and function packets whose ids are in appMetadataIds. An empty id
		// list removes all of them.
		appMetadata.setAppMenus(appMenus);
		
		List<AppFunctionPacketElement> appFunctionPackets = appMetadata.getAppFunctionPackets();
		Iterator<AppFunctionPacketElement> fpIterator = appFunctionPackets.iterator();
		while (fpIterator.hasNext()) {
			AppFunctionPacketElement fp = fpIterator.next();
			if (!appMetadataIds.contains(fp.getId())) {
				fpIterator.remove();
			}
		}
		appMetadata.setAppFunctionPackets(appFunctionPackets);

		DcxmlSerializer serializer = new DcxmlSerializer(new DeployMetadataBinder());
		// The serializer's locale is fixed to zh_CN whatever the current user's locale is.
		serializer.getBinder().setLCId("zh_CN");
		serializer.setIndent(true);
		serializer.setNewlines(true);

		AppMetadata parent = null;
		if (StringUtils.isNotBlank(appMetadata.getParentId())) {
			parent = AppMetaServiceHelper.loadAppMetadataFromCacheById(appMetadata.getParentId(), false);
		}
		String fileContent = serializer.serializeToString(appMetadata, parent);
		designMeta.setDataXml(fileContent);
	}
	
	private boolean isExtApp(AppMetadata appMetadata) {
		// An app counts as an extension when its dev type is not "0" and it has a non-blank master
		// id other than its own id. For example, dev type "2", master "A" and id "B" gives true.
		if (!"0".equals(appMetadata.getDevType()) && !StringUtils.isBlank(appMetadata.getMasterId())
				&& !StringUtils.equals(appMetadata.getMasterId(), appMetadata.getId())) {
			return true;
		}
		return false;
	}
	
	/*
	 * Loads the multilingual rows of the app design metadata.
	 */
	private static List<Object> getAppLocale(final IDataEntityType designerMetaType, String id) {
		String tableName = designerMetaType.getAlias();
		// Only the entity type's alias is formatted into the SQL. The id is bound as a parameter.
		String sql = String
				.format("select FPKID,FID,FLOCALEID,FNAME,FDESCRIPTION,FDATA from %s where FId=? ", tableName);
		SqlParameter[] params = { new SqlParameter(":FId", java.sql.Types.VARCHAR, id) };
		ResultSetHandler<List<Object>> action = new ResultSetHandler<List<Object>>() {
			@Override
			public List<Object> handle(ResultSet rs) throws Exception {
				List<Object> objs = new ArrayList<>(10);
				while (rs.next()) {
					Object obj = designerMetaType.createInstance();
					for (ISimpleProperty property : designerMetaType.getProperties().getSimpleProperties(true)) {
						// String properties are read with getString and all others with getObject.
						// Each column is looked up by the property alias.
						if (property.getPropertyType() == String.class)
							property.setValue(obj, rs.getString(property.getAlias()));
						else
							property.setValue(obj, rs.getObject(property.getAlias()));
					}
					objs.add(obj);
				}
				return objs;
			}
		};
		return DB.query(DBRoute.meta, sql, params, action);
	}
	
	/*
	 * Builds the .app file and one .appx file per locale.
	 */
	private static List<DeployFile> getAppDeployFile(DesignAppMeta designMeta, List<Object> designAppMetaLs) {
		// With no design meta there is nothing to deploy, so an empty list is returned.
		if (designMeta == null) {
			return new ArrayList<>(0);
		}
		String id = designMeta.getId();
		List<DeployFile> files = new ArrayList<>(10);
		DeployAppMetadata deploy = new DeployAppMetadata();
		// Only the main file is marked non-multilingual. Locale rows go to separate .appx files.
		deploy.setMultilanguage(false);
		deploy.getDesignMetas().add(designMeta);
		String masterId;
		// Only dev type "2" takes the master id from the design meta. All other types use their
		// own id as master.
		if ("2".equals(designMeta.getDevType())) {
			masterId = designMeta.getMasterId();
		} else {
			masterId = id;
		}
		deploy.setMasterId(masterId);
		deploy.setId(id);
		deploy.setVersion(designMeta.getVersion());
		// The name is the lower-cased app number. For example, number "Demo" gives "demo.app" here
		// and "demo.zh_CN.appx" for a zh_CN locale row below.
		files.add(deploy.toDeployFile(designMeta.getNumber().toLowerCase() + ".app"));
		Map<String, AbstractDesignMeta> designEntityMetaLMap = new HashMap<>();
		for (Object fm : designAppMetaLs) {
			DesignMetaL fmL = (DesignMetaL) fm;
			deploy = new DeployAppMetadata();
			deploy.setMasterId(masterId);
			deploy.setId(id);
			deploy.setVersion(designMeta.getVersion());
			deploy.getDesignMetas().add(fmL);
			AbstractDesignMeta emL = designEntityMetaLMap.get(fmL.getId() + "." + fmL.getLocaleId());
			if (emL != null)
				deploy.getDesignMetas().add(emL);
			files.add(deploy.toDeployFile(designMeta.getNumber().toLowerCase() + "." + fmL.getLocaleId() + ".appx"));
		}
		return files;
	}

	private static void saveMetaFile(String dymMeta, String dymFileName, String exportPath) {

		String fullPath = AppUtils.getMetaXmlPath(dymFileName, exportPath);

		// abovePath[0] is the part of the full path before the file name, i.e. its directory,
		// which is created when missing.
		String[] abovePath = fullPath.split(dymFileName);
		File fileAbovePath = new File(FileUtils.cleanString(abovePath[0]));
		if (!fileAbovePath.exists()) {
			fileAbovePath.mkdirs();
		}

		Path customZipPath = Paths.get(DevportalUtil.checkFilePath(FileUtils.cleanString(fullPath)));
		// The file is written as UTF-8 and replaces any existing one. IO errors are logged and
		// rethrown as KDBizException with the same message.
		try(OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(customZipPath), StandardCharsets.UTF_8)) {
			writer.write(dymMeta);
		} catch (IOException e) {
			logger.error(e);
			throw new KDBizException(e.getMessage());
		}
	}
	
	
	/**
	 * Exports the selected configuration data of each app into its versioned folder. A failure for
	 * one entity sets the result to failed and records the message, then the loop carries on with
	 * the next entity.
	 */
	private Map<String, Object> confConfirmToExport(List<String> confSelectAppList, String defaultZipPath){
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", true);
		for (String confSelectAppId : confSelectAppList) {
			
			List<String> portalSchemaIdList = new ArrayList<String>();		
			List<String> codeRuleIdList = new ArrayList<String>();
			List<String> permItemIdList = new ArrayList<String>();
			List<String> scheduleIdList = new ArrayList<String>();
			List<String> billTypeIdList = new ArrayList<String>();
			List<String> portalSchGrpIdList = new ArrayList<String>();
			
			// A blank cache entry means nothing was selected for this app. Every id list stays
			// empty, so every entity is skipped.
			String confRightTreeAppNodeStr = getPageCache().get(String.format("conf#%s", confSelectAppId));
			
			if(StringUtils.isNotBlank(confRightTreeAppNodeStr)){
				TreeNode confRightTreeAppNode = SerializationUtils.fromJsonString(confRightTreeAppNodeStr, TreeNode.class);
				
				List<String> confRightTreeNodeIdList = getAllLeafNodes(confRightTreeAppNode);
				
				// sort the selected leaf node ids by the entity they belong to
				for(String nodeId: confRightTreeNodeIdList){
					
					// The checks use substring matching and the first match in this else-if chain
					// wins. The separate check below can add the same node to portalSchGrpIdList
					// as well.
					if(nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(0))){
						// For the first entity the id after "#<entity>#" is split again on '#' and
						// token 1 is kept. For example, "a#<entity>#p#q" gives "p#q", which gives
						// "q". The other entities keep the whole remainder after the marker.
						String[] idArr = nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(0)));
						String portalSchemaId = idArr[1].split("#")[1];
						portalSchemaIdList.add(portalSchemaId);
					}else if(nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(1))){
						codeRuleIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(1)))[1]);
					}else if(nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(2))){
						permItemIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(2)))[1]);
					}else if(nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(3))){
						scheduleIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(3)))[1]);
					}else if(nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(4))){
						billTypeIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(4)))[1]);
					}
					
					if(nodeId.contains(EXPORTEDENTITYDATA.get(0))){
						portalSchGrpIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATA.get(0)))[1]);
					}
				}
			}
			
			AppMetadata confSelectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(confSelectAppId, false);
			String confSelectAppNum = confSelectAppMeta.getNumber().toLowerCase();
			
			String confSelectAppVersion = DevportalUtil.getAppVerion(confSelectAppNum);
			String mainPath = getMainPath(defaultZipPath, confSelectAppVersion, confSelectAppNum);
			String funcAppPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", mainPath, File.separator, confSelectAppNum));

			Map<String, Object> retMap = null;
			List<String> allFuncEntityNumList = new ArrayList<>();
			allFuncEntityNumList.addAll(EXPORTEDENTITYDATAUNDERAPP);
			allFuncEntityNumList.addAll(EXPORTEDENTITYDATA);
			ConfDeployService confDeployService = null;
			List<String> dataIdList = null;
			String expFileName = null;
			String exportPath = null;
			// paramArr is created once per app and starts as { 3 }. The schedule branch replaces
			// its only element with the isoverride boolean, and it stays that way for every entity
			// handled after it in the same app.
			Object[] paramArr = { 3 };
			String entityName = null;
			for (String entityNum : allFuncEntityNumList) {
				
				// file name: EntityNumber_AppNumber_TimeStamp.sql
				expFileName = String.format("%1$s_%2$s_%3$s.sql",entityNum , confSelectAppNum, System.currentTimeMillis());	
				
				if(StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(0))){
					confDeployService = ConfDeployServiceFactory.getService("PortalSchemaDataDeployService");
					dataIdList = portalSchemaIdList;
					exportPath = funcAppPath;
					entityName = ResManager.loadKDString("\u5e94\u7528\u5de5\u4f5c\u53f0", "BizAppDeployTreePlugin_10", "bos-devportal-plugin");
				}else if(StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(1))){
					confDeployService = ConfDeployServiceFactory.getService("CodeRuleDataDeployService");
					dataIdList = codeRuleIdList;
					exportPath = funcAppPath;
					entityName = ResManager.loadKDString("\u7f16\u7801\u89c4\u5219", "BizAppDeployTreePlugin_11", "bos-devportal-plugin");
				}else if(StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(2))){
					confDeployService = ConfDeployServiceFactory.getService("PermItemDataDeployService");
					dataIdList = permItemIdList;
					exportPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", funcAppPath, File.separator, "preinsdata"));
					entityName = ResManager.loadKDString("\u6743\u9650\u9879", "BizAppDeployTreePlugin_12",
							"bos-devportal-plugin");
				}else if (StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(3))) {
					confDeployService = ConfDeployServiceFactory.getService("ScheduleDataDeployService");
					dataIdList = scheduleIdList;
					exportPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", funcAppPath, File.separator, "metadata"));
					paramArr[0] =Boolean.parseBoolean(this.getModel().getValue("isoverride").toString());
					entityName = ResManager.loadKDString("\u540e\u53f0\u8c03\u5ea6\u4efb\u52a1", "BizAppDeployTreePlugin_13",
							"bos-devportal-plugin");
				}else if(StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(4))){
					confDeployService = ConfDeployServiceFactory.getService("BillTypeDataDeployService");
					dataIdList = billTypeIdList;
					exportPath = funcAppPath;
					entityName = ResManager.loadKDString("\u5355\u636e\u7c7b\u578b", "BizAppDeployTreePlugin_18",
							"bos-devportal-plugin");
				}
				
				if(StringUtils.equalsIgnoreCase(entityNum, "")){
					confDeployService = ConfDeployServiceFactory.getService("PortalScheGrpDataDeployService");
					dataIdList = portalSchGrpIdList;
					exportPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", funcAppPath, File.separator, "preinsdata"));
					entityName = ResManager.loadKDString("\u9996\u9875\u65b9\u6848\u7528\u6237\u7ec4\u5206\u7ec4", "BizAppDeployTreePlugin_19",
							"bos-devportal-plugin");
				}
				
				try {
					// nothing to export for this entity
					if (confDeployService == null || dataIdList == null || dataIdList.isEmpty()) {
						continue;
					}
					retMap = expDeployDatas(confDeployService, confSelectAppId,entityNum, dataIdList, expFileName, exportPath, paramArr);
					updateResultMap(resultMap, Boolean.parseBoolean(retMap.get("success").toString()), retMap.get("message"));
					updateResultMap(resultMap, retMap.get("hasxmlflag"));
				} catch (Exception e) {
					// The error text names the app and the entity, and the full stack trace goes
					// into the page cache.
					String confSelectAppName = confSelectAppMeta.getName().getLocaleValue();
					String errMsg = String.format(
							ResManager.loadKDString("\u5e94\u7528\u3010%1$s\u3011\u5bfc\u51fa\u3010%2$s\u3011\u6570\u636e\u65f6\u51fa\u73b0\u9519\u8bef", "BizAppDeployTreePlugin_20",
									"bos-devportal-plugin"),
							confSelectAppName, entityName);
					
					// keep the stack trace in the page cache for the detail view
					addValToPageCache("detailerrorinfo",
							String.format(ResManager.loadKDString("%1$s\uff0c\u8be6\u60c5\u5982\u4e0b: %2$s", "BizAppDeployTreePlugin_23",
									"bos-devportal-plugin"), 
									errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
					updateResultMap(resultMap, false, errMsg);
					logger.error(errMsg);
				} finally {
					// Resetting the service after every entity matters because dataIdList,
					// exportPath and entityName carry over between iterations. An entity number
					// that matches no branch therefore keeps a null service and is skipped,
					// instead of reusing the previous export. The reset also runs when the try
					// block hits continue.
					confDeployService = null;
				}
			}
		}
		
		return resultMap;
	}
	
	/**
	 * Collects leaf ids depth-first. A non-leaf node with no children also counts as a leaf, so it
	 * is not lost from the selection.
	 */
	private List<String> getAllLeafNodes(TreeNode treeNode){
		List<String> leafNodeList = new ArrayList<String>();
		String treeNodeId = treeNode.getId();
		boolean isLeaf = treeNode.isLeaf();
		if(isLeaf){
			leafNodeList.add(treeNodeId);
		}else{
			List<TreeNode> childTreeNodeList = treeNode.getChildren();
			if(childTreeNodeList != null && !childTreeNodeList.isEmpty()){
				for(TreeNode childTreeNode: childTreeNodeList){
					leafNodeList.addAll(getAllLeafNodes(childTreeNode));
				}
			}else{
				leafNodeList.add(treeNodeId);
			}
		}
		return leafNodeList;
	}


	private Map<String, Object> expDeployDatas(ConfDeployService service, String selectAppId, String entityNum, List<String> dataIdList, String expFileName, 
			String exportPath, Object ... params) throws IOException{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("success", true);
		
		// Separators are turned into '/' before the path is made canonical. The debug line below
		// is logged whether or not the directory already existed.
		exportPath = exportPath.replace(File.separator, "/");
		File exportFile = new File(exportPath).getCanonicalFile();
		if(!exportFile.exists()){
			exportFile.mkdirs();
		}
		logger.debug(String.format("\u6210\u529f\u521b\u5efa\u6587\u4ef6\u5bfc\u51fa\u76ee\u5f55:%s", exportPath));
		
		// The service reports "success", a JSON list under "sqlfilename", "hasxmlflag" for the
		// first entity, and on failure its text under the key "massage".
		Map<String, Object> retMap = service.exportDeployDatas(entityNum, dataIdList, expFileName, exportPath, params);
		
		List<Map<String, String>> sqlList = null;
		// The schedule entity records no sql file info even when its export succeeds.
		if(Boolean.parseBoolean(retMap.get("success").toString())){
			
			if (StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(3))) {
				
			}else{
				String expSqlFileListStr = retMap.get("sqlfilename").toString();
				
				if (StringUtils.isNotBlank(expSqlFileListStr)) {
					List<String> expSqlFileNameList = SerializationUtils.fromJsonString(expSqlFileListStr, List.class);
					boolean hasXmlFlag = false;
					
					// Only the first entity reports hasxmlflag. It is returned keyed by app id.
					if(StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(0))){
						hasXmlFlag = Boolean.parseBoolean(retMap.get("hasxmlflag").toString());
						Map<String, Boolean> hasXmlMap = new HashMap<String, Boolean>();
						hasXmlMap.put(selectAppId, hasXmlFlag);
						resultMap.put("hasxmlflag", hasXmlMap);
					}
					
					// sql files are only recorded when the data was not exported as xml
					if(!hasXmlFlag){
						sqlList = recordSqlFileInfo(entityNum, expSqlFileNameList);
					}
				}
			}
		}else{
			resultMap.put("success", false);
			resultMap.put("message", retMap.get("massage"));
			logger.debug(retMap.get("massage").toString());
		}
		
		if(StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATA.get(0))){
		
		}
		
		// A failed or empty export still registers an empty list, so the app always gets an entry
		// in selectAppFileInfoMap.
		if(sqlList == null){
			sqlList = new ArrayList<>();
		}
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
		// This key is the app number as stored, not lower-cased as in the export paths.
		String appFileName = appMeta.getNumber();
		updateFileDirInfo(selectAppId, appFileName, sqlList);
		
		return resultMap;
	}
	
	/**
	 * Returns null for a null or empty list. Each file is tagged with "preinsdata", "KSQL" and the
	 * entity's DB route key.
	 */
	private List<Map<String, String>> recordSqlFileInfo(String entityNum, List<String> sqlFileList){
		List<Map<String, String>> sqlList = null;
		if (sqlFileList != null && !sqlFileList.isEmpty()) {
			sqlList = new ArrayList<>(sqlFileList.size());

			for (String expSqlName : sqlFileList) {
				MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNum);
				sqlList.add(getSqlInfo(expSqlName, "preinsdata", "KSQL", type.getDBRouteKey()));
			}	
		}
		return sqlList;
	}
	
	/**
	 * The first list for an app file is stored as given, and later lists are appended to it in
	 * place.
	 */
	private void updateFileDirInfo(String selectAppId, String funcAppFileName, List<Map<String, String>> sqlList){
		Map<String, List<Map<String, String>>> funcAppInfoMap = selectAppFileInfoMap.get(selectAppId);
			
		if(funcAppInfoMap == null){
			funcAppInfoMap = new HashMap<>();
			funcAppInfoMap.put(funcAppFileName, sqlList);
			selectAppFileInfoMap.put(selectAppId, funcAppInfoMap);
		}else{
			List<Map<String, String>> sqlScriptlist = funcAppInfoMap.get(funcAppFileName);
			if(sqlScriptlist == null){
				funcAppInfoMap.put(funcAppFileName, sqlList);
			}else{
				sqlScriptlist.addAll(sqlList);
			}
		}
	}
	
}
