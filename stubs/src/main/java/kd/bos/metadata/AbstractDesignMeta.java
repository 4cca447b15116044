// Stand-in for the platform's AbstractDesignMeta: a row of the design-metadata tables, by the metadata's id.
package kd.bos.metadata;

public abstract class AbstractDesignMeta {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
