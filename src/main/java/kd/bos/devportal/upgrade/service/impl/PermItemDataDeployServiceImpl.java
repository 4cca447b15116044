/*
 * Adds permission items to an application's package tree and exports the chosen items as
 * preset-data SQL. To find the items, it gathers the application and its inherit chain, lists
 * every form whose business application is among them, and collects each form's permission item
 * ids from the entity metadata cache. Items whose number starts with QXX are then excluded by the
 * final query. Export delegates to AppPackageUtil and rewrites the reported file name as a JSON
 * array.
 */
package kd.bos.devportal.upgrade.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.upgrade.service.PermItemDataDeployService;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;

public class PermItemDataDeployServiceImpl extends PermItemDataDeployService {
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final Log logger = LogFactory.getLog(PermItemDataDeployServiceImpl.class);

    @Override
    public Map<String, Object> createTreeNodes(@NotNull String appId, @NotNull String entityNum, @NotNull TreeNode parentNode) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", Boolean.TRUE);
        DynamicObjectCollection permItemColl = null;

        // Query failures are caught and stored as an unsuccessful result with a message; no
        // exception leaves this method.
        try {
            permItemColl = this.queryPermItemDatas(appId);
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("%1$s 加载【权限项】时出现错误，详情如下: %2$s", "PermItemDataDeployServiceImpl_0", "bos-devportal-plugin", new Object[0]), parentNode.getText(), ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(errMsg);
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", errMsg);
        }

        // An empty collection adds no "permission item" group node.
        if (permItemColl != null && !permItemColl.isEmpty()) {

            logger.debug(String.format("应用(%1$s)下查询到 %2$s 条权限项", appId, permItemColl.size()));
            TreeNode permItemNode = AppPackageUtil.geneConfNode(parentNode.getId(), entityNum, ResManager.loadKDString("权限项", "PermItemDataDeployServiceImpl_1", "bos-devportal-plugin", new Object[0]));
            parentNode.addChild(permItemNode);
            AppPackageUtil.createDataNode(permItemColl, permItemNode);
        }

        return resultMap;
    }

    private DynamicObjectCollection queryPermItemDatas(Object appId) {
        QFilter permItemFilter = new QFilter("id", "in", this.getAllPermItems(appId));
        // Items numbered with the QXX prefix are left out of the tree even when a form declares
        // them.
        QFilter excludedFilter = new QFilter("number", "not like", "QXX%");
        return ORM.create().query("perm_permitem", new QFilter[]{permItemFilter, excludedFilter});
    }

    private Set<String> getAllPermItems(Object appId) {
        // A set is used so that an item declared by several forms is queried once.
        Set<String> permItemIdSet = new HashSet<>();
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId.toString(), false);
        String inheritPath = appMeta.getInheritPath();
        List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, appId.toString());
        QFilter filter = new QFilter("bizapp", "in", appIdList);
        // Only the number of each form is used, to look up the form's permission items.
        DynamicObjectCollection formColl = QueryServiceHelper.query("bos_entitymeta", "id, number", filter.toArray());

        for (DynamicObject formObj : formColl) {
            permItemIdSet.addAll(EntityMetadataCache.getPermissionItems(formObj.getString("number")));
        }

        return permItemIdSet;
    }

    @Override
    public Map<String, Object> exportDeployDatas(String entityNum, @NotNull List<String> dataIdList, String expFileName, @NotNull String exportPath, Object... params) {
        List<String> permItemSqlList = new ArrayList();
        // The helper's returned map is the result, and its single file name entry is replaced
        // below.
        Map<String, Object> retMap = AppPackageUtil.expPreInsDataSql(entityNum, dataIdList, expFileName, exportPath);
        Object sqlFileName = retMap.get("sqlfilename");
        // When the helper reports no file, the entry becomes an empty JSON array instead of
        // staying absent.
        if (sqlFileName != null) {
            permItemSqlList.add(sqlFileName.toString());
        }

        retMap.put("sqlfilename", SerializationUtils.toJsonString(permItemSqlList));
        return retMap;
    }
}
