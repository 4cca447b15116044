// Stand-in for the platform's MetadataDao: reads metadata from the stand-in's metadata store.
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.stub.MetadataStore;

public class MetadataDao {
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return MetadataStore.current().get(category.kind(), id);
    }
}
