// Stand-in for the platform's DesignerData: the form designer's model calls. A blank model is the given parameters
// with a new form id (the given "id" becomes the number); saving keeps the form's design metadata in the metadata store
// and writes its bos_formmeta record (master and inherit path follow its parent).
package kd.bos.designer.dao;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.EntityStore;
import kd.bos.stub.MetadataStore;

public class DesignerData {
    public boolean checkNumber(String number) {
        return QueryServiceHelper.exists("bos_formmeta", new QFilter("number", "=", number).toArray());
    }

    public boolean checkName(String name) {
        return QueryServiceHelper.exists("bos_formmeta", new QFilter("name", "=", name).toArray());
    }

    public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        Map<String, Object> content = new LinkedHashMap<>(parameters);
        String id = ID.genStringId();
        content.put("number", parameters.get("id"));
        content.put("id", id);
        Map<String, Object> formmeta = new HashMap<>();
        formmeta.put("Id", id);
        formmeta.put("EntityId", parameters.get("entityId") == null ? id : parameters.get("entityId"));
        content.put("formmeta", formmeta);
        return content;
    }

    public Map<String, Object> createPrintModel(Map<String, Object> parameters) {
        Map<String, Object> print = new HashMap<>(parameters);
        print.put("modelType", "PrintModel");
        return createBlankModel(print);
    }

    public Map<String, Object> createOriginalLayout(Map<String, Object> parameters) {
        Map<String, Object> layout = new HashMap<>(parameters);
        layout.put("islayout", true);
        return createBlankModel(layout);
    }

    public Map<String, Object> save(Map<String, Object> content, boolean isDeveloper) {
        FormMetadata metadata = new FormMetadata();
        metadata.setId((String) content.get("id"));
        metadata.setNumber((String) content.get("number"));
        metadata.setName(content.get("name") == null ? null : new LocaleString(content.get("name").toString()));
        metadata.setModelType((String) content.get("modelType"));
        metadata.setParentId((String) content.get("parentId"));
        metadata.setDevType((String) content.get("devType"));
        metadata.setBizappId((String) content.get("bizappid"));
        DynamicObject form = new DynamicObject("bos_formmeta");
        form.set("id", metadata.getId());
        form.set("number", metadata.getNumber());
        form.set("name", metadata.getName());
        form.set("modeltype", metadata.getModelType());
        form.set("bizappid", metadata.getBizappId());
        form.set("basedatafield", content.get("entityId") == null ? metadata.getId() : content.get("entityId"));
        form.set("type", metadata.getDevType() == null ? "0" : metadata.getDevType());
        form.set("isv", ISVService.getISVInfo().getId());
        DynamicObject parent = EntityStore.current().get("bos_formmeta", metadata.getParentId());
        if (parent != null) {
            form.set("parentid", metadata.getParentId());
            form.set("masterid", StringUtils.isBlank(parent.get("masterid")) ? metadata.getParentId() : parent.get("masterid"));
            form.set("inheritpath", StringUtils.isBlank(parent.get("inheritpath")) ? metadata.getParentId()
                    : parent.get("inheritpath") + "," + metadata.getParentId());
        }
        EntityStore.current().save(form);
        MetadataStore.current().put("form", metadata.getId(), metadata);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    public static String getEntityNumberById(String entityId) {
        DynamicObject entity = QueryServiceHelper.queryOne("bos_entitymeta", "number", new QFilter("id", "=", entityId).toArray());
        return entity == null ? null : entity.getString("number");
    }

    public static String getNumberById(String id) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "number", new QFilter("id", "=", id).toArray());
        return form == null ? null : form.getString("number");
    }
}
