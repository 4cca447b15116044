/*
 * Installs application packages read from the temp file cache as a background schedule task, and
 * reports progress and a result map through the task feedback calls. execute either hands the work
 * to DeployUtil.install or runs the older path in this class; the dev.appinstall.mode system
 * property chooses, and its default selects the older path. The older path (install) reads each
 * package zip once and sorts its entries by suffix into per-kind maps through getMetadataContent.
 * It then deploys them in a fixed order: data model SQL, card configs, clouds, apps, pages with
 * runtime rebuilds, app rebuilds, scripts, workflows, schedules, BOTP rules and custom metadata.
 * Each step appends one-entry name-to-message maps to shared success, error and repeat lists,
 * which end up under installmsg in the returned JSON.
 */
package kd.bos.devportal.app.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.param.ParameterReader;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.DeployServiceFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.IMetadataDeployService;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.service.upgrade.DeployService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SAXReaderUtil;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * @Description 通过后台任务实现应用导入
 */
public class AppImportTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(AppImportTask.class);

    /**
     * 20971520 is 20 × 1024 × 1024, so 20 MiB. getMetadataContext(String, ZipInputStream) uses it
     * as a hard cap on one entry's text. The nested-zip and card-config readers use it only as the
     * size of a read buffer, which is allocated again for every entry read that way.
     */
    private final long LIMITSIZ = (long) 20971520;// 文件大小限制

    private static final String BOS_DEVPORTAL_PLUGIN ="bos-devportal-plugin";

    /**
     * Key of the JSON array string in the task parameter map. Each array element is an object
     * whose values are temp-file cache URLs of package zips.
     */
    private static final String URLARR    ="urlarr";

    /**
     * Key of the target cloud id in the task parameter map. install also copies it into appSource,
     * where getMetadataContent reads it for the industry check.
     */
    private static final String BIZCLOUDID    ="bizcloudid";

    /**
     * Path fragment that marks a .sql entry as schema SQL. exeSql also strips its length plus one
     * separator to build ksqlname.
     */
    private static final String DBSCHEMA    ="dbschema";

    /**
     * Path fragment that marks a .sql entry as preset-data SQL. It is stripped the same way in
     * exeSql.
     */
    private static final String PREINSDATA    ="preinsdata";

    /**
     * Key under which install puts the map of errorlist, successlist and, when that list is not
     * empty, repeatsqllist.
     */
    private static final String INSTALLMSG    ="installmsg";

    /**
     * Task entry. Either path ends with a feedbackCustomdata call whose success value is "true" or
     * "false". On an exception, the feedback is sent first and a KDException is thrown afterwards,
     * so the task fails only after the result map has been handed back.
     */
    @Override
    public void execute(final RequestContext rc, final Map<String, Object> map) throws KDBizException {

        // An unset property counts as old, so the DeployUtil path runs only when
        // dev.appinstall.mode is set to a value other than old.
        if (StringUtils.equals("old", System.getProperty("dev.appinstall.mode", "old"))) {
            executeBak(rc, map);
            return;
        }
        feedbackProgress(50, ResManager.loadKDString("应用导入已经进入任务执行环节", "AppImportTask_0", BOS_DEVPORTAL_PLUGIN, new Object[0]), null);
        JSONObject result = new JSONObject();
        result.put("success", "true");
        String bizCloudId = (String)map.get(BIZCLOUDID);
        String urlArrStr = (String)map.get(URLARR);
        String errMsg = ResManager.loadKDString("导入信息获取失败。", "AppImportTask_2",BOS_DEVPORTAL_PLUGIN,  new Object[0]);
        // A missing parameter is reported through feedback with success false, and the method
        // returns normally without throwing, unlike the exception path below.
        if (StringUtils.isBlank(urlArrStr) || StringUtils.isBlank(bizCloudId)){
            logger.info(String.format("%1$s。urlArr: %2$s, bizCloudId: %3$s", errMsg, urlArrStr, bizCloudId));
            result.put("success", "false");
            result.put("error", errMsg);
            feedbackCustomdata(result);
            return;
        }

        // A null or empty parsed array gets the same failure feedback as a missing parameter.
        JSONArray urlArr = JSONArray.parseArray((urlArrStr));
        if((urlArr == null || urlArr.isEmpty())) {
            logger.info(String.format("%1$s。urlArr: %2$s, bizCloudId: %3$s", errMsg, urlArrStr, bizCloudId));
            result.put("success", "false");
            result.put("error", errMsg);
            feedbackCustomdata(result);
            return ;
        }

        try {
            // Whatever DeployUtil.install returns is merged over the initial success flag with
            // putAll, so a success key in its result replaces the "true" put above.
            result.putAll(DeployUtil.install(urlArr, bizCloudId));
            feedbackCustomdata(result);
        } catch (Exception e) {
            // The feedback error carries the full stack trace text, while the thrown KDException
            // carries only the short localized message.
            String errorMsg = String.format("%1$s。%2$s", errMsg, ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(errorMsg);
            result.put("success", "false");
            result.put("error", errorMsg);
            feedbackCustomdata(result);
            throw new KDException(e, BosErrorCode.bOS, new Object[] { errMsg });
        }

    }

    /**
     * Older install path. It runs install in this class and wraps its JSON message into the
     * feedback map; an exception from install is reported and then rethrown as a KDException.
     */
    private void executeBak(final RequestContext rc, final Map<String, Object> map) throws KDBizException {
        feedbackProgress(50, ResManager.loadKDString("应用导入已经进入任务执行环节", "AppImportTask_0", BOS_DEVPORTAL_PLUGIN, new Object[0]), null);
        JSONObject result = new JSONObject();
        try {
            JSONObject message = install(map);
            result.putAll(message);
        } catch (Exception e) {
            // On failure the feedback keeps both the localized ERROR text and the raw exception
            // message under error, with success false.
            HashMap<String, Object> oldMap = new HashMap<String, Object>(2);
            String info = String.format(ResManager.loadKDString("应用导入失败: %s", "AppImportTask_3",
                    BOS_DEVPORTAL_PLUGIN, new Object[0]),e.getMessage());
            result.put("ERROR", info);
            oldMap.putAll(result);
            oldMap.put("success", "false");
            oldMap.put("error", e.getMessage());
            feedbackCustomdata(oldMap);
            throw new KDException(e, BosErrorCode.bOS, new Object[] { ResManager.loadKDString("应用导入失败",
                    "AppImportTask_1", BOS_DEVPORTAL_PLUGIN, new Object[0]) });
        }
        // success is put before the result is merged, and install's message never holds a success
        // key, so success stays "true" whenever install returns. Per-item failures, and
        // package-level problems under ERROR, must be read from installmsg or the top-level ERROR
        // instead. oldMode tells the receiver which path produced the map.
        HashMap<String, Object> oldMap = new HashMap<String, Object>(2);
        oldMap.put("success", "true");
        oldMap.putAll(result);
        oldMap.put("oldMode", "true");
        feedbackCustomdata(oldMap);
    }

    /**
     * Reads every package zip listed under urlarr and deploys its contents, returning a JSON
     * object whose installmsg holds the result lists. Most per-item failures are recorded and
     * processing goes on. Package-level failures put a message into errorMsgMap, or into message
     * for an industry mismatch, and return at once, which skips any remaining packages.
     */
    private JSONObject install(final Map<String, Object> map){
        String bizCloudId = (String)map.get(BIZCLOUDID);

        JSONObject message = new JSONObject();
        // errorMsgMap is added to errorList before anything else, so errorlist always holds at
        // least that map. Every early return reports its ERROR text through this shared map.
        final List<Map<String, String>> errorList = new ArrayList<Map<String, String>>();
        final Map<String,String> errorMsgMap = new HashMap<>(16);
        errorList.add(errorMsgMap);
        final List<Map<String, String>> successList = new ArrayList<Map<String, String>>();
        final List<Map<String, String>> repeatSqlList = new ArrayList<Map<String, String>>();
        final Map<String,List<Map<String, String>>> installMsg = new HashMap<>();
        installMsg.put("errorlist",errorList);
        installMsg.put("successlist",successList);
        // installMsg is placed into message by reference, so entries appended to the lists later
        // show up in message, including on early returns. repeatsqllist is added only on the final
        // path.
        message.put(INSTALLMSG,installMsg);

        String urlArrStr = (String)map.get(URLARR);
        // Validation failures return the message with ERROR in errorMsgMap instead of throwing, so
        // executeBak still reports success true for them.
        if (StringUtils.isBlank(urlArrStr) || StringUtils.isBlank(bizCloudId)){
            logger.warn("ERROR", ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2",BOS_DEVPORTAL_PLUGIN,  new Object[0]) + "urlArr:" +urlArrStr + "," + "bizCloudId:" +bizCloudId);
            errorMsgMap.put("ERROR", ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2",BOS_DEVPORTAL_PLUGIN,  new Object[0]));
            return message;
        }
        JSONArray urlArr = JSONArray.parseArray((urlArrStr));
        if((urlArr == null || urlArr.size() <= 0)) {
            // An array that parses as empty gets the package-format hint rather than the
            // load-failure text.
            errorMsgMap.put("ERROR", ResManager.loadKDString("请确认安装包格式。安装包解压后格式为：dm/应用编码.zip", "BizAppInstallPlugin_17",BOS_DEVPORTAL_PLUGIN,  new Object[0]));
            return message;
        }

        // These collections outlive a single package. appSequenceInfo, appSequenceList and
        // dataModelSequenceList are cleared after each fully processed package, pageRebuildInfos
        // after its pages are rebuilt, and pageInheritPath is never cleared.
        Map<String,String> appSequenceInfo = new LinkedHashMap<>();
        final List<String> appSequenceList = new ArrayList<>();
        final Map<String,String> pageRebuildInfos = new HashMap<>();
        final Map<String,String> pageInheritPath = new HashMap<>(10);
        final List<String> dataModelSequenceList = new ArrayList<>();
        // One log id for the whole call, so the writeLog and writeAppLog entries of every package
        // share it.
        long logId = DB.genGlobalLongId();
        // Each array element is an object. Every value in it is one package URL, and the key is
        // used only to iterate.
        for (int i = 0; i < urlArr.size(); i++) {
            JSONObject urlObj = (JSONObject) urlArr.get(i);
            Iterator<String> iterator = urlObj.keySet().iterator();
            // dataModelList and notExist are shared by all URLs of the same array element.
            // dataModelList is cleared after each package, and notExist only after the source-app
            // check passes.
            List<String> dataModelList = new ArrayList<>();
            List<String> notExist = new ArrayList<>();
            while (iterator.hasNext()) {
                // Per-package buckets, filled by getMetadataContent and keyed by entry name. Each
                // kind is later deployed in its own step.
                Map<String,String> dbInfo = new HashMap<>();
                Map<String,String> preInfo = new HashMap<>();
                Map<String,String> cloudInfo = new HashMap<>();
                Map<String,String> appInfo = new HashMap<>();
                Map<String,String> pageInfo = new HashMap<>();
                Map<String,String> scriptInfo = new HashMap<>();
                Map<String,String> wfInfo = new HashMap<>();
                Map<String,String> botpInfo = new HashMap<>();
                Map<String,String> schduleInfos = new HashMap<>();
                List<Map<String, String>> appXMLList = new ArrayList<Map<String, String>>();
                Map<String,InputStream> pageSchemeInfo = new HashMap<>();
                Map<String,byte[]> customMetaInfo = new HashMap<>(16);
                String urlName = iterator.next();
                final String url = urlObj.getString(urlName);
                StringBuilder logInfo = new StringBuilder();
                logInfo.append(String.format("url=%s", url));
                // The package is read twice from the temp file cache: first to check that it opens
                // as a zip with at least one entry, then again below to process the entries.
                final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                logInfo.append(String.format(",cache=%s", cache));
                logger.info(logInfo.toString());
                // Any exception while opening or probing ends the whole install with the generic
                // load-failure message. Only the log gets the stack trace.
                try (final InputStream inputStream = cache.getInputStream(url);
                    final ZipInputStream zipInputStream = new ZipInputStream(inputStream);) {
                    ZipEntry zEntry = zipInputStream.getNextEntry();
                    if (zEntry == null) {

                        logger.warn(ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2",BOS_DEVPORTAL_PLUGIN,  new Object[0]));
                        errorMsgMap.put("ERROR",ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2",BOS_DEVPORTAL_PLUGIN,  new Object[0]));
                        return message;
                    }
                } catch (NullPointerException nullPoint) {
                    String stack = ExceptionUtils.getExceptionStackTraceMessage(nullPoint);
                    logger.warn(ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2",BOS_DEVPORTAL_PLUGIN,  new Object[0]) + "." + stack);
                    errorMsgMap.put("ERROR",ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2",BOS_DEVPORTAL_PLUGIN,  new Object[0]));
                    return message;
                } catch (Exception redisExcetion) {
                    String stack = ExceptionUtils.getExceptionStackTraceMessage(redisExcetion);
                    logger.warn(ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2",BOS_DEVPORTAL_PLUGIN,  new Object[0])
                            +redisExcetion.getMessage()+ "." + stack);
                    errorMsgMap.put("ERROR",ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2",BOS_DEVPORTAL_PLUGIN,  new Object[0]));
                    return message;
                }

                //记录源应用ID
                final Set<String> sourceAppIds = new HashSet<String>();
                ZipEntry zipEntry = null;
                // appSource carries the target cloud id into getMetadataContent; appversion is
                // overwritten for each .app entry.
                Map<String, String> appSource = new HashMap<String,String>();
                appSource.put("appversion", "");
                appSource.put("bizcloudid", bizCloudId);
                try(final InputStream inStream = cache.getInputStream(url);
                    final ZipInputStream zipIn = new ZipInputStream(inStream);){
                    // Entries are handled in zip order because a ZipInputStream reads only
                    // forward. Each handler reads the current entry's bytes from zipIn, and
                    // getNextEntry skips whatever is left unread.
                    while((zipEntry = zipIn.getNextEntry()) != null) {
                        if(!(zipEntry.isDirectory())) {
                            String metaName = zipEntry.getName();
                            // kdpkgs.xml is skipped before any other check, so it never reaches
                            // getMetadataContent.
                            if ("kdpkgs.xml".equals(metaName)){
                                continue;
                            }
                            // The package's own errorInfo.txt becomes one error entry keyed by a
                            // localized title. There is no continue, so the entry still goes
                            // through the checks below with its bytes already read.
                            if ("errorInfo.txt".equals(metaName)) {
                                String content = getMetadataContext(metaName,zipIn);
                                Map<String, String> errorLog = new HashMap<String, String>();
                                String key = ResManager.loadKDString("安装包存在错误日志errorInfo.txt。", "AppImportTask_13",
                                        "bos-devportal-plugin",new Object[0]);
                                String value =
                                        String.format(ResManager.loadKDString("日志详情：%s", "AppImportTask_4",
                                                BOS_DEVPORTAL_PLUGIN, new Object[0]), content);
                                errorLog.put(key, value);
                                errorList.add(errorLog);
                            }
                            // appInfo.xml gives the app deploy order: each /AppDataModel/AppSeq id
                            // attribute is appended to appSequenceList in document order. The XML
                            // branch of getMetadataContent excludes this name.
                            if("appInfo.xml".equals(metaName)) {
                                String content = getMetadataContext(metaName,zipIn);
                                Document document = SAXReaderUtil.parseText(content);
                                //获取到appid的源加载顺序
                                List nodeList = document.selectNodes("/AppDataModel/AppSeq/@id");
                                Iterator it = nodeList.iterator();
                                while(it.hasNext()){
                                    Attribute attr = (Attribute) it.next();
                                    String attrName = attr.getStringValue();
                                    appSequenceList.add(attrName);
                                }
                            }

                            // && binds tighter than ||, so the test is a jar…zip name or a res…zip
                            // name.
                            if ((metaName.startsWith("jar") && metaName.endsWith(".zip")||
                                    (metaName.startsWith("res") && metaName.endsWith(".zip")))) {
                                //以jar或res开头并且以"zip"结尾的包不需处理
                                continue;
                            }
                            // Turns platform separators into '/', so the dm prefix check and later
                            // path handling see one form. Where the separator already is '/',
                            // nothing changes.
                            metaName = metaName.replace(File.separator,"/");
                            // A dm*.zip entry is a nested app zip. It is buffered fully in memory,
                            // and each of its non-directory entries is dispatched like a top-level
                            // entry, with the inner name left as it is.
                            if(metaName.endsWith(".zip") && metaName.startsWith("dm")) {
                                //应用编码.zip
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                try  {
                                    int readLength = 0;
                                    // The 20 MiB array is only a read buffer here. The loop reads
                                    // until the end of the entry and collects everything in bos,
                                    // whatever its size.
                                    byte[] buf = new byte[(int) LIMITSIZ];
                                    while ((readLength = zipIn.read(buf, 0, buf.length)) != -1) {
                                        bos.write(buf, 0, readLength);
                                    }
                                    byte[] ret = bos.toByteArray();
                                    try (InputStream appInputStream = new ByteArrayInputStream(ret);
                                    ZipInputStream appZipIn = new ZipInputStream(appInputStream);) {
                                        ZipEntry appZipEntry = null;
                                        while ((appZipEntry = appZipIn.getNextEntry()) != null) {
                                            if(!(appZipEntry.isDirectory())) {
                                                String appMetaName = appZipEntry.getName();
                                                JSONObject contentMessage =
                                                        getMetadataContent(appMetaName, appInfo, appZipIn, appSource, cloudInfo,
                                                                pageInfo,sourceAppIds,scriptInfo,wfInfo,botpInfo,schduleInfos,
                                                                dbInfo,preInfo,dataModelList,appXMLList,pageSchemeInfo,customMetaInfo);
                                                // A non-empty result only comes from an industry
                                                // mismatch in getMetadataContent. install then
                                                // returns at once with that ERROR at the top level
                                                // of message, and the remaining entries and packages
                                                // are not processed.
                                                if (!contentMessage.isEmpty()) {
                                                    message.putAll(contentMessage);
                                                    return message;
                                                }
                                            }
                                        }
                                    }
                                } finally {
                                    if(bos!=null){
                                        try{
                                            bos.close();
                                        }catch(Exception e){
                                            logger.error(e.getMessage());
                                        }
                                    }
                                }
                            } else{
                                //第一次读的时候，需要把文件都存储
                                JSONObject contentMessage =
                                        getMetadataContent(metaName, appInfo, zipIn, appSource, cloudInfo, pageInfo,sourceAppIds,
                                                scriptInfo,wfInfo,botpInfo,schduleInfos,dbInfo,preInfo,dataModelList,appXMLList,pageSchemeInfo,customMetaInfo);
                                if (!contentMessage.isEmpty()) {
                                    message.putAll(contentMessage);
                                    return message;
                                }

                            }


                        }
                    }

                    // Data model SQL runs only after the whole zip has been read, because
                    // datamodel.xml, the per-app XML lists and the .sql files can appear in any
                    // order in the archive.
                    if (dataModelList != null && dataModelList.size() > 0){
                            //获取业务应用信息
                            for (String dataModelXmlContent : dataModelList) {
                                InputStream dminputStream = new ByteArrayInputStream(dataModelXmlContent.getBytes(StandardCharsets.UTF_8));
                                SAXReader reader = SAXReaderUtil.getSAXReader();
                                //指定字符集
                                reader.setEncoding("utf-8");
                                Document document = reader.read(dminputStream);
                                // Expected datamodel.xml shape: a root with a name attribute, a
                                // ver child with the version, and an app child whose elements each
                                // carry name, pkname and path. A missing ver or app element throws
                                // NullPointerException, which the catch below reports as the
                                // empty-object error.
                                String cloudName = document.getRootElement().attributeValue("name");
                                String version = document.getRootElement().element("ver").getText();
                                LinkedHashMap<String, String[]> sqlXmlMap = new LinkedHashMap<String, String[]>();
                                List<Element> elements = document.getRootElement().element("app").elements();
                                for (Element element : elements) {
                                    //每个xml一个应用 对应一个sql
                                    String name = element.attributeValue("name");
                                    //数据模型加载顺序
                                    dataModelSequenceList.add(name);
                                    // Example: cloud fin and app ar give fin-ar (6 characters,
                                    // kept). Cloud finance and app gl01 give finance-gl01 (12
                                    // characters), which falls back to gl01. The result is sent to
                                    // deploySql as appname.
                                    String appname = cloudName + "-" + name;
                                    if (appname.length() > 10){
                                        appname =name;
                                    }
                                    String pkname = element.attributeValue("pkname");
                                    String subPath = element.attributeValue("path");
                                    // Builds datamodel/<ver>/<path>/<name>.xml with the platform
                                    // separator. For version 1.0, path fi and name ar on a '/'
                                    // platform, the result is datamodel/1.0/fi/ar.xml.
                                    String path = String.format("%s%s%s%s%s%s%s.xml","datamodel",File.separatorChar,
                                            version,File.separatorChar,subPath,File.separatorChar,name);
                                    // The LinkedHashMap keeps the data model's app order, so SQL
                                    // runs app by app in that order. A repeated appname replaces
                                    // the earlier value but keeps its original position.
                                    sqlXmlMap.put(appname,new String[] { pkname, path });
                                }
                                SAXReader xmlReader = SAXReaderUtil.getSAXReader();
                                //指定字符集
                                xmlReader.setEncoding("utf-8");
                                for (Map.Entry<String, String[]> entry : sqlXmlMap.entrySet()) {
                                    String appName = entry.getKey();
                                    String[] entryValue = entry.getValue();
                                    String pkname = entryValue[0];
                                    String appXmlPath = entryValue[1];
                                    // Matching is done on File objects, so the stored entry name
                                    // and the built path are compared as abstract pathnames under
                                    // the platform's normalization, not as raw strings.
                                    File appXmlFile = new File(appXmlPath);
                                    if (appXMLList != null && appXMLList.size() > 0){
                                        for (Map<String,String> appXmlMap : appXMLList) {
                                            for (Map.Entry<String,String> appXMLEntry : appXmlMap.entrySet()) {
                                                String key = appXMLEntry.getKey();
                                                String value = appXMLEntry.getValue();
                                                File keyFile = new File(key);
                                                if (appXmlFile.equals(keyFile)) {
                                                    //获取应用xml
                                                    InputStream is = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
                                                    Document xmlDoc = xmlReader.read(is);
                                                    // Each child of the app XML's root is one SQL
                                                    // element. Its text names a file, and exeSql reads
                                                    // its optional Type, Separator, ErrorLevel, dbkey
                                                    // and Plugin attributes.
                                                    List<Element> sqlElements = xmlDoc.getRootElement().elements();
                                                    // For the same element list, schema SQL runs before
                                                    // preset-data SQL. exeSql removes the files it ran
                                                    // from dbInfo and preInfo, so a file matched by two
                                                    // apps runs for the first one only.
                                                    if (sqlElements != null && sqlElements.size() > 0) {
                                                        //执行集群的sql
                                                        exeSql(sqlElements, dbInfo, version, appName,pkname,successList,errorList,repeatSqlList);
                                                        //执行应用的sql
                                                        exeSql(sqlElements, preInfo, version, appName,pkname,successList,errorList,repeatSqlList);
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }

                        }
                    //执行卡片数据
                    if(!pageSchemeInfo.isEmpty()){
                        //格式 key:卡片id,value：文件内容inputstream
                        //调用api指定入库数据
                        exePageScheme(pageSchemeInfo, successList, errorList);
                    }
                    //执行集群元数据导入
                    if (cloudInfo.size() > 0) {
                        // Cloud metadata (.cld/.cldx) is deployed before apps. A failed cloud is
                        // recorded in errorList and does not stop the apps that follow.
                        for (Map.Entry<String,String> cloudEntry : cloudInfo.entrySet()) {
                            Map<String,String> successCloudInfo = new HashMap<String,String>();
                            Map<String,String> errorCloudInfo = new HashMap<String,String>();
                            String cloudName = cloudEntry.getKey();
                            String cloudContent = cloudEntry.getValue();
                            try {
                                MetadataDao.deployCloud(cloudContent);
                                successCloudInfo.put(cloudName, ResManager.loadKDString("执行成功。",
                                        "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                successList.add(successCloudInfo);
                            } catch (Exception cloudException) {
                                errorCloudInfo.put(cloudName, cloudException.getMessage());
                                errorList.add(errorCloudInfo);
                            }
                        }
                    }
                    // Maps each deployed .app id to its file name, for the runtime rebuild that
                    // follows the page step.
                    Map<String,String> appRebuildInfos = new HashMap<String,String>();
                    if (appInfo.size() > 0) {
                        //按应用加载顺序重新排序
                        if (!appSequenceList.isEmpty()){
                            // Orders apps by the AppSeq ids from appInfo.xml: for each id in turn,
                            // every app file whose last path segment starts with it is put into
                            // the LinkedHashMap. Example: ids [bd, fi] and files dm/fi_ar.app and
                            // dm/bd_base.app give bd_base.app, then fi_ar.app. Files that match no
                            // id are left out.
                            for (String appSequenceNum :appSequenceList){
                                for (Map.Entry<String,String> appEntry: appInfo.entrySet()) {
                                    String appEntryKey = appEntry.getKey();
                                    String[] appNamePath = appEntryKey.split("/");
                                    String appName = appNamePath[appNamePath.length-1];
                                    if (appName.startsWith(appSequenceNum)){
                                        appSequenceInfo.put(appEntryKey,appEntry.getValue());
                                    }
                                }
                            }
                        }else if (!dataModelSequenceList.isEmpty()){
                            // Without AppSeq ids, the app names from the data model give the order
                            // by the same prefix rule.
                            for (String appSequenceNum :dataModelSequenceList){
                                for (Map.Entry<String,String> appEntry: appInfo.entrySet()) {
                                    String appEntryKey = appEntry.getKey();
                                    String[] appNamePath = appEntryKey.split("/");
                                    String appName = appNamePath[appNamePath.length-1];
                                    if (appName.startsWith(appSequenceNum)){
                                        appSequenceInfo.put(appEntryKey,appEntry.getValue());
                                    }
                                }
                            }
                        }
                        //应用元数据错误就直接终止
                        boolean appMetaError = false;
                        // If no file matched any id, or neither order list was filled, every app
                        // is deployed in appInfo's HashMap order instead.
                        if (appSequenceInfo.isEmpty()){
                            appSequenceInfo = appInfo;
                        }
                        for (Map.Entry<String,String> appEntry : appSequenceInfo.entrySet()) {
                            Map<String,String> successAppInfo = new HashMap<String,String>();
                            Map<String,String> errorAppInfo = new HashMap<String,String>();
                            String appName = appEntry.getKey();
                            String appContent = appEntry.getValue();
                            boolean refAppExist = false;
                            String refAppId ="";
                            String logAppId ="";
                            try {
                                // Only .app files are inspected before deploy. .appx files go
                                // straight to deployAppMetadata, with none of these checks, no
                                // rebuild entry and no log entry.
                                if(appName.endsWith(".app")){
                                    DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
                                    serializer.setColloctionIgnorePKValue(true);
                                    DeployAppMetadata deployNew = (DeployAppMetadata)serializer.deserializeFromString(appContent, null);
                                    DesignAppMeta designAppMeta = (DesignAppMeta)deployNew.getDesignMetas().get(0);
                                    String masterId = designAppMeta.getMasterId();
                                    // A non-blank masterId marks an extension app. If the master
                                    // app is missing, only a warning entry is added to errorList,
                                    // and the app is still deployed.
                                    if (StringUtils.isNotBlank(masterId)){
                                        boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp",masterId);
                                        if (!exists){
                                            Map<String,String> error = new HashMap<String,String>(1);
                                            error.put(designAppMeta.getNumber(), ResManager.loadKDString(
                                                    "只导入了扩展应用，没有导入对应的源应用，在使用时可能会报中断错误，请先导入对应的源应用。",
                                                    "AppImportTask_12",BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                            errorList.add(error);
                                        }
                                    }
                                    String bizAppId = deployNew.getId();
                                    logAppId = deployNew.getId();
                                    String designCloudId = designAppMeta.getBizCloudID();
                                    // refAppExist is found before the deploy and acted on after
                                    // it, so a missing related app turns a successful deploy into
                                    // an entry on errorList instead of successList.
                                    refAppId = designAppMeta.getRefAppId();
                                    //处理元数据关联应用ID不存在的问题
                                    if (StringUtils.isNotBlank(refAppId)){
                                        refAppExist = QueryServiceHelper.exists("bos_devportal_bizapp",refAppId);
                                    }
                                    // The rebuild map is keyed by app id, with the name after the
                                    // last '/' as its label; for example dm/fi_ar.app gives
                                    // fi_ar.app.
                                    int appNumIndex = appName.lastIndexOf('/');
                                    String appNum = appName.substring(appNumIndex+1, appName.length());
                                    appRebuildInfos.put(bizAppId,appNum);
                                    // When the app carries an ISV that differs from the current
                                    // ISV and its own cloud already exists, deploy goes to that
                                    // cloud. bizCloudId is the method's own variable, so the
                                    // switch also holds for every app deployed after it in this
                                    // call.
                                    if (designAppMeta.getIsv() != null) {
                                        String exportAppIsv = designAppMeta.getIsv();
                                        String importCountIsv = ISVService.getISVInfo().getId();
                                        boolean cloudExist = QueryServiceHelper.exists("bos_devportal_bizcloud", designCloudId);
                                        if (cloudExist && !exportAppIsv.equals(importCountIsv)) {
                                            // 应用原有的套件已存在且开发商不同时，使用应用原有的套件
                                            bizCloudId = designCloudId;
                                        }
                                    }

                                }
                                // Deploys both .app and .appx content to the chosen cloud. An
                                // exception marks appMetaError, but the remaining apps are still
                                // tried.
                                AppMetaServiceHelper.deployAppMetadata(appContent, bizCloudId);
                                if(StringUtils.isNotBlank(logAppId)){
                                    writeAppLog(logAppId,logId);
                                }
                                if(StringUtils.isNotBlank(refAppId) && !refAppExist){
                                    String refAppMsg = String.format(ResManager.loadKDString("关联应用%s不存在。", "AppImportTask_5", BOS_DEVPORTAL_PLUGIN, new Object[0]), refAppId);
                                    errorAppInfo.put(appName, String.format(ResManager.loadKDString("执行成功，但存在如下问题：%s", "AppImportTask_6", BOS_DEVPORTAL_PLUGIN, new Object[0]), refAppMsg));
                                    errorList.add(errorAppInfo);
                                    continue;
                                }

                                successAppInfo.put(appName,ResManager.loadKDString("执行成功。",
                                        "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                successList.add(successAppInfo);
                            } catch (Exception appException) {
                                appMetaError = true;
                                errorAppInfo.put(appName,String.format(ResManager.loadKDString("执行失败：%s", "AppImportTask_7", BOS_DEVPORTAL_PLUGIN,
                                        new Object[0]),appException.getMessage()));
                                errorList.add(errorAppInfo);
                            }
                        }
                        // A failed app stops the package once all apps have been tried. Pages,
                        // scripts and every later step are skipped, and no further packages are
                        // processed.
                        if (appMetaError){
                            installMsg.put("errorlist",errorList);
                            if (successList.size() > 0){
                                installMsg.put("successlist",successList);
                            }
                            message.put("installmsg", installMsg);
                            return message;
                        }
                    }

                    //元数据保存成功以后调用，判断源应用是否存在
                    for (String bizAppId : sourceAppIds) {
                        // Runs after the apps are deployed, so apps installed from this same
                        // package count as present. Blank or null ids are ignored.
                        if (StringUtils.isNotBlank(bizAppId)) {
                            boolean cloudExist = QueryServiceHelper.exists("bos_devportal_bizapp", bizAppId);
                            if (!cloudExist) {
                                //源应用不存在
                                notExist.add(bizAppId);
                            }
                        }
                    }
                    // Any missing source app aborts the install, with the missing ids listed in
                    // ERROR. Pages and everything after them are not deployed.
                    if (notExist.size() > 0) {
                       //源应用不存在
                        errorMsgMap.put("ERROR",String.format(ResManager.loadKDString("当前环境不存在id为%s的应用，请先安装该应用。", "AppImportTask_8",
                                        BOS_DEVPORTAL_PLUGIN,new Object[0]),
                                notExist));
                        return message;
                    }
                    notExist.clear();

                    // Every page is deployed first. Only .dym pages are deserialized again to
                    // collect ids for clearing and rebuilding, so .dymx pages are deployed but not
                    // rebuilt here.
                    if (pageInfo.size() > 0) {
                        List<String> formIdList = new ArrayList<String>();
                        for (Map.Entry<String,String> pageEntry : pageInfo.entrySet()) {
                            Map<String,String> successPageInfo = new HashMap<String,String>();
                            Map<String,String> errorPageInfo = new HashMap<String,String>();
                            String pageName = pageEntry.getKey();
                            String pageContent = pageEntry.getValue();
                            try {
                                MetadataDao.deployMetadata(pageContent, null, null);
                                if (pageName.endsWith(".dym")) {
                                    DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                                    serializer.setColloctionIgnorePKValue(true);
                                    DeployMetadata deployNew = (DeployMetadata)serializer.deserializeFromString(pageContent, null);
                                    String masterId = deployNew.getMasterId();
                                    int appNumIndex = pageName.lastIndexOf('/');
                                    String formId = deployNew.getId();
                                    if (StringUtils.isNotBlank(masterId)){
                                        // When a master id is present, it stands for the page in
                                        // both the clear list and the rebuild map.
                                        formIdList.add(masterId);
                                    } else {
                                        formIdList.add(formId);
                                    }
                                    String pageNum = pageName.substring(appNumIndex + 1, pageName.length());
                                    // Keyed by file name, so two pages with the same file name in
                                    // different folders keep only the last id. A page with no
                                    // master id is rebuilt by its own id.
                                    pageRebuildInfos.put(pageNum,StringUtils.isNotBlank(masterId) ? masterId : formId);
                                    DesignMeta meta = (DesignMeta)deployNew.getDesignMetas().get(0);
                                    pageInheritPath.put(pageNum,meta.getInheritPath());
                                    // writeLog catches its own failures, so a logging error cannot
                                    // move a deployed page onto errorList.
                                    writeLog(formId, null, pageContent, logId);
                                }
                                successPageInfo.put(pageName,ResManager.loadKDString("执行成功。",
                                        "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                successList.add(successPageInfo);
                            } catch (Exception pageException) {
                                errorPageInfo.put(pageName,String.format(ResManager.loadKDString("执行失败：%s", "AppImportTask_7", BOS_DEVPORTAL_PLUGIN,
                                        new Object[0]),pageException.getMessage()));
                                errorList.add(errorPageInfo);
                            }
                        }
                        //批量清理子运行期元数据
                        MetadataDao.clearSubRuntimeMeta(formIdList);

                        for (Map.Entry<String,String> pageRebuildInfo : pageRebuildInfos.entrySet()) {
                            Map<String,String> successRebuildPageInfo = new HashMap<String,String>();
                            Map<String,String> errorRebuildPageInfo = new HashMap<String,String>();
                            String pageNum = pageRebuildInfo.getKey();
                            String masterId = pageRebuildInfo.getValue();
                            // checkPageIsExist is evaluated before the rebuild. A non-null result
                            // turns a successful rebuild into a warning text, and on failure it is
                            // put in front of the exception message.
                            String pageErrorMsg = DevportalUtil.checkPageIsExist(pageInheritPath.get(pageNum),pageNum);
                            try {
                                MetadataDao.rebuildRuntimeMetaById(masterId);
                                String rebuildMsg = ResManager.loadKDString("重建运行期元数据成功。", "BizAppInstallPlugin_12",
                                        BOS_DEVPORTAL_PLUGIN, new Object[0]);
                                if (pageErrorMsg != null) {
                                    rebuildMsg = String.format(ResManager.loadKDString("重建运行期元数据成功（有警告），%s。",
                                            "BizAppInstallPlugin_25",BOS_DEVPORTAL_PLUGIN, new Object[0]), pageErrorMsg);
                                }
                                successRebuildPageInfo.put(pageNum, rebuildMsg);
                                successList.add(successRebuildPageInfo);
                            } catch (Exception pageException) {
                                String rebuildMsg =  pageException.getMessage();
                                if (pageErrorMsg!=null){
                                    rebuildMsg = pageErrorMsg + pageException.getMessage();
                                }
                                errorRebuildPageInfo.put(pageNum,String.format(ResManager.loadKDString("重建运行期元数据失败：%s", "AppImportTask_9",
                                                BOS_DEVPORTAL_PLUGIN, new Object[0])
                                        ,rebuildMsg));
                                errorList.add(errorRebuildPageInfo);
                            }

                        }
                        // Cleared because the map is shared across packages. Without this, the
                        // next package would rebuild this package's pages again.
                        pageRebuildInfos.clear();
                    }
                    // The app runtime rebuild comes after the page rebuild and covers only the
                    // .app entries recorded in appRebuildInfos.
                    if(appInfo.size() > 0) {
                        for (Map.Entry<String,String> appRebuildInfo : appRebuildInfos.entrySet()) {
                            Map<String,String> successRebuildAppInfo = new HashMap<String,String>();
                            Map<String,String> errorRebuildAppInfo = new HashMap<String,String>();
                            String appId = appRebuildInfo.getKey();
                            String appNum = appRebuildInfo.getValue();
                            try {
                                MetadataDao.rebuildRuntimeAppMetaById(appId);
                                successRebuildAppInfo.put(appNum, ResManager.loadKDString("重建运行期元数据成功。",
                                        "BizAppInstallPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                successList.add(successRebuildAppInfo);
                            } catch (Exception appException) {
                                errorRebuildAppInfo.put(appNum,String.format(ResManager.loadKDString("重建运行期元数据失败：%s", "AppImportTask_9", BOS_DEVPORTAL_PLUGIN,
                                        new Object[0]),appException.getMessage()));
                                errorList.add(errorRebuildAppInfo);
                            }

                        }
                    }
                    // Scripts, workflows, schedules, BOTP rules and custom metadata each deploy
                    // entry by entry. A failure records the exception message under the entry
                    // name, and the loop goes on.
                    if (scriptInfo.size() > 0) {
                        for (Map.Entry<String,String> scriptEntry : scriptInfo.entrySet()) {
                            Map<String,String> successScriptInfo = new HashMap<String,String>();
                            Map<String,String> errorScriptInfo = new HashMap<String,String>();
                            String scriptName = scriptEntry.getKey();
                            String scriptContent = scriptEntry.getValue();
                            try {
                                MetadataDao.deployScript(scriptContent);
                                successScriptInfo.put(scriptName, ResManager.loadKDString("执行成功。",
                                        "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                successList.add(successScriptInfo);
                            } catch (Exception scriptException) {
                                errorScriptInfo.put(scriptName, scriptException.getMessage());
                                errorList.add(errorScriptInfo);
                            }
                        }
                    }
                    if (wfInfo.size() > 0) {
                        for (Map.Entry<String,String> wfEntry : wfInfo.entrySet()) {
                            Map<String,String> successWFInfo = new HashMap<String,String>();
                            Map<String,String> errorWFInfo = new HashMap<String,String>();
                            String wfName = wfEntry.getKey();
                            String wfContent = wfEntry.getValue();
                            try {
                                WorkflowServiceHelper.deployModel(wfContent);
                                successWFInfo.put(wfName, ResManager.loadKDString("执行成功。",
                                        "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                successList.add(successWFInfo);
                            } catch (Exception wfException) {
                                errorWFInfo.put(wfName, wfException.getMessage());
                                errorList.add(errorWFInfo);
                            }
                        }
                    }
                    if(schduleInfos.size() > 0) {
                        for (Map.Entry<String,String> schEntry : schduleInfos.entrySet()) {
                            Map<String, String> successSchInfo = new HashMap<String, String>();
                            Map<String, String> errorSchInfo = new HashMap<String, String>();
                            String fileName = schEntry.getKey();
                            String fileContent = schEntry.getValue();
                            try {
                                // The schedule service is looked up for each entry and is told
                                // deployMode appImport.
                                IScheduleDeployService service =
                                        (IScheduleDeployService) ServiceFactory.getService("IScheduleDeployService");
                                Map<String, Object> params = new HashMap<String, Object>(2);
                                params.put("deployMode", "appImport");
                                service.deployXml(params, fileContent);
                                successSchInfo.put(fileName,
                                        ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN,
                                                new Object[0]));
                                successList.add(successSchInfo);
                            } catch (Exception schException) {
                                errorSchInfo.put(fileName, schException.getMessage());
                                errorList.add(errorSchInfo);
                            }
                        }
                    }
                    //执行BOTP 业务模型
                    if (botpInfo.size() > 0) {
                        for (Map.Entry<String,String> botpEntry : botpInfo.entrySet()) {
                            Map<String,String> successBOTPInfo = new HashMap<String,String>();
                            Map<String,String> errorBOTPInfo = new HashMap<String,String>();
                            String botpName = botpEntry.getKey();
                            String botpContent = botpEntry.getValue();
                            try {
                                // BOTP rules go through the same deployMetadata call as pages, but
                                // they get no runtime rebuild here.
                                MetadataDao.deployMetadata(botpContent, null, null);
                                successBOTPInfo.put(botpName, ResManager.loadKDString("执行成功。",
                                        "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                successList.add(successBOTPInfo);
                            } catch (Exception wfException) {
                                errorBOTPInfo.put(botpName, wfException.getMessage());
                                errorList.add(errorBOTPInfo);
                            }
                        }
                    }
                    //执行自定义元数据
                    if (customMetaInfo.size() > 0) {
                        for (Map.Entry<String,byte[]> custMetaEntry : customMetaInfo.entrySet()) {
                            Map<String,String> successInfo = new HashMap<String,String>();
                            Map<String,String> errorInfo = new HashMap<String,String>();
                            String metaName = custMetaEntry.getKey();
                            byte[] content = custMetaEntry.getValue();
                            try {
                                // deployMetadataFile returns normally when no service handles the
                                // name or when a failure is only a warning, and this loop counts
                                // both as success.
                                deployMetadataFile(metaName, content);
                                successInfo.put(metaName, ResManager.loadKDString("执行成功。",
                                        "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                successList.add(successInfo);
                            } catch (Exception wfException) {
                                errorInfo.put(metaName, wfException.getMessage());
                                errorList.add(errorInfo);
                            }
                        }
                    }
                    //清空集合
                    appSequenceInfo.clear();
                    // Resets the cross-package order lists, so the next package's appInfo.xml and
                    // datamodel.xml start from an empty order.
                    appSequenceList.clear();
                    dataModelList.clear();
                    dataModelSequenceList.clear();
                } catch(NullPointerException e) {
                    //导入时存在值为空异常，这里捕获处理。
                    errorMsgMap.put("ERROR",ResManager.loadKDString("导入失败，存在值为空的对象。", "BizAppInstallPlugin_14",BOS_DEVPORTAL_PLUGIN,  new Object[0]));
                    // Only the log gets the stack trace. The result shows the generic null-value
                    // message, and the install stops before any remaining packages.
                    String stack = ExceptionUtils.getExceptionStackTraceMessage(e);
                    logger.warn("ERROR",ResManager.loadKDString("导入失败，存在值为空的对象。", "BizAppInstallPlugin_14",BOS_DEVPORTAL_PLUGIN,  new Object[0]) + "." + stack);
                    return message;
                } catch(Exception e) {
                    // Any other failure puts the raw exception message into ERROR and stops the
                    // install.
                    errorMsgMap.put("ERROR",e.getMessage());
                    String stack = ExceptionUtils.getExceptionStackTraceMessage(e);
                    logger.warn("ERROR" + "."  + stack);
                    return message;
                }
            }
        }
        // Reached only when every package was processed without an early return.
        if (errorList != null && errorList.size() > 0){
            installMsg.put("errorlist",errorList);
        }
        if (successList != null && successList.size() > 0){
            installMsg.put("successlist",successList);
        }
        if (repeatSqlList != null && repeatSqlList.size() > 0){
            installMsg.put("repeatsqllist",repeatSqlList);
        }
        if (errorList.isEmpty() && successList.isEmpty() && repeatSqlList.isEmpty()){
            errorMsgMap.put("ERROR",ResManager.loadKDString("请确认安装包格式。安装包解压后格式为：dm/应用编码.zip", "BizAppInstallPlugin_17",BOS_DEVPORTAL_PLUGIN,  new Object[0]));
            return message;
        }
        if(installMsg!=null && installMsg.size() > 0){
            message.put("installmsg",installMsg);
        }
        return message;
    }

    /**
     * Inserts each card config file as preset data through a single PreInsDataScriptWriter,
     * closing each stream after its insert. A failing file is recorded, and the loop goes on with
     * the next one.
     */
    private void exePageScheme(final Map<String,InputStream> pageSchemeInfo,final List<Map<String, String>> successList,
                               final List<Map<String, String>> errorList){
        //调用api指定入库数据
        PreInsDataScriptWriter preInsDataScriptWriter = new PreInsDataScriptWriter();
        for (Map.Entry<String,InputStream> entry : pageSchemeInfo.entrySet()) {
            String pageSchemeName = entry.getKey();
            Map<String,String> successInfo = new HashMap<String,String>();
            Map<String,String> errorInfo = new HashMap<String,String>();
            try(InputStream pageSchemeStream = entry.getValue()) {
                preInsDataScriptWriter.insertPreInsData(pageSchemeStream);
                successInfo.put(pageSchemeName, ResManager.loadKDString("执行成功。",
                        "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                // contains compares one-entry maps by value, so an identical name and message pair
                // is listed only once.
                if (!successList.contains(successInfo)) {
                    successList.add(successInfo);
                }
            } catch(Exception e) {
                errorInfo.put(pageSchemeName, e.getMessage());
                if (!errorList.contains(errorInfo)) {
                    errorList.add(errorInfo);
                }
            }
        }
    }

    //是否忽略sql、卡片配置等文件执行
    private boolean isIgnoreSql()
    {
        // Reads the public parameter ignoresql from cache on each call; a missing value means
        // false. When it is true, dbschema and preinsdata SQL entries are never read, so exeSql
        // finds no matching file and runs nothing.
        Map<String, Object> map = ParameterReader.loadPublicParameterFromCache();
        return map.get("ignoresql") != null && (boolean)map.get("ignoresql");
    }

    /**
     * Puts one zip entry into the bucket for its kind, chosen by file-name suffix, and reads its
     * bytes. The first matching branch wins, and an entry that matches none is left unread.
     * Returns an empty object unless an app's industry conflicts with the target cloud, in which
     * case the object holds ERROR.
     */
    private JSONObject getMetadataContent(final String metaName,final Map<String,String> appInfo,
                                          final ZipInputStream zipIn,final Map<String, String> appSource,
                                          final Map<String,String> cloudInfo,final Map<String,String> pageInfo,
                                          final Set<String> sourceAppIds,final Map<String,String> scriptInfo,
                                          final Map<String,String> wfInfo,final Map<String,String> botpInfo,
                                          final Map<String,String> scheduleInfo,final Map<String,String> dbInfo,
                                          final Map<String,String> preInfo,final List<String> dataModelList,
                                          final List<Map<String, String>> appXMLList, final Map<String,InputStream> pageSchemeInfo,
                                          final Map<String,byte[]> customMetaInfo) throws IOException {
        JSONObject message = new JSONObject();
        // Suffixes are tested without the dot, so a name ending in appx is caught here before any
        // later test is reached.
        if (metaName.endsWith("app") || metaName.endsWith("appx")) {
            String content = getMetadataContext(metaName,zipIn);
            appInfo.put(metaName, content);
            // Only .app content, not .appx, is deserialized, for the version lookup and the
            // industry check.
            if (metaName.endsWith("app")){
                //获取应用版本并校验行业
                DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                DeployAppMetadata deployNew = (DeployAppMetadata)serializer.deserializeFromString(content, null);
                DesignAppMeta designAppMeta = (DesignAppMeta)deployNew.getDesignMetas().get(0);
                appSource.put("appversion", DevportalUtil.getAppVerion(designAppMeta.getNumber()));
                String bizCloudId = appSource.get(BIZCLOUDID);
                // The check fails only when both industries are non-zero and differ; an app or
                // cloud with industry 0 passes. The cloud row is loaded by the bizcloudid given to
                // the task, not by any cloud switched to later during deploy.
                if (designAppMeta.getIndustryId() != null) {
                    long bizAppIndustry = designAppMeta.getIndustryId();
                    DynamicObject bizCloudDy = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId,
                            "bos_devportal_bizcloud","industry");
                    long cloudIndustry = bizCloudDy.getLong("industry_id");
                    // 保证行业一致
                    if (cloudIndustry !=0 && bizAppIndustry !=0 && bizAppIndustry != cloudIndustry) {
                        message.put("ERROR",ResManager.loadKDString("当前应用的行业与云的行业不匹配。", "BizAppInstallPlugin_15",BOS_DEVPORTAL_PLUGIN,  new Object[0]));
                        return message;
                    }
                }
            }
        } else if (metaName.endsWith("cld") || metaName.endsWith("cldx")) {
            String content = getMetadataContext(metaName,zipIn);
            cloudInfo.put(metaName, content);
        } else if (metaName.endsWith("dym") || metaName.endsWith("dymx")) {
            String content = getMetadataContext(metaName,zipIn);
            pageInfo.put(metaName, content);
            // .dym pages add their bizappid to the source-app check; .dymx pages do not.
            if (metaName.endsWith("dym")){
                DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                DeployMetadata deployNew = (DeployMetadata)serializer.deserializeFromString(content, null);
                String bizAppId = deployNew.getBizappId();
                sourceAppIds.add(bizAppId);
            }
        } else if (metaName.endsWith("ks") || metaName.endsWith("ts")) {
            String content = getMetadataContext(metaName,zipIn);
            scriptInfo.put(metaName, content);
            //源应用编码校验
            DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployScript deployNew = (DeployScript)serializer.deserializeFromString(content, null);
            List<DynamicObject> designDatas = deployNew.getScripts();
            for (DynamicObject dyn : designDatas) {
                String bizAppId = dyn.getString("bizappid");
                sourceAppIds.add(bizAppId);
            }

        } else if(metaName.endsWith("process")){
            //工作流
            String content = getMetadataContext(metaName,zipIn);
            wfInfo.put(metaName, content);
        } else if(metaName.endsWith("schdata")) {
            String content = getMetadataContext(metaName, zipIn);
            scheduleInfo.put(metaName, content);
        } else if(metaName.endsWith("cr") || metaName.endsWith("crx") || metaName.endsWith("wb") || metaName.endsWith("wbx")) {
            String content = getMetadataContext(metaName,zipIn);
            botpInfo.put(metaName, content);

            // All four BOTP suffixes are deserialized, but only .cr and .wb supply a bizappid. It
            // is read from the first design meta, as a convert rule or a write-back rule
            // respectively.
            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployMetadata deployNew = (DeployMetadata)serializer.deserializeFromString(content, null);
            if(metaName.endsWith("cr")){
                DesignConvertRuleMeta designConvertRuleMeta = (DesignConvertRuleMeta)deployNew.getDesignMetas().get(0);
                String bizAppId = designConvertRuleMeta.getBizappId();
                sourceAppIds.add(bizAppId);
            }else if(metaName.endsWith("wb")){
                DesignWriteBackRuleMeta designWriteBackRuleMeta = (DesignWriteBackRuleMeta)deployNew.getDesignMetas().get(0);
                String bizAppId = designWriteBackRuleMeta.getBizappId();
                sourceAppIds.add(bizAppId);
            }

        } else if (metaName.indexOf(DBSCHEMA) != -1 && metaName.endsWith("sql")){
            if (!isIgnoreSql()) {
                //集群sql文件
                String content = getMetadataContext(metaName, zipIn);
                dbInfo.put(metaName, content);
            }
        } else if (metaName.indexOf(PREINSDATA) != -1 && metaName.endsWith("sql")){
            if (!isIgnoreSql()) {
                //应用预置数据sql文件
                String content = getMetadataContext(metaName, zipIn);
                preInfo.put(metaName, content);
            }
        } else if (metaName.endsWith(".xml") && !metaName.contains("t_bas_cardconfig") && !metaName.equals("appInfo.xml")) {
            if (metaName.endsWith("datamodel.xml")){
                //数据模型
                String content = getMetadataContext(metaName,zipIn);
                dataModelList.add(content);
            } else {
                //应用交付清单
                Map<String,String> appXmlMap = new HashMap<String,String>();
                String content = getMetadataContext(metaName,zipIn);
                appXmlMap.put(metaName, content);
                appXMLList.add(appXmlMap);
            }
        } else if(metaName.contains("t_bas_cardconfig") && metaName.endsWith(".xml")) {
            // The card config name is the text after the first xml in the path plus one separator;
            // for example data/xml/t_bas_cardconfig_1.xml gives t_bas_cardconfig_1.xml. The bytes
            // are kept as a stream until exePageScheme inserts them.
            int xmlIndex = metaName.indexOf("xml");
            String pageSchemeName = metaName.substring(xmlIndex + 4, metaName.length());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int readLength = 0;
            byte[] buf = new byte[(int) LIMITSIZ];
            while ((readLength = zipIn.read(buf, 0, buf.length)) != -1) {
                bos.write(buf, 0, readLength);
            }
            byte[] ret = bos.toByteArray();
            InputStream pageSchemeStream = new ByteArrayInputStream(ret);
            pageSchemeInfo.put(pageSchemeName, pageSchemeStream);
        } else if(DeployServiceFactory.isExistService(metaName)) {
            byte[] content = getMetadataContext(zipIn);
            customMetaInfo.put(metaName, content);
        }

        return message;
    }

    /**
     * Reads the rest of the current entry one byte at a time into a LIMITSIZ buffer and decodes it
     * as UTF-8. The limit is checked only when another byte arrives, so an entry of exactly
     * 20971520 bytes fits, while one more byte throws an IOException that names the entry.
     */
    private String getMetadataContext(final String metaName,final ZipInputStream zipIn) throws IOException {
        int readLength = 0;
        int len = 0;
        byte[] buf = new byte[(int) LIMITSIZ];
        while ((readLength = zipIn.read()) != -1) {
            if (len >= buf.length) {
                throw new IOException(String.format("Entry %s exceeds the size limit of %d bytes.", metaName, LIMITSIZ));
            }
            buf[len] = (byte)readLength;
            len++;
        }
        String content = new String(buf, 0, len, StandardCharsets.UTF_8);
        return content;
    }

    /**
     * Reads the rest of the current entry in 4096-byte chunks with no size limit. A null stream
     * yields an empty array.
     */
    private byte[] getMetadataContext(final ZipInputStream zipIn) throws IOException {
        if(zipIn == null) {
            return new byte[0];
        }

        byte[] content = null;
        try(ByteArrayOutputStream outStream = new ByteArrayOutputStream()){
            byte[] data = new byte[4096];
            int count = -1;
            while((count = zipIn.read(data, 0, 4096)) != -1)
                outStream.write(data, 0, count);
            content = outStream.toByteArray();
        }

        return content;
    }

    /**
     * Splits SQL text into statements. Each kept line is wrapped in single spaces and appended,
     * and a statement ends at a line whose trimmed text ends with the separator. Example with
     * separator ';': the lines INSERT INTO t (a) and VALUES (1); give one statement, ' INSERT INTO
     * t (a)  VALUES (1); ', separator included. Text after the last separator is dropped.
     */
    private List<String> readerSql(BufferedReader br,String separator) throws IOException{
        List<String> sqlList = new ArrayList<String>();
        String line = null;
        boolean isFirstLine = true;
        StringBuilder sb = new StringBuilder();
        boolean commentLine = false;
        while ((line = br.readLine()) != null) {
            if (line.length() > 0) {
                // 65279 is U+FEFF, the Unicode byte order mark. isFirstLine is cleared only when
                // that character is found and removed, so the check applies to every non-empty
                // line until the first one that starts with it.
                if ((isFirstLine) && (line.charAt(0) == 65279)) {
                    line = line.substring(1);
                    isFirstLine = false;
                }

                String temp = line.trim();
                if (commentLine) {
                    if (temp.endsWith("*/")) {
                        commentLine = false;
                        continue;
                    }
                    continue;
                }

                if (temp.startsWith("/*")) {
                    if (!temp.endsWith("*/")) {
                        commentLine = true;
                    }
                    continue;
                }
                if (temp.startsWith("--")) {
                    continue;
                }
                // With separator GO, a line ending in GO closes the statement without being
                // appended itself. With any other separator, the closing line is kept.
                if ((temp.endsWith(separator)) && (separator.equals("GO"))) {
                }
                else if (!Strings.isNullOrEmpty(temp)) {
                    sb.append(' ').append(line).append(' ');
                }
                if (temp.endsWith(separator)) {
                    String curSql = sb.toString();
                    // For card config inserts of bos_card_qing, the JSON literal between the first
                    // '{ and the last }' is replaced by the result of the qing service call.
                    // startIndex + 1 and endIndex + 1 cover the text from the opening brace
                    // through the closing brace, and since curSql is a copy of sb, the same
                    // indices fit sb.
                    if (curSql.contains("INSERT INTO t_bas_cardconfig") && curSql.contains("'bos_card_qing'")) {
                        // 在此处把JSON字符串做一下处理
                        int startIndex = curSql.indexOf("'{");
                        int endIndex = curSql.lastIndexOf("}'");
                        String configJsonStr = curSql.substring(startIndex + 1, endIndex + 1);

                        String resultStr = (String) DispatchServiceHelper.invokeBOSService("qing", "QingService",
                                "switchHomepageCardPathToId", new Object[]{configJsonStr});

                        sb.replace(startIndex + 1, endIndex + 1, resultStr);
                    }
                    sqlList.add(sb.toString());
                    sb = new StringBuilder();
                }
            }
        }

        return sqlList;
    }

    /**
     * For every SQL element, runs each file in sqlInfo whose entry name contains the element's
     * text through DeployService.deploySql, and sorts the outcome into the success, repeat or
     * error lists. Files that ran are removed from sqlInfo at the end, so a later call with the
     * same map skips them.
     */
    private void exeSql(final List<Element> sqlElements,final Map<String,String> sqlInfo,final String version,
                        final String appName,final String pkname,final List<Map<String, String>> successList,
                        final List<Map<String, String>> errorList,final List<Map<String, String>> repeatSqlList)
            throws IOException {
        //执行sql，有些sql是执行过的
        List<String> executedSqlList =new ArrayList<>();
        for (Element element : sqlElements) {
            String type = element.attributeValue("Type");
            String separator = element.attributeValue("Separator");
            // When the attributes are absent, the separator defaults to ';' and the error level to
            // an empty string.
            if (separator == null) {
                separator = ";";
            }
            String errorLevel = element.attributeValue("ErrorLevel");
            if (errorLevel == null) {
                errorLevel = "";
            }
            String dbKey = element.attributeValue("dbkey");
            String plugin = element.attributeValue("Plugin");
            String sql = element.getText();
            for (Map.Entry<String,String> entry : sqlInfo.entrySet()) {
                String sqlName = entry.getKey();
                // Substring match: an element text such as dbschema/fi_ar.sql matches every entry
                // name that contains it, so one element can run several files.
                if (sqlName.contains(sql)) {
                    executedSqlList.add(sqlName);
                    Map<String,String> successData = new HashMap<String,String>();
                    Map<String,String> errorData = new HashMap<String,String>();
                    Map<String,String> repeatData = new HashMap<String,String>();
                    String sqlContext = sqlInfo.get(sqlName);
                    Map<String, Object> params = new HashMap<String,Object>();
                    params.put("type", type);
                    params.put("dbkey", dbKey);
                    params.put("el", errorLevel);
                    sql = element.getText();
                    // ksqlname drops the leading folder. dbschema/x.sql loses 9 characters
                    // (dbschema plus one separator) and gives x.sql. For preset data the test is
                    // made on the entry name, and 11 characters are dropped, so preinsdata/x.sql
                    // gives x.sql.
                    if (sql.contains("dbschema")) {
                        sql = sql.substring((DBSCHEMA).length() + 1);
                    }else if (sqlName.contains("preinsdata") ) {
                        sql = sql.substring((PREINSDATA).length() + 1);
                    }
                    params.put("ksqlname", sql);
                    // sql is reset to the full element text because the enclosing loop keeps
                    // matching it against later entry names; the stripped form would match
                    // different entries.
                    sql = element.getText();
                    params.put("version", version);
                    params.put("appname", appName);
                    params.put("pkname", pkname);
                    if (StringUtils.isNotBlank(plugin)) {
                        params.put("plugin", plugin);
                    }

                    List<String> sqlList = Collections.emptyList();
                    Map<String, Object> exexMap = new HashMap<String,Object>();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(
                            new ByteArrayInputStream(sqlContext.getBytes(StandardCharsets.UTF_8)),
                            StandardCharsets.UTF_8))) {
                        sqlList = readerSql(br,separator);
                        exexMap = ((DeployService)ServiceFactory.getService(DeployService.class)).deploySql(params, sqlList);
                        // success true with both texts blank is plain success. A checkinfo
                        // containing the localized already-executed text goes to repeatSqlList,
                        // and any other checkinfo counts as success with that text appended.
                        // success true with only errorinfo set adds no entry. A missing success
                        // key throws on unboxing and is handled by the catch below.
                        if ((Boolean) exexMap.get("success")) {
                            String errorInfo = (String) exexMap.get("errorinfo");
                            String checkInfo = (String)exexMap.get("checkinfo");
                            if (StringUtils.isBlank(errorInfo) && StringUtils.isBlank(checkInfo)) {
                               successData.put(sqlName,ResManager.loadKDString("执行成功。",
                                        "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));

                               if (!successList.contains(successData)){
                                   successList.add(successData);
                               }
                            } else if (StringUtils.isNotBlank(checkInfo)) {
                                String info = ResManager.loadKDString("已被执行过", "BizAppInstallPlugin_18",BOS_DEVPORTAL_PLUGIN,  new Object[0]);
                                if (checkInfo.contains(info)) {
                                    repeatData.put(sqlName,
                                            String.format( ResManager.loadKDString("重复执行。%s", "AppImportTask_10",
                                                    BOS_DEVPORTAL_PLUGIN,new Object[0]), checkInfo));
                                    if (!repeatSqlList.contains(repeatData)){
                                        repeatSqlList.add(repeatData);
                                    }
                                } else {
                                    successData.put(sqlName,
                                            String.format( ResManager.loadKDString("执行成功，%s。", "AppImportTask_11",
                                                    BOS_DEVPORTAL_PLUGIN,new Object[0]), checkInfo));
                                    if (!successList.contains(successData)){
                                        successList.add(successData);
                                    }
                                }
                            }
                        } else {
                            // A false success is reported with the whole result map as JSON.
                            String resString = JSON.toJSONString(exexMap);
                            errorData.put(sqlName,
                                    String.format(ResManager.loadKDString("执行失败：%s", "AppImportTask_7", BOS_DEVPORTAL_PLUGIN,
                                    new Object[0]),resString));
                            if (!errorList.contains(errorData)){
                                errorList.add(errorData);
                            }
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage());
                        String errorInfo = "";
                        // If deploySql returned a map before the failure, that map is reported;
                        // otherwise the exception message is used.
                        if (exexMap != null && !exexMap.isEmpty())
                        {
                            errorInfo = JSON.toJSONString(exexMap);
                        }
                        else {
                            errorInfo = ex.getMessage();
                        }
                        errorData.put(sqlName,String.format(ResManager.loadKDString("执行失败：%s", "AppImportTask_7", BOS_DEVPORTAL_PLUGIN,
                                new Object[0]), errorInfo));
                        if (!errorList.contains(errorData)){
                            errorList.add(errorData);
                        }
                    }
                }
            }

        }
        //清空前置执行完的sql
        if (sqlInfo != null && sqlInfo.size() > 0){
            Iterator<String> executedSqlIter = executedSqlList.iterator();
            while(executedSqlIter.hasNext()){
                String executedSql = executedSqlIter.next();
                sqlInfo.remove(executedSql);
            }
        }

    }

    /**
     * Adds an app-import form log entry under the shared logId. A blank formId is skipped, and any
     * failure is only logged, so logging never changes the import result.
     */
    private void writeLog(String formId, String formNumber, String content, long logId) {
        try {
            if (StringUtils.isBlank(formId)) {
                logger.info("从应用导入元数据ID为空，退出.");
                return;
            }
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, content, MetaLogType.AppImport.getValue(), logId, MetaType.Form.getValue());
        } catch (Exception e) {
            logger.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Hands one file, as a one-element list, to the deploy service registered for its name. With
     * no service, nothing happens. A failed result throws only when its error level is error; any
     * other level, or a null result, returns normally.
     */
    private static void deployMetadataFile(String fileName , byte[] content) {
        IMetadataDeployService metadataDeployService = DeployServiceFactory.getService(fileName);
        if (metadataDeployService == null) {
            return ;
        }

        MetadataDeployFile deployFile = new MetadataDeployFile();
        deployFile.setContentBytes(content);
        deployFile.setFileName(fileName);
        List<MetadataDeployFile> deployFileList = new ArrayList<>(1);
        deployFileList.add(deployFile);

        MetadataDeployResult metaDeployResult = metadataDeployService.deploy(deployFileList);
        if(null!=metaDeployResult && !metaDeployResult.isSuccess()){
            // 如果导入失败，则根据错误等级确定此次元数据导入是警告还是错误
            String metaDeployMsg = String.format(
                    ResManager.loadKDString("文件:%1$s导入失败，原因：%2$s, 日志：%3$s", "AppImportTask_14",
                            BOS_DEVPORTAL_PLUGIN, new Object[0]),
                    fileName, metaDeployResult.getErrorInfo(), metaDeployResult.getLog());
            // 如果是错误，则抛出异常
            if ("error".equals(metaDeployResult.getEl())) {
                throw new KDException(BosErrorCode.bOS, new Object[] { metaDeployMsg });
            }
        }


    }

    /**
     * Records an app-import log entry for the app under logId. A failure is written to the info
     * log only and does not reach the caller.
     */
    private  static void writeAppLog(String appId, long logId) {
        try {
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.addAppMetaLog(appId, MetaLogType.AppImport.getValue(), logId, MetaType.App.getValue());
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }

}
