package kd.bos.devportal.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.metadata.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class DevportalUtil {

	/** The tip shown when the current developer may not change a resource of the app. */
	public static String getNoPermissionTip() {
		return ResManager.loadKDString("当前开发商无权修改该应用下的资源。", "DevportalUtil_0", "bos-devportal-plugin");
	}

	/** Exports a script: its source becomes the file "<number>.ts", which the view opens for download. */
	public static void exportScriptCallBack(String scriptId, IFormView view) {
		DynamicObject script = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
		if (script == null) {
			view.showTipNotification(ResManager.loadKDString("脚本不存在。", "DevportalUtil_1", "bos-devportal-plugin"));
			return;
		}
		String source = script.getString("txt_scriptcontext_tag");
		byte[] bytes = (source == null ? "" : source).getBytes(StandardCharsets.UTF_8);
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
				.saveAsUrl(script.getString("txt_scriptnumber") + ".ts", new ByteArrayInputStream(bytes), 5000);
		view.openUrl(url);
	}

	/** The app's name, or "" when there is no such app. */
	public static String getBizAppNameById(String bizAppId) {
		AppMetadata app = StringUtils.isBlank(bizAppId) ? null : AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		return app == null || app.getName() == null ? "" : app.getName().toString();
	}

	/** The name of the app's function group (business unit), or "" when the app has none of that id. */
	public static String getBizUnitNameById(String bizAppId, String bizUnitId) {
		AppMetadata app = StringUtils.isBlank(bizAppId) ? null : AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		if (app != null && bizUnitId != null) {
			for (AppFunctionPacketElement unit : app.getAppFunctionPackets()) {
				if (bizUnitId.equals(unit.getId())) {
					return unit.getName() == null ? "" : unit.getName().toString();
				}
			}
		}
		return "";
	}

	/**
	 * The class path of a TS script of this number in this app and function group, as the script editor builds it:
	 * "@<product module>/<cloud number>/<app number>/<number>.ts", lower case after the product module. The function
	 * group does not enter the path.
	 */
	public static String getClassNameByBizUnitId(String bizAppId, String bizUnitId, String number) {
		AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String cloudNumber = BusinessDataServiceHelper.loadSingleFromCache(app.getBizCloudID(), "bos_devportal_bizcloud", "number")
				.getString("number");
		String productPrefix = System.getProperty("kingscript.product.module", "cosmic");
		return "@" + productPrefix + "/" + cloudNumber + "/" + (app.getNumber() + "/" + number).toLowerCase() + ".ts";
	}
}
