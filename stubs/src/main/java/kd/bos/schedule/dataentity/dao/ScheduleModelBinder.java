// Stand-in for the platform's ScheduleModelBinder: reads a .schdata file (the serializer's text of a schedule record)
// as a DeployScheduleEntity.
package kd.bos.schedule.dataentity.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.stub.XmlBeans;

public class ScheduleModelBinder extends DcBinder {
    public ScheduleModelBinder() {
        super((root, ignorePk) -> new DeployScheduleEntity((DynamicObject) XmlBeans.read(root, DynamicObject.class)));
    }
}
