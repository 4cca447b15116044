package kd.bos.devportal.common.hosting;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The SVN settings of an app, kept on its bos_devportal_bizapp record.
 */
public class SVNUtil {
	private static final String SVNPATH = "svnpath";

	/**
	 * The app's SVN settings: svnpath, the location of the app's folder in the repository (absent when the app has
	 * none).
	 */
	public static JSONObject getSVNMsgByAppId(String appId) {
		JSONObject svnMsg = new JSONObject();
		// Loads only the svnpath field. An unknown app id gives null, and then an empty object is
		// returned.
		DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp", SVNPATH);
		// Only null leaves the key out; an empty string is still put.
		if (app != null && app.getString(SVNPATH) != null) {
			svnMsg.put(SVNPATH, app.getString(SVNPATH));
		}
		return svnMsg;
	}
}
