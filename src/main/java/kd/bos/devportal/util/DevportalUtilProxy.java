package kd.bos.devportal.util;

import java.util.Map;

/**
 * An {@link IDevportalUtil} that hands each call to {@link DevportalUtil}.
 */
public class DevportalUtilProxy implements IDevportalUtil {
	@Override
	public Map<String, Object> deletePage(String formId, String bizUnitId, boolean isCollection, String bizAppId,
			String devType, String pageType, String entityNumber) {
		// Passes every argument through unchanged and returns DevportalUtil's map directly.
		return DevportalUtil.deletePage(formId, bizUnitId, isCollection, bizAppId, devType, pageType, entityNumber);
	}
}
