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

public class AppUtils {

	/** Whether the app belongs to the current developer: its ISV is the current one (case ignored). */
	public static boolean checkResourceBelongsToCurDeveloper(String bizAppId) {
		AppMetadata app = bizAppId == null ? null : AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String isv = ISVService.getISVInfo().getId();
		return app != null && isv != null && isv.equalsIgnoreCase(app.getIsv());
	}

	/**
	 * Writes an operation log record (entity bos_devp_oplog): the business object, operation, form, client type, the
	 * operation's name and its description with each %s filled from args, the current user and the time.
	 */
	public static void addOpLog(String bizObjId, String opKey, String formId, String clientType, MultiLangEnumBridge opName,
			MultiLangEnumBridge opDesc, String... args) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_devp_oplog");
		log.set("bizobj", bizObjId);
		log.set("opkey", opKey);
		log.set("formid", formId);
		log.set("clienttype", clientType);
		log.set("opname", opName.loadKDString());
		log.set("opdescription", String.format(opDesc.loadKDString(), (Object[]) args));
		log.set("user", RequestContext.get().getCurrUserId());
		log.set("opdate", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { log });
	}
}
