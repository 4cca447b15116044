/*
 * Builds the scheduled-task branch of an application's package tree and delegates the export of
 * selected tasks. createTreeNodes gathers schedules for each application id derived from the
 * application's inherit path, querying each one by application number through
 * IScheduleDeployService. It then adds a "调度管理" node whose children AppPackageUtil.createDataNode
 * makes from the gathered rows. exportDeployDatas passes the chosen ids, the export path and an
 * override flag to the same service and returns its map as is.
 */
package kd.bos.devportal.upgrade.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.upgrade.service.ScheduleDataDeployService;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * @Description: 应用包后台调度任务部署服务。
 */
public class ScheduleDataDeployServiceImpl extends ScheduleDataDeployService {
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final Log logger = LogFactory.getLog(ScheduleDataDeployServiceImpl.class);

    @Override
    public Map<String, Object> createTreeNodes(@NotNull String appId, @NotNull String entityNum, @NotNull TreeNode parentNode) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);

        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        String inheritPath = appMeta.getInheritPath();
        // getAllAppIds combines the inherit path with this id, so the tasks of related
        // applications are listed together.
        List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, appId);
        DynamicObjectCollection scheduleColl = new DynamicObjectCollection();
        try {
            // A failure for any application stops the loop. Schedules already collected still get
            // a node below, while "success" is false and "message" holds the error.
            for (String tmpAppId : appIdList) {
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(tmpAppId, false);
                IScheduleDeployService service = ServiceFactory.getService(IScheduleDeployService.class);
                scheduleColl.addAll(service.querySchedules(appMetadata.getNumber()));
            }
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("“%1$s”加载“后台调度任务”时出现错误，详情如下：%2$s。",
                "ScheduleDataDeployServiceImpl_0", BOS_DEVPORTAL_PLUGIN), parentNode.getText(), ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(errMsg);
            resultMap.put("success", false);
            resultMap.put("message", errMsg);
        }
        // When nothing is found, no node is added to the parent.
        if (scheduleColl.isEmpty()) {
            return resultMap;
        }

        logger.debug(String.format("微服务接口共获取到 %s 条调度管理数据。", scheduleColl.size()));
        TreeNode scheduleNode = AppPackageUtil.geneConfNode(parentNode.getId(), entityNum, ResManager.loadKDString("调度管理",
            "ScheduleDataDeployServiceImpl_1", BOS_DEVPORTAL_PLUGIN));
        parentNode.addChild(scheduleNode);
        AppPackageUtil.createDataNode(scheduleColl, scheduleNode);
        return resultMap;
    }

    @Override
    public Map<String, Object> exportDeployDatas(String entityNum, @NotNull List<String> dataIdList, String expFileName, @NotNull String exportPath, Object... params) {
        // params[0] must be the Boolean override flag. A call with no params throws
        // ArrayIndexOutOfBoundsException, and a non-Boolean value throws ClassCastException.
        Boolean isOverride = (Boolean)params[0];
        IScheduleDeployService service = ServiceFactory.getService(IScheduleDeployService.class);
        return service.expScheduleDeployDatas(dataIdList, exportPath, isOverride);
    }
}
