// Stand-in for the platform's MetadataDao: reads the stand-in's metadata store.
package kd.bos.metadata.dao;

import java.util.Locale;

import kd.bos.stub.MetadataStore;

public class MetadataDao {
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return MetadataStore.current().get(category.name().toLowerCase(Locale.ENGLISH), id);
    }
}
