/*
 * Lets a developer move a plugin script to another business application and functional group, then
 * hands the new location back to the opening form. On open, the form fills the target app, the
 * group name and the ids from custom parameters. A group is chosen in a modal picker whose close
 * callback refreshes it, and changing the app blanks the group. Confirm validates the input,
 * checks ownership of the target app, rewrites the script's app, group and class name, saves and
 * closes, taking the group id from the page cache.
 */
package kd.bos.devportal.script.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScriptMovingPlugin extends AbstractFormPlugin implements ClickListener {
	private static final String BIZUNIT = "bizunit";
	private static final String BIZUNITID = "bizunitid";
	private static final String BIZAPPID = "bizappid";
	private static final String BIZAPP = "bizapp";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { BIZUNIT, "confirm" });

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String bizUnitId = (String) parameter.getCustomParam(BIZUNITID);
		String bizAppId = (String) parameter.getCustomParam(BIZAPPID);
		this.getModel().setValue(BIZAPP, bizAppId);
		// The group's display name is looked up from the app and group ids; the name is shown in
		// the model while the id goes to the page cache and the hidden id field.
		String unitName = DevportalUtil.getBizUnitNameById(bizAppId, bizUnitId);
		this.getModel().setValue(BIZUNIT, unitName);
		this.getPageCache().put(BIZUNITID, bizUnitId);
		this.getModel().setValue("bizappid", bizAppId);
		this.getModel().setValue(BIZUNITID, bizUnitId);

		// The cloud id is read from the target app's metadata and later passed back to the parent
		// with the other ids.
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String bizCloudId = appMeta.getBizCloudID();
		this.getModel().setValue("bizcloudId", bizCloudId);
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		// Keys are lowercased before matching, so a control key in any letter case reaches these
		// cases; other keys are ignored.
		switch (control.getKey().toLowerCase()) {
		case BIZUNIT:
			selectUnit();
			break;
		case "confirm":
			movingScript();
			break;
		}

	}

	private void selectUnit() {
		if (this.getModel().getValue(BIZAPP) == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择业务应用。", "ScriptMovingPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		DynamicObject bizApp = (DynamicObject) this.getModel().getValue(BIZAPP);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devportal_selectunit");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, "bizunitselectcloseaction"));
		JSONObject map = new JSONObject();
		// The picker receives the value at index 0 of the selected app object as its app id, with
		// runtime off; its choice returns through closedCallBack under the action id set above.
		map.put("appid", bizApp.get(0));
		map.put("runtime", Boolean.FALSE);
		parameter.setCustomParams(map);
		parameter.setCaption(
				ResManager.loadKDString("选择功能分组", "ScriptMovingPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		this.getView().showForm(parameter);

	}

	private void movingScript() {
		if (this.getModel().getValue(BIZAPP) == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("业务应用不能为空。", "ScriptMovingPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		// A group reset to a single space by propertyChanged counts as blank here, so a new group
		// must be picked after the app changes.
		if (StringUtils.isBlank(this.getModel().getValue(BIZUNIT))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("功能分组不能为空。", "ScriptMovingPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		// 需要迁移的脚本
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String bizcloudId = (String) this.getModel().getValue("bizcloudId");
		String bizappId = (String) this.getModel().getValue("bizappid");
		String bizunitId = (String) this.getModel().getValue("bizunitid");
		String scriptId = (String) parameter.getCustomParam("scriptid");

		// Permission is checked against the app id held in the model, that is the target app, not
		// the script's current one.
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizappId)) {
			this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
			return;

		}

		// If no script matches the id, nothing is saved and the form stays open with no message.
		DynamicObject scriptObject = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
		// 迁移后的目标位置
		DynamicObject bizApp = (DynamicObject) this.getModel().getValue(BIZAPP);

		if (scriptObject != null) {
			scriptObject.set("bizappid", bizApp.get(0));
			// The group id comes from the page cache, filled on open or by the picker, not from
			// the model field.
			scriptObject.set("bizunitid", this.getPageCache().get(BIZUNITID));
			// The class name is computed after the new app and group are set, because
			// getClassNameOfScript reads them back from the script object; computing it earlier
			// would keep the old location in the name.
			String className = getClassNameOfScript(scriptObject);
			scriptObject.set("classname", className);
			SaveServiceHelper.save(new DynamicObject[] { scriptObject });

			JSONObject return_data = new JSONObject();
			return_data.put("bizpageid", scriptId);
			return_data.put("bizcloudid", bizcloudId);
			return_data.put("bizappid", bizappId);
			return_data.put("bizunitid", bizunitId);
			this.getView().returnDataToParent(return_data);
			this.getView().close();
		}

	}

	private String getClassNameOfScript(DynamicObject scriptObject) {
		String bizAppId = scriptObject.getString("bizappid");
		String bizUnitId = scriptObject.getString("bizunitid");
		String number = scriptObject.getString("txt_scriptnumber");
		return DevportalUtil.getClassNameByBizUnitId(bizAppId, bizUnitId, number);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// Only the group picker's callback with data is handled; closing the picker without a
		// choice leaves the group unchanged.
		if ((event.getReturnData() != null) && ("bizunitselectcloseaction".equals(event.getActionId()))) {
			Map<String, String> node = (Map) event.getReturnData();
			String bizUnitId = node.get("nodeid");
			String bizUnitName = node.get("nodename");
			String bizAppId = node.get("appid");
			this.getModel().setValue(BIZUNIT, bizUnitName);
			this.getPageCache().put(BIZUNITID, bizUnitId);
			// The name and cached id are always updated, but the id fields and the cloud id only
			// when the picker returned both an app id and a group id.
			if ((StringUtils.isNotBlank(bizAppId)) && (StringUtils.isNotBlank(bizUnitId))) {
				this.getModel().setValue(BIZUNITID, bizUnitId);
				this.getModel().setValue(BIZAPPID, bizAppId);
				AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
				String bizCloudId = appMeta.getBizCloudID();
				this.getModel().setValue("bizcloudId", bizCloudId);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		String propertyName = event.getProperty().getName();
		// Changing the app invalidates the chosen group: its name becomes a single space, which
		// isBlank rejects on confirm, and the cached id is dropped.
		if ((BIZAPP.equals(propertyName))) {
			this.getModel().setValue(BIZUNIT, " ");
			this.getPageCache().remove(BIZUNITID);
			return;
		}

	}
}
