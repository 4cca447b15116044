package kd.bos.devportal.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppUtils {

    /**
     * Whether the app (design time) belongs to the current developer: the app's ISV is the current ISV.
     */
    public static boolean checkResourceBelongsToCurDeveloper(String appId) {
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        return app != null && DevportalUtil.checkIsvPermission(app.getIsv());
    }

    /**
     * Writes one entry of the operation log (bos_devp_oplog): the object and form it concerns, the operation's key,
     * name and status, and its description, whose %s places take the args; with the current user and time.
     */
    public static void addOpLog(String objectId, String opKey, String formId, String status, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDescription, String... args) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_devp_oplog");
        log.set("objectid", objectId);
        log.set("opkey", opKey);
        log.set("formid", formId);
        log.set("status", status);
        log.set("opname", opName.loadKDString());
        String description = opDescription.loadKDString();
        log.set("opdescription", args.length == 0 ? description : String.format(description, (Object[]) args));
        log.set("user", RequestContext.get().getUserId());
        log.set("username", RequestContext.get().getUserName());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
