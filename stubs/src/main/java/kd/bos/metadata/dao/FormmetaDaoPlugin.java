// Stand-in for the platform's FormmetaDaoPlugin: the writer's step that builds the runtime metadata (the runtime
// builder is the platform's engine; here it keeps the metadata as the runtime one).
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.stub.MetadataStore;

public class FormmetaDaoPlugin {
    public void saveRuntimeMeta(boolean isDraft, AbstractMetadata[] metadatas) {
        for (AbstractMetadata metadata : metadatas) {
            MetadataStore.current().put("runtime", metadata.getId(), metadata);
        }
    }
}
