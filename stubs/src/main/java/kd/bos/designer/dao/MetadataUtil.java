// Stand-in for the platform's MetadataUtil: deletes a form's design metadata and its bos_formmeta record.
package kd.bos.designer.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.MetadataStore;

public class MetadataUtil {
    public Map<String, Object> delFormMetadata(String id) {
        MetadataStore.current().all("form").remove(id);
        MetadataStore.current().all("runtime").remove(id);
        Map<String, Object> result = new HashMap<>();
        result.put("success", DeleteServiceHelper.delete("bos_formmeta", new QFilter("id", "=", id).toArray()) > 0);
        return result;
    }
}
