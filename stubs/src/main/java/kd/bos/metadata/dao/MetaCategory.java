// Stand-in for the platform's MetaCategory: the kinds of metadata, each kept under a kind of the metadata store.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form("form"), Entity("entity");

    private final String kind;

    MetaCategory(String kind) {
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }
}
