// Stand-in for the platform's DesignMetaL: one language's row of a design metadata.
package kd.bos.metadata;

public class DesignMetaL extends AbstractDesignMeta {
    private String pkId;
    private String localeId;
    private String name;
    private String description;
    private String data;

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
