// Stand-in for the platform's MetadataDao: reads design metadata from the stand-in's metadata store; a runtime rebuild
// keeps the design metadata as the runtime one (kind "runtime").
package kd.bos.metadata.dao;

import java.util.Locale;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.stub.MetadataStore;

public class MetadataDao {
    /** The stand-in reads apps from its store each time: no cache to clear. */
    public static void cleanAllPortalAppCache() {
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return MetadataStore.current().get(category.name().toLowerCase(Locale.ROOT), id);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        for (Object item : MetadataStore.current().all(category.name().toLowerCase(Locale.ROOT)).values()) {
            AbstractMetadata meta = (AbstractMetadata) item;
            if (number.equals(meta.getNumber())) {
                return meta.getId();
            }
        }
        return null;
    }

    public static synchronized void rebuildRuntimeMetaById(String id) {
        Object meta = MetadataStore.current().get("form", id);
        if (meta == null) {
            throw new IllegalStateException("No design metadata " + id);
        }
        MetadataStore.current().put("runtime", id, meta);
    }
}
