/*
 * Builds the package-tree branch that lists an application's workbench schemes, and exports the
 * schemes picked from it. createTreeNodes loads the application's metadata and queries its
 * portal_scheme rows through queryProtalSchemaDatas. Under the given parent it adds one grouping
 * node, then one sub-node for each supported scheme type and one leaf for each scheme.
 * exportDeployDatas takes ids chosen from that tree and hands them to
 * AppPackageUtil.exportPageScheme. It reports the SQL file names that call collected, together
 * with the flag it returned. Both methods report through a map whose "success" key starts as true.
 */
package kd.bos.devportal.upgrade.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.upgrade.service.PortalSchemaDataDeployService;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * @Description: 应用包应用工作台方案数据部署服务。
 */
public class PortalSchemaDataDeployServiceImpl extends PortalSchemaDataDeployService {
    private static final Log logger = LogFactory.getLog(PortalSchemaDataDeployServiceImpl.class);
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public Map<String, Object> createTreeNodes(@NotNull String appId, @NotNull String entityNum, @NotNull TreeNode parentNode) {
        Map<String, Object> resultMap = new HashMap<>();
        // Callers read "success", and "message" on failure; "success" stays true unless the query
        // throws.
        resultMap.put("success", true);

        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        DynamicObjectCollection protalSchemaColl = null;
        try {
            protalSchemaColl = queryProtalSchemaDatas(appMeta);
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("“%1$s”加载“应用工作台”时出现错误，详情如下: %2$s。", "PortalSchemaDataDeployServiceImpl_0", BOS_DEVPORTAL_PLUGIN),
                parentNode.getText(), ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(errMsg);
            resultMap.put("success", false);
            resultMap.put("message", errMsg);
        }
        // No rows, or a failed query, leave the parent untouched, so an application without
        // schemes gets no empty branch.
        if (protalSchemaColl == null || protalSchemaColl.isEmpty()) {
            return resultMap;
        }

        logger.debug(String.format("应用(%1$s)下查询到 %2$s 条应用工作台/首页方案数据", appMeta.getAppElement().getNumber(), protalSchemaColl.size()));
        TreeNode protalSchemaNode = AppPackageUtil.geneConfNode(parentNode.getId(), entityNum, ResManager.loadKDString("应用工作台",
            "PortalSchemaDataDeployServiceImpl_1", BOS_DEVPORTAL_PLUGIN));
        // 添加【应用工作台】数据节点及子节点
        parentNode.addChild(protalSchemaNode);

        // Each flag lets its type's grouping node be created only once, on the first row of that
        // type. The query sorts by schemetype, so rows of one type arrive together and
        // protalSchemaSubNode keeps pointing at the current type's group. Rows typed 1, 1, 3 give
        // a global node with two leaves, then a personal node with one.
        boolean sysSchema = true;
        boolean personalSchema = true;
        TreeNode protalSchemaSubNode = new TreeNode();
        for (DynamicObject protalSchemaObj : protalSchemaColl) {
            String protalSchemeId = protalSchemaObj.getString("id");
            String protalSchemeName = protalSchemaObj.getLocaleString("name").getLocaleValue();
            String protalSchemeType = protalSchemaObj.getString("schemetype");
            // Only types "1" and "3" are placed; a row of any other type is skipped before a leaf
            // is made for it.
            if ("1".equals(protalSchemeType)) {
                if (sysSchema) {
                    protalSchemaSubNode = AppPackageUtil.geneConfNode(protalSchemaNode.getId(), protalSchemeType,
                        ResManager.loadKDString("全局方案", "PortalSchemaDataDeployServiceImpl_2", BOS_DEVPORTAL_PLUGIN));
                    protalSchemaNode.addChild(protalSchemaSubNode);
                    sysSchema = false;
                }
            } else if ("3".equals(protalSchemeType)) {
                if (personalSchema) {
                    protalSchemaSubNode = AppPackageUtil.geneConfNode(protalSchemaNode.getId(), protalSchemeType,
                        ResManager.loadKDString("个性方案", "PortalSchemaDataDeployServiceImpl_3", BOS_DEVPORTAL_PLUGIN));
                    protalSchemaNode.addChild(protalSchemaSubNode);
                    personalSchema = false;
                }
            } else {
                continue;
            }
            // The leaf id is the scheme id, which is what later reaches exportDeployDatas as an
            // entry of dataIdList.
            TreeNode protalSchemaDataNode = AppPackageUtil.geneConfNode(protalSchemaSubNode.getId(), protalSchemeId, protalSchemeName);
            protalSchemaSubNode.addChild(protalSchemaDataNode);
        }
        return resultMap;
    }

    private DynamicObjectCollection queryProtalSchemaDatas(AppMetadata appMeta) {
        String masterAppId = appMeta.getMasterId(), appId = appMeta.getId(), appType = appMeta.getDevType();
        QFilter filter;
        // For development type "2" the schemes are looked up under the master application id; for
        // any other type, under the application's own id.
        if ("2".equals(appType)) {
            filter = new QFilter("bizapp", "=", masterAppId);
        } else {
            filter = new QFilter("bizapp", "=", appId);
        }
        String selectFields = "id, number, name, schemetype";
        // Sorting by schemetype keeps each type's rows next to each other, which the grouping in
        // createTreeNodes relies on.
        return ORM.create().query("portal_scheme", selectFields, filter.toArray(), "schemetype");
    }

    @Override
    public Map<String, Object> exportDeployDatas(String entityNum, @NotNull List<String> dataIdList, String expFileName, @NotNull String exportPath,
                                                 Object... params) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);
        // Each id is trimmed and parsed as a long, so " 123 " becomes 123. A blank or non-numeric
        // id throws NumberFormatException out of this method.
        List<Long> portalSchemaIds = dataIdList.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
        List<String> portalSchemaSqlNameList = new ArrayList<>();
        // exportPageScheme adds the names of the SQL files it writes to the list passed in; that
        // list is then stored as a JSON string under "sqlfilename".
        boolean hasXmlFlag = AppPackageUtil.exportPageScheme(portalSchemaIds, exportPath, portalSchemaSqlNameList);
        resultMap.put("sqlfilename", SerializationUtils.toJsonString(portalSchemaSqlNameList));
        resultMap.put("hasxmlflag", hasXmlFlag);
        return resultMap;
    }
}
