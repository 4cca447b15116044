// Stand-in for the platform's AppMetaServiceHelper: reads apps from the stand-in's metadata store.
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.MetadataStore;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployFile;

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

    public static List<DeployFile> getAppDeployFile(String appId) {
        AppMetadata app = MetadataStore.current().get("app", appId);
        List<DeployFile> files = new ArrayList<>();
        if (app != null) {
            files.add(new DeployFile(app.getNumber() + ".app", new DcxmlSerializer(new DcBinder(AppMetadata.class)).serializeToString(app, null)));
        }
        return files;
    }
}
