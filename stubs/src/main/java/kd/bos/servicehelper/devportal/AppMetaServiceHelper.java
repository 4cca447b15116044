// Stand-in for the platform's AppMetaServiceHelper: reads apps from the stand-in's metadata store.
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.MetadataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean runtime) {
        return MetadataStore.current().get("app", appId);
    }

    public static AppMetadata loadAppMetadataById(String appId) {
        return MetadataStore.current().get("app", appId);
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
}
