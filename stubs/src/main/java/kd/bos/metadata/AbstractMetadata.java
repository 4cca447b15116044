// Stand-in for the platform's AbstractMetadata: a piece of design metadata kept in the stand-in's metadata store.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractMetadata {
    private String modelType;

    public abstract String getId();

    public abstract String getNumber();

    public abstract LocaleString getName();

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
