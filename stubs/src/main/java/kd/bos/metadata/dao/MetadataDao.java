// Stand-in for the platform's MetadataDao: reads the stand-in's metadata store (kinds `form`, `entity`, `app`).
package kd.bos.metadata.dao;

import kd.bos.entity.AppInfo;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.MetadataStore;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Host;

public class MetadataDao {
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return MetadataStore.current().get(category.kind(), id);
    }

    /** The app an extension app extends; null for an app that extends none. */
    public static AppInfo getMasterAppInfo(String appId) {
        AppMetadata app = MetadataStore.current().get("app", appId);
        AppMetadata master = app == null ? null : MetadataStore.current().get("app", app.getMasterId());
        return master == null ? null : new AppInfo(master.getNumber());
    }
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
}
