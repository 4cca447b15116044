package kd.bos.devportal.plugin;
import com.alibaba.fastjson.JSONArray;
import java.io.File;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.DBVersion;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;

public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener,
        UploadListener {

    private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);
    /**
     * Root of the temporary working folders, under the JVM temp directory.
     */
    private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator + "KINGDEEDOWNLOAD";

    /**
     * Keyed by selected app id, then by function data package name, then the file info maps for
     * that package. It is read per app when writing the main and datamodel XML.
     */
    private Map<String, Map<String, List<Map<String, String>>>> selectAppFileInfoMap = new HashMap<>();

    /**
     * Builds one download package for the default app from every selected app, config, SQL and
     * resource entry. Any early return skips returnDataToParent and close, so the form stays open.
     */
    private void confirmToExport(String defaultAppId) {

        boolean patchChecked = (boolean) this.getModel().getValue("patchchecked");

        if (!checkPkVer(patchChecked)) {
            return;
        }

        if (!checkField()) {
            return;
        }

        List<String> appNumberList = new ArrayList<>();

        AppMetadata defaultAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(defaultAppId, false);
        String defaultAppNum = defaultAppMeta.getNumber().toLowerCase();

        DynamicObject defaultCloudObject = BizCloudServiceHelp.getBizCloudByAppID(defaultAppId);
        String defaultCloudNum = defaultCloudObject.getString("number").toLowerCase();

        // Example: cloud "abc" and app "xyz" give "abc-xyz-dm". Both numbers are lower-cased
        // first.
        String defaultAppPackageName = String.format("%1$s-%2$s-dm", defaultCloudNum, defaultAppNum);

        String defaultZipPath = getZipPath(defaultAppId);
        Set<String> allSelectAppIdSet = new HashSet<>();

        List<String> selectAppList = getSelectAppIds("selectappids");
        if (selectAppList != null && !selectAppList.isEmpty()) {
            Map<String, Object> resultMap = metaConfirmToExport(selectAppList, defaultZipPath);
            // A metadata export failure stops the whole export before config, SQL or resources are
            // handled.
            if (!Boolean.parseBoolean(resultMap.get("success").toString())) {
                this.getView().showErrorNotification(resultMap.get("message").toString());
                return;
            }
            allSelectAppIdSet.addAll(selectAppList);
        }

        Map<String, Boolean> hasXmlMap = null;
        List<String> confSelectAppList = getSelectAppIds("confselectappids");
        if (confSelectAppList != null && !confSelectAppList.isEmpty()) {
            Map<String, Object> resultMap = confConfirmToExport(confSelectAppList, defaultZipPath);
            // Config apps are added whatever the result map says, unlike the SQL apps below, which
            // are added only on success.
            allSelectAppIdSet.addAll(confSelectAppList);
            Object hasXmlFlagObj = resultMap.get("hasxmlflag");
            if (hasXmlFlagObj != null) {
                hasXmlMap = (Map<String, Boolean>) hasXmlFlagObj;
            }
        }

        DynamicObjectCollection sqlEntryColl = this.getModel().getEntryEntity("sqlentryentity");
        if (sqlEntryColl != null && !sqlEntryColl.isEmpty()) {
            Map<String, Object> resultMap = sqlConfirmToExport(sqlEntryColl, defaultZipPath);
            if (Boolean.parseBoolean(resultMap.get("success").toString())) {
                allSelectAppIdSet.addAll((Set<String>) resultMap.get("sqlapp"));
            }
        }

        //计算checkSum需计算的 包的文件名称及哈希值(Key：文件名称，value：哈希值)
        Map<String, Map<String, String>> md5Map = new HashMap<>();
        Map<String, Map<String, String>> shaMap = new HashMap<>();
        Map<String, Object> checkSumHash = new HashMap<>();

        DynamicObjectCollection resourceEntryColl = this.getModel().getEntryEntity("sourceentryentity");
        Set<String> jarAppNumSet = null;
        if (resourceEntryColl != null && !resourceEntryColl.isEmpty()) {
            // The hash maps are passed in so the resource step shares them with the metadata
            // packages below and with kdpkgs.xml.
            Map<String, Object> resultMap = resourceConfirmToExport(resourceEntryColl, defaultZipPath, md5Map, shaMap, checkSumHash);
            if (Boolean.parseBoolean(resultMap.get("success").toString())) {
                jarAppNumSet = (Set<String>) resultMap.get("jarappnum");
            }
        }

        // Reached only after all four export steps have run, so files may already sit under the
        // zip path when this notice is shown.
        if (allSelectAppIdSet.isEmpty() && resourceEntryColl.isEmpty()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请至少选择一项进行导出。", "BizAppDeployTreePlugin_4", "bos-devportal-plugin"));
            return;
        }

        //存储所有选择应用包的名称
        List<String> appZipNames = new ArrayList<>();

        //存储元数据的包的文件名称及哈希值(Key：文件名称，value：哈希值)
        Map<String, String> appMD5Map = new HashMap<>();
        Map<String, String> appSHAMap = new HashMap<>();
        // The "dm" entry collects the hashes of the per-app metadata zips, keyed by zip file name.
        md5Map.put("dm", appMD5Map);
        shaMap.put("dm", appSHAMap);

        // Each app id is packaged once even if it was selected for both metadata and config. Set
        // order is not selection order, so appNumberList may be replaced by the cached sequence
        // further down.
        for (String selectAppId : allSelectAppIdSet) {
            try {
                AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);

                String selectAppNum = selectAppMeta.getNumber().toLowerCase();

                String selectAppVersion = DevportalUtil.getAppVerion(selectAppNum);

                appNumberList.add(selectAppNum);

                String deployDataExpPath = getDeployDataExportPath(defaultZipPath, selectAppNum);
                String datamodelPath = getDataModelPath(defaultZipPath, selectAppNum);
                String mainPath = getMainPath(defaultZipPath, selectAppVersion, selectAppNum);

                File deployDataExpFile;
                try {
                    deployDataExpFile = new File(deployDataExpPath).getCanonicalFile();
                    if (!deployDataExpFile.exists()) {
                        //创建文件夹
                        deployDataExpFile.mkdirs();
                    }
                } catch (IOException e) {
                    String errMsg = String.format(
                            ResManager.loadKDString("安装包创建失败，失败原因：%s。", "BizAppDeployTreePlugin_9", "bos-devportal-plugin"),
                            e.getMessage());
                    logger.error(errMsg);
                    this.getView().showErrorNotification(errMsg);
                    return;
                }
                logger.debug(String.format("已选应用(%1$s)成功创建文件夹: %2$s", selectAppNum, deployDataExpPath));

                Map<String, List<Map<String, String>>> funcAppMap = selectAppFileInfoMap.get(selectAppId);

                // 获取功能数据包名称及其下包含的文件的信息
                Set<String> funcAppFileNameSet = funcAppMap.keySet();
                if (!funcAppFileNameSet.isEmpty()) {
                    for (Map.Entry<String, List<Map<String, String>>> entry : funcAppMap.entrySet()) {
                        List<Map<String, String>> sqlScriptList = entry.getValue();
                        // A missing map or a missing entry for this app both count as false.
                        boolean hasXmlFlag = hasXmlMap == null ? false
                                : hasXmlMap.get(selectAppId) == null ? false : hasXmlMap.get(selectAppId);
                        // 将找到的全部sql脚本插入到mainxml文件
                        AppPackageUtil.createAppXML(entry.getKey(), sqlScriptList, mainPath, hasXmlFlag);
                    }
                }

                //生成datamodel.xml文件
                AppPackageUtil.createDataModelXML(selectAppId, funcAppFileNameSet, datamodelPath);

                DynamicObject selectCloudObject = BizCloudServiceHelp.getBizCloudByAppID(selectAppId);

                String selectCloudNum = selectCloudObject.getString("number").toLowerCase();

                String appPackageName = String.format("%1$s-%2$s-dm", selectCloudNum, selectAppNum);

                //添加选择应用包名称
                appZipNames.add(appPackageName);

                // 存储指定文件夹下的所有文件
                List<String> fileList = new ArrayList<>();
                List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);

                StringBuilder appRelPathBuilder = new StringBuilder();
                appSourceList.forEach(appSource -> {
                    // Keeps the path after the first "datamodel", e.g. ".../datamodel/a/b.xml"
                    // becomes "/a/b.xml". An existing filelist.txt is left out so the list never
                    // names itself.
                    int datamodelIndex = appSource.indexOf("datamodel");
                    String appRelPath = appSource.substring(datamodelIndex + "datamodel".length());
                    if (!appRelPath.endsWith("filelist.txt")) {
                        appRelPathBuilder.append(appRelPath);
                        appRelPathBuilder.append(System.lineSeparator());
                    }
                });

                String appInfoPath = String.format("%1$s%2$s%3$s", datamodelPath, File.separator, "filelist.txt");
                createLogInfo(appRelPathBuilder.toString(), appInfoPath);

                // 打包选择应用
                zipDMFile(deployDataExpPath, appPackageName, defaultZipPath);

                // Example: zip path Z and package "abc-xyz-dm" give "Z/dm/abc-xyz-dm.zip". The
                // hashes must be taken after zipDMFile has written it.
                String dmPath = String.format("%1$s%2$s%3$s%4$s%5$s.zip", defaultZipPath, File.separator, "dm",
                        File.separator, appPackageName);
                getEncodeVal(null, dmPath, appMD5Map, appSHAMap);

                String resourceFileName = appPackageName + ".zip";
                getHashForCheckSum(checkSumHash, "dm", "dm", resourceFileName, appSHAMap);

                // The unzipped working folder is removed once its zip and hashes exist.
                if (deployDataExpFile.exists()) {
                    AppUtils.deleteKd(deployDataExpFile);
                }
            } catch (Exception e) {
                this.getView().showErrorNotification(ExceptionUtils.getExceptionStackTraceMessage(e));
                return;
            }
        }

        String detailErrorInfo = getPageCache().get("detailerrorinfo");
        InputStream zipInput = null;
        try {
            if (patchChecked) {
                String pkVersion = (String) this.getModel().getValue("pkversion");
                Object localeValueObj = this.getModel().getValue("pacckdescription");
                String pkgDesc = localeValueObj == null ? "" : ((OrmLocaleValue) localeValueObj).getLocaleValue();
                AppPackageUtil.createKdpkgsXML(defaultAppId, pkVersion, pkgDesc, appZipNames, jarAppNumSet, defaultZipPath, md5Map, shaMap,getView());
                // kdpkgs.xml must be written before it is hashed, and hashed before the checksum
                // file is created, so that file covers it too.
                if (DevVerifyServiceHelper.isOEMEnv()) {
                    String filename = "kdpkgs.xml";
                    String fileFullPath =  defaultZipPath + File.separator + filename;
                    Map<String, String> kdpkgShaMap = new HashMap<>(4);
                    getEncodeVal(null, fileFullPath, new HashMap<>(), kdpkgShaMap);
                    checkSumHash.put(filename, kdpkgShaMap.get(filename));
                    createCheckSumFile(defaultZipPath, checkSumHash);
                }
            } else {
                // A sequence cached on the page takes priority over the set order collected above.
                String appSequenceInfo = getPageCache().get("appsequenceinfo");
                if (StringUtils.isNotBlank(appSequenceInfo)) {
                    appNumberList = (List<String>) SerializationUtils.fromJsonString(appSequenceInfo, List.class);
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

            // Wraps the per-app packages into the outer "<cloud>-<app>-dm" zip that is offered for
            // download.
            DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);

            String downloadPath = FileUtils.cleanString(defaultZipPath + File.separator + defaultAppPackageName + ".zip");
            String filePath = FileUtils.cleanString(DevportalUtil.checkFilePath(downloadPath));
            Path dowloadFilePath = Paths.get(filePath);

            File downloadFile = new File(downloadPath);
            if (downloadFile.exists()) {
                try (InputStream input = Files.newInputStream(dowloadFilePath)) {
                    byte[] b = new byte[input.available()];
                    int len = input.read(b);
                    // Size is logged only, e.g. 2560 bytes / 1024 = 2.5 kb. Dividing by 1024
                    // always terminates, so divide without a scale cannot throw.
                    BigDecimal zipBigDecimal = new BigDecimal(len);
                    BigDecimal kbBigDecimal = new BigDecimal(1024);
                    BigDecimal kb = zipBigDecimal.divide(kbBigDecimal);
                    logger.debug(String.format("安装包zip文件大小为：%s", kb.setScale(1, BigDecimal.ROUND_HALF_UP) + "kb"));
                } catch (Exception exception) {
                    logger.error(exception);
                }
            }
            zipInput = Files.newInputStream(dowloadFilePath);
            // Download name is "<cloud>-<app>-" plus a 14-digit yyyyMMddHHmmss stamp and ".zip".
            String zipName = defaultCloudNum + "-" + defaultAppNum;
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String dataFormat = sdf.format(date);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + "-" + dataFormat + ".zip", zipInput, 5000);
            logger.debug(url);
            saveTempAttPermInfo(url);
            getView().openUrl(url);
        } catch (IOException e) {
            this.getView().showErrorNotification(e.getMessage());
            return;
        } finally {
            // Runs on success and on the IOException return alike, so a later export never reuses
            // these selections.
            clearValInPageCache("schemaarray", "selecttreenodes", "leftroot", "detailerrorinfo", "appidsvalue",
                    "selectappids", "confselectappids", "confleftroot", "confrightroot", "confrootnode",
                    "conflefttreeselectnodes");
            try {
                if (zipInput != null) {
                    zipInput.close();
                }

                // Deletes the whole working tree. The parent folder under LOCALPATH is removed
                // only when nothing else is left in it.
                String filePath = FileUtils.cleanString(defaultZipPath);
                File zipFile = new File(filePath).getCanonicalFile();
                if (zipFile.exists()) {
                    AppUtils.deleteKd(zipFile);
                    String appNumberStr = LOCALPATH + File.separator + defaultAppPackageName;
                    File appNumberPath = new File(FileUtils.cleanString(appNumberStr));
                    if (appNumberPath.listFiles().length == 0) {
                        boolean deleteFlag = appNumberPath.delete();
                        logger.debug(appNumberPath + "delete:" + deleteFlag);
                    }
                }
            } catch (Exception ioExp) {
                logger.error(ioExp);
            }
        }
        // Reached only when the try block finished without an IOException.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    /**
     * Always true when no patch package is requested. Otherwise pkversion must be filled in and
     * match the pattern built from the platform version.
     */
    private boolean checkPkVer(boolean patchChecked) {
        boolean checkFlag = true;
        if (patchChecked) {
            // A version cached on the page is used first. DBVersion is the fallback.
            String dbVersion = this.getView().getPageCache().get("dbVersion");
            if (StringUtils.isBlank(dbVersion)) {
                dbVersion = DBVersion.getVer();
            }
            // split takes a regex, so the dot is escaped. The version needs at least two parts or
            // index 1 fails.
            String[] DBversionInfo = dbVersion.split("\\.");
            String FirVersion = DBversionInfo[0];
            String thiVersion = DBversionInfo[1];
            String pkVersion = (String) this.getModel().getValue("pkversion");
            if (StringUtils.isNotBlank(pkVersion)) {
                // The last part of the patch version must be 1 to 5 digits.
                boolean versionFlag = pkVersion.matches("[" + FirVersion + "]\\.[" + thiVersion + "]\\.[0-9]{1,5}");
                if (!versionFlag) {
                    this.getView().showTipNotification(ResManager.loadKDString("请确保版本号前两位与当前苍穹版本号前两位保持一致。",
                            "BizAppDeployTreePlugin_37", "bos-devportal-plugin"));
                    checkFlag = false;
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写补丁安装包的版本号。", "BizAppDeployTreePlugin_38", "bos-devportal-plugin"));
                checkFlag = false;
            }
        }

        return checkFlag;
    }

    /**
     * Only OEM environments need a package name in the current locale. Elsewhere this always
     * passes.
     */
    private boolean checkField() {
        boolean isOEMEnv = DevVerifyServiceHelper.isOEMEnv();
        if (isOEMEnv) {
            OrmLocaleValue localeProductName = (OrmLocaleValue)this.getModel().getValue("productname");
            if (localeProductName == null || StringUtils.isBlank(localeProductName.getLocaleValue())) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请输入当前环境语言的安装包名称。", "BizAppDeployTreePlugin_45", "bos-devportal-plugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Exports metadata, pages, scripts and schema SQL for each app into its folder under the main
     * path. The result's "success" stays true unless an app fails.
     */
    private Map<String, Object> metaConfirmToExport(List<String> selectAppList, String defaultZipPath){
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);
        for (String selectAppId : selectAppList) {
            List<String> pageIds = new ArrayList<>();
            List<String> scriptIds = new ArrayList<>();
            List<String> appMetadataIds = new ArrayList<>();
            boolean appFlag = false;
            boolean cloudFlag = false;

            List<String> treeNodeList = new ArrayList<>();
            String selectAppNode = (String) this.getPageCache().get(selectAppId);
            if (StringUtils.isNotBlank(selectAppNode)) {
                TreeNode selectAppTreeNode = (TreeNode) SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);

                AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList); // 获取树中所有树节点的id值
            }
            for (String id : treeNodeList) {
                // Page and script ids carry the object id in the second "#" segment, before the
                // suffix, e.g. "n#abc_page" gives "abc".
                if (id.endsWith("_page")) {
                    String pageSource = id.split("#")[1];
                    String pageId = pageSource.substring(0, pageSource.indexOf("_page"));
                    pageIds.add(pageId);
                } else if (id.endsWith("_script")) {
                    String scriptSource = id.split("#")[1];
                    String scriptId = scriptSource.substring(0, scriptSource.indexOf("_script"));
                    scriptIds.add(scriptId);
                } else if (id.endsWith("#cld")) {
                    cloudFlag = true;
                } else if (id.endsWith("#menu") || id.endsWith("#fp")) {
                    appFlag = true;
                    String appSource;
                    // Ids containing "#hpce" keep the third and fourth "#" segments joined by "#".
                    // Other ids keep only the third.
                    if (id.contains("#hpce")) {
                        appSource = String.join("#", id.split("#")[2], id.split("#")[3]);
                    } else {
                        appSource = id.split("#")[2];
                    }
                    appMetadataIds.add(appSource);
                } else if (id.endsWith("#app")) {
                    appFlag = true;
                }
            }

            AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);

            String selectAppNum = selectAppMeta.getNumber().toLowerCase();

            String selectAppVersion = DevportalUtil.getAppVerion(selectAppNum);

            DynamicObject selectCldObj = BizCloudServiceHelp.getBizCloudByAppID(selectAppId);

            String selectCloudId = selectCldObj.getPkValue().toString();

            String mainPath = getMainPath(defaultZipPath, selectAppVersion, selectAppNum);
            String appPath = FileUtils.cleanString(
                    String.format("%1$s%2$s%3$s", mainPath, File.separator, selectAppNum));
            try {
                File appFile = new File(appPath).getCanonicalFile();
                if (!appFile.exists()) {
                    // 创建文件夹
                    appFile.mkdirs();
                }

                // Called with an empty list before any schema SQL entries are added for this app.
                updateFileDirInfo(selectAppId, selectAppNum, new ArrayList<>());

                if (cloudFlag) {
                    DevportalUtil.expCloudMetadata(selectCloudId, appPath, "EXPORT_CLOUD");
                }

                // 导出应用下的所有元数据
                if (appFlag) {
                    List<DeployFile> list = getAppDeployFile(selectAppId, appMetadataIds, selectAppMeta);
                    if (list.size() > 0) {
                        String appIsv = AppMetaServiceHelper.getIsvByAppId(selectAppId);
                        // The first deploy file is the app metadata itself. The rest are language
                        // files.
                        String dymMeta = list.get(0).getFileContent();
                        String dymFileName = list.get(0).getFileName();
                        saveMetaFile(dymMeta, dymFileName, appPath);
                        for (int i = 1; i < list.size(); i++) {
                            String dymLangFileName = list.get(i).getFileName();
                            String dymLangMeta = list.get(i).getFileContent();
                            //只需导出zh_CN的语言包，其余语言包导出使用导出自定义
                            if (dymLangFileName.endsWith("zh_CN.appx")){
                                saveMetaFile(dymLangMeta, dymLangFileName, appPath);
                            } else {
                                //其他开发商的应用导出应用下的所有语言包
                                if (!"kingdee".equals(appIsv)) {
                                    saveMetaFile(dymLangMeta, dymLangFileName, appPath);
                                }
                            }
                        }
                    }
                }

                // 导出页面
                if (!pageIds.isEmpty()) {
                    for (String pageId : pageIds) {
                        // Page ids with no bos_formmeta record are skipped without a message.
                        if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
                            DevportalUtil.expFormMetadata(pageId, appPath, "EXPORT_PAGE");
                        }
                    }
                }

                // 导出服务扩展脚本
                if (!scriptIds.isEmpty()) {
                    for (String scriptId : scriptIds) {
                        DevportalUtil.expScriptMeta(scriptId, appPath);
                    }
                }

                // The schema list comes from the page cache, not from this app, so the same
                // schemas are exported again for every selected app.
                JSONArray schemaArray = JSONArray.parseArray((String) this.getPageCache().get("schemaarray"));
                if (schemaArray != null && !schemaArray.isEmpty()) {
                    for (Object scheamIdObj : schemaArray) {
                        String schemaId = (String) scheamIdObj;
                        String schemaSqlName = String.format("%s.sql", schemaId);

                        // 导出自定义schema脚本
                        exportCustomSchemaSql(schemaId);

                        MainEntityType type = MetadataServiceHelper.getDataEntityType("ide_controlschema");

                        List<Map<String, String>> sqlList = new ArrayList<>();
                        sqlList.add(getSqlInfo(schemaSqlName, "preinsdata", "KSQL", type.getDBRouteKey()));

                        updateFileDirInfo(selectAppId, selectAppNum, sqlList);
                    }
                }
            } catch (Exception e) {
                resultMap.put("success", false);
                resultMap.put("message", e.getMessage());
                return resultMap;
            }
        }
        return resultMap;
    }
}
