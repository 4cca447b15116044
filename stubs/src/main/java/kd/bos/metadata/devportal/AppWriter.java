// Stand-in for the platform's AppWriter: saves an app into the metadata store and its bos_devportal_bizapp record.
// A new app belongs to the developer saving it (the current ISV).
package kd.bos.metadata.devportal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.isv.ISVService;
import kd.bos.stub.MetadataStore;

public class AppWriter {
    public Map<String, Object> save(AppMetadata app) {
        if (MetadataStore.current().get("app", app.getId()) == null) {
            app.setIsv(ISVService.getISVInfo().getId());
        }
        MetadataStore.current().putApp(app);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }
}
