// Stand-in for the platform's FormMetadata: a form's design metadata, its layout under a root, its exchange-rate groups.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata extends AbstractMetadata {
    private FormAp rootAp;

    public FormAp getRootAp() {
        return rootAp;
    }

    public void setRootAp(FormAp rootAp) {
        this.rootAp = rootAp;
    }
    private LocaleString name;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
    private String id;
    private String number;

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
    private String bizappId;
    private String parentId;
    private String entityId;
    private String devType;

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    private kd.bos.metadata.entity.EntityMetadata entityMetadata;
    private java.util.List<java.util.Map<String, String>> exchangeRateGroups = new java.util.ArrayList<>();

    /** The stand-in's layout carries its items as given: nothing to index. */
    public void createIndex() {
    }

    /** Keeps the entity the form's fields belong to. */
    public void bindEntityMetadata(kd.bos.metadata.entity.EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** The layout's exchange-rate groups, each a map from role ("key", or a field role) to its value. */
    public java.util.List<java.util.Map<String, String>> getExchangeRateGroups() {
        return exchangeRateGroups;
    }

    public void setExchangeRateGroups(java.util.List<java.util.Map<String, String>> exchangeRateGroups) {
        this.exchangeRateGroups = exchangeRateGroups;
    }
}
