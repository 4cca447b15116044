// Stand-in for the platform's MetadataDao: forms, scripts, clouds and rules are DeployMetadata in the stand-in's
// metadata store, their deploy files the serializer's text of them (a script's: of a DeployScript; a deployed text may
// also be an XML document whose root's children are the metadata's properties); deploying a form also writes its
// properties into its bos_formmeta record, and, into a unit, its unit relation (bos_devportal_unitrelform). A form's
// design metadata is read as a FormMetadata (with the layout root it was given); an entity's is the store's
// EntityMetadata. A runtime rebuild keeps a copy of the form's record (else its metadata) in the metadata store under
// kind "runtime"; an app's runtime rebuild is only reported.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.entity.AppInfo;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Host;
import kd.bos.stub.MetadataStore;

public class MetadataDao {
    private static final String FORMMETA = "bos_formmeta";
    private static final DcxmlSerializer SERIALIZER = new DcxmlSerializer(DeployMetadata.getDCBinder());

    /** The form's number: from its bos_formmeta record, else from its metadata. */
    public static String getNumberById(String id) {
        DynamicObject form = EntityStore.current().get(FORMMETA, id);
        if (form != null) {
            return form.getString("number");
        }
        DeployMetadata meta = MetadataStore.current().get("form", id);
        return meta == null ? null : meta.getNumber();
    }

    public static String getAppIdByFormId(String formId) {
        DynamicObject form = EntityStore.current().get(FORMMETA, formId);
        return form == null ? null : form.getString("bizappid");
    }

    public static List<DeployFile> getFormDeployFile(String id) {
        return deployFiles("form", new String[] {id}, ".dym");
    }

    /** A script's deploy file is a DeployScript whose one row holds the script's properties (names in lower case). */
    public static List<DeployFile> getScriptDeployFile(String[] ids) {
        List<DeployFile> files = new ArrayList<>();
        for (String id : ids) {
            DeployMetadata meta = MetadataStore.current().get("script", id);
            if (meta != null) {
                DeployScript script = new DeployScript();
                DynamicObject row = new DynamicObject("ide_pluginscript");
                ((JSONObject) JSON.toJSON(meta)).forEach((key, value) -> row.set(key.toLowerCase(), value));
                script.getScripts().add(row);
                files.add(new DeployFile(meta.getNumber() + ".ks", new DcxmlSerializer(DeployScript.getDCBinder()).serializeToString(script, null)));
            }
        }
        return files;
    }

    public static List<DeployFile> getCloudDeployFile(String id) {
        return deployFiles("cloud", new String[] {id}, ".cld");
    }

    private static List<DeployFile> deployFiles(String kind, String[] ids, String suffix) {
        List<DeployFile> files = new ArrayList<>();
        for (String id : ids) {
            DeployMetadata meta = MetadataStore.current().get(kind, id);
            if (meta != null) {
                files.add(new DeployFile(meta.getNumber() + suffix, SERIALIZER.serializeToString(meta, null)));
            }
        }
        return files;
    }

    /** A rule (conversion, write-back, business rule) of the store; its deploy text deploys back as a rule. */
    public static DeployMetadata readDeployMetadata(String id) {
        DeployMetadata meta = MetadataStore.current().get("botp", id);
        if (meta != null) {
            meta.setKind("botp");
        }
        return meta;
    }

    /** The id of the form (entity) of this number: from its bos_formmeta (bos_entitymeta) record, else from the store. */
    public static String getIdByNumber(String number, MetaCategory category) {
        String entity = category == MetaCategory.Form ? FORMMETA : "bos_entitymeta";
        List<DynamicObject> records = EntityStore.current().find(entity, new QFilter("number", "=", number).toArray(), null);
        if (!records.isEmpty()) {
            return records.get(0).getString("id");
        }
        for (Object item : MetadataStore.current().all(category.kind()).values()) {
            if (item instanceof DeployMetadata && number.equals(((DeployMetadata) item).getNumber())) {
                return ((DeployMetadata) item).getId();
            }
            if (item instanceof AbstractMetadata && number.equals(((AbstractMetadata) item).getNumber())) {
                return ((AbstractMetadata) item).getId();
            }
        }
        return null;
    }

    public static List<String> deployMetadata(String content) {
        return deployMetadata(content, null, null);
    }

    public static List<String> deployMetadata(String content, String bizUnitId, String bizAppId) {
        return deployMetadata((DeployMetadata) SERIALIZER.deserializeFromString(content, null), bizUnitId, bizAppId);
    }

    /** Stores the metadata under its kind; a form's properties given also go into its bos_formmeta record. */
    public static List<String> deployMetadata(DeployMetadata meta, String bizUnitId, String bizAppId) {
        if (bizUnitId != null) {
            meta.setBizunitId(bizUnitId);
        }
        if (bizAppId != null) {
            meta.setBizappId(bizAppId);
        }
        String kind = meta.getKind() == null ? "form" : meta.getKind();
        store(kind, meta);
        if ("form".equals(kind)) {
            DynamicObject record = EntityStore.current().get(FORMMETA, meta.getId());
            record = record == null ? new DynamicObject(FORMMETA) : record;
            for (Map.Entry<String, Object> property : ((JSONObject) JSON.toJSON(meta)).entrySet()) {
                if (property.getValue() != null && !"kind".equals(property.getKey())) {
                    record.set(property.getKey().toLowerCase(), property.getValue());
                }
            }
            EntityStore.current().save(record);
            if (bizUnitId != null) {
                relateToUnit(meta, bizUnitId);
            }
        }
        List<String> ids = new ArrayList<>();
        ids.add(meta.getId());
        return ids;
    }

    /** Stores each script of the DeployScript text; a unit or app given replaces the script's. */
    public static void deployScript(String content, String bizUnitId, String bizAppId) {
        DeployScript script = (DeployScript) new DcxmlSerializer(DeployScript.getDCBinder()).deserializeFromString(content, null);
        for (DynamicObject row : script.getScripts()) {
            DeployMetadata meta = new JSONObject(row.values()).toJavaObject(DeployMetadata.class);
            if (bizUnitId != null) {
                meta.setBizunitId(bizUnitId);
            }
            if (bizAppId != null) {
                meta.setBizappId(bizAppId);
            }
            store("script", meta);
        }
    }

    public static void deployCloud(String content) {
        store("cloud", (DeployMetadata) SERIALIZER.deserializeFromString(content, null));
    }

    public static void deployAppMetadata(String content) {
        AppMetadata app = (AppMetadata) new DcxmlSerializer(new DcBinder(AppMetadata.class))
                .deserializeFromString(content, null);
        MetadataStore.current().put("app", app.getId(), app);
        Host.current().print("metadata deployed: app " + app.getNumber());
    }

    private static void store(String kind, DeployMetadata meta) {
        MetadataStore.current().put(kind, meta.getId(), meta);
        Host.current().print("metadata deployed: " + kind + " " + meta.getNumber());
    }

    public static synchronized void rebuildRuntimeMetaById(String id) {
        Object meta = EntityStore.current().get(FORMMETA, id);
        if (meta == null) {
            meta = MetadataStore.current().get("form", id);
        }
        if (meta == null) {
            throw new IllegalStateException("No design metadata " + id);
        }
        MetadataStore.current().put("runtime", id, meta);
        Host.current().print("runtime rebuilt: " + id);
    }

    public static void rebuildRuntimeAppMetaById(String appId) {
        Host.current().print("runtime app metadata rebuilt: " + appId);
    }

    /** The metadata of the category; a form's as a FormMetadata. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        Object meta = MetadataStore.current().get(category.kind(), id);
        if (meta instanceof DeployMetadata) {
            DeployMetadata deployed = (DeployMetadata) meta;
            FormMetadata form = new FormMetadata();
            form.setId(deployed.getId());
            form.setNumber(deployed.getNumber());
            form.setName(deployed.getName() == null ? null : new LocaleString(deployed.getName()));
            form.setModelType(deployed.getModelType());
            form.setBizappId(deployed.getBizappId());
            form.setRootAp(deployed.getRootAp());
            return form;
        }
        return (AbstractMetadata) meta;
    }

    /** The app an extension app extends; null for an app that extends none. */
    public static AppInfo getMasterAppInfo(String appId) {
        AppMetadata app = MetadataStore.current().get("app", appId);
        AppMetadata master = app == null ? null : MetadataStore.current().get("app", app.getMasterId());
        return master == null ? null : new AppInfo(master.getNumber(), master.getAppElement().getDbRoute());
    }

    /** The stand-in reads apps from its store each time: no cache to clear. */
    public static void cleanAllPortalAppCache() {
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return MetadataStore.current().get(category.kind(), id);
    }

    /** Drops the forms' runtime copies (kind "runtime"). */
    public static void clearSubRuntimeMeta(List<String> formIds) {
        formIds.forEach(MetadataStore.current().all("runtime")::remove);
        Host.current().print("runtime metadata cleared: " + formIds);
    }

    public static void deployScript(String content) {
        deployScript(content, null, null);
    }

    /** The form belongs to the unit (its bos_devportal_unitrelform record), and to no other. */
    private static void relateToUnit(DeployMetadata meta, String bizUnitId) {
        EntityStore.current().delete("bos_devportal_unitrelform", new QFilter("form", "=", meta.getId()).toArray());
        DynamicObject relation = new DynamicObject("bos_devportal_unitrelform");
        relation.set("bizapp", meta.getBizappId());
        relation.set("bizunit", bizUnitId);
        relation.set("form", meta.getId());
        EntityStore.current().save(relation);
    }

    /** An app's number, from its bos_devportal_bizapp record. */
    public static String getAppNumberByAppId(String appId) {
        DynamicObject app = EntityStore.current().get("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }
}
