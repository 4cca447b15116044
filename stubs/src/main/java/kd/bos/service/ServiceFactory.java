// Stand-in for the platform's ServiceFactory: the platform services the project asks for, over the stand-in's stores;
// the metadata log is kept as bos_devp_metalog records.
package kd.bos.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.stub.EntityStore;

public class ServiceFactory {
    /** Schedules are sch_schedule records of the entity store whose "bizapp" reference has the app's number. */
    private static final IScheduleDeployService SCHEDULES = new IScheduleDeployService() {
        public Collection<DynamicObject> querySchedules(String appNumber) {
            return EntityStore.current().find("sch_schedule", new QFilter("bizapp.number", "=", appNumber).toArray(), "number");
        }

        /** Writes each schedule to exportPath/<number>.schdata, with the override flag. */
        public Map<String, Object> expScheduleDeployDatas(List<String> scheduleIds, String exportPath, Boolean isOverride) {
            for (DynamicObject schedule : EntityStore.current().find("sch_schedule", new QFilter("id", "in", scheduleIds).toArray(), null)) {
                Map<String, Object> data = new HashMap<>(schedule.values());
                data.put("isoverride", isOverride);
                try {
                    Path file = Paths.get(exportPath, schedule.getString("number") + ".schdata");
                    Files.createDirectories(file.getParent());
                    Files.write(file, JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        }
    };

    /** A metadata log entry is a bos_devp_metalog record: the form (with its number) or app, the log type and id, the kind. */
    private static final MetadataLogService METADATA_LOG = new MetadataLogService() {
        public void addMetaLog(String formId, String number, String logType, long logId, String metaType) {
            DynamicObject entry = entry(formId, logType, logId, metaType);
            entry.set("number", number);
            EntityStore.current().save(entry);
        }

        public void addAppMetaLog(String appId, String logType, long logId, String metaType) {
            EntityStore.current().save(entry(appId, logType, logId, metaType));
        }

        private DynamicObject entry(String metaId, String logType, long logId, String metaType) {
            DynamicObject entry = new DynamicObject("bos_devp_metalog");
            entry.set("id", logId);
            entry.set("metaid", metaId);
            entry.set("type", logType);
            entry.set("metatype", metaType);
            entry.set("user", RequestContext.get().getUserId());
            entry.set("time", new Date());
            return entry;
        }
    };

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IScheduleDeployService.class) {
            return (T) SCHEDULES;
        }
        if (type == MetadataLogService.class) {
            return type.cast(METADATA_LOG);
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
