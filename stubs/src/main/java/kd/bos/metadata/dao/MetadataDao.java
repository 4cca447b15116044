// Stand-in for the platform's MetadataDao: forms, scripts, clouds and rules are DeployMetadata in the stand-in's
// metadata store, their deploy files the serializer's text of them; deploying a form also writes its bos_formmeta record.
// The runtime builder is an engine: a rebuild is only reported.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Host;
import kd.bos.stub.MetadataStore;

public class MetadataDao {
    private static final DcxmlSerializer SERIALIZER = new DcxmlSerializer(DeployMetadata.getDCBinder());

    public static List<DeployFile> getFormDeployFile(String id) {
        return deployFiles("form", new String[] {id}, ".dym");
    }

    public static List<DeployFile> getScriptDeployFile(String[] ids) {
        return deployFiles("script", ids, ".ks");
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

    public static String getNumberById(String id) {
        DeployMetadata meta = MetadataStore.current().get("form", id);
        return meta == null ? null : meta.getNumber();
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        for (Object meta : MetadataStore.current().all("form").values()) {
            if (number.equals(((DeployMetadata) meta).getNumber())) {
                return ((DeployMetadata) meta).getId();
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
            DynamicObject record = EntityStore.current().get("bos_formmeta", meta.getId());
            record = record == null ? new DynamicObject("bos_formmeta") : record;
            record.set("id", meta.getId());
            record.set("number", meta.getNumber());
            record.set("name", meta.getName());
            record.set("masterid", meta.getMasterId());
            record.set("bizappid", meta.getBizappId());
            EntityStore.current().save(record);
        }
        List<String> ids = new ArrayList<>();
        ids.add(meta.getId());
        return ids;
    }

    public static void deployScript(String content, String bizUnitId, String bizAppId) {
        DeployMetadata meta = (DeployMetadata) SERIALIZER.deserializeFromString(content, null);
        meta.setBizunitId(bizUnitId);
        meta.setBizappId(bizAppId);
        store("script", meta);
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

    public static void rebuildRuntimeMetaById(String id) {
        Host.current().print("runtime metadata rebuilt: " + id);
    }

    public static void rebuildRuntimeAppMetaById(String appId) {
        Host.current().print("runtime app metadata rebuilt: " + appId);
    }
}
