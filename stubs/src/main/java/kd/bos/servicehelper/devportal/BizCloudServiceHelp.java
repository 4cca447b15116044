// Stand-in for the platform's BizCloudServiceHelp: an app's cloud record (the app's record names it, else its metadata).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;

public class BizCloudServiceHelp {
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = EntityStore.current().get("bos_devportal_bizapp", appId);
        Object cloudId = app != null ? app.get("bizcloud_id") : AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false).getBizCloudID();
        return EntityStore.current().get("bos_devportal_bizcloud", cloudId);
    }
}
