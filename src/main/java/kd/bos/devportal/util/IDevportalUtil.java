package kd.bos.devportal.util;

import java.util.Map;

/**
 * The developer-portal helpers a plug-in holds as an object.
 */
public interface IDevportalUtil {
	/**
	 * Deletes a page; the result holds "success" and, on failure, "message".
	 */
	Map<String, Object> deletePage(String formId, String bizUnitId, boolean isCollection, String bizAppId, String devType,
			String pageType, String entityNumber);
}
