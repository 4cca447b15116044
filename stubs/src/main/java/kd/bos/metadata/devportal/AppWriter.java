// Stand-in for the platform's AppWriter: saves an app's metadata into the stand-in's metadata store.
package kd.bos.metadata.devportal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.MetadataStore;

public class AppWriter {
    public Map<String, Object> save(AppMetadata app) {
        MetadataStore.current().put("app", app.getId(), app);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }
}
