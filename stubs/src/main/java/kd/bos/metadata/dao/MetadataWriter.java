// Stand-in for the platform's MetadataWriter: turns metadata into its design rows (here the name row of each
// language); saves a form's design metadata into the metadata store and its bos_formmeta record (master and inherit
// path follow its parent), then lets its plug-in save the runtime metadata. A number another form has is refused.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.devportal.DesignAppMetaL;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.MetadataStore;

public class MetadataWriter {
    private final String modelType;
    protected FormmetaDaoPlugin plugIn = new FormmetaDaoPlugin();

    public MetadataWriter(String modelType) {
        this.modelType = modelType;
    }

    public List<AbstractDesignMeta> convertToDesignMeta(AbstractMetadata[] metas) {
        List<AbstractDesignMeta> rows = new ArrayList<>();
        for (AbstractMetadata meta : metas) {
            String name = meta.getName() == null ? null : meta.getName().getLocaleValue();
            if ("AppModel".equals(modelType)) {
                DesignAppMetaL row = new DesignAppMetaL();
                row.setId(meta.getId());
                row.setLocaleId("zh_CN");
                row.setName(name);
                rows.add(row);
            } else {
                DesignFormMetaL row = new DesignFormMetaL();
                row.setId(meta.getId());
                row.setLocaleId("zh_CN");
                row.setName(name);
                rows.add(row);
            }
        }
        return rows;
    }

    public Map<String, Object> save(Boolean isDraft, AbstractMetadata... metadatas) {
        Map<String, Object> result = new HashMap<>();
        List<ErrorInfo> errors = new ArrayList<>();
        for (AbstractMetadata metadata : metadatas) {
            for (DynamicObject other : EntityStore.current().find("bos_formmeta", new QFilter("number", "=", metadata.getNumber()).toArray(), null)) {
                if (!other.getPkValue().toString().equals(metadata.getId())) {
                    errors.add(new ErrorInfo(String.format("表单“%s”（%s）已使用此编码。", other.getString("name"), other.getPkValue())));
                    result.put("message", String.format("编码“%s”已存在，保存失败。", metadata.getNumber()));
                }
            }
        }
        result.put("success", errors.isEmpty());
        result.put("errors", errors);
        if (!errors.isEmpty()) {
            return result;
        }
        for (AbstractMetadata metadata : metadatas) {
            FormMetadata meta = (FormMetadata) metadata;
            DynamicObject form = new DynamicObject("bos_formmeta");
            form.set("id", meta.getId());
            form.set("number", meta.getNumber());
            form.set("name", meta.getName() == null ? null : meta.getName().toString());
            form.set("modeltype", meta.getModelType());
            form.set("bizappid", meta.getBizappId());
            form.set("basedatafield", meta.getEntityId() == null ? meta.getId() : meta.getEntityId());
            form.set("type", meta.getDevType());
            DynamicObject parent = EntityStore.current().get("bos_formmeta", meta.getParentId());
            if (parent != null) {
                form.set("parentid", meta.getParentId());
                form.set("masterid", StringUtils.isBlank(parent.get("masterid")) ? meta.getParentId() : parent.get("masterid"));
                form.set("inheritpath", StringUtils.isBlank(parent.get("inheritpath")) ? meta.getParentId()
                        : parent.get("inheritpath") + "," + meta.getParentId());
            }
            EntityStore.current().save(form);
            DeployMetadata deployed = new DeployMetadata();
            deployed.setId(meta.getId());
            deployed.setNumber(meta.getNumber());
            deployed.setName(form.getString("name"));
            deployed.setMasterId(form.getString("masterid"));
            deployed.setBizappId(meta.getBizappId());
            deployed.setModelType(meta.getModelType());
            MetadataStore.current().put("form", meta.getId(), deployed);
        }
        plugIn.saveRuntimeMeta(Boolean.TRUE.equals(isDraft), metadatas);
        return result;
    }
}
