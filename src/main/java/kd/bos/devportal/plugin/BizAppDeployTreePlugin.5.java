package kd.bos.devportal.plugin;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.DBVersion;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.FileUtils;

/**
 * Deploy-tree page plugin. It reacts to tree node clicks and uploads, and builds deployment
 * packages into a per-request folder under LOCALPATH.
 */
public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {

	private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);

	/**
	 * Root for all temporary export folders, inside the JVM temp directory. Each export writes to
	 * <cloud>-<app>-dm/<traceId hash> below it.
	 */
	private static final String LOCALPATH = System.getProperty("java.io.tmpdir")+File.separator+"KINGDEEDOWNLOAD";

	/**
	 * 导出所选应用的数据模型层zip包，并打开下载链接
	 */
	@Deprecated
	private void confirm(String defaultAppId) {
		String selectAppIds = this.getPageCache().get("selectappids");
		if (StringUtils.isBlank(selectAppIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。", "BizAppDeployTreePlugin_36", "bos-devportal-plugin", new Object[0]));
			return;
		}
		List<String> selectAppList = (List<String>)SerializationUtils.fromJsonString(selectAppIds, List.class);
		if (selectAppList == null || selectAppList.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。", "BizAppDeployTreePlugin_36", "bos-devportal-plugin", new Object[0]));
			return;
		}
		boolean patchChecked = ((Boolean)getModel().getValue("patchchecked")).booleanValue();
		if (patchChecked) {
			String DBversion = DBVersion.getVer();
			// Splits on a literal dot, so DBVersion.getVer() must have at least two dot-separated
			// parts.
			String[] DBversionInfo = DBversion.split("\\.");
			String FirVersion = DBversionInfo[0];
			String thiVersion = DBversionInfo[1];
			String pkVersion = (String)getModel().getValue("pkversion");
			if (!StringUtils.isNotBlank(pkVersion)) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写补丁安装包的版本号。", "BizAppDeployTreePlugin_38", "bos-devportal-plugin", new Object[0]));
				return;
			}
			// The first two parts of the package version must come from the current DB version,
			// and the third part is 1 to 5 digits. Example: for DB version "4.0.x" the pattern is
			// "[4]\.[0]\.[0-9]{1,5}", which accepts "4.0.12".
			boolean versionFlag = pkVersion.matches("[" + FirVersion + "]\\." + "[" + thiVersion + "]\\.[0-9]{1,5}");
			if (!versionFlag) {
				this.getView().showTipNotification(ResManager.loadKDString("请确保版本号前两位与当前苍穹版本号前两位保持一致。", "BizAppDeployTreePlugin_37", "bos-devportal-plugin", new Object[0]));
				return;
			}
		}
		boolean appFlag = false;
		boolean cloudFlag = false;
		List<String> appZipNames = new ArrayList<>();
		List<String> btIdList;
		List<String> crIdList;
		List<Long> wkBenchList;
		InputStream zipInput = null;
		Map<String, String> appMD5Map = new HashMap<>();
		Map<String, String> appSHAMap = new HashMap<>();
		int sqlRowCount = getModel().getEntryRowCount("sqlentryentity");
		List<String> customSchemaList = new ArrayList<>();
		String detailErrorInfo = this.getPageCache().get("detailerrorinfo");
		List<String> appNumberList = new ArrayList<>();
		if (selectAppList != null && selectAppList.size() > 0) {
			AppMetadata defaultAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(defaultAppId, false);
			String defaultAppNum = defaultAppMeta.getNumber().toLowerCase();
			String defaultCloudId = defaultAppMeta.getBizCloudID();
			String defaultAppVersion = DevportalUtil.getAppVerion(defaultAppNum);
			DynamicObject defaultCloudObject = BusinessDataServiceHelper.loadSingleFromCache(defaultCloudId, "bos_devportal_bizcloud", "number,baseapp");
			String defaultCloudNum = defaultCloudObject.getString("number").toLowerCase();
			String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-dm";
			String defaultDMPath = LOCALPATH + File.separator + defaultAppPackageName;
			// Hashing the trace id gives a hex name that is valid in a path. It also separates
			// concurrent exports that share the same cloud and app package folder.
			String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), Charsets.UTF_8).toString();
			//将traceId以sha256加密作为下载目录
			String defaultZipPath = defaultDMPath + File.separator + traceIdHash;
			// Cached for the whole export and removed in the outer finally block.
			this.getPageCache().put("zippath", defaultZipPath);
			String defaultAppPath = FileUtils.cleanString(defaultZipPath + File.separator + "datamodel"
					+ File.separator + defaultAppVersion + File.separator + "main");
			try {
				File defaultAppFile = (new File(defaultAppPath)).getCanonicalFile();
				defaultAppFile.mkdirs();
			} catch (Exception e) {
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("安装包创建失败。失败原因%s",
								"BizAppDeployTreePlugin_39",
								"bos-devportal-plugin", new Object[0]),
						e.getMessage()));
				return;
			}
			for (String selectAppId : selectAppList) {
				JSONArray dbschemaMsg = new JSONArray();
				JSONArray preinsdataMsg = new JSONArray();
				AppPackageUtil.putSqlIntoApp(sqlRowCount, selectAppId, dbschemaMsg, preinsdataMsg, getModel());
				List<String> pageIds = new ArrayList<>();
				List<String> scriptIds = new ArrayList<>();
				// Flags and id lists are reset for each app so one app's tree selection does not
				// carry into the next. customSchemaList is not reset: it collects across all apps
				// and is only used after the loop.
				appFlag = false;
				cloudFlag = false;
				btIdList = new ArrayList<>();
				crIdList = new ArrayList<>();
				wkBenchList = new ArrayList<>();
				List<String> treeNodeList = new ArrayList<>();
				// Each app's selected subtree is cached as TreeNode JSON under the app id. If the
				// entry is missing, no node ids are collected and only SQL entries and cached
				// schemas are exported for that app.
				String selectAppNode = this.getPageCache().get(selectAppId);
				if (StringUtils.isNotBlank(selectAppNode)) {
					TreeNode selectAppTreeNode = (TreeNode) SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
					AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList);
				}
				// Node ids are classified by suffix, and the first matching branch wins. Page and
				// script ids take the text after the first '#' up to the suffix, e.g. "x#abc_page"
				// gives "abc".
				for (String id : treeNodeList) {
					if (id.endsWith("_page")) {
						String pageSource = id.split("#")[1];
						int pageIndex = pageSource.indexOf("_page");
						String pageId = pageSource.substring(0, pageIndex);
						pageIds.add(pageId);
					} else if (id.endsWith("_script")) {
						String scriptSource = id.split("#")[1];
						int scriptIndex = scriptSource.indexOf("_script");
						String scriptId = scriptSource.substring(0, scriptIndex);
						scriptIds.add(scriptId);
					} else if (id.endsWith("#cld")) {
						cloudFlag = true;
					} else if (id.endsWith("#app")) {
						appFlag = true;
					} else if (id.endsWith("cr")) {
						// "123#cr" gives "123". Bill type ids ("…#bt") are handled the same way.
						crIdList.add(id.split("#cr")[0]);
					} else if (id.endsWith("bt")) {
						btIdList.add(id.split("#bt")[0]);
					} else if (id.contains("schemasec")) {
						customSchemaList.add(id);
					} else if (id.endsWith("bench")) {
						// The part before the first '#' must be numeric, or Long.valueOf throws
						// before the per-app try block.
						String wkBenchId = id.split("#")[0];
						wkBenchList.add(Long.valueOf(wkBenchId));
					}
				}
				AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
				// Apps whose metadata cannot be loaded are skipped and are not added to
				// appNumberList.
				if (selectAppMeta == null)
					continue;
				String selectAppNum = selectAppMeta.getNumber().toLowerCase();
				appNumberList.add(selectAppNum);
				String selectCloudId = selectAppMeta.getBizCloudID();
				DynamicObject selectCloudObject = BusinessDataServiceHelper.loadSingleFromCache(selectCloudId, "bos_devportal_bizcloud", "number");
				String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
				String selectAppPath = FileUtils.cleanString(defaultAppPath + File.separator + selectAppNum);
				// Held in the page cache only while this app's files are written, and removed once
				// its XML files exist.
				this.getPageCache().put("selectapppath", selectAppPath);
				String appPackageName = selectCloudNum + "-" + selectAppNum + "-dm";
				try {
					File selectAppFile = (new File(selectAppPath)).getCanonicalFile();
					if (!selectAppFile.exists()) {
						selectAppFile.mkdirs();
					}
					if (cloudFlag) {
						DevportalUtil.expCloudMetadata(selectCloudId, selectAppPath, "EXPORT_CLOUD");
					}
					if (appFlag) {
						DevportalUtil.expAppMetadata(selectAppId, selectAppPath, "EXPORT_APP");
					}
					if (!pageIds.isEmpty()) {
						for (String pageId : pageIds) {
							if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
								DevportalUtil.expFormMetadata(pageId, selectAppPath, "EXPORT_PAGE");
							}
						}
					}
					if (!scriptIds.isEmpty()) {
						for (String scriptId : scriptIds) {
							DevportalUtil.expScriptMeta(scriptId, selectAppPath);
						}
					}
					if (dbschemaMsg != null && dbschemaMsg.size() > 0) {
						for (int i = 0; i < dbschemaMsg.size(); i++) {
							JSONObject urlObj = (JSONObject)dbschemaMsg.get(i);
							String urlName = urlObj.getString("urlname");
							String url = urlObj.getString("url");
							AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, "dbschema");
						}
					}
					if (preinsdataMsg != null && preinsdataMsg.size() > 0) {
						for (int i = 0; i < preinsdataMsg.size(); i++) {
							JSONObject urlObj = (JSONObject)preinsdataMsg.get(i);
							String urlName = urlObj.getString("urlname");
							String url = urlObj.getString("url");
							AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, "preinsdata");
						}
					}
					List<String> sqlNameList = new ArrayList<>();
					if (!crIdList.isEmpty()) {
						List<CoderuleFile> coderuleFileList = CodeRuleServiceHelper.exportCodeRuleByCoderuleID(crIdList);
						if (!coderuleFileList.isEmpty()) {
							for (CoderuleFile coderuleFile : coderuleFileList) {
								sqlNameList.add(coderuleFile.getFileName() + ".sql");
								exportSource(coderuleFile);
							}
						}
					}
					if (!btIdList.isEmpty()) {
						List<BillTypeFile> billtypeExportFileList = BillTypeServiceHelper.exportBillTypeByIds(btIdList);
						if (!billtypeExportFileList.isEmpty()) {
							for (BillTypeFile billtypeFile : billtypeExportFileList) {
								sqlNameList.add(billtypeFile.getFileName() + ".sql");
								exportSource(billtypeFile);
							}
						}
					}
					// The same cached schema list is read for every app, so each app package gets
					// these schema SQL files and entries.
					JSONArray schemaArray = JSONArray.parseArray(this.getPageCache().get("schemaarray"));
					if (schemaArray != null && schemaArray.size() > 0) {
						for (Object scheamIdObj : schemaArray) {
							String schemaId = (String)scheamIdObj;
							sqlNameList.add(schemaId + ".sql");
							exportCustomSchemaSql(schemaId);
						}
					}
					boolean hasXmlFlag = false;
					if (!wkBenchList.isEmpty()) {
						hasXmlFlag = AppPackageUtil.exportPageScheme(wkBenchList, selectAppPath, sqlNameList);
					}
					// The data model XML goes to the zip root, while the app XML goes into this
					// app's folder together with the collected SQL file names.
					AppPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum, defaultAppVersion, defaultZipPath);
					AppPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg, sqlNameList, hasXmlFlag);
					this.getPageCache().remove("selectapppath");
					List<String> fileList = new ArrayList<>();
					String datamodelPath = defaultZipPath + File.separator + "datamodel";
					// filelist.txt lists every file under datamodel as a path relative to
					// "datamodel", one per line, and leaves out itself. Example:
					// ".../datamodel/1.0/main/app/a.xml" becomes "/1.0/main/app/a.xml".
					List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
					StringBuilder appRelPathBuilder = new StringBuilder();
					appSourceList.forEach(appSource -> {
						int datamodelIndex = appSource.indexOf("datamodel");
						String appRelPath = appSource.substring(datamodelIndex + "datamodel".length());
						if (!appRelPath.endsWith("filelist.txt")) {
							appRelPathBuilder.append(appRelPath);
							appRelPathBuilder.append(System.lineSeparator());
						}
					});
					String appInfoPath = datamodelPath + File.separator + "filelist.txt";
					createLogInfo(appRelPathBuilder.toString(), appInfoPath);
					// The app zip must exist before it is hashed below. Its MD5 and SHA-256 are
					// keyed by package name for the package descriptor.
					zipDMFile(appPackageName);
					appZipNames.add(appPackageName);
					//单个安装包的md5
					String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
					Path zipPath = Paths.get(FileUtils.cleanString(DevportalUtil.checkFilePath(dmPath)));
					Map<String, String> encodeMap = encodeFile(zipPath);
					String dmMD5Val = encodeMap.get("md5");
					appMD5Map.put(appPackageName, dmMD5Val);
					String dmSHAVal = encodeMap.get("sha256");
					appSHAMap.put(appPackageName, dmSHAVal);
					// Deleting the app folder after zipping keeps its files out of the next app's
					// file list and zip.
					if (selectAppFile.exists()) {
						AppUtils.deleteKd(selectAppFile);
					}
				} catch (Exception e) {
					// The first failing app stops the whole export, and no download is offered.
					this.getView().showErrorNotification(e.getMessage());
					return;
				}
			}
			try {
				Map<String, String> jarMD5Map = new HashMap<>(16);
				Map<String, String> jarSHAMap = new HashMap<>(16);
				JSONArray jarMsg = new JSONArray();
				JSONArray staticSourceMsg = new JSONArray();
				AppPackageUtil.getJarAndStaticResource(jarMsg, staticSourceMsg, getModel());
				for (int i = 0; i < jarMsg.size(); i++) {
					JSONObject urlObj = (JSONObject)jarMsg.get(i);
					String urlName = urlObj.getString("urlname");
					String url = urlObj.getString("url");
					String sourceAppId = urlObj.getString("sourceappid");
					AppPackageUtil.exportJarOrStaticSource(defaultZipPath, urlName, url, "jar");
					String jarStr = defaultZipPath + File.separator + "jar" + File.separator + urlName;
					String checkJarStr = FileUtils.cleanString(DevportalUtil.checkFilePath(jarStr));
					Path jarPath = Paths.get(checkJarStr);
					Map<String, String> jarEncodeMap = encodeFile(jarPath);
					String appNum = AppMetaServiceHelper.loadAppMetadataFromCacheById(sourceAppId, false).getNumber();
					String jarMD5Val = jarEncodeMap.get("md5");
					// Jar MD5 entries are stored as "<source app number>-<md5>", e.g.
					// "myapp-9f86…".
					String jarValue = appNum + "-" + jarMD5Val;
					jarMD5Map.put(urlName, jarValue);
					String jarSHAVal = jarEncodeMap.get("sha256");
					jarSHAMap.put(urlName, jarSHAVal);
				}
				Map<String, String> staticSourceMD5Map = new HashMap<>();
				Map<String, String> staticSourceSHAMap = new HashMap<>();
				if (staticSourceMsg != null && staticSourceMsg.size() > 0) {
					for (int i = 0; i < staticSourceMsg.size(); i++) {
						JSONObject urlObj = (JSONObject)staticSourceMsg.get(i);
						String urlName = urlObj.getString("urlname");
						String url = urlObj.getString("url");
						AppPackageUtil.exportJarOrStaticSource(defaultZipPath, urlName, url, "resource" + File.separator + "uploadsource");
						String staticStr = defaultZipPath + File.separator + "resource" + File.separator + "uploadsource" + File.separator + urlName;
						String checkStaticStr = FileUtils.cleanString(DevportalUtil.checkFilePath(staticStr));
						Path staticPath = Paths.get(checkStaticStr);
						Map<String, String> staticEncodeMap = encodeFile(staticPath);
						String staticMD5Val = staticEncodeMap.get("md5");
						staticSourceMD5Map.put(urlName, staticMD5Val);
						String staticSHAVal = staticEncodeMap.get("sha256");
						staticSourceSHAMap.put(urlName, staticSHAVal);
					}
				}
				List<String> schema = new ArrayList<>();
				if (customSchemaList != null && customSchemaList.size() > 0) {
					for (String customSchema : customSchemaList) {
						// A custom schema id has the form
						// "<schemaId>#schemasec#<isvId>#schemasec#<moduleId>#schemasec#<JSON list
						// of maps with a url key>".
						String[] customSchemaInfos = customSchema.split("#schemasec#");
						String schemaId = customSchemaInfos[0];
						String isvId = customSchemaInfos[1];
						String moduleId = customSchemaInfos[2];
						schema.add(schemaId);
						String sourceInfo = customSchemaInfos[3];
						List<Map<String, Object>> customSourceList = (List<Map<String, Object>>)SerializationUtils.fromJsonString(sourceInfo, List.class);
						for (int j = 0; j < customSourceList.size(); j++) {
							Map<String, Object> customSource = customSourceList.get(j);
							String sourceUrl = (String)customSource.get("url");
							// Layout:
							// schemasource/<schemaId>/webapp/isv/<isvId>/<moduleId>/<schemaId>.
							String schemaPath = defaultZipPath + File.separator + "schemasource"
									+ File.separator + schemaId
									+ File.separator + "webapp"
									+ File.separator + "isv"
									+ File.separator + isvId
									+ File.separator + moduleId
									+ File.separator + schemaId;
							AppPackageUtil.exportCustomResource(sourceUrl, schemaPath, defaultZipPath, schemaId);
						}
					}
				}
				JSONArray customFiles = new JSONArray();
				// The resource/custom target folder must exist before the schema zips are written
				// into it.
				if (!schema.isEmpty()) {
					String checkFilePath = FileUtils.cleanString(defaultZipPath + File.separator
							+ "resource" + File.separator + "custom");
					File resourceFile = new File(checkFilePath);
					if (!resourceFile.exists()) {
						resourceFile.mkdirs();
					}
					String customResourcePath = FileUtils.cleanString(defaultZipPath
							+ File.separator + "schemasource");
					File customResourceFile = new File(customResourcePath);
					if (customResourceFile.exists()) {
						customFiles.add(customResourcePath);
					}
				}
				List<String> customStaticList = new ArrayList<>(schema.size());
				Map<String, String> customMD5Map = new HashMap<>(schema.size());
				Map<String, String> customSHAMap = new HashMap<>(schema.size());
				for (String schemaId : schema) {
					String customZip = FileUtils.cleanString(defaultZipPath + File.separator + "resource"
							+ File.separator + "custom"
							+ File.separator + schemaId + ".zip");
					Path customZipPath = Paths.get(DevportalUtil.checkFilePath(customZip));
					// try-with-resources closes the zip before it is hashed, so the hash covers
					// the finished file.
					try(ZipOutputStream customZipOut = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
						DevportalUtil.zipFile(customFiles, customZipOut, schemaId);
						customStaticList.add(schemaId + ".zip");
					}
					Map<String, String> customEncodeMap = encodeFile(customZipPath);
					String customMD5Val = customEncodeMap.get("md5");
					String schemaKey = schemaId + ".zip";
					customMD5Map.put(schemaKey, customMD5Val);
					String customSHAVal = customEncodeMap.get("sha256");
					customSHAMap.put(schemaKey, customSHAVal);
				}
				if (!customMD5Map.isEmpty()) {
					// Stores each "<schemaId>.zip" to MD5 pair as its own page cache entry.
					this.getPageCache().put(customMD5Map);
				}
				// Patch mode writes the package descriptor with hashes. Custom static zips appear
				// only in the SHA map. Otherwise appInfo.xml records the app order, and a cached
				// sequence replaces the collected numbers.
				if (patchChecked) {
					Control descriptionControl = this.getControl("pacckdescription");
					Control nameControl = this.getControl("packagename");
					Map<String, Map<String, String>> md5Vals = new HashMap<>(16);
					md5Vals.put("dm", appMD5Map);
					md5Vals.put("jar", jarMD5Map);
					md5Vals.put("staticResource", staticSourceMD5Map);
					Map<String, Map<String, String>> shaVals = new HashMap<>(16);
					shaVals.put("dm", appSHAMap);
					shaVals.put("jar", jarSHAMap);
					shaVals.put("staticResource", staticSourceSHAMap);
					shaVals.put("customstatic", customSHAMap);
					AppPackageUtil.createKdpkgsXML(appZipNames, md5Vals, shaVals, defaultZipPath, customStaticList, this.getView(), this.getPageCache(), this.getModel(),
							descriptionControl, nameControl);
				} else {
					String appSequenceInfo = this.getPageCache().get("appsequenceinfo");
					if (StringUtils.isNotBlank(appSequenceInfo)) {
						appNumberList = (List<String>)SerializationUtils.fromJsonString(appSequenceInfo, List.class);
					}
					if (appNumberList != null && appNumberList.size() > 0) {
						String packagePath = defaultZipPath + File.separator + "appInfo.xml";
						AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
					}
				}
				if (StringUtils.isNotBlank(detailErrorInfo)) {
					String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
					createLogInfo(detailErrorInfo, packagePath);
				}
				DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
				String downloadPath = FileUtils.cleanString(defaultZipPath + File.separator + defaultAppPackageName + ".zip");
				String filePath = FileUtils.cleanString(DevportalUtil.checkFilePath(downloadPath));
				Path dowloadFilePath = Paths.get(filePath);
				File downloadFile = new File(downloadPath);
				if (downloadFile.exists()) {
					try (InputStream input = Files.newInputStream(dowloadFilePath)){
						// Used only for logging the size. The buffer is sized from available() and
						// filled by a single read. Dividing by 1024 always terminates, e.g. 1536
						// bytes gives 1.5 kb; rounding mode 4 is HALF_UP.
						byte[] b = new byte[input.available()];
						int len = input.read(b);
						BigDecimal zipBigDecimal = new BigDecimal(len);
						BigDecimal kbBigDecimal = new BigDecimal(1024);
						BigDecimal kb = zipBigDecimal.divide(kbBigDecimal);
						logger.info("安装包zip文件大小为：" + kb.setScale(1, 4) + "kb");
					} catch (Exception exception) {
						AppUtils.addLog("bos_devportal_bizapp", "io", exception.getMessage());
					}
				}
				zipInput = Files.newInputStream(dowloadFilePath);
				// The download name is "<cloud>-<app>-yyyyMMddHHmmss.zip".
				String zipName = defaultCloudNum + "-" + defaultAppNum;
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String dataFormat = sdf.format(date);
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + "-" + dataFormat + ".zip", zipInput, 5000);
				logger.info(url);
				this.saveTempAttPermInfo(url);
				this.getView().openUrl(url);
			} catch (FileNotFoundException e) {
				this.getView().showErrorNotification(e.getMessage());
				return;
			} catch (IOException e) {
				this.getView().showErrorNotification(e.getMessage());
				return;
			} finally {
				this.getPageCache().remove("schemaarray");
				this.getPageCache().remove("selecttreenodes");
				this.getPageCache().remove("leftroot");
				this.getPageCache().remove("detailerrorinfo");
				this.getPageCache().remove("appidsvalue");
				this.getPageCache().remove("selectappids");
				this.getPageCache().remove("zippath");
				try {
					if (zipInput != null)
						zipInput.close();
					String filePath = FileUtils.cleanString(defaultZipPath);
					File zipFile = (new File(filePath)).getCanonicalFile();
					if (zipFile.exists()) {
						AppUtils.deleteKd(zipFile);
						String appNumberStr = LOCALPATH + File.separator + defaultAppPackageName;
						File appNumberPath = new File(FileUtils.cleanString(appNumberStr));
						// The shared package folder is removed only once it is empty, so folders
						// of other running exports stay in place.
						if (appNumberPath.listFiles().length == 0) {
							boolean deleteFlag = appNumberPath.delete();
							logger.info(appNumberPath + "delete:" + deleteFlag);
						}
					}
				} catch(Exception ioExp) {
					AppUtils.addLog("bos_devportal_bizapp", "io", ioExp.getMessage());
				}
			}
		}
		// Reached only after the download URL has been opened; every failure path above returns
		// first.
		this.getView().returnDataToParent("success");
		this.getView().close();
	}
}
