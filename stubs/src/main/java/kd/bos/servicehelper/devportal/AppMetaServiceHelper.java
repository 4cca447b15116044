// Stand-in for the platform's AppMetaServiceHelper: reads apps from the stand-in's metadata store and deploys them into it.
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.Host;
import kd.bos.stub.MetadataStore;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployMetadataBinder;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean runtime) {
        return read(MetadataStore.current().get("app", appId));
    }

    public static AppMetadata loadAppMetadataById(String appId) {
        return read(MetadataStore.current().get("app", appId));
    }

    /** The stored app read afresh, as the platform reads it from its design text: a copy its caller may change. */
    private static AppMetadata read(AppMetadata app) {
        DcxmlSerializer serializer = new DcxmlSerializer(new DeployMetadataBinder());
        return app == null ? null : (AppMetadata) serializer.deserializeFromString(serializer.serializeToString(app, null), null);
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

    public static AppMetadata getAppMetadata(DynamicObject app) {
        AppMetadata metadata = new AppMetadata();
        metadata.setId(app.getString("id"));
        metadata.setNumber(app.getString("number"));
        metadata.setName(new LocaleString(app.getString("name")));
        metadata.setBizCloudID(app.getString("bizcloud_id"));
        metadata.setDevType(app.getString("type"));
        metadata.setParentId(app.getString("parentid"));
        metadata.setMasterId(app.getString("masterid"));
        metadata.setInheritPath(app.getString("inheritpath"));
        metadata.setIsv(app.getString("isv"));
        metadata.setVersion(app.getString("version"));
        return metadata;
    }

    /**
     * Deploys an app file: the app of a .app (its design row's data) into the cloud given (else its own): into the
     * metadata store and its bos_devportal_bizapp record; the language rows of a .appx are kept under kind "applocale".
     */
    public static void deployAppMetadata(String content, String bizCloudId) {
        DeployAppMetadata deploy = (DeployAppMetadata) new DcxmlSerializer(DeployAppMetadata.getDCBinder()).deserializeFromString(content, null);
        for (AbstractDesignMeta design : deploy.getDesignMetas()) {
            if (design instanceof DesignMetaL) {
                MetadataStore.current().put("applocale", design.getId() + "." + ((DesignMetaL) design).getLocaleId(), design);
                continue;
            }
            AppMetadata app = (AppMetadata) new DcxmlSerializer(new DeployMetadataBinder()).deserializeFromString(design.getDataXml(), null);
            if (bizCloudId != null) {
                app.setBizCloudID(bizCloudId);
            }
            MetadataStore.current().putApp(app);
            Host.current().print("metadata deployed: app " + app.getNumber());
        }
    }
}
