// Stand-in for the platform's MetaCategory: which part of a page's metadata is read.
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
