// Stand-in for the platform's MetaCategory: the kind of a piece of metadata (the metadata store's kind, lower-cased).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
