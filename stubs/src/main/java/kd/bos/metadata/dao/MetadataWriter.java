// Stand-in for the platform's MetadataWriter: saves a form's design metadata into the metadata store and its
// bos_formmeta record (master and inherit path follow its parent), then lets its plug-in save the runtime metadata.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.stub.EntityStore;
import kd.bos.stub.MetadataStore;

public class MetadataWriter {
    protected FormmetaDaoPlugin plugIn = new FormmetaDaoPlugin();

    public MetadataWriter(String modelType) {
    }

    public Map<String, Object> save(Boolean isDraft, AbstractMetadata... metadatas) {
        for (AbstractMetadata metadata : metadatas) {
            Map<String, Object> content = metadata.getContent();
            DynamicObject form = new DynamicObject("bos_formmeta");
            form.set("id", metadata.getId());
            form.set("number", content.get("number"));
            form.set("name", content.get("name"));
            form.set("modeltype", content.get("modelType"));
            form.set("bizappid", content.get("bizappid"));
            form.set("basedatafield", content.get("entityId") == null ? metadata.getId() : content.get("entityId"));
            form.set("devtype", content.get("devType"));
            String parentId = (String) content.get("parentId");
            DynamicObject parent = EntityStore.current().get("bos_formmeta", parentId);
            if (parent != null) {
                form.set("parentid", parentId);
                form.set("masterid", StringUtils.isBlank(parent.get("masterid")) ? parentId : parent.get("masterid"));
                form.set("inheritpath", StringUtils.isBlank(parent.get("inheritpath")) ? parentId : parent.get("inheritpath") + "," + parentId);
            }
            EntityStore.current().save(form);
            MetadataStore.current().put("form", metadata.getId(), metadata);
        }
        plugIn.saveRuntimeMeta(Boolean.TRUE.equals(isDraft), metadatas);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("errors", new ArrayList<>());
        return result;
    }
}
