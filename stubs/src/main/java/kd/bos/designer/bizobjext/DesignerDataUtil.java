// Stand-in for the platform's DesignerDataUtil for light extensions. Publishing marks the extension record published
// (the runtime build is the platform's engine); the operation permission is the admin's.
package kd.bos.designer.bizobjext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.EntityStore;

public class DesignerDataUtil {
    public static boolean isLightExtOperationPermission(String appId, String permItemId) {
        return PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    }

    public static void extDeploy(String formId) {
        DynamicObject ext = EntityStore.current().get("bos_bizextmeta", formId);
        if (ext == null) {
            throw new KDBizException("No light extension " + formId);
        }
        ext.set("status", 3);
        ext.set("ispublished", "1");
        EntityStore.current().save(ext);
    }

    public static void clearBizExtCache(String formId) {
    }

    public static FormShowParameter createTestViewShowParameter(String formId, String layoutType, String lang) {
        DynamicObject form = EntityStore.current().get("bos_formmeta", formId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(form == null ? formId : form.getString("number"));
        parameter.setCustomParam("layouttype", layoutType);
        return parameter;
    }
}
