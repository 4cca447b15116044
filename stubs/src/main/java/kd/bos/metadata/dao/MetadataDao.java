// Stand-in for the platform's MetadataDao: a form's design metadata is its bos_formmeta record in the entity store.
// A deployed .dym/.dymx is, here, an XML document whose root's children are the form's properties (<id>, <number>,
// <name> ...); deploying writes them into the record. A runtime rebuild keeps a copy of the record in the metadata
// store under kind "runtime".
package kd.bos.metadata.dao;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Host;
import kd.bos.stub.MetadataStore;
import kd.bos.metadata.AbstractMetadata;

public class MetadataDao {
    private static final String FORMMETA = "bos_formmeta";

    public static String getNumberById(String id) {
        DynamicObject form = EntityStore.current().get(FORMMETA, id);
        return form == null ? null : form.getString("number");
    }

    public static String getAppIdByFormId(String formId) {
        DynamicObject form = EntityStore.current().get(FORMMETA, formId);
        return form == null ? null : form.getString("bizappid");
    }

    public static void deployMetadata(String content, String bizUnitId, String bizAppId) {
        Document document;
        try {
            document = DocumentHelper.parseText(content);
        } catch (DocumentException e) {
            throw new KDBizException(e.getMessage());
        }
        Element root = document.getRootElement();
        String id = root.elementText("id");
        DynamicObject form = EntityStore.current().get(FORMMETA, id);
        if (form == null) {
            form = new DynamicObject(FORMMETA);
        }
        for (Element property : root.elements()) {
            form.set(property.getName(), property.getText());
        }
        if (bizAppId != null) {
            form.set("bizappid", bizAppId);
        }
        EntityStore.current().save(form);
        Host.current().print("metadata deployed: " + id);
    }

    public static synchronized void rebuildRuntimeMetaById(String id) {
        Object meta = MetadataStore.current().get("form", id);
        if (meta == null) {
            meta = EntityStore.current().get(FORMMETA, id);
        }
        if (meta == null) {
            throw new IllegalStateException("No design metadata " + id);
        }
        MetadataStore.current().put("runtime", id, meta);
        Host.current().print("runtime rebuilt: " + id);
    }
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return MetadataStore.current().get(category.kind(), id);
    }
    /** The stand-in reads apps from its store each time: no cache to clear. */
    public static void cleanAllPortalAppCache() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        for (Object item : MetadataStore.current().all(category.kind()).values()) {
            AbstractMetadata meta = (AbstractMetadata) item;
            if (number.equals(meta.getNumber())) {
                return meta.getId();
            }
        }
        return null;
    }

    /** An app's number, from its bos_devportal_bizapp record. */
    public static String getAppNumberByAppId(String appId) {
        DynamicObject app = EntityStore.current().get("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }
}
