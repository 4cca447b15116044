// Stand-in for the platform's AbstractDesignMeta: a stored design-metadata row with its data text.
package kd.bos.metadata;

public abstract class AbstractDesignMeta {
    private String id;
    private String dataXml;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataXml() {
        return dataXml;
    }

    public void setDataXml(String dataXml) {
        this.dataXml = dataXml;
    }
}
