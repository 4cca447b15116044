// Stand-in for the platform's IScheduleDeployService: an app's schedules and their export.
package kd.bos.schedule.deploy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IScheduleDeployService {
    Collection<DynamicObject> querySchedules(String appNumber);

    Map<String, Object> expScheduleDeployDatas(List<String> scheduleIds, String exportPath, Boolean isOverride);
}
