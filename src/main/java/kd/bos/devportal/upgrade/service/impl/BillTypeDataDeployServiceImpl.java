/*
 * Lists an app's bill types as configuration-tree nodes and exports chosen bill types into a
 * deployment package. createTreeNodes finds the forms of the app and of the apps DevportalUtil
 * derives from its inherit path, queries the bill types whose billformid is one of those form
 * numbers, and hangs them under one group node below the app node. exportDeployDatas has the
 * bill-type service produce a file for each chosen id and writes each through the inherited
 * exportSource.
 */
package kd.bos.devportal.upgrade.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * The configuration-data service for bill types: the bill types of the forms of an app and of the apps on its inherit
 * path. Their files are written as the code rules' are.
 */
public class BillTypeDataDeployServiceImpl extends CodeRuleDataDeployServiceImpl {
    private static final Log logger = LogFactory.getLog(BillTypeDataDeployServiceImpl.class);

    @Override
    public Map<String, Object> createTreeNodes(String appId, String entityNum, TreeNode parentNode) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", Boolean.TRUE);
        DynamicObjectCollection billTypeColl = null;
        try {
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
            // The app must be in the metadata cache; a missing app fails inside the try and ends
            // in the catch below.
            List<String> appIdList = DevportalUtil.getAllAppIds(appMeta.getInheritPath(), appId);
            List<String> formNumbers = new ArrayList<>();
            for (DynamicObject form : QueryServiceHelper.query("bos_entitymeta", "id, number", new QFilter("bizapp", "in", appIdList).toArray())) {
                formNumbers.add(form.getString("number"));
            }
            // Bill types are matched by their form's number, not by its id, so the form query
            // above only serves to collect numbers.
            billTypeColl = QueryServiceHelper.query("bos_billtype", "id, number, name", new QFilter("billformid", "in", formNumbers).toArray());
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("%1$s 加载【单据类型】时出现错误，详情如下: %2$s", "BillTypeDataDeployServiceImpl_0", "bos-devportal-plugin"),
                    parentNode.getText(), ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(errMsg);
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", errMsg);
        }
        // The group node, with id <parent id>#<entityNum>, is added only when bill types were
        // found, so an app without any shows no empty group.
        if (billTypeColl != null && !billTypeColl.isEmpty()) {
            TreeNode billTypeNode = AppPackageUtil.geneConfNode(parentNode.getId(), entityNum, ResManager.loadKDString("单据类型", "BillTypeDataDeployServiceImpl_1", "bos-devportal-plugin"));
            parentNode.addChild(billTypeNode);
            AppPackageUtil.createDataNode(billTypeColl, billTypeNode);
        }
        return resultMap;
    }

    @Override
    public Map<String, Object> exportDeployDatas(String entityNum, List<String> dataIdList, String expFileName, String exportPath, Object... params) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", Boolean.TRUE);
        List<String> billTypeSqlList = new ArrayList<>();
        for (BillTypeFile billTypeFile : BillTypeServiceHelper.exportBillTypeByIds(dataIdList)) {
            billTypeSqlList.add(String.format("%s.sql", billTypeFile.getFileName()));
            exportSource(billTypeFile, exportPath);
        }
        resultMap.put("sqlfilename", SerializationUtils.toJsonString(billTypeSqlList));
        return resultMap;
    }
}
