package kd.bos.devportal.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppUtils {

    /**
     * Writes an operation-log entry (entity bos_devp_oplog): the business object, the operation, the form, the client
     * type, the operation's name and its description with the arguments filled into its %1$s, %2$s ... places.
     */
    public static void addOpLog(String bizObj, String opKey, String formNumber, String clientType, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDescription, String... args) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_devp_oplog");
        log.set("bizobj", bizObj);
        log.set("opkey", opKey);
        log.set("formnumber", formNumber);
        log.set("clienttype", clientType);
        log.set("opname", opName.loadKDString());
        log.set("opdescription", String.format(opDescription.loadKDString(), (Object[]) args));
        log.set("user", RequestContext.get().getUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
