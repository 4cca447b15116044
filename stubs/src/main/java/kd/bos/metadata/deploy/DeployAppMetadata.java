// Stand-in for the platform's DeployAppMetadata: an app's design metadata rows as one deploy file (JSON text here).
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.AbstractDesignMeta;

public class DeployAppMetadata {
    private final List<AbstractDesignMeta> designMetas = new ArrayList<>();
    private boolean multilanguage;
    private String masterId;
    private String id;
    private String version;

    public List<AbstractDesignMeta> getDesignMetas() {
        return designMetas;
    }

    public boolean isMultilanguage() {
        return multilanguage;
    }

    public void setMultilanguage(boolean multilanguage) {
        this.multilanguage = multilanguage;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public DeployFile toDeployFile(String fileName) {
        return new DeployFile(fileName, JSON.toJSONString(this));
    }
}
