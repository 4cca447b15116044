// Stand-in for the platform's DeployScheduleEntity: a schedule as a package deploys it (the sch_schedule record of its
// .schdata file).
package kd.bos.schedule.dataentity;

import kd.bos.dataentity.entity.DynamicObject;

public class DeployScheduleEntity extends AbstractDeployEntity {
    private final DynamicObject schedule;

    public DeployScheduleEntity(DynamicObject schedule) {
        this.schedule = schedule;
    }

    public DynamicObject getSchedule() {
        return schedule;
    }
}
