// Stand-in for the platform's ServiceFactory: the platform services the project asks for, over the stand-in's stores;
// the metadata log is kept as bos_devp_metalog records, deployed schedules as sch_schedule records; a package's SQL
// runs on the stand-in database, once a file (app, file name, version).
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.orm.query.QFilter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.dataentity.AbstractDeployEntity;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.service.upgrade.DeployService;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.stub.EntityStore;

public class ServiceFactory {
    /** Schedules are sch_schedule records of the entity store whose "bizapp" reference has the app's number. */
    private static final IScheduleDeployService SCHEDULES = new IScheduleDeployService() {
        public Collection<DynamicObject> querySchedules(String appNumber) {
            return EntityStore.current().find("sch_schedule", new QFilter("bizapp.number", "=", appNumber).toArray(), "number");
        }

        /** Writes each schedule to exportPath/<number>.schdata (the serializer's text of its record), with the override flag. */
        public Map<String, Object> expScheduleDeployDatas(List<String> scheduleIds, String exportPath, Boolean isOverride) {
            for (DynamicObject schedule : EntityStore.current().find("sch_schedule", new QFilter("id", "in", scheduleIds).toArray(), null)) {
                schedule.set("isoverride", isOverride);
                try {
                    Path file = Paths.get(exportPath, schedule.getString("number") + ".schdata");
                    Files.createDirectories(file.getParent());
                    Files.write(file, new DcxmlSerializer(new DcBinder()).serializeToString(schedule, null).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        }

        /** Saves the schedule record of a .schdata file. */
        public void deployXml(Map<String, Object> params, String xml) {
            EntityStore.current().save((DynamicObject) new DcxmlSerializer(new DcBinder()).deserializeFromString(xml, null));
        }

        /** Saves each schedule's record. */
        public Map<String, Object> deploy(List<AbstractDeployEntity> entities) {
            for (AbstractDeployEntity entity : entities) {
                EntityStore.current().save(((DeployScheduleEntity) entity).getSchedule());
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

        public void addMetaLog(String formId, String number, String content, String logType, long logId, String metaType) {
            DynamicObject entry = entry(formId, logType, logId, metaType);
            entry.set("number", number);
            entry.set("content", content);
            EntityStore.current().save(entry);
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
        if (type == DeployService.class) {
            return type.cast(DEPLOY);
        }
        if (type == kd.bos.gpt.api.DevAssistantService.class) {
            return type.cast(new kd.bos.stub.DevAssistant());
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    /**
     * Runs a SQL file's statements one by one on the stand-in database; the first that fails ends the file. A file run
     * through is kept as a bos_devp_sqlfilelog record (app, file name, version); that file again is not run, its answer
     * says it has been run.
     */
    private static final DeployService DEPLOY = (params, statements) -> {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("errorinfo", "");
        result.put("checkinfo", "");
        DynamicObject ran = new DynamicObject("bos_devp_sqlfilelog");
        ran.set("appname", String.valueOf(params.get("appname")));
        ran.set("ksqlname", String.valueOf(params.get("ksqlname")));
        ran.set("version", String.valueOf(params.get("version")));
        QFilter same = new QFilter("appname", "=", ran.get("appname")).and(new QFilter("ksqlname", "=", ran.get("ksqlname")))
                .and(new QFilter("version", "=", ran.get("version")));
        if (!EntityStore.current().find("bos_devp_sqlfilelog", same.toArray(), null).isEmpty()) {
            result.put("checkinfo", String.format("%s（%s %s）已被执行过", ran.get("ksqlname"), ran.get("appname"), ran.get("version")));
            return result;
        }
        for (String statement : statements) {
            try {
                DB.execute(DBRoute.of(String.valueOf(params.get("dbkey"))), statement);
            } catch (RuntimeException e) {
                result.put("success", false);
                result.put("errorinfo", params.get("ksqlname") + ": " + e.getMessage());
                return result;
            }
        }
        EntityStore.current().save(ran);
        return result;
    };

    /** A service by its interface's simple name. */
    public static Object getService(String name) {
        if ("IScheduleDeployService".equals(name)) {
            return SCHEDULES;
        }
        throw new IllegalArgumentException("no service " + name);
    }
}
