// Stand-in for the platform's AppReader: reads an app's metadata from the stand-in's metadata store.
package kd.bos.metadata.devportal;

import kd.bos.stub.MetadataStore;

public class AppReader {
    public static AppMetadata loadMeta(String appId, boolean runtime) {
        return MetadataStore.current().get("app", appId);
    }
}
