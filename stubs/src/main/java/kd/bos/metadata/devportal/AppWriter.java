// Stand-in for the platform's AppWriter: saves an app into the metadata store and its bos_devportal_bizapp record.
// A new app belongs to the developer saving it (the current ISV).
package kd.bos.metadata.devportal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isv.ISVService;
import kd.bos.stub.EntityStore;
import kd.bos.stub.MetadataStore;

public class AppWriter {
    public Map<String, Object> save(AppMetadata app) {
        if (MetadataStore.current().get("app", app.getId()) == null) {
            app.setIsv(ISVService.getISVInfo().getId());
        }
        MetadataStore.current().put("app", app.getId(), app);
        DynamicObject record = new DynamicObject("bos_devportal_bizapp");
        record.set("id", app.getId());
        record.set("number", app.getNumber());
        record.set("name", app.getName() == null ? null : app.getName().toString());
        record.set("bizcloud", app.getBizCloudID());
        record.set("type", app.getDevType());
        record.set("parentid", app.getParentId());
        record.set("masterid", app.getMasterId());
        record.set("inheritpath", app.getInheritPath());
        record.set("isv", app.getIsv());
        record.set("version", app.getVersion());
        EntityStore.current().save(record);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }
}
