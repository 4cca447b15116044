// Stand-in for the platform's DeployMetadata: one metadata (form, script, cloud, rule ...) as it is deployed. Its kind
// names where the stand-in's metadata store keeps it (a form when none). A form's caption, model type and layout root
// (with its plug-ins) come with it, and its ISV, inherit path and development type, which its design row holds.
package kd.bos.metadata.deploy;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.form.FormAp;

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
    private String isv;
    private String inheritPath;
    private String devType;

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    /** The metadata's design row, made from its properties (not a property itself: not serialized). */
    @Transient
    @JSONField(serialize = false)
    public List<AbstractDesignMeta> getDesignMetas() {
        DesignMeta design = new DesignMeta();
        design.setId(id);
        design.setNumber(number);
        design.setIsv(isv);
        design.setInheritPath(inheritPath);
        design.setDevType(devType);
        List<AbstractDesignMeta> designMetas = new ArrayList<>();
        designMetas.add(design);
        return designMetas;
    }

    private FormAp rootAp;

    public FormAp getRootAp() {
        return rootAp;
    }

    public void setRootAp(FormAp rootAp) {
        this.rootAp = rootAp;
    }
}
