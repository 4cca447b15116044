// Stand-in for the platform's AppMetadataCache: app facts read from the stand-in's metadata store.
package kd.bos.entity;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.MetadataStore;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        AppMetadata app = MetadataStore.current().get("app", appId);
        return app == null ? null : new AppInfo(app.getNumber(), app.getAppElement().getDbRoute());
    }
}
