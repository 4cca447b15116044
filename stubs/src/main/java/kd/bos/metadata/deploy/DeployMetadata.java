// Stand-in for the platform's DeployMetadata: one metadata (form, script, cloud, rule ...) as it is deployed. Its kind
// names where the stand-in's metadata store keeps it (a form when none). A form's caption and model type come with it.
package kd.bos.metadata.deploy;

import kd.bos.dataentity.serialization.DcBinder;

public class DeployMetadata {
    private String id;
    private String number;
    private String name;
    private String masterId;
    private String bizappId;
    private String bizunitId;
    private String kind;
    private String caption;
    private String modelType;

    public static DcBinder getDCBinder() {
        return new DcBinder(DeployMetadata.class);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getBizunitId() {
        return bizunitId;
    }

    public void setBizunitId(String bizunitId) {
        this.bizunitId = bizunitId;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
