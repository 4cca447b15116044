// Stand-in for the platform's AppMetaServiceHelper: reads apps from the stand-in's metadata store.
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.MetadataStore;
import kd.bos.entity.devportal.AppFunctionPacketElement;

public class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean runtime) {
        return MetadataStore.current().get("app", appId);
    }

    public static AppMetadata loadAppMetadataById(String appId) {
        return MetadataStore.current().get("app", appId);
    }

    public static String getIsvByApp(AppMetadata appMetadata) {
        return appMetadata.getIsv();
    }

    public static String getIsvByAppId(String appId) {
        return MetadataStore.current().<AppMetadata>get("app", appId).getIsv();
    }

    public static AppFunctionPacketElement getFunctionPacketById(String packetId, String appId, boolean runtime) {
        AppMetadata app = loadAppMetadataFromCacheById(appId, runtime);
        return app == null ? null : app.getAppFunctionPackets().stream().filter(p -> p.getId().equals(packetId)).findFirst().orElse(null);
    }
}
