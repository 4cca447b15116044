package kd.bos.devportal.plugin;

import com.google.common.hash.Hashing;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;

/**
 * 业务云部署监听
 **/
public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {

    private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);

    /**
     * Resolved once at class load from the JVM temp directory.
     */
    private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator + "KINGDEEDOWNLOAD";

    /**
     * Success is sticky: once false, later calls cannot set it back to true. Requires a "success"
     * entry to be present already, or toString fails.
     */
    private void updateResultMap(Map<String, Object> resultMap, boolean newSucVal, Object newErrMsg) {
        boolean oldSuccess = Boolean.parseBoolean(resultMap.get("success").toString());

        Object oldErrMsgObj = resultMap.get("message");
        oldSuccess = oldSuccess ? newSucVal : oldSuccess;
        // The first message is stored as is. Later messages are appended after a line separator so
        // that every failure is kept.
        newErrMsg = oldErrMsgObj == null ? newErrMsg : StringUtils.join(new Object[]{oldErrMsgObj, System.lineSeparator(), newErrMsg});

        resultMap.put("success", oldSuccess);
        resultMap.put("message", newErrMsg);
    }

    /**
     * Merges into the existing "hasxmlflag" map in place. On duplicate keys, the new value wins.
     */
    private void updateResultMap(Map<String, Object> resultMap, Object newHasXmlMap) {
        Object oldHasXmlObj = resultMap.get("hasxmlflag");

        Map<String, Boolean> oldHasXmlMap;

        if (oldHasXmlObj != null) {
            oldHasXmlMap = (Map) oldHasXmlObj;
        } else {
            oldHasXmlMap = new HashMap<>();
        }

        if (newHasXmlMap != null) {
            oldHasXmlMap.putAll((Map) newHasXmlMap);
        }

        resultMap.put("hasxmlflag", oldHasXmlMap);
    }

    private Map<String, Object> sqlConfirmToExport(DynamicObjectCollection sqlEntryColl, String defaultZipPath) {

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);

        Set<String> sqlAppSet = new HashSet<>();

        for (DynamicObject entry : sqlEntryColl) {

            String sqlFileName = entry.getString("sqlname");
            DynamicObject sqlAppObj = entry.getDynamicObject("sqlapp");
            String sqlAppId = sqlAppObj.getPkValue().toString();
            sqlAppSet.add(sqlAppId);

            String sqlFileType = entry.getString("sqlfiletype");

            String dbType = entry.getString("dbtype");
            String url = entry.getString("urlpath");

            AppMetadata sqlAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(sqlAppId, false);
            String sqlAppNum = sqlAppMeta.getNumber();
            String dbRouteKey = sqlAppMeta.getAppElement().getDbRoute();

            String sqlAppVersion = DevportalUtil.getAppVerion(sqlAppNum);
            String mainPath = getMainPath(defaultZipPath, sqlAppVersion, sqlAppNum);
            // SQL files go to <main>/<appNum>/<sqlFileType>. Separators are then normalized to "/"
            // before the path is handed to the exporter.
            String sqlExpPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s%4$s%5$s", mainPath, File.separator, sqlAppNum, File.separator, sqlFileType));
            sqlExpPath = sqlExpPath.replace(File.separator, "/");

            logger.debug(String.format("开始在应用(%1$s)下导出sql文件(%2$s), 路径: %3$s", sqlAppNum, sqlFileName, sqlExpPath));

            try {

                // The target directory must exist before expSql writes into it.
                File sqlExpFile = new File(sqlExpPath).getCanonicalFile();
                if (!sqlExpFile.exists()) sqlExpFile.mkdirs();
                AppPackageUtil.expSql(url, sqlExpPath, sqlFileName);

            } catch (Exception e) {

                String errMsg = String.format(ResManager.loadKDString("应用【%1$s】导出文件【%2$s】时出现错误", "BizAppDeployTreePlugin_24", "bos-devportal-plugin", new Object[0]), sqlAppMeta.getName().getLocaleValue(), sqlFileName);
                addValToPageCache("detailerrorinfo", String.format(ResManager.loadKDString("%1$s，详情如下: %2$s", "BizAppDeployTreePlugin_23", "bos-devportal-plugin", new Object[0]),
                        errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
                updateResultMap(resultMap, false, errMsg);
                logger.error(errMsg);

            }

            // Runs for every entry whether or not the export above threw. Failures only mark the
            // result map and do not stop the loop.
            List<Map<String, String>> sqlList = new ArrayList<>();
            sqlList.add(getSqlInfo(sqlFileName, sqlFileType, dbType, dbRouteKey));
            updateFileDirInfo(sqlAppId, sqlAppNum, sqlList);
        }

        resultMap.put("sqlapp", sqlAppSet);
        return resultMap;

    }

    private Map<String, Object> resourceConfirmToExport(DynamicObjectCollection resourceEntryColl,
                                                        String defaultZipPath, Map<String, Map<String, String>> md5Map, Map<String, Map<String, String>> shaMap,
                                                        Map<String, Object> checkSumHash) {

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);


        Map<String, String> jarMD5Map = new HashMap<>();
        Map<String, String> jarSHAMap = new HashMap<>();

        Map<String, String> staticSourceMD5Map = new HashMap<>();
        Map<String, String> staticSourceSHAMap = new HashMap<>();

        // md5Map and shaMap are outputs. Any earlier "jar" and "staticResource" entries are
        // replaced by fresh maps filled below.
        md5Map.put("jar", jarMD5Map);
        md5Map.put("staticResource", staticSourceMD5Map);

        shaMap.put("jar", jarSHAMap);
        shaMap.put("staticResource", staticSourceSHAMap);

        Set<String> jarAppNumSet = new HashSet<>();

        for (DynamicObject entry : resourceEntryColl) {

            String resourceFileName = entry.getString("sourcename");

            DynamicObject resourceAppObj = entry.getDynamicObject("resourceappid");
            String resourceAppId = resourceAppObj.getPkValue().toString();

            String resourceType = entry.getString("resourcetype");
            // The app number is collected before the export is attempted, so it stays in the set
            // even if the export fails.
            if (StringUtils.equalsIgnoreCase("jar", resourceType)) {
                jarAppNumSet.add(resourceAppObj.getString("number"));
            }
            String resourceUrl = entry.getString("sourceurl");
            try {

                String relativePath = "";

                // Types other than jar and static are skipped without error or hash entries.
                if (StringUtils.equalsIgnoreCase("jar", resourceType)) {

                    relativePath = resourceType;
                    expRepource(resourceFileName, resourceUrl, resourceAppId, defaultZipPath, relativePath, jarMD5Map, jarSHAMap);
                    getHashForCheckSum(checkSumHash, "jar", relativePath, resourceFileName, jarSHAMap);

                } else if (StringUtils.equalsIgnoreCase("static", resourceType)) {

                    relativePath = String.format("%1$s%2$s%3$s", "resource", File.separator, "uploadsource");
                    expRepource(resourceFileName, resourceUrl, resourceAppId, defaultZipPath, relativePath, staticSourceMD5Map, staticSourceSHAMap);
                    // Static resources are recorded in checkSumHash under "webapp", not
                    // "staticResource".
                    getHashForCheckSum(checkSumHash, "webapp", relativePath, resourceFileName, staticSourceSHAMap);
                }

            } catch (Exception e) {
                String appName = resourceAppObj.getLocaleString("name").getLocaleValue();
                String errMsg = String.format(ResManager.loadKDString("应用【%1$s】导出【%2$s】数据时出现错误",
                        "BizAppDeployTreePlugin_20", "bos-devportal-plugin", new Object[0]), appName, resourceFileName);
                addValToPageCache("detailerrorinfo", String.format(ResManager.loadKDString("%1$s，详情如下: %2$s", "BizAppDeployTreePlugin_23", "bos-devportal-plugin", new Object[0]),
                        errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
                updateResultMap(resultMap, false, errMsg);
                logger.error(errMsg);
            }

        }

        resultMap.put("jarappnum", jarAppNumSet);

        return resultMap;
    }

    private void getHashForCheckSum(Map<String, Object> checkSumHash, String hashType, String relativePath, String resourceFileName, Map<String, String> resourceShaMap) {
        Map<String, String> jarShaHash = (Map<String, String>) checkSumHash.get(hashType);
        if (jarShaHash == null) {
            // Created on first use for each hash type ("jar" or "webapp") and shared by later
            // calls.
            jarShaHash = new HashMap<>(8);
            checkSumHash.put(hashType, jarShaHash);
        }

        String fileRelativePath = relativePath + File.separator + resourceFileName;
        // The SHA-256 is looked up by file name, so this must run after expRepource has filled the
        // map. If the name is absent, a null value is stored.
        jarShaHash.put(fileRelativePath, resourceShaMap.get(resourceFileName));
    }

    private void expRepource(String resourceName, String resourceUrl, String resourceAppId, String expRootPath, String relativePath, Map<String, String> resourceMD5Map, Map<String, String> resourceSHAMap) {

        AppPackageUtil.exportJarOrStaticSource(expRootPath, resourceName, resourceUrl, relativePath);
        String resourceFullPathStr = String.format("%1$s%2$s%3$s%4$s%5$s", expRootPath, File.separator, relativePath, File.separator, resourceName);
        getEncodeVal(resourceAppId, resourceFullPathStr, resourceMD5Map, resourceSHAMap);

    }

    private void getEncodeVal(String appId, String fileFullPathStr, Map<String, String> fileMD5Map, Map<String, String> fileSHAMap) {

        // If either map is missing, nothing is hashed or recorded.
        if (fileMD5Map == null || fileSHAMap == null) return;

        fileFullPathStr = FileUtils.cleanString(fileFullPathStr);
        Path fileFullPath = Paths.get(fileFullPathStr);
        Map<String, String> fileEncodeMap = encodeFile(fileFullPath);

        String md5Val = fileEncodeMap.get("md5");
        String shaVal = fileEncodeMap.get("sha256");

        // Any occurrence of "jar" in the full path triggers the prefix, not only the jar
        // directory. The MD5 then becomes the lower-case app number, a dash and the hash, for
        // example "test001-<md5>".
        if (fileFullPathStr.contains("jar")) {
            String appNum = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false).getNumber().toLowerCase();
            md5Val = String.format("%1$s%2$s%3$s", appNum, "-", md5Val);
        }

        fileFullPathStr = fileFullPathStr.replace(File.separator, "/");
        // Only the last path segment is kept as the map key.
        String fileName = fileFullPathStr.substring(fileFullPathStr.lastIndexOf("/") + 1);

        // Both maps are keyed by bare file name, so a file with the same name from another app
        // overwrites the earlier entry.
        fileMD5Map.put(fileName, md5Val);
        fileSHAMap.put(fileName, shaVal);
    }

    private Map<String, String> getSqlInfo(String sqlFileName, String sqlFileType, String dbType, String dbroute) {
        Map<String, String> sqlMap = new HashMap<>();

        sqlMap.put("sqlfilename", sqlFileName);
        sqlMap.put("sqlfiletype", sqlFileType);
        sqlMap.put("dbtype", dbType);

        sqlMap.put("dbroute", dbroute);

        return sqlMap;
    }

    /**
     * 按规则获取业务云应用部署成压缩包的包名
     * 例如：业务云编码为bc001,应用编码为test001，包名为bc001-test001-dm
     */
    private String getappPackageName(String appId) {
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        String appNum = appMeta.getNumber().toLowerCase();

        DynamicObject cldObj = BizCloudServiceHelp.getBizCloudByAppID(appId);
        String cloudNum = cldObj.getString("number").toLowerCase();

        return String.format("%1$s-%2$s-dm", cloudNum, appNum);
    }

    /**
     * Gives <tmpdir>/KINGDEEDOWNLOAD/<cloud>-<app>-dm, for example .../bc001-test001-dm.
     */
    private String getDMPath(String appId) {
        String appPackageName = getappPackageName(appId);
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", LOCALPATH, File.separator, appPackageName));
    }

    private String getZipPath(String appId) {
        String dmPath = getDMPath(appId);
        // Hashing the trace id gives each distinct trace its own fixed-length hex subdirectory
        // under the DM path, and it keeps the raw id out of the path.
        String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), StandardCharsets.UTF_8).toString();
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", dmPath, File.separator, traceIdHash));
    }

    private String getDeployDataExportPath(String defaultZipPath, String selectAppNum) {
        if (StringUtils.isBlank(defaultZipPath)) {
            // If no path is given, it falls back to the zip path of the app passed in as the form
            // parameter "bizappid".
            String defaultAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");
            defaultZipPath = getZipPath(defaultAppId);
        }

        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", defaultZipPath, File.separator, selectAppNum));
    }

    private String getDataModelPath(String defaultZipPath, String selectAppNum) {
        String exportPath = getDeployDataExportPath(defaultZipPath, selectAppNum);
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", exportPath, File.separator, "datamodel"));
    }

    /**
     * The resulting layout is <zip>/<appNum>/datamodel/<ver>/main. For example, with app test001
     * and version 1.0 this gives .../test001/datamodel/1.0/main.
     */
    private String getMainPath(String defaultZipPath, String appVer, String selectAppNum) {
        String datamodelPath = getDataModelPath(defaultZipPath, selectAppNum);
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s%4$s%5$s", datamodelPath, File.separator, appVer, File.separator, "main"));
    }


}
