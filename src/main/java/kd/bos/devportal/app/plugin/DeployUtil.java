package kd.bos.devportal.app.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.upgrade.entity.DeployResultEnum;
import kd.bos.devportal.upgrade.entity.DeployResultInfo;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.deploy.DeployScriptBinder;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.param.ParameterReader;
import kd.bos.schedule.dataentity.AbstractDeployEntity;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.dao.ScheduleModelBinder;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SAXReaderUtil;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Node;

/**
 * 补丁包导入工具类
 */
public class DeployUtil {

    private static final long LIMITSIZ = 20971520; // 20M 大文件字节数
    private static final String DATAMODEL = "datamodel";
    private static final String MAIN = "main";
    private static final String METADATA = "metadata";
    private static final String DBSCHEMA = "dbschema";
    private static final String PREINSDATA = "preinsdata";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final Log logger = LogFactory.getLog(DeployUtil.class);

    /**
     * 导入补丁包
     */
    public static JSONObject install(JSONArray patchUrlArr, String cloudId) {
        // "success" is only ever set to the string "true", so callers must read each file's
        // outcome from "detail". That list holds serialized DeployResultInfo trees, and a few
        // early returns below leave it absent.
        JSONObject result = new JSONObject();
        result.put("success", "true");

        // A fresh TempRecord is created for each call, so nothing read or deployed by one install
        // carries over to the next.
        TempRecord tempRecord = new TempRecord();
        // 指定的云ID优先作为默认云
        tempRecord.defaultCldId = StringUtils.isNotEmpty(cloudId) ? cloudId : tempRecord.defaultCldId;

        // 部署结果列表及元数据日志批次ID
        List<DeployResultInfo> deployResultList = new ArrayList<>();
        // Passed to deployAppMeta and deployPageMeta, which hand it on to writeAppLog and
        // writeLog, so every log row written by this install shares the same id.
        long logId = DB.genGlobalLongId();
        // Each element must be a JSONObject whose first key is the patch name and whose value
        // under that key is the temp-file cache URL. An empty object makes findFirst().get() throw
        // NoSuchElementException. Patches are read in array order, and reading stops at the first
        // patch whose result comes back FAIL.
        for (Object obj : patchUrlArr) {
            JSONObject patchUrlObj = (JSONObject) obj;
            String patchName = patchUrlObj.keySet().stream().findFirst().get();
            String patchUrl = patchUrlObj.getString(patchName);

            setInfoLog(String.format(ResManager.loadKDString("开始读取补丁包 %s 的文件内容", "DeployUtil_12", BOS_DEVPORTAL_PLUGIN), patchName));
            DeployResultInfo patchDeployInfo = getDeployFileContent(patchName, patchUrl, tempRecord);
            deployResultList.add(patchDeployInfo);

            // A failed read returns at once with only that patch's result in "detail". Results of
            // patches read earlier are dropped, and nothing is deployed, because every deploy
            // phase runs after this loop.
            if (StringUtils.equalsIgnoreCase(patchDeployInfo.getResult(), DeployResultEnum.FAIL.getCode())) {
                List<String> deployErrList = new ArrayList<>();
                deployErrList.add(SerializationUtils.toJsonString(patchDeployInfo));
                result.put("detail", deployErrList);
                return result;
            }
        }

        // The SQL, portal, cloud and app phases all run before the biz-app existence check below.
        // That check queries the database after deployAppMeta, so apps installed by this same run
        // already count as present.
        if (!tempRecord.dbschemaSqlInfo.isEmpty()) {
            deploySqlFile(DBSCHEMA, deployResultList, tempRecord);
        }

        if (!tempRecord.preinsdataSqlInfo.isEmpty()) {
            deploySqlFile(PREINSDATA, deployResultList, tempRecord);
        }

        // 部署应用工作台元数据
        if (!tempRecord.portalSchemaInfo.isEmpty()) {
            deployPortalSchema(deployResultList, tempRecord);
        }

        //部署业务云与应用元数据
        if (!tempRecord.cloudInfo.isEmpty()) {
            deployCloudMeta(deployResultList, tempRecord);
        }

        if (!tempRecord.appInfo.isEmpty()) {
            deployAppMeta(deployResultList, logId, tempRecord);
        }

        List<String> notExist = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : tempRecord.sourceAppIds.entrySet()) {
            List<String> appIdList = entry.getValue();
            String fileFullName = entry.getKey();
            if (appIdList == null || appIdList.isEmpty()) {
                continue;
            }
            for (String bizAppId : appIdList) {
                boolean bizAppExist = QueryServiceHelper.exists("bos_devportal_bizapp", bizAppId);
                if (!bizAppExist) {
                    notExist.add(bizAppId);
                    String errMsg = String.format(ResManager.loadKDString("所属应用(id:%s)在当前环境不存在，请先安装该应用。", "DeployUtil_0", BOS_DEVPORTAL_PLUGIN), bizAppId);

                    String[] fileNameArr = fileFullName.split("@");
                    int fileNameCnt = fileNameArr.length;

                    DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
                    // A missing patch row returns at once without a "detail" key, abandoning the
                    // remaining checks and every later phase.
                    if (patchDeployInfo == null) {
                        return result;
                    }
                    List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
                    if (fileNameCnt == 2) {
                        DeployResultInfo appDeployResult = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
                        if (appDeployResult == null) {
                            return result;
                        }
                        appDeployResult.addErrorMsg(errMsg);
                        updateParentDeployResult(patchDeployInfo, appDeployResult);
                    } else if (fileNameCnt == 3) {
                        DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
                        List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
                        DeployResultInfo appDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
                        if (appDeployResult != null) {
                            appDeployResult.addErrorMsg(errMsg);
                        }
                        updateParentDeployResult(dmZipDeployInfo, appDeployResult);
                        updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                    }
                }
            }
        }
        // Any missing app stops the install here. Pages, rebuilds, scripts, workflows, rules and
        // schedules are not deployed, while the SQL, portal, cloud and app phases above have
        // already taken effect.
        if (!notExist.isEmpty()) {
            result.put("detail", deployResultList.stream().map(SerializationUtils::toJsonString).collect(Collectors.toList()));
            return result;
        }
        // 需要重建运行时的表单ID及设计时表单ID
        List<String> runtimeFormIdList = new ArrayList<>();
        // Both lists are filled only by deployPageMeta, and only for .dym pages. designformIdList
        // gets design ids for updateRelationOfPageAndScript; runtimeFormIdList gets each page's
        // master id, or its own id, for clearing in rebuildMetaData.
        List<String> designformIdList = new ArrayList<>();
        if (!tempRecord.pageInfo.isEmpty()) {
            deployPageMeta(designformIdList, runtimeFormIdList, deployResultList, logId, tempRecord);
        }
        // Rebuilding runs when either pages or apps were recorded. rebuildAppInfos is filled
        // earlier by deployAppMeta, so an app-only patch still reaches here, with an empty form id
        // list.
        if (!tempRecord.rebuildPageInfos.isEmpty() || !tempRecord.rebuildAppInfos.isEmpty()) {
            rebuildMetaData(runtimeFormIdList, deployResultList, tempRecord);
        }
        if (tempRecord.scriptInfo.size() > 0) {
            deployScript(deployResultList, tempRecord);
        }
        if (tempRecord.wfInfo.size() > 0) {
            deployWorkflow(deployResultList, tempRecord);
        }
        if (tempRecord.botpInfo.size() > 0) {
            deployBotp(deployResultList, tempRecord);
        }
        if (!tempRecord.scheduleInfo.isEmpty()) {
            deploySchedule(deployResultList, tempRecord);
        }
        // Script-page relations are refreshed last, after scripts are deployed, from page metadata
        // as saved by deployPageMeta.
        if (!designformIdList.isEmpty()) {
            updateRelationOfPageAndScript(designformIdList);
        }
        result.put("detail", deployResultList.stream().map(SerializationUtils::toJsonString).collect(Collectors.toList()));
        return result;
    }


    /**
     * 导入缓存数据保存类
     */
    private static class TempRecord {
        /**
         * Cloud id handed to AppMetaServiceHelper.deployAppMetadata and read by
         * validateAppIndustry. It starts as install's cloudId when one is given. deployAppMeta may
         * replace it for the rest of the run when an app from another ISV names a cloud that
         * exists here.
         */
        private String defaultCldId = null;
        /**
         * Running order number stamped on each deployed row with seq++. A failing item first
         * subtracts 10000, and the next item adds 10000 back whenever seq is negative. Example:
         * with seq 5, a failing item sets seq to -9995, its row gets -9995, and seq becomes -9994.
         * The next item sees a negative value and sets seq to 6, so counting resumes as if the
         * failed item had used 5.
         */
        private int seq = 0;
        /**
         * Full name of a .dym page, a script file or a .cr/.wb rule → the biz app ids it belongs
         * to. install checks that each id exists before deploying those files.
         */
        private Map<String, List<String>> sourceAppIds = new HashMap<>();
        /**
         * Patches that passed the non-empty check; deploySqlFile and deployAppMeta iterate over
         * it. Every member also has a dmZipFileMap entry, because both are written together.
         */
        private Set<String> patchNameSet = new HashSet<>();
        private Map<String, Set<String>> dmZipFileMap = new HashMap<>();
        private Map<String, Set<String>> deployFileMap = new HashMap<>();
        /**
         * Contents of files ending in datamodel.xml. deploySqlFile and deployAppMeta start from
         * this index to locate each app's xml file.
         */
        private Map<String, String> dataModelXmlInfo = new HashMap<>();
        /**
         * Contents of other .xml files, excluding card config and appInfo.xml. They are looked up
         * by "dmzip@appxmlpath" to read each app's SQL list.
         */
        private Map<String, String> appXMLInfo = new HashMap<>();
        private Map<String, String> cloudInfo = new HashMap<>();
        /**
         * Contents of .app and .appx files. deployAppMeta picks out the keys that contain each
         * app's computed metadata path.
         */
        private Map<String, String> appInfo = new HashMap<>();
        /**
         * Full name of an .app file → its app id. Filled in deployAppMeta and rebuilt in
         * rebuildMetaData.
         */
        private Map<String, String> rebuildAppInfos = new HashMap<>();
        private Map<String, String> pageInfo = new HashMap<>();
        /**
         * Page full name mapped to master id (the page's own id when it has none), filled in
         * deployPageMeta for rebuilding.
         */
        private Map<String, String> rebuildPageInfos = new HashMap<>();
        /**
         * SQL files whose name contains dbschema (here) or preinsdata (next field). Both stay
         * empty when the public parameter ignoresql is true.
         */
        private Map<String, String> dbschemaSqlInfo = new HashMap<>();
        private Map<String, String> preinsdataSqlInfo = new HashMap<>();
        /**
         * Files whose names end in ks or .ts. Like every content map below, it is deployed in
         * HashMap iteration order, so files have no fixed order between them.
         */
        private Map<String, String> scriptInfo = new HashMap<>();
        private Map<String, String> wfInfo = new HashMap<>();
        private Map<String, String> botpInfo = new HashMap<>();
        private Map<String, String> portalSchemaInfo = new HashMap<>();
        private Map<String, String> scheduleInfo = new HashMap<>();
        /**
         * App ids read from appInfo.xml, shared by all patches of the run. When the set is
         * non-empty, deployAppMeta deploys only the dm zips whose names end in "<id>-dm.zip".
         */
        private Set<String> dmZipDeploySequenceSet = new HashSet<>();
    }

    /**
     * 更新部署脚本和页面的关联关系
     *
     * @param designformIdList
     */
    @SuppressWarnings("unchecked")
    private static void updateRelationOfPageAndScript(List<String> designformIdList) {
        // 清空数据
        SqlBuilder sb = new SqlBuilder();
        // Existing rows of every listed page are deleted before any metadata is read. A page that
        // no longer references a script, or whose metadata fails to load, therefore ends with no
        // relation rows.
        sb.append("delete from t_meta_scriptrelpage where ");
        sb.appendIn("fpageid", designformIdList.toArray());
        DB.execute(DBRoute.meta, sb);

        // 更新关联表
        Map<String, Map<String, Plugin>> datas = new HashMap<>();
        // count totals the relation rows across all pages. It sizes both the id block and the row
        // array, so row i receives pkids[i].
        int count = 0;

        for (String id : designformIdList) {
            try {
                // A null result is skipped, and any exception is logged below and skipped, so one
                // bad page does not stop the rest.
                FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
                if (metadata == null) {
                    continue;
                }
                FormAp formAp = metadata.getRootAp();
                // Forms whose root key is bos_devp_pagerelscript get no relation rows.
                if (StringUtils.equals("bos_devp_pagerelscript", formAp.getKey())) {
                    continue;
                }
                // ksIds is keyed by plugin fpk, so a script referenced both by the form and by one
                // of its list or mobile layouts yields a single row per page. The last plugin put
                // under a key wins, and its isEnabled decides the enable flag.
                Map<String, Plugin> ksIds = new HashMap<>();
                List<Plugin> plugins = formAp.getPlugins();
                addKSRefId(ksIds, plugins);
                // Bill forms also carry a list, a mobile list and a mobile layout, each with its
                // own plugin list. A layout that is null is skipped.
                if (formAp instanceof BillFormAp) {
                    BillFormAp bfAp = (BillFormAp) formAp;
                    FormMetadata meta = bfAp.getListMeta();
                    if (meta != null) {
                        plugins = meta.getRootAp().getPlugins();
                        addKSRefId(ksIds, plugins);
                    }
                    meta = bfAp.getMobListMeta();
                    if (meta != null) {
                        plugins = meta.getRootAp().getPlugins();
                        addKSRefId(ksIds, plugins);
                    }
                    meta = bfAp.getMobMeta();
                    if (meta != null) {
                        plugins = meta.getRootAp().getPlugins();
                        addKSRefId(ksIds, plugins);
                    }
                }
                datas.put(metadata.getId(), ksIds);
                count += ksIds.size();
            } catch (Exception e) {
                setInfoLog(String.format(
                        ResManager.loadKDString("构建脚本引用关系异常,formId=%1$s,msg=%2$s", "DeployUtil_13", BOS_DEVPORTAL_PLUGIN),
                        id, e.getMessage(), e));
            }
        }
        // With no script references anywhere, the method ends right after the delete and inserts
        // nothing.
        if (count == 0) {
            return;
        }
        DynamicObject[] objs = new DynamicObject[count];
        long[] pkids = DB.genGlobalLongIds(count);
        if (datas.size() == 0) {
            return;
        }
        // Rows are built against the entity type loaded from the classpath resource
        // /SystemEntity/ScriptRelPageEntity.xml.
        MainEntityType mainEntityType =
                EntityMetadataCache.getDataEntityType(
                        DeployScriptBinder.class.getResource("/SystemEntity/ScriptRelPageEntity.xml"));
        Set<Map.Entry<String, Map<String, Plugin>>> entrys = datas.entrySet();
        Iterator<Map.Entry<String, Map<String, Plugin>>> it = entrys.iterator();
        int i = 0;
        while (it.hasNext()) {
            Map.Entry<String, Map<String, Plugin>> entry = it.next();
            Iterator<Map.Entry<String, Plugin>> iter = entry.getValue().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Plugin> entryRow = iter.next();
                DynamicObject obj = new DynamicObject(mainEntityType);
                obj.set("id", pkids[i]);
                obj.set("pageid", entry.getKey());
                obj.set("scriptid", entryRow.getKey());
                // enable is stored as the string "1" or "0".
                obj.set("enable", entryRow.getValue().isEnabled() ? "1" : "0");
                objs[i] = obj;
                i++;
            }
        }
        // All relation rows for every page are written in a single save call.
        BusinessDataWriter.save(mainEntityType, objs);
    }

    /**
     * 把插件列表中的脚本插件(类型为1)按引用ID加入ksIds
     *
     * @param ksIds
     * @param plugins
     */
    private static void addKSRefId(Map<String, Plugin> ksIds, List<Plugin> plugins) {

        // Only plugins whose type is 1 are collected; a later plugin with the same fpk overwrites
        // the earlier one.
        for (int i = 0; i < plugins.size(); i++) {
            Plugin plugin = plugins.get(i);
            if (1 == plugin.getType()) {
                ksIds.put(plugin.getFpk(), plugin);
            }
        }
    }

    /**
     * Reads one patch zip from the temp file cache into tempRecord and returns its result tree.
     * The tree holds the patch row, one child per top-level file or dm zip, and one child per
     * non-ignored inner file of each dm zip. Reading stops at the first file that fails.
     */
    private static DeployResultInfo getDeployFileContent(String patchName, String patchUrl, TempRecord tempRecord) {
        DeployResultInfo patchDeployInfo = new DeployResultInfo(patchName);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        //先检查补丁包
        try (InputStream inputStream = cache.getInputStream(patchUrl);
             ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            // The first pass only checks that the zip has at least one entry, and a stream that
            // cannot be opened is reported the same way. The zip is opened a second time below,
            // because ZipInputStream reads forward only.
            if (zipInputStream.getNextEntry() == null) {
                String errMsg = ResManager.loadKDString("补丁文件有误，不包含任何可部署的文件，请检查后重新上传。", "DeployUtil_1", BOS_DEVPORTAL_PLUGIN);
                patchDeployInfo.addErrorMsg(errMsg);
                setErrorLog(errMsg);
                return patchDeployInfo;
            }
        } catch (Exception e) {
            String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
            patchDeployInfo.addErrorMsg(errMsg);
            setErrorLog(errMsg);
            return patchDeployInfo;
        }

        // The patch is registered in patchNameSet and dmZipFileMap only after the emptiness check,
        // so an empty or unreadable patch never reaches the SQL or app phases.
        tempRecord.patchNameSet.add(patchName);
        Set<String> dmZipSet = new HashSet<>();
        tempRecord.dmZipFileMap.put(patchName, dmZipSet);
        try (InputStream inStream = cache.getInputStream(patchUrl);
             ZipInputStream zipInputStream = new ZipInputStream(inStream)) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    continue;
                }
                String zipEntryFileName = zipEntry.getName();
                // Separators are normalized to "/" so keys match the "/" paths built later from
                // datamodel.xml and app xml content. Where File.separator is already "/", this
                // changes nothing.
                zipEntryFileName = zipEntryFileName.replace(File.separator, "/");

                // The row is created before the skip checks. For kdpkgs.xml, errorInfo.txt,
                // appInfo.xml and jar/res zips it is simply dropped, so those entries get no row.
                DeployResultInfo zipEntryDeployInfo = new DeployResultInfo(zipEntryFileName);
                setInfoLog(String.format(ResManager.loadKDString("开始读取补丁 %1$s 中文件 %2$s 的内容", "DeployUtil_44", BOS_DEVPORTAL_PLUGIN), patchName, zipEntryFileName));
                // kdpkgs.xml忽略
                if ("kdpkgs.xml".equals(zipEntryFileName)) {
                    continue;
                }

                // 错误日志文件处理
                if ("errorInfo.txt".equals(zipEntryFileName)) {
                    String content = AppPackageUtil.readFileContent(zipInputStream);
                    String errMsg = StringUtils.join(new String[]{String.format(ResManager.loadKDString("安装包存在错误日志errorInfo.txt。详情如下：%s", "DeployUtil_2", BOS_DEVPORTAL_PLUGIN), content), System.lineSeparator()});
                    patchDeployInfo.addWarnMsg(errMsg);
                    setErrorLog(errMsg);
                    continue;
                }

                // appInfo.xml中读取dm包的执行顺序
                if ("appInfo.xml".equals(zipEntryFileName)) {
                    String content = AppPackageUtil.readFileContent(zipInputStream);
                    Document document = SAXReaderUtil.parseText(content);
                    List<Node> nodeList = document.selectNodes("/AppDataModel/AppSeq/@id");
                    for (Node node : nodeList) {
                        Attribute attr = (Attribute) node;
                        String selectAppNum = attr.getStringValue();
                        setInfoLog(
                                String.format(ResManager.loadKDString("dm目录下元数据补丁包执行顺序: "
                                                + "第%1$s个: %2$s", "DeployUtil_14", BOS_DEVPORTAL_PLUGIN),
                                        nodeList.indexOf(node), selectAppNum
                                )
                        );
                        tempRecord.dmZipDeploySequenceSet.add(selectAppNum);
                    }
                    continue;
                }

                // jar***.zip和res***.zip忽略
                if ((zipEntryFileName.startsWith("jar") && zipEntryFileName.endsWith(".zip")) || (zipEntryFileName.startsWith("res") && zipEntryFileName.endsWith(".zip"))) {
                    continue;
                }

                // 是否dm为**-dm.zip文件
                if (zipEntryFileName.endsWith(".zip") && zipEntryFileName.startsWith("dm")) {
                    String dmZipFileFullName = String.format("%1$s@%2$s", patchName, zipEntryFileName);
                    dmZipSet.add(dmZipFileFullName);
                    try {
                        byte[] ret = AppPackageUtil.readFileContentToByteArr(zipInputStream);
                        ZipInputStream dmZipIn = new ZipInputStream(new ByteArrayInputStream(ret));
                        ZipEntry dmZipEntry;
                        while ((dmZipEntry = dmZipIn.getNextEntry()) != null) {
                            if (dmZipEntry.isDirectory()) {
                                continue;
                            }
                            String dmZipEntryFileName = dmZipEntry.getName();
                            // Any inner entry whose name contains filelist.txt is skipped and
                            // never passed to getMetadataContent.
                            if (dmZipEntryFileName.contains("filelist.txt")) {
                                continue;
                            }
                            dmZipEntryFileName = dmZipEntryFileName.replace(File.separator, "/");
                            DeployResultInfo dmZipEntryDeployInfo = new DeployResultInfo(dmZipEntryFileName);
                            setInfoLog(String.format(ResManager.loadKDString(
                                    "开始读取元数据补丁(%1$s)中文件 %2$s 的内容...", "DeployUtil_15", BOS_DEVPORTAL_PLUGIN), zipEntryFileName,
                                    dmZipEntryFileName));

                            // 检查是否可以忽略,忽略的不在信息中展示
                            Object errMsgObj;
                            boolean isIgnore = false;
                            boolean isReadDmZipEntryFileSuccess;
                            try {
                                Map<String, Object> retMap = getMetadataContent(dmZipFileFullName, dmZipEntryFileName, dmZipIn, tempRecord);
                                isReadDmZipEntryFileSuccess = Boolean.parseBoolean(retMap.get("success").toString());
                                errMsgObj = retMap.get("message");
                                isIgnore = Boolean.parseBoolean(retMap.get("ignore").toString());
                            } catch (Exception ex) {
                                isReadDmZipEntryFileSuccess = false;
                                errMsgObj = String.format(ResManager.loadKDString("补丁包读取失败，详情如下：%s", "DeployUtil_3", BOS_DEVPORTAL_PLUGIN), ExceptionUtils.getExceptionStackTraceMessage(ex));
                                setErrorLog(errMsgObj.toString());
                            }

                            // Non-ignored inner files become children of the dm zip row, and their
                            // success or failure is folded into it. Ignored ones, such as stored
                            // xml descriptors, are kept in tempRecord but not shown.
                            if (!isIgnore) {
                                zipEntryDeployInfo.addSubDeployResultInfo(dmZipEntryDeployInfo);
                                updateParentDeployResult(zipEntryDeployInfo, isReadDmZipEntryFileSuccess);
                            }
                            // The first failed inner file stops the patch read. Its message goes
                            // on the inner row and on the patch row, and the method returns at
                            // once, leaving the remaining entries unread.
                            if (!isReadDmZipEntryFileSuccess) {
                                // 内层包解释失败信息
                                dmZipEntryDeployInfo.addErrorMsg(errMsgObj.toString());
                                // 外层包解释失败信息
                                updateParentDeployResult(zipEntryDeployInfo, isReadDmZipEntryFileSuccess);
                                // patchUrl包解释失败信息
                                patchDeployInfo.addErrorMsg(errMsgObj.toString());
                                return patchDeployInfo;
                            }
                        }
                    } catch (Exception ex) {
                        String errMsg = String.format(ResManager.loadKDString("补丁包读取失败，详情如下：%s", "DeployUtil_3", BOS_DEVPORTAL_PLUGIN), ExceptionUtils.getExceptionStackTraceMessage(ex));
                        setErrorLog(errMsg);
                        zipEntryDeployInfo.addErrorMsg(errMsg);
                    }
                    patchDeployInfo.addSubDeployResultInfo(zipEntryDeployInfo);
                    updateParentDeployResult(patchDeployInfo, zipEntryDeployInfo);
                    continue;
                }
                // 检查是否可以忽略,忽略的不在信息中展示
                boolean isIgnore = false;
                boolean isReadFileSuccess;
                Object errMsgObj;
                try {
                    Map<String, Object> retMap = getMetadataContent(patchName, zipEntryFileName, zipInputStream, tempRecord);
                    isReadFileSuccess = Boolean.parseBoolean(retMap.get("success").toString());
                    errMsgObj = retMap.get("message");
                    isIgnore = Boolean.parseBoolean(retMap.get("ignore").toString());
                } catch (Exception ex) {
                    isReadFileSuccess = false;
                    errMsgObj = String.format(ResManager.loadKDString("补丁包读取失败，详情如下：%s", "DeployUtil_3", BOS_DEVPORTAL_PLUGIN), ExceptionUtils.getExceptionStackTraceMessage(ex));
                    setErrorLog(errMsgObj.toString());
                }
                if (isIgnore) {
                    if (errMsgObj != null) {
                        zipEntryDeployInfo.addWarnMsg(errMsgObj.toString());
                    } else {
                        setInfoLog(String.format("/*DeployUtil*/ deploy file:%s ,isIgnore=true,errMsg is null", zipEntryFileName));
                    }
                }
                patchDeployInfo.addSubDeployResultInfo(zipEntryDeployInfo);
                updateParentDeployResult(patchDeployInfo, zipEntryDeployInfo);
                // A failed top-level file ends the patch read after its row has been attached.
                if (!isReadFileSuccess) {
                    if (errMsgObj != null) {
                        zipEntryDeployInfo.addErrorMsg(errMsgObj.toString());
                    } else {
                        setInfoLog(String.format("/*DeployUtil*/ faild to read file %s,but errMsg is null", zipEntryFileName));
                    }
                    return patchDeployInfo;
                }
            }
            setInfoLog(String.format(ResManager.loadKDString("共读取到补丁包%1$s中dm目录下含有%2$s个元数据补丁包", "DeployUtil_16", BOS_DEVPORTAL_PLUGIN), patchName, dmZipSet.size()));
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("补丁包读取失败，详情如下：%s", "DeployUtil_3", BOS_DEVPORTAL_PLUGIN), ExceptionUtils.getExceptionStackTraceMessage(e));
            setErrorLog(errMsg);
            patchDeployInfo.addErrorMsg(errMsg);
        }
        return patchDeployInfo;
    }

    /**
     * 读取补丁文件内容,并按文件类型缓存
     *
     * @param fileName
     * @throws IOException
     */
    private static Map<String, Object> getMetadataContent(String dmZipFileFullName, String fileName, ZipInputStream zipInputStream, TempRecord tempRecord) throws IOException {
        // "success" and "ignore" are always present, because callers parse them with
        // Boolean.parseBoolean(toString()). "message" is set only on failure or for unsupported
        // files.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);
        resultMap.put("ignore", false);

        // 根据不同的元数据种类,将解释结果缓存到不同的 Map 中
        String fileContent = AppPackageUtil.readFileContent(zipInputStream);
        // Blank content fails the file before anything is stored and before its key is registered
        // in deployFileMap.
        if (StringUtils.isBlank(fileContent)) {
            resultMap.put("success", false);
            resultMap.put("message", String.format(ResManager.loadKDString("补丁读取失败，文件“%s”内容为空。", "DeployUtil_4", BOS_DEVPORTAL_PLUGIN), fileName));
            return resultMap;
        }

        // The key is registered before classification, so every non-blank file, supported or not,
        // appears in deployFileMap.
        String fileFullName = updateDeployFileMap(dmZipFileFullName, fileName, tempRecord);
        // The suffix checks mostly omit the dot and run in this order, with the first match
        // winning. A name ending in appx lands here, and one ending in crx goes to the rule
        // branch. Only .app files, not .appx, are checked against the target cloud's industry, and
        // a mismatch sets success to false with the mismatch message.
        if (fileName.endsWith("app") || fileName.endsWith("appx")) { //应用元数据
            tempRecord.appInfo.put(fileFullName, fileContent);
            if (fileName.endsWith("app")) {
                Map<String, Object> retMap = validateAppIndustry(fileContent, tempRecord);
                resultMap.put("success", retMap.get("isequal"));
                if (!Boolean.parseBoolean(retMap.get("isequal").toString())) {
                    resultMap.put("message", retMap.get("message"));
                }
            }
        } else if (fileName.endsWith("cld") || fileName.endsWith("cldx")) { // 业务云
            tempRecord.cloudInfo.put(fileFullName, fileContent);
        } else if (fileName.endsWith("dym") || fileName.endsWith("dymx")) { // 页面元数据
            tempRecord.pageInfo.put(fileFullName, fileContent);
            // For .dym pages the owning biz app id is recorded for install's existence check;
            // .dymx pages are stored without one.
            if (fileName.endsWith("dym")) {
                DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(fileContent, null);
                String bizAppId = deployNew.getBizappId();
                tempRecord.sourceAppIds.put(fileFullName, Collections.singletonList(bizAppId));
            }
        } else if (fileName.endsWith("ks") || fileName.endsWith(".ts")) {
            //脚本插件
            tempRecord.scriptInfo.put(fileFullName, fileContent);
            // Script files are parsed to collect the bizappid of every script they hold, so one
            // file can require several apps.
            DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployScript deployNew = (DeployScript) serializer.deserializeFromString(fileContent, null);
            List<DynamicObject> designDatas = deployNew.getScripts();
            List<String> appIdList = new ArrayList<>(designDatas.size());
            for (DynamicObject dyn : designDatas) {
                String bizAppId = dyn.getString("bizappid");
                appIdList.add(bizAppId);
            }
            tempRecord.sourceAppIds.put(fileFullName, appIdList);
        } else if (fileName.endsWith("process")) {
            tempRecord.wfInfo.put(fileFullName, fileContent);
        } else if (fileName.endsWith("cr") || fileName.endsWith("crx") || fileName.endsWith("wb") || fileName.endsWith("wbx")) {
            // 单据转换&反写规则
            tempRecord.botpInfo.put(fileFullName, fileContent);
            // For .cr and .wb rules only the first design meta's bizappid is recorded; .crx and
            // .wbx files are stored without an app check. The cast follows the suffix: .cr expects
            // DesignConvertRuleMeta and .wb expects DesignWriteBackRuleMeta.
            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(fileContent, null);
            if (fileName.endsWith("cr")) {
                DesignConvertRuleMeta designConvertRuleMeta = (DesignConvertRuleMeta) deployNew.getDesignMetas().get(0);
                String bizAppId = designConvertRuleMeta.getBizappId();
                tempRecord.sourceAppIds.put(fileFullName, Collections.singletonList(bizAppId));
            } else if (fileName.endsWith("wb")) {
                DesignWriteBackRuleMeta designWriteBackRuleMeta = (DesignWriteBackRuleMeta) deployNew.getDesignMetas().get(0);
                String bizAppId = designWriteBackRuleMeta.getBizappId();
                tempRecord.sourceAppIds.put(fileFullName, Collections.singletonList(bizAppId));
            }
        } else if (fileName.contains(DBSCHEMA) && fileName.endsWith("sql")) { //数据库修改sql
            if (!isIgnoreSql()) {
                tempRecord.dbschemaSqlInfo.put(fileFullName, fileContent);
            }
        } else if (fileName.contains(PREINSDATA) && fileName.endsWith("sql")) {
            if (!isIgnoreSql()) {
                tempRecord.preinsdataSqlInfo.put(fileFullName, fileContent);
            }
        } else if (fileName.endsWith(".xml") && !fileName.contains("t_bas_cardconfig") && !fileName.equals("appInfo.xml")) {
            if (fileName.endsWith("datamodel.xml")) {
                tempRecord.dataModelXmlInfo.put(fileFullName, fileContent);
            } else {
                tempRecord.appXMLInfo.put(fileFullName, fileContent);
            }
            resultMap.put("ignore", true);
        } else if (fileName.contains("t_bas_cardconfig") && fileName.endsWith(".xml")) {
            tempRecord.portalSchemaInfo.put(fileFullName, fileContent);
        } else if (fileName.endsWith("schdata")) {
            // 后台调度
            tempRecord.scheduleInfo.put(fileFullName, fileContent);
        } else {
            // An unsupported file is ignored, with a message naming the text after its last dot.
            // Example: "readme.md" gives "md". A name with no dot gives lastIndexOf -1, so the
            // whole name is shown.
            resultMap.put("ignore", true);
            resultMap.put("message", String.format(ResManager.loadKDString("后缀类型为“%s”的文件不支持在开发平台导入。", "DeployUtil_5", BOS_DEVPORTAL_PLUGIN), fileName.substring(fileName.lastIndexOf(".") + 1)));
        }
        setInfoLog(String.format(ResManager.loadKDString(
                "读取到文件%1$s的内容, 长度: %2$s", "DeployUtil_17", BOS_DEVPORTAL_PLUGIN),
                fileFullName, fileContent.length()));
        return resultMap;
    }

    private static String updateDeployFileMap(String dmZipFileFullName, String deployFileName, TempRecord tempRecord) {
        String fullFileName = deployFileName;
        if (StringUtils.isNotBlank(dmZipFileFullName)) {
            fullFileName = String.format("%1$s@%2$s", dmZipFileFullName, deployFileName);
            addValue(tempRecord.deployFileMap, dmZipFileFullName, fullFileName);
        }
        return fullFileName;
    }

    /**
     * Adds to the existing set or creates one. An existing empty set is replaced by a new one,
     * with the same effect.
     */
    private static void addValue(Map<String, Set<String>> map, String key, String newVal) {
        Set<String> oldValSet = map.get(key);
        if (oldValSet == null || oldValSet.isEmpty()) {
            oldValSet = new HashSet<>();
        }
        oldValSet.add(newVal);
        map.put(key, oldValSet);
    }

    /**
     * 校验应用的行业与云的行业是否一致
     *
     * @param content
     * @param tempRecord
     * @return
     */
    private static Map<String, Object> validateAppIndustry(String content, TempRecord tempRecord) {
        // The check passes unless both industries are non-zero and differ, and it is skipped when
        // the app has no industry id or no default cloud is set. Example: app industry 3 with
        // cloud industry 0 passes, while 3 with 5 fails. Only the first design meta of the app
        // file is examined.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("isequal", true);
        DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        DeployAppMetadata deployNew = (DeployAppMetadata) serializer.deserializeFromString(content, null);
        DesignAppMeta designAppMeta = (DesignAppMeta) deployNew.getDesignMetas().get(0);
        if (designAppMeta.getIndustryId() != null && StringUtils.isNotEmpty(tempRecord.defaultCldId)) {
            long bizAppIndustry = designAppMeta.getIndustryId();
            // Reads the industry of tempRecord.defaultCldId, the cloud id given to install.
            long cloudIndustry =
                    BusinessDataServiceHelper.loadSingleFromCache(tempRecord.defaultCldId,
                            "bos_devportal_bizcloud", "industry")
                            .getLong("industry_id");

            if (cloudIndustry != 0 && bizAppIndustry != 0 && bizAppIndustry != cloudIndustry) {
                resultMap.put("isequal", false);
                resultMap.put("message", ResManager.loadKDString("当前应用的行业与云的行业不一致。", "DeployUtil_6", BOS_DEVPORTAL_PLUGIN));
            }
        }
        return resultMap;
    }

    /**
     * 是否忽略sql执行
     *
     * @return
     */
    private static boolean isIgnoreSql() {
        //是否忽略sql执行
        Map<String, Object> map = ParameterReader.loadPublicParameterFromCache();
        // Returns true only when ignoresql is present and true; an absent parameter means SQL is
        // kept.
        return map.get("ignoresql") != null && ((Boolean) map.get("ignoresql"));
    }

    /**
     * 更新父节点部署结果
     *
     * @param parentResult
     * @param isSubSuccess
     */
    private static void updateParentDeployResult(DeployResultInfo parentResult, boolean isSubSuccess) {
        // Folds a child's outcome into its parent without ever improving it. A SUCCESS parent
        // takes the child's result, a WARN parent changes only when the child failed, and any
        // other parent result stays. Example: a WARN parent with a SUCCESS child stays WARN, and a
        // SUCCESS parent with a FAIL child becomes FAIL.
        String subResult = isSubSuccess ? DeployResultEnum.SUCCESS.getCode() : DeployResultEnum.FAIL.getCode();
        if (StringUtils.equalsIgnoreCase(parentResult.getResult(), DeployResultEnum.SUCCESS.getCode())) {
            parentResult.setResult(subResult);
        } else if (StringUtils.equalsIgnoreCase(parentResult.getResult(), DeployResultEnum.WARN.getCode())) {
            //子节点失败，父节点失败结果
            if (StringUtils.equalsIgnoreCase(subResult, DeployResultEnum.FAIL.getCode())) {
                parentResult.setResult(subResult);
            }
        }
    }

    /**
     * 更新父节点部署结果
     *
     * @param parentResultInfo
     * @param subResultInfo
     */
    private static void updateParentDeployResult(DeployResultInfo parentResultInfo, DeployResultInfo subResultInfo) {
        // Applies the same rule using the child's actual result, so a WARN child also downgrades a
        // SUCCESS parent. A null on either side is ignored, which lets callers pass lookups that
        // may have returned null.
        if (parentResultInfo == null || subResultInfo == null) {
            return;
        }

        String subResult = subResultInfo.getResult();
        if (StringUtils.equalsIgnoreCase(parentResultInfo.getResult(), DeployResultEnum.SUCCESS.getCode())) {
            parentResultInfo.setResult(subResult);
        } else if (StringUtils.equalsIgnoreCase(parentResultInfo.getResult(), DeployResultEnum.WARN.getCode())) {
            //子节点失败，父节点失败结果
            if (StringUtils.equalsIgnoreCase(subResult, DeployResultEnum.FAIL.getCode())) {
                parentResultInfo.setResult(subResult);
            }
        }
    }

    /**
     * 部署sql文件
     *
     * @param fileType
     */
    private static void deploySqlFile(String fileType, List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
        // Runs SQL of one type, dbschema or preinsdata, in the order the package describes: patch
        // → dm zip → datamodel.xml → app xml → SQL list. A stored SQL file that no app xml lists
        // is never run by this method.
        for (String patchName : tempRecord.patchNameSet) {
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, patchName);
            // A missing row is logged by getDeployResultInfo and ends the whole phase, not just
            // this patch; the same holds for the other null returns in this method.
            if (patchDeployInfo == null) {
                return;
            }

            try {
                List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
                Set<String> dmZipSet = tempRecord.dmZipFileMap.get(patchName);
                setInfoLog(String.format(ResManager.loadKDString("补丁文件%1$s中读取到%2$s个元数据补丁包(dm目录下的压缩包)", "DeployUtil_18", BOS_DEVPORTAL_PLUGIN), patchName, dmZipSet.size()));

                for (String dmZipName : dmZipSet) {
                    DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, dmZipName.substring(dmZipName.lastIndexOf("@") + 1));
                    if (dmZipDeployInfo == null) {
                        return;
                    }

                    //取**-dm.zip压缩包下的entry部署信息
                    List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
                    Set<String> deployFileSet = tempRecord.deployFileMap.get(dmZipName);

                    for (String deployFileFullName : deployFileSet) {
                        if (!deployFileFullName.endsWith("datamodel.xml")) {
                            continue;
                        }

                        String datamodelXmlContent = tempRecord.dataModelXmlInfo.get(deployFileFullName);
                        setInfoLog(String.format(ResManager.loadKDString("读取到文件%1$s的大小为: %2$s", "DeployUtil_19", BOS_DEVPORTAL_PLUGIN), deployFileFullName, datamodelXmlContent.length()));

                        // Each datamodel.xml yields app xml paths carrying "appxmlpath",
                        // "version", "appname" and "pkname". The last three go straight to
                        // AppPackageUtil.deploySqlFile.
                        List<Map<String, String>> appXmlPathList = AppPackageUtil.getAppXmlPathByDataModelXml(datamodelXmlContent);
                        for (Map<String, String> appXmlPathMap : appXmlPathList) {
                            String appXmlPath = appXmlPathMap.get("appxmlpath");
                            String appXmlFullPath = String.format("%1$s@%2$s", dmZipName, appXmlPath);
                            appXmlFullPath = appXmlFullPath.replace(File.separator, "/");
                            String appXmlContent = tempRecord.appXMLInfo.get(appXmlFullPath);
                            // An app xml that is absent from the package or empty is skipped,
                            // together with all SQL it would list.
                            if (StringUtils.isBlank(appXmlContent)) { //如果appXml为空，则跳过
                                continue;
                            }
                            setInfoLog(String.format(ResManager.loadKDString("读取到文件%1$s的大小为: %2$s", "DeployUtil_19", BOS_DEVPORTAL_PLUGIN), appXmlFullPath, appXmlContent.length()));

                            String version = appXmlPathMap.get("version");
                            String appNum = appXmlPathMap.get("appname");
                            String pkname = appXmlPathMap.get("pkname");

                            List<Map<String, String>> sqlFileList = AppPackageUtil.paraseAppXml(appXmlContent);
                            for (Map<String, String> sqlFileMap : sqlFileList) {
                                // Restores seq after a failed file, as described on
                                // TempRecord.seq. It runs for every listed SQL file, whether or
                                // not the file matches this phase's type.
                                tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;

                                String sqlFileRelativePath = sqlFileMap.get("sqlfilepath");
                                String sqlFileName = null;
                                // Only files whose relative path contains this phase's type run
                                // here, and sqlFileName is the part after "<type>/". Example:
                                // "dbschema/t_a.sql" with type dbschema (8 chars) gives
                                // substring(9) = "t_a.sql".
                                if (sqlFileRelativePath.contains(fileType)) {
                                    sqlFileName = sqlFileRelativePath.substring(fileType.length() + 1);
                                } else {
                                    continue;
                                }

                                String type = sqlFileMap.get("type");
                                String separator = sqlFileMap.get("separator");
                                String dbKey = sqlFileMap.get("dbkey");
                                String errorLevel = sqlFileMap.get("errorlevel");
                                String plugin = sqlFileMap.get("plugin");

                                String funcAppPath = appXmlPath.substring(0, appXmlPath.lastIndexOf("/"));
                                String sqlFilePath = String.format("%1$s%2$s%3$s", funcAppPath, File.separator, sqlFileRelativePath);
                                sqlFilePath = sqlFilePath.replace(File.separator, "/");
                                String sqlFileFullPath = String.format("%1$s@%2$s", dmZipName, sqlFilePath);
                                sqlFileFullPath = sqlFileFullPath.replace(File.separator, "/");
                                String sqlFileContent = "";
                                if (StringUtils.equalsIgnoreCase(DBSCHEMA, fileType)) {
                                    sqlFileContent = tempRecord.dbschemaSqlInfo.get(sqlFileFullPath);
                                } else if (StringUtils.equalsIgnoreCase(PREINSDATA, fileType)) {
                                    sqlFileContent = tempRecord.preinsdataSqlInfo.get(sqlFileFullPath);
                                }

                                setInfoLog(String.format(ResManager.loadKDString("读取到文件%1$s的大小为: %2$s", "DeployUtil_19", BOS_DEVPORTAL_PLUGIN), sqlFileFullPath, sqlFileContent.length()));

                                // The result row is the nested entry whose name equals the SQL
                                // path; if it is missing, the phase ends.
                                DeployResultInfo deployResult = getDeployResultInfo(dmEntryDeployInfoList, sqlFilePath);
                                if (deployResult == null) {
                                    return;
                                }
                                try {
                                    Map<String, Object> returnMap = AppPackageUtil.deploySqlFile(sqlFileContent, sqlFileName, type, separator, dbKey, errorLevel, plugin, pkname, appNum, version);
                                    // On success, a result with neither errorinfo nor checkinfo
                                    // marks the row SUCCESS. A checkinfo containing the localized
                                    // "already executed" text becomes a warning, other checkinfo
                                    // an info line, and errorinfo alone leaves the row's result
                                    // unchanged. On failure the whole returned map is serialized
                                    // into the error message.
                                    if (Boolean.parseBoolean(returnMap.get("success").toString())) {
                                        String errorInfo = (String) returnMap.get("errorinfo");
                                        String checkInfo = (String) returnMap.get("checkinfo");
                                        if (StringUtils.isBlank(errorInfo) && StringUtils.isBlank(checkInfo)) {
                                            deployResult.setResult(DeployResultEnum.SUCCESS.getCode());
                                        } else if (StringUtils.isNotBlank(checkInfo)) {
                                            String info = ResManager.loadKDString("已被执行过", "DeployUtil_7", BOS_DEVPORTAL_PLUGIN);
                                            if (checkInfo.contains(info)) {
                                                deployResult.addWarnMsg(returnMap.get("checkinfo").toString());
                                            } else {
                                                deployResult.addInfo(returnMap.get("checkinfo").toString());
                                            }
                                        }
                                    } else {
                                        tempRecord.seq -= 10000;
                                        String resString = JSON.toJSONString(returnMap);
                                        deployResult.addErrorMsg(resString);
                                    }
                                } catch (Exception e) {
                                    String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                                    setErrorLog(errMsg);
                                    tempRecord.seq -= 10000;
                                    deployResult.addErrorMsg(errMsg);
                                }
                                // Every SQL file gets a seq stamp and is folded into its dm zip.
                                // Once all datamodel files are done, the dm zip is folded into the
                                // patch.
                                deployResult.setSeq(tempRecord.seq++);
                                updateParentDeployResult(dmZipDeployInfo, deployResult);
                            }
                        }
                    }
                    updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                }
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                patchDeployInfo.addErrorMsg(errMsg);
                setErrorLog(errMsg);
            }
        }
    }

    /**
     * 获取部署结果信息
     *
     * @param resultList
     * @param fileName
     * @return
     */
    private static DeployResultInfo getDeployResultInfo(List<DeployResultInfo> resultList, String fileName) {
        // Does a case-insensitive linear search by file name and returns the first match. A miss
        // is logged as an error and returns null, which many callers answer by ending their whole
        // phase.
        DeployResultInfo deployResultInfo = null;
        for (DeployResultInfo result : resultList) {
            if (StringUtils.equalsIgnoreCase(result.getFileName(), fileName)) {
                deployResultInfo = result;
                break;
            }
        }
        if (deployResultInfo == null) {
            String errMsg = String.format(ResManager.loadKDString("系统处理%s的返回结果时出现错误。", "DeployUtil_8", BOS_DEVPORTAL_PLUGIN), fileName);
            setErrorLog(errMsg);
        }
        return deployResultInfo;
    }

    /**
     * 部署应用工作台
     *
     * @param deployResultList
     * @param tempRecord
     */
    private static void deployPortalSchema(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
        // One writer is reused for every card-config file, and each file's text is fed to
        // insertPreInsData as UTF-8 bytes.
        PreInsDataScriptWriter preInsDataScriptWriter = new PreInsDataScriptWriter();
        for (Map.Entry<String, String> entry : tempRecord.portalSchemaInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;

            String fullPortalSchemaName = entry.getKey();
            setInfoLog(String.format(ResManager.loadKDString("开始部署应用工作台/首页方案 %s", "DeployUtil_20", BOS_DEVPORTAL_PLUGIN), fullPortalSchemaName));

            String[] fileNameArr = fullPortalSchemaName.split("@");
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (patchDeployInfo == null) {
                return;
            }
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();

            DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            if (dmZipDeployInfo == null) {
                return;
            }
            String fileName = "";
            // With two parts the entry itself is the file's own row under the patch.
            if (fileNameArr.length < 3) {
                fileName = fileNameArr[1].substring(fileNameArr[1].lastIndexOf("/") + 1);
            } else {
                fileName = fileNameArr[2];
            }
            List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo portalSchemaDeployResult = fileNameArr.length < 3 ? dmZipDeployInfo : getDeployResultInfo(dmEntryDeployInfoList, fileName);
            if (portalSchemaDeployResult == null) {
                return;
            }

            String portalSchemaContent = entry.getValue();
            InputStream portalSchemaStream = new ByteArrayInputStream(portalSchemaContent.getBytes(StandardCharsets.UTF_8));
            // Only JAXBException is caught here; other exceptions from insertPreInsData leave this
            // method and install.
            try {
                preInsDataScriptWriter.insertPreInsData(portalSchemaStream);
                setInfoLog(String.format(ResManager.loadKDString("应用工作台/首页方案 %s 部署成功", "DeployUtil_21", BOS_DEVPORTAL_PLUGIN), fullPortalSchemaName));

            } catch (JAXBException e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                portalSchemaDeployResult.addErrorMsg(errMsg);
                tempRecord.seq -= 10000;
                updateParentDeployResult(dmZipDeployInfo, portalSchemaDeployResult);
                updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                setErrorLog(errMsg);
            }
            portalSchemaDeployResult.setSeq(tempRecord.seq++);
        }
    }

    /**
     * 部署业务云
     *
     * @param deployResultList
     * @param tempRecord
     */
    private static void deployCloudMeta(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
        // Each .cld or .cldx file is deployed through MetadataDao.deployCloud. Clouds run after
        // portal schemas and before apps.
        for (Map.Entry<String, String> entry : tempRecord.cloudInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;

            String fullCloudName = entry.getKey();
            setInfoLog(String.format(ResManager.loadKDString("开始部署业务云 %s", "DeployUtil_22", BOS_DEVPORTAL_PLUGIN), fullCloudName));

            String[] fileNameArr = fullCloudName.split("@");
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (patchDeployInfo == null) {
                return;
            }
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();

            DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            if (dmZipDeployInfo == null) {
                return;
            }
            List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
            if (dmEntryDeployInfoList == null) {
                return;
            }

            // A file at the patch's top level (patch@file) is its own row under the patch.
            DeployResultInfo cldDeployResult = fileNameArr.length == 2 ? dmZipDeployInfo : getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
            if (cldDeployResult == null) {
                return;
            }
            String cloudContent = entry.getValue();

            try {
                MetadataDao.deployCloud(cloudContent);
                setInfoLog(String.format(ResManager.loadKDString("业务云 %s 部署成功", "DeployUtil_23", BOS_DEVPORTAL_PLUGIN), fullCloudName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                cldDeployResult.addErrorMsg(errMsg);
                tempRecord.seq -= 10000;
                updateParentDeployResult(dmZipDeployInfo, cldDeployResult);
                updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                setErrorLog(errMsg);
            }
            cldDeployResult.setSeq(tempRecord.seq++);
        }
    }

    /**
     * Deploys app metadata per patch and dm zip, locating each app through datamodel.xml, and then
     * checks referenced apps. refAppIdMap gathers app full name → referenced app id for that final
     * check.
     */
    private static void deployAppMeta(List<DeployResultInfo> deployResultList, long logId, TempRecord tempRecord) {
        Map<String, String> refAppIdMap = new HashMap<>();
        for (String patchName : tempRecord.patchNameSet) {
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, patchName);
            if (patchDeployInfo == null) {
                return;
            }

            try {
                List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
                Set<String> dmZipSet = tempRecord.dmZipFileMap.get(patchName);
                Set<String> dmZipDeploySet = new HashSet<>();
                // With no ids from appInfo.xml, every dm zip of the patch is deployed. Otherwise
                // only zips matching an id are deployed, and for each id only the first matching
                // zip in set order; a zip named with no listed id is skipped.
                if (tempRecord.dmZipDeploySequenceSet.isEmpty()) {
                    dmZipDeploySet.addAll(dmZipSet);
                } else {
                    for (String dmZipSeq : tempRecord.dmZipDeploySequenceSet) {
                        for (String dmZipName : dmZipSet) {
                            if (dmZipName.endsWith(String.format("%s-dm.zip", dmZipSeq))) {
                                dmZipDeploySet.add(dmZipName);
                                break;
                            }
                        }
                    }
                }
                for (String dmZipName : dmZipDeploySet) {
                    DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, dmZipName.substring(dmZipName.lastIndexOf("@") + 1));
                    if (dmZipDeployInfo == null) {
                        return;
                    }

                    List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
                    Set<String> deployFileSet = tempRecord.deployFileMap.get(dmZipName);

                    for (String deployFileFullName : deployFileSet) {
                        if (!deployFileFullName.endsWith("datamodel.xml")) {
                            continue;
                        }
                        String datamodelXmlContent = tempRecord.dataModelXmlInfo.get(deployFileFullName);
                        setInfoLog(String.format(ResManager.loadKDString("读取到datamodel.xml文件: %1$s, 大小为: %2$s", "DeployUtil_24", BOS_DEVPORTAL_PLUGIN), deployFileFullName, datamodelXmlContent.length()));

                        List<Map<String, String>> appXmlPathList = AppPackageUtil.getAppXmlPathByDataModelXml(datamodelXmlContent);
                        for (Map<String, String> appXmlPathMap : appXmlPathList) {
                            String appXmlFilePath = appXmlPathMap.get("appxmlpath");
                            String funcAppPath = appXmlFilePath.substring(0, appXmlFilePath.lastIndexOf("/"));
                            String appFileName = appXmlFilePath.substring(appXmlFilePath.lastIndexOf("/") + 1).replace(".xml", "");
                            String appFilePath = String.format("%1$s%2$s%3$s%4$s%5$s", funcAppPath, File.separatorChar, METADATA, File.separatorChar, appFileName);
                            String appFileFullPath = String.format("%1$s@%2$s", dmZipName, appFilePath);
                            appFileFullPath = appFileFullPath.replace(File.separator, "/");

                            for (Map.Entry<String, String> entry : tempRecord.appInfo.entrySet()) {
                                // Every stored app entry is scanned for each app path, and the seq
                                // restore runs for each scanned entry.
                                tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;

                                String appFullName = entry.getKey();
                                if (!appFullName.contains(appFileFullPath)) {
                                    continue;
                                }
                                setInfoLog(String.format(ResManager.loadKDString("开始部署业务应用 %s", "DeployUtil_25", BOS_DEVPORTAL_PLUGIN), appFullName));

                                boolean appMetaError = false;
                                DeployResultInfo appDeployResult = getDeployResultInfo(dmEntryDeployInfoList, appFullName.split("@")[2]);
                                if (appDeployResult == null) {
                                    return;
                                }
                                try {
                                    String appContent = entry.getValue();
                                    setInfoLog(String.format(ResManager.loadKDString("读取到文件%1$s的大小为: %2$s", "DeployUtil_19", BOS_DEVPORTAL_PLUGIN), appFileFullPath, appContent.length()));

                                    String logAppId = "";
                                    // Only .app files are parsed. They supply the app id for the
                                    // log and the rebuild, a referenced app id, and ISV data;
                                    // .appx files are deployed and nothing more.
                                    if (appFullName.endsWith(".app")) {
                                        DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
                                        serializer.setColloctionIgnorePKValue(true);
                                        DeployAppMetadata deployNew = (DeployAppMetadata) serializer.deserializeFromString(appContent, null);

                                        DesignAppMeta designAppMeta = (DesignAppMeta) deployNew.getDesignMetas().get(0);
                                        String bizAppId = deployNew.getId();
                                        logAppId = deployNew.getId();

                                        String designCloudId = designAppMeta.getBizCloudID();
                                        String refAppId = designAppMeta.getRefAppId();
                                        if (StringUtils.isNotBlank(refAppId)) {
                                            refAppIdMap.put(appFullName, refAppId);
                                        }

                                        // 需要重建的业务应用
                                        tempRecord.rebuildAppInfos.put(appFullName, bizAppId);

                                        // When the app's ISV differs from the current ISV and the
                                        // app's own design cloud exists here, that cloud becomes
                                        // defaultCldId. It then applies to this deployment and to
                                        // every later app in the run.
                                        if (designAppMeta.getIsv() != null) {
                                            String exportAppIsv = designAppMeta.getIsv();
                                            String importCountIsv = ISVService.getISVInfo().getId();
                                            boolean cloudExist = QueryServiceHelper.exists("bos_devportal_bizcloud", designCloudId);
                                            if (cloudExist && !exportAppIsv.equals(importCountIsv)) {
                                                tempRecord.defaultCldId = designCloudId;
                                            }
                                        }
                                    }
                                    AppMetaServiceHelper.deployAppMetadata(appContent, tempRecord.defaultCldId);
                                    if (StringUtils.isNotBlank(logAppId)) {
                                        writeAppLog(logAppId, logId);
                                    }
                                    setInfoLog(String.format(ResManager.loadKDString("业务云 %s 部署成功", "DeployUtil_26", BOS_DEVPORTAL_PLUGIN), appFullName));

                                } catch (Exception e) {
                                    String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                                    appDeployResult.addErrorMsg(errMsg);
                                    appMetaError = true;
                                    tempRecord.seq -= 10000;
                                    updateParentDeployResult(dmZipDeployInfo, appDeployResult);
                                    setErrorLog(errMsg);
                                }
                                appDeployResult.setSeq(tempRecord.seq++);
                                // A failed app ends the whole app phase at once, skipping the
                                // remaining apps, this zip's fold into the patch, and the
                                // referenced-app check.
                                if (appMetaError) {
                                    return;
                                }
                            }
                        }
                    }
                    updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                }
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                patchDeployInfo.addErrorMsg(errMsg);
                setErrorLog(errMsg);
            }
        }

        // After deployment, each referenced app id that still does not exist adds a warning, not
        // an error, to the referencing app's row.
        for (Map.Entry<String, String> entry : refAppIdMap.entrySet()) {
            String appFullName = entry.getKey();
            String refAppId = entry.getValue();
            if (StringUtils.isNotBlank(refAppId)) {
                boolean isRefAppExist = QueryServiceHelper.exists("bos_devportal_bizapp", refAppId);
                if (!isRefAppExist) {
                    String warnMsg = String.format(ResManager.loadKDString("关联应用%1$s不存在。", "DeployUtil_9", BOS_DEVPORTAL_PLUGIN), refAppId);
                    logger.warn(warnMsg);

                    String[] fileNameArr = appFullName.split("@");
                    DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
                    if (patchDeployInfo == null) {
                        return;
                    }
                    List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();

                    DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
                    if (dmZipDeployInfo == null) {
                        return;
                    }
                    List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();

                    DeployResultInfo appDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
                    if (appDeployResult == null) {
                        return;
                    }
                    appDeployResult.addWarnMsg(warnMsg);
                }
            }
        }
    }

    /**
     * 部署页面元数据
     *
     * @param designFormIds
     * @param deployResultList
     * @param logId
     * @param tempRecord
     */
    private static void deployPageMeta(List<String> designFormIds, List<String> rebuildformIdList, List<DeployResultInfo> deployResultList, long logId, TempRecord tempRecord) {
        // Pages are deployed one per stored file. Two key parts mean the row is the top-level
        // entry; three mean the nested entry under its dm zip.
        for (Map.Entry<String, String> entry : tempRecord.pageInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;

            String pageFullName = entry.getKey();
            setInfoLog(String.format(ResManager.loadKDString("开始部署页面元数据 %s", "DeployUtil_27", BOS_DEVPORTAL_PLUGIN), pageFullName));

            String[] fileNameArr = pageFullName.split("@");
            int fileNameCnt = fileNameArr.length;
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (patchDeployInfo == null) {
                return;
            }
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();

            DeployResultInfo dmZipDeployInfo = null;
            DeployResultInfo pageDeployResult = null;

            if (fileNameCnt == 2) {
                pageDeployResult = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            } else if (fileNameCnt == 3) {
                dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
                if (dmZipDeployInfo == null) {
                    return;
                }
                List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
                // A dm zip with no children ends the whole page phase.
                if (CollectionUtils.isEmpty(dmEntryDeployInfoList))
                    return;
                pageDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
            }
            String pageContent = entry.getValue();
            try {
                // deployMetadata handles both .dym and .dymx, but only .dym is re-parsed
                // afterwards to feed the rebuild lists, the relation refresh and the metadata log.
                // The parse runs after deployment, so a parse failure counts as this page's
                // failure even though its metadata is already deployed.
                MetadataDao.deployMetadata(pageContent, null, null);
                if (pageFullName.endsWith(".dym")) {
                    DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                    serializer.setColloctionIgnorePKValue(true);
                    DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(pageContent, null);
                    String masterId = deployNew.getMasterId();
                    String formId = deployNew.getId();
                    // The design id is always recorded; the rebuild list gets the master id when
                    // one is set.
                    designFormIds.add(formId);
                    if (StringUtils.isNotBlank(masterId)) {
                        rebuildformIdList.add(masterId);
                    } else {
                        rebuildformIdList.add(formId);
                    }

                    // A page with no master id is rebuilt by its own id.
                    tempRecord.rebuildPageInfos.put(pageFullName, StringUtils.isNotBlank(masterId) ? masterId : formId);
                    writeLog(formId, null, pageContent, logId);
                }
                setInfoLog(String.format(ResManager.loadKDString("页面 %s 部署成功", "DeployUtil_28", BOS_DEVPORTAL_PLUGIN), pageFullName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                // A page whose row lookup missed still shifts seq on failure, but there is no row
                // to stamp.
                if (null != pageDeployResult)
                    pageDeployResult.addErrorMsg(errMsg);
                tempRecord.seq -= 10000;
                if (fileNameCnt == 2) {
                    updateParentDeployResult(patchDeployInfo, pageDeployResult);
                } else if (fileNameCnt == 3) {
                    updateParentDeployResult(dmZipDeployInfo, pageDeployResult);
                    updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                }
                setErrorLog(errMsg);
            }
            if (null != pageDeployResult)
                pageDeployResult.setSeq(tempRecord.seq++);
        }
    }

    /**
     * Failures are logged and swallowed, so logging never fails a page deployment. A blank form id
     * writes nothing.
     */
    private static void writeLog(String formId, String formNumber, String content, long logId) {
        try {
            if (StringUtils.isBlank(formId)) {
                setInfoLog(ResManager.loadKDString("从应用导入元数据ID为空，退出.", "DeployUtil_29", BOS_DEVPORTAL_PLUGIN));
                return;
            }
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);

            logService.addMetaLog(formId, formNumber, content, MetaLogType.AppImport.getValue(), logId, MetaType.Form.getValue());
        } catch (Exception e) {
            setErrorLog(String.format(ResManager.loadKDString("保存元数据日志失败，err：%s", "DeployUtil_30", BOS_DEVPORTAL_PLUGIN), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }

    /**
     * Failures are swallowed, and only their message is logged, at info level.
     */
    private static void writeAppLog(String appId, long logId) {
        try {
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.addAppMetaLog(appId, MetaLogType.AppImport.getValue(), logId, MetaType.App.getValue());
        } catch (Exception e) {
            setInfoLog(e.getMessage());
        }
    }

    /**
     * 页面及应用运行时元数据重建
     *
     * @param formIdList
     */
    private static void rebuildMetaData(List<String> formIdList, List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
        // Sub runtime metadata of every collected page id is cleared in one call before any page
        // is rebuilt.
        MetadataDao.clearSubRuntimeMeta(formIdList);
        for (Map.Entry<String, String> entry : tempRecord.rebuildPageInfos.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;

            String rebuildPageFullName = entry.getKey();
            setInfoLog(String.format(ResManager.loadKDString("开始重建页面元数据: %s", "DeployUtil_31", BOS_DEVPORTAL_PLUGIN), rebuildPageFullName));

            String[] fileNameArr = rebuildPageFullName.split("@");
            int fileNameCnt = fileNameArr.length;
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (patchDeployInfo == null) {
                return;
            }

            DeployResultInfo dmZipDeployInfo = null;
            DeployResultInfo pageRebuildResult = null;
            if (fileNameCnt == 2) {
                pageRebuildResult = new DeployResultInfo(String.format("%s@rebuild", fileNameArr[1]));
                patchDeployInfo.addSubDeployResultInfo(pageRebuildResult);
            } else if (fileNameCnt == 3) {
                pageRebuildResult = new DeployResultInfo(String.format("%s@rebuild", fileNameArr[2]));

                List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
                dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
                dmZipDeployInfo.addSubDeployResultInfo(pageRebuildResult);
            } else {
                pageRebuildResult = new DeployResultInfo();
                dmZipDeployInfo = new DeployResultInfo();
            }
            String masterId = entry.getValue();
            try {
                // Rebuilds by the master id that deployPageMeta stored, or by the page's own id
                // when it had none.
                MetadataDao.rebuildRuntimeMetaById(masterId);
                setInfoLog(String.format(ResManager.loadKDString("页面 %s 重建元数据成功", "DeployUtil_32", BOS_DEVPORTAL_PLUGIN), rebuildPageFullName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                pageRebuildResult.addErrorMsg(errMsg);
                tempRecord.seq -= 10000;
                if (fileNameCnt == 2) {
                    updateParentDeployResult(patchDeployInfo, pageRebuildResult);
                } else if (fileNameCnt == 3) {
                    updateParentDeployResult(dmZipDeployInfo, pageRebuildResult);
                    updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                }
                setErrorLog(errMsg);
            }
            pageRebuildResult.setSeq(tempRecord.seq++);
        }

        // Apps are rebuilt after all pages, each by the id from its .app file, with its row added
        // under the dm zip.
        for (Map.Entry<String, String> entry : tempRecord.rebuildAppInfos.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;

            String rebuildAppFullName = entry.getKey();
            String rebuildAppId = entry.getValue();
            setInfoLog(String.format(ResManager.loadKDString("开始重建应用元数据: %s", "DeployUtil_33", BOS_DEVPORTAL_PLUGIN), rebuildAppFullName));

            String[] fileNameArr = rebuildAppFullName.split("@");
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (patchDeployInfo == null) {
                return;
            }

            DeployResultInfo appRebuildResult = new DeployResultInfo(String.format("%s@rebuild", fileNameArr[2]));

            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            if (dmZipDeployInfo == null) {
                return;
            }
            dmZipDeployInfo.addSubDeployResultInfo(appRebuildResult);

            try {
                MetadataDao.rebuildRuntimeAppMetaById(rebuildAppId);
                setInfoLog(String.format(ResManager.loadKDString("应用 %s 部署成功", "DeployUtil_34", BOS_DEVPORTAL_PLUGIN), rebuildAppFullName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                appRebuildResult.addErrorMsg(errMsg);
                tempRecord.seq -= 10000;
                updateParentDeployResult(dmZipDeployInfo, appRebuildResult);
                updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                setErrorLog(errMsg);
            }
            appRebuildResult.setSeq(tempRecord.seq++);
        }
    }

    /**
     * 脚本插件部署
     *
     * @param deployResultList
     */
    private static void deployScript(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
        // Each ks or .ts file is deployed through MetadataDao.deployScript. Rows are located the
        // same way as for clouds.
        for (Map.Entry<String, String> entry : tempRecord.scriptInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;

            String scriptName = entry.getKey();
            setInfoLog(String.format(ResManager.loadKDString("开始部署脚本插件 %s", "DeployUtil_35", BOS_DEVPORTAL_PLUGIN), scriptName));

            String[] fileNameArr = scriptName.split("@");
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (patchDeployInfo == null) {
                return;
            }
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();

            DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            if (dmZipDeployInfo == null) {
                return;
            }
            List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();

            // A file at the patch's top level (patch@file) is its own row under the patch.
            DeployResultInfo scriptDeployResult = fileNameArr.length == 2 ? dmZipDeployInfo : getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
            if (null == scriptDeployResult) {
                return;
            }
            String scriptContent = entry.getValue();
            try {
                MetadataDao.deployScript(scriptContent, null, null);
                setInfoLog(String.format(ResManager.loadKDString("脚本插件 %s 部署成功", "DeployUtil_36", BOS_DEVPORTAL_PLUGIN), scriptName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                scriptDeployResult.addErrorMsg(errMsg);
                tempRecord.seq -= 10000;
                updateParentDeployResult(dmZipDeployInfo, scriptDeployResult);
                updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                setErrorLog(errMsg);
            }
            scriptDeployResult.setSeq(tempRecord.seq++);
        }
    }

    /**
     * 工作流部署
     *
     * @param deployResultList
     */
    private static void deployWorkflow(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
        // Each .process file is deployed through WorkflowServiceHelper.deployModel.
        for (Map.Entry<String, String> entry : tempRecord.wfInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;

            String wfName = entry.getKey();
            setInfoLog(String.format(ResManager.loadKDString("开始部署工作流 %s", "DeployUtil_37", BOS_DEVPORTAL_PLUGIN), wfName));

            String[] fileNameArr = wfName.split("@");
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (null == patchDeployInfo) {
                return;
            }
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            if (null == dmZipDeployInfo) {
                return;
            }
            List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
            // A nested workflow needs a non-empty child list under its dm zip; otherwise the whole
            // phase ends.
            if (fileNameArr.length > 2 && CollectionUtils.isEmpty(dmEntryDeployInfoList)) {
                return;
            }

            // A file at the patch's top level (patch@file) is its own row under the patch.
            DeployResultInfo wfDeployResult = fileNameArr.length == 2 ? dmZipDeployInfo : getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
            if (null == wfDeployResult) {
                return;
            }

            String wfContent = entry.getValue();
            try {
                WorkflowServiceHelper.deployModel(wfContent);
                setInfoLog(String.format(ResManager.loadKDString("工作流 %s 部署成功", "DeployUtil_38", BOS_DEVPORTAL_PLUGIN), wfName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                wfDeployResult.addErrorMsg(errMsg);
                tempRecord.seq -= 10000;
                updateParentDeployResult(dmZipDeployInfo, wfDeployResult);
                updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                setErrorLog(errMsg);
            }
            wfDeployResult.setSeq(tempRecord.seq++);
        }
    }

    /**
     * 单据转换规则部署
     *
     * @param deployResultList
     */
    private static void deployBotp(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
        // Conversion and write-back rules go through MetadataDao.deployMetadata like pages, but
        // they are neither rebuilt nor logged. Null rows are tolerated the same way deployPageMeta
        // tolerates them.
        for (Map.Entry<String, String> entry : tempRecord.botpInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;

            String botpName = entry.getKey();
            setInfoLog(String.format(ResManager.loadKDString("开始部署单据转换 %s", "DeployUtil_39", BOS_DEVPORTAL_PLUGIN), botpName));

            String[] fileNameArr = botpName.split("@");
            int fileNameCnt = fileNameArr.length;
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (null == patchDeployInfo) {
                return;
            }
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();

            DeployResultInfo dmZipDeployInfo = null;
            DeployResultInfo botpDeployResult = null;

            if (fileNameCnt == 2) {
                botpDeployResult = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            } else if (fileNameCnt == 3) {
                dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
                if (null == dmZipDeployInfo) {
                    return;
                }
                List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
                botpDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
            }
            String botpContent = entry.getValue();
            try {
                MetadataDao.deployMetadata(botpContent, null, null);
                setInfoLog(String.format(ResManager.loadKDString("单据转换 %s 部署成功", "DeployUtil_40", BOS_DEVPORTAL_PLUGIN), botpName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                if (null != botpDeployResult) {
                    botpDeployResult.addErrorMsg(errMsg);
                }
                tempRecord.seq -= 10000;
                if (fileNameCnt == 2) {
                    updateParentDeployResult(patchDeployInfo, botpDeployResult);
                } else if (fileNameCnt == 3) {
                    updateParentDeployResult(dmZipDeployInfo, botpDeployResult);
                    updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                }
                setErrorLog(errMsg);
            }
            if (null != botpDeployResult) {
                botpDeployResult.setSeq(tempRecord.seq++);
            }
        }
    }

    /**
     * 后台调度部署
     *
     * @param deployResultList
     */
    private static void deploySchedule(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
        // One serializer, with DB ignore enabled, and one service looked up by name serve every
        // schedule file.
        DcBinder binder = new ScheduleModelBinder();
        DcxmlSerializer dcxmlSerializer = new DcxmlSerializer(binder);
        dcxmlSerializer.setNeedDBIgnore(true);

        IScheduleDeployService service = (IScheduleDeployService) ServiceFactory.getService("IScheduleDeployService");

        for (Map.Entry<String, String> entry : tempRecord.scheduleInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;

            String scheduleFileName = entry.getKey();
            setInfoLog(String.format(ResManager.loadKDString("开始部署后台调度任务 %s", "DeployUtil_41", BOS_DEVPORTAL_PLUGIN), scheduleFileName));

            String[] fileNameArr = scheduleFileName.split("@");
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (null == patchDeployInfo) {
                return;
            }
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();

            DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            if (null == dmZipDeployInfo) {
                return;
            }
            List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();

            // A file at the patch's top level (patch@file) is its own row under the patch.
            DeployResultInfo scheduleDeployResult = fileNameArr.length == 2 ? dmZipDeployInfo : getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
            if (null == scheduleDeployResult) {
                return;
            }
            String scheduleContent = entry.getValue();
            try {
                // Each file is deserialized into one DeployScheduleEntity and deployed as a
                // single-element list.
                List<AbstractDeployEntity> scheduleList = new ArrayList<>(1);
                DeployScheduleEntity entity = (DeployScheduleEntity) dcxmlSerializer.deserializeFromString(scheduleContent, null);
                scheduleList.add(entity);
                Map<String, Object> result = service.deploy(scheduleList);

                String resultStr = ResManager.loadKDString("成功", "DeployUtil_10", BOS_DEVPORTAL_PLUGIN);
                // "success" is read through String.valueOf, so a missing key gives "null" and
                // counts as failure. This path sets FAIL and the service's "msg" on the row
                // itself; only the exception path below also lowers seq and folds parents.
                if (!Boolean.parseBoolean(String.valueOf(result.get("success")))) {
                    scheduleDeployResult.setResult(DeployResultEnum.FAIL.getCode());
                    scheduleDeployResult.addErrorMsg(result.get("msg").toString());
                    resultStr = ResManager.loadKDString("失败", "DeployUtil_11", BOS_DEVPORTAL_PLUGIN);
                }
                setInfoLog(String.format(ResManager.loadKDString("后台调度任务 %1$s 部署%2$s", "DeployUtil_42", BOS_DEVPORTAL_PLUGIN), scheduleFileName, resultStr));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                scheduleDeployResult.addErrorMsg(errMsg);
                tempRecord.seq -= 10000;
                updateParentDeployResult(dmZipDeployInfo, scheduleDeployResult);
                updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                setErrorLog(String.format(ResManager.loadKDString("文件 %1$s 部署失败： %2$s", "DeployUtil_43", BOS_DEVPORTAL_PLUGIN), scheduleFileName, errMsg));
            }
            scheduleDeployResult.setSeq(tempRecord.seq++);
        }
    }

    private static void setErrorLog(String errorMes) {
        logger.error(errorMes);
    }

    private static void setInfoLog(String infoMes) {
        logger.info(infoMes);
    }
}
