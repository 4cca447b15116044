// Stand-in for the platform's BizAppServiceHelp: an app's custom-control schemas, its ide_controlschema records (field
// "bizapp"), with their files (entry "fileinfo").
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class BizAppServiceHelp {
    public static List<Map<String, Object>> getCustomerCtlResourcesByAppId(String appId) {
        List<Map<String, Object>> resources = new ArrayList<>();
        for (DynamicObject schema : EntityStore.current().find("ide_controlschema", new QFilter("bizapp", "=", appId).toArray(), null)) {
            List<Map<String, Object>> files = new ArrayList<>();
            for (DynamicObject file : schema.getDynamicObjectCollection("fileinfo")) {
                files.add(new HashMap<>(file.values()));
            }
            Map<String, Object> resource = new HashMap<>();
            resource.put("fileInfo", files);
            resource.put("isvId", schema.getString("isv"));
            resource.put("schemaName", schema.getString("name"));
            resource.put("schemaId", schema.getString("id"));
            resource.put("moduleId", schema.getString("moduleid"));
            resources.add(resource);
        }
        return resources;
    }
}
