// Stand-in for the platform's ServiceFactory: the platform services; the metadata log is kept as bos_devp_metalog
// records in the entity store.
package kd.bos.service;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.stub.EntityStore;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        if (type == MetadataLogService.class) {
            MetadataLogService log = (appId, logType, logId, metaType) -> {
                DynamicObject entry = new DynamicObject("bos_devp_metalog");
                entry.set("id", logId);
                entry.set("appid", appId);
                entry.set("type", logType);
                entry.set("metatype", metaType);
                entry.set("user", RequestContext.get().getUserId());
                entry.set("time", new Date());
                EntityStore.current().save(entry);
            };
            return type.cast(log);
        }
        throw new IllegalArgumentException("No service " + type.getName());
    }
}
