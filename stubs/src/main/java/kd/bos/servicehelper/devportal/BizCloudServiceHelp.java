// Stand-in for the platform's BizCloudServiceHelp: the cloud record of an app record in the stand-in's store.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;

public class BizCloudServiceHelp {
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = EntityStore.current().get("bos_devportal_bizapp", appId);
        return app == null ? null : EntityStore.current().get("bos_devportal_bizcloud", app.get("bizcloud_id"));
    }
}
