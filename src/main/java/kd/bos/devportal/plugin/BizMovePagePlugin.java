/*
 * Rewrites which function group a form belongs to inside a design-time app. On create, the group
 * name and the app, group and cloud ids are filled from the custom parameters. The group-name
 * field's button opens a modal group selector, and its closed callback replaces those values. The
 * OK button validates them and checks developer permission. It then replaces the form's rows in
 * bos_devportal_unitrelform with one new row inside one transaction, returns the app, cloud, group
 * and form ids to the parent view, and closes.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 移动表单画面插件
 */
public class BizMovePagePlugin extends AbstractFormPlugin {
	private static final Log log = LogFactory.getLog(BizMovePagePlugin.class);

	private static final String KEY_BIZUNITNAME = "bizunitname";
	private static final String KEY_BIZAPPID = "bizappid";
	private static final String KEY_BIZCLOUDID = "bizcloudId";
	private static final String KEY_BIZUNITID = "bizunitid";

	@Override
	public void initialize() {
		super.initialize();
		// Both the OK button and the button on the group-name field are routed to click(), which
		// dispatches on the control key.
		this.addClickListeners("btnok");
		TextEdit bizUnit = this.getView().getControl(KEY_BIZUNITNAME);
		bizUnit.addButtonClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 获取参数
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// 表单所属应用id
		String bizAppId = (String) parameter.getCustomParam(KEY_BIZAPPID);
		// 表单所属功能分组id
		String bizUnitId = (String) parameter.getCustomParam(KEY_BIZUNITID);
		// 功能分组
		AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
		// The group is shown by its locale name, but btnok reads the separately stored ids, so
		// name and ids must be set together.
		this.getModel().setValue(KEY_BIZUNITNAME, functionPacket.getName().getLocaleValue());
		this.getModel().setValue(KEY_BIZUNITID, bizUnitId);
		this.getModel().setValue(KEY_BIZAPPID, bizAppId);
		// 获取应用元数据
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		// The cloud id is never chosen directly; it always comes from the app metadata so it
		// matches the stored app id.
		this.getModel().setValue(KEY_BIZCLOUDID, appMeta.getBizCloudID());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		@SuppressWarnings("unchecked")
		Map<String, String> ret = (Map<String, String>) e.getReturnData();
		// A selector closed without return data, or any other callback action, leaves the fields
		// unchanged.
		if (ret != null && "chooseunitcallback".equals(e.getActionId())) {
			String bizUnitId = ret.get("nodeid");
			String bizUnitName = ret.get("nodename");
			String bizAppId = ret.get("appid");
			// The name is written unconditionally, but the ids and cloud id are replaced only when
			// both returned ids are non-blank; otherwise the previous ids stay.
			this.getModel().setValue(KEY_BIZUNITNAME, bizUnitName);
			if (StringUtils.isNotBlank(bizAppId) && StringUtils.isNotBlank(bizUnitId)) {
				this.getModel().setValue(KEY_BIZUNITID, bizUnitId);
				this.getModel().setValue(KEY_BIZAPPID, bizAppId);
				AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
				this.getModel().setValue(KEY_BIZCLOUDID, appMeta.getBizCloudID());
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// Keys are lower-cased before matching, so the lowercase constants here match regardless
		// of how the control key is cased.
		switch (c.getKey().toLowerCase()) {
		case "btnok":
			btnok();
			break;
		case KEY_BIZUNITNAME:
			chooseUnit();
			break;
		default:
			break;
		}
	}

	private void chooseUnit() {
		// The app id comes from the show parameters, not the model, so the selector always lists
		// groups of the app the page was opened with, even after an earlier selection changed the
		// model.
		String appId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devportal_selectunit");
		parameter.setCaption(ResManager.loadKDString("选择功能分组", "BizMovePagePlugin_0", "bos-devportal-plugin"));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		JSONObject map = new JSONObject();
		map.put("appid", appId);
		// 设计态
		map.put("runtime", Boolean.FALSE);
		parameter.setCustomParams(map);
		// This action id must equal the one tested in closedCallBack, or the selection is ignored.
		CloseCallBack callBack = new CloseCallBack(this, "chooseunitcallback");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	private void btnok() {
		String bizcloudId = (String) this.getModel().getValue(KEY_BIZCLOUDID);
		String bizAppId = (String) this.getModel().getValue(KEY_BIZAPPID);
		String bizUnitId = (String) this.getModel().getValue(KEY_BIZUNITID);
		String bizUnitName = (String) this.getModel().getValue(KEY_BIZUNITNAME);
		// 表单id
		String bizFormId = (String) this.getView().getFormShowParameter().getCustomParam("bizformid");

		// 校验不能为空
		if (StringUtils.isBlank(bizUnitId) || StringUtils.isBlank(bizAppId) || StringUtils.isBlank(bizUnitName)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择移动位置。", "BizMovePagePlugin_1", "bos-devportal-plugin"));
			return;
		}

		// 校验当前开发者是否拥有应用的开发权限
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
			this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
			return;
		}

		// 先删除旧的记录
		try (TXHandle tx = TX.required("mdl_BizMovePagePlugin_btnok")) {
			try {
				QFilter[] filters = new QFilter[] { new QFilter("form", "=", bizFormId) };
				DeleteServiceHelper.delete("bos_devportal_unitrelform", filters);

				// 新增保存
				DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
				dObject.set("bizapp", bizAppId);
				dObject.set("bizunit", bizUnitId);
				dObject.set("form", bizFormId);

				DynamicObject[] dObjects = new DynamicObject[] { dObject };
				SaveServiceHelper.save(dObjects);
			} catch (Exception e) {
				tx.markRollback();
				log.error(e);
				this.getView().showErrorNotification(
						ResManager.loadKDString("移动失败。", "BizMovePagePlugin_2", "bos-devportal-plugin"));
				// Returning here skips returnDataToParent, so the dialog stays open after a
				// failure.
				return;
			}
		}

		// 把主应用的id、cloudid、分组id、表单id返回给主界面
		JSONObject arg = new JSONObject();
		// This literal equals KEY_BIZCLOUDID; the form id is returned under "bizpageid".
		arg.put("bizcloudId", bizcloudId);
		arg.put(KEY_BIZAPPID, bizAppId);
		arg.put(KEY_BIZUNITID, bizUnitId);
		arg.put("bizpageid", bizFormId);
		this.getView().returnDataToParent(arg);
		this.getView().close();
	}

}
