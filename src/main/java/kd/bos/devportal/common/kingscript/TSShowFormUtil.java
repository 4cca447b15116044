package kd.bos.devportal.common.kingscript;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Helpers for opening the TS script editor. */
public class TSShowFormUtil {

	/**
	 * The app whose service hosts the script editor (its "ServiceAppId" param): the app of the page the script is
	 * written for when the page is known, else the script's app.
	 */
	public static String getTSEditerServiceAppid(String bizAppId, String bizPageNumber) {
		if (StringUtils.isNotBlank(bizPageNumber)) {
			// Loads only bizappid of the page with that number.
			DynamicObject form = BusinessDataServiceHelper.loadSingle("bos_formmeta", "bizappid",
					new QFilter[] { new QFilter("number", "=", bizPageNumber) });
			if (form != null && StringUtils.isNotBlank(form.getString("bizappid"))) {
				return form.getString("bizappid");
			}
		}
		// A blank page number, a page that is not found, or a page without an app falls back to
		// the script's app.
		return bizAppId;
	}
}
