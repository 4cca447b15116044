package kd.bos.devportal.common.util;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.isv.ISVService;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.util.Date;
import kd.bos.dataentity.utils.StringUtils;
import java.io.File;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.devportal.util.DevportalUtil;

/**
 * Developer-portal helpers: app ownership, the operation log, SVN session keys and export files.
 */
public class AppUtils {

    /**
     * Whether the app belongs to the current developer, that is, its ISV is the current one.
     */
    public static boolean checkResourceBelongsToCurDeveloper(String appId) {
        // Read from the cache. An unknown app gives false, not an exception.
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        return app != null && StringUtils.equals(AppMetaServiceHelper.getIsvByApp(app), getDeveloperInfo());
    }

    /**
     * Writes an entry of the portal's operation log (entity bos_devp_oplog) for the current user: the object and
     * form operated on, the operation, its status, its name and its description with args filled in.
     */
    public static void addOpLog(String bizObj, String opKey, String formNumber, String status,
            MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, String... args) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_devp_oplog");
        log.set("bizobj", bizObj);
        log.set("opkey", opKey);
        log.set("formnumber", formNumber);
        log.set("status", status);
        log.set("opname", opName.loadKDString());
        // args fill the description's placeholders and must match their count; too few makes
        // String.format throw. Example: "deleted %s" with "app1" gives "deleted app1".
        log.set("opdescription", String.format(opDesc.loadKDString(), (Object[]) args));
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        // Saved at once: one log record per call.
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * The key under which a session keeps the SVN log-in (JSON with username and encoded password) for svnPath.
     */
    public static String getSessionKey(String svnPath, String sessionId) {
        // Example: session "s1" and path "/repo/app" give "s1_svn_/repo/app", so each path keeps
        // its own log-in within a session.
        return sessionId + "_svn_" + svnPath;
    }

    /**
     * The current developer: the id of the ISV the environment develops as.
     */
    public static String getDeveloperInfo() {
        return ISVService.getISVInfo().getId();
    }
    private static final Log logger = LogFactory.getLog(AppUtils.class);

    /** Deletes the file, or the folder with all below it. */
    public static void deleteKd(File file) {
        // listFiles gives null for a plain file or an unreadable folder, so those skip the loop.
        // Children go first because a folder is only deleted once empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteKd(child);
            }
        }
        // A failure is logged, not thrown, and the walk goes on with the remaining files.
        if (!file.delete()) {
            logger.warn("could not delete " + file);
        }
    }

    /** Where a metadata file goes in an export folder: exportPath/metadata/fileName. */
    public static String getMetaXmlPath(String fileName, String exportPath) {
        // Example: "a.xml" and "/tmp/exp" give "/tmp/exp/metadata/a.xml" where the separator is
        // "/".
        return exportPath + File.separator + "metadata" + File.separator + fileName;
    }

    /** Logs an operation's message against the entity. */
    public static void addLog(String entityNumber, String operation, String message) {
        // Only written to the log at error level; nothing is saved. Example: ("bos_x", "save",
        // "m") logs "bos_x save: m".
        logger.error(String.format("%1$s %2$s: %3$s", entityNumber, operation, message));
    }

    /** The ISV that develops the app. */
    public static String getIsvByAppId(String bizAppId) {
        return AppMetaServiceHelper.getIsvByAppId(bizAppId);
    }
}
