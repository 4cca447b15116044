// Stand-in for the platform's DesignerData: the form designer's model calls. A blank model is the given parameters
// with a new form id (the given "id" becomes the number); saving hands the model, as a FormMetadata, to the metadata
// writer.
package kd.bos.designer.dao;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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

    public Map<String, Object> save(Map<String, Object> content) {
        return save(content, false);
    }

    public Map<String, Object> save(Map<String, Object> content, boolean isDeveloper) {
        FormMetadata form = new FormMetadata();
        form.setId(text(content.get("id")));
        form.setNumber(text(content.get("number")));
        form.setName(content.get("name") == null ? null : new LocaleString(content.get("name").toString()));
        form.setModelType(text(content.get("modelType")));
        form.setBizappId(text(content.get("bizappid")));
        form.setParentId(text(content.get("parentId")));
        form.setEntityId(text(content.get("entityId")));
        form.setDevType(text(content.get("devType")));
        return getMetadataWriter(form.getModelType()).save(false, form);
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    protected MetadataWriter getMetadataWriter(String modelType) {
        return new MetadataWriter(modelType);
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
