// Stand-in for the platform's IScheduleDeployService: an app's schedules, their export and their deployment.
package kd.bos.schedule.deploy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.dataentity.AbstractDeployEntity;

public interface IScheduleDeployService {
    Collection<DynamicObject> querySchedules(String appNumber);

    Map<String, Object> expScheduleDeployDatas(List<String> scheduleIds, String exportPath, Boolean isOverride);

    void deployXml(Map<String, Object> params, String xml);

    Map<String, Object> deploy(List<AbstractDeployEntity> entities);
}
