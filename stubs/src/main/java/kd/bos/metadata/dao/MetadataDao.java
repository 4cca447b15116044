// Stand-in for the platform's MetadataDao: reads the stand-in's metadata store (kinds `form`, `entity`, `app`).
package kd.bos.metadata.dao;

import kd.bos.entity.AppInfo;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.MetadataStore;

public class MetadataDao {
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return MetadataStore.current().get(category == MetaCategory.Form ? "form" : "entity", id);
    }

    /** The app an extension app extends; null for an app that extends none. */
    public static AppInfo getMasterAppInfo(String appId) {
        AppMetadata app = MetadataStore.current().get("app", appId);
        AppMetadata master = app == null ? null : MetadataStore.current().get("app", app.getMasterId());
        return master == null ? null : new AppInfo(master.getNumber());
    }
}
