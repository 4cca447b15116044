// Stand-in for the platform's MetadataLogService: each metadata log entry is a bos_metalog record in the entity store.
package kd.bos.service.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;

public class MetadataLogService {
    public void addMetaLog(String id, String number, String logType, long logId, String metaType) {
        DynamicObject log = new DynamicObject("bos_metalog");
        log.set("id", logId);
        log.set("metaid", id);
        log.set("number", number);
        log.set("logtype", logType);
        log.set("metatype", metaType);
        EntityStore.current().save(log);
    }
}
