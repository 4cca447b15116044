// Stand-in for the platform's AppReader: reads apps from the stand-in's metadata store.
package kd.bos.metadata.devportal;

import kd.bos.stub.MetadataStore;

public class AppReader {
    public static String getAppNumberById(String appId) {
        AppMetadata app = MetadataStore.current().get("app", appId);
        return app == null ? null : app.getNumber();
    }
    public static AppMetadata loadMeta(String appId, boolean runtime) {
        return MetadataStore.current().get("app", appId);
    }
}
