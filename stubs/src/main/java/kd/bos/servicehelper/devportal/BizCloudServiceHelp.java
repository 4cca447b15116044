// Stand-in for the platform's BizCloudServiceHelp: an app's cloud record.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;

public class BizCloudServiceHelp {
    public static DynamicObject getBizCloudByAppID(String appId) {
        return EntityStore.current().get("bos_devportal_bizcloud", AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false).getBizCloudID());
    }
}
