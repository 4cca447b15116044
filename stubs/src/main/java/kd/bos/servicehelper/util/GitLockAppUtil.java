// Stand-in for the platform's GitLockAppUtil: an app's function packet (from its metadata) and its record.
package kd.bos.servicehelper.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class GitLockAppUtil {
    public static AppFunctionPacketElement getFunctionById(String appId, String packetId) {
        return AppMetaServiceHelper.getFunctionPacketById(packetId, appId, false);
    }

    public static DynamicObject getAppInfo(String appId) {
        return BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
    }
}
