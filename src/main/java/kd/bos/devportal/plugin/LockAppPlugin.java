/*
 * Runs the confirm dialog that either releases or records an edit lock on a form page, depending
 * on the opener's "flag" parameter. The opener supplies the dialog text and the context
 * parameters. Pressing the confirm button reads the current user when the type is "sys". True
 * sends the call to confirm, which compares the stored lock holder with that user and deletes the
 * lock only when they match. False sends it to cancelConfirm, which saves a bos_app_locking
 * record. Both paths write an operation log where they act, show a message, return "SUCCESS" to
 * the parent and close.
 */
package kd.bos.devportal.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.GitLockAppUtil;

public class LockAppPlugin extends AbstractFormPlugin {
	/**
	 * 确定
	 */
	private static final String BTNOK = "btnok";
	/**
	 * 信息文本提示框
	 */
	private static final String MESSAGE = "message";
	/**
	 * 单据编号
	 */
	private static final String NUMBER = "number";
	/**
	 * 表单元数据
	 */
	private static final String BOS_FORMMETA = "bos_formmeta";
	/**
	 * 多语言资源所属项目
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	@Override
	public void initialize() {
		super.initialize();
		// Both the confirm button and the message label get click listeners, but click only acts
		// on the confirm button key; a click on the label falls to the default branch.
		addClickListeners(new String[] { BTNOK });
		addClickListeners(new String[] { MESSAGE });
	}

	/**
	 *  Action for subclass after partial data has been created
	 * */
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Label msg = this.getControl(MESSAGE);
		// The label text is the opener's "message" custom parameter, so the caller decides what
		// the dialog says.
		msg.setText((String) parameter.getCustomParam(MESSAGE));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();

		FormShowParameter parameter = getView().getFormShowParameter();

		// The opener must set "flag": a missing value is null and throws when unboxed to boolean.
		// True means unlock, false means lock.
		boolean flag = (boolean) parameter.getCustomParam("flag");
		String type = (String) parameter.getCustomParam("type");
		String userName = null;
		// The current user's name is used only when type is "sys"; for any other type userName
		// stays null, and that null is what confirm compares and cancelConfirm stores as the
		// account.
		if (StringUtils.equals("sys", type)) {
			userName = RequestContext.get().getUserName();
		}

		// Lower-casing the key lets it match the lower-case constant whatever case the control key
		// has.
		switch (c.getKey().toLowerCase()) {
		case BTNOK:
			if (flag) {
				confirm(userName);
			} else {
				cancelConfirm(userName);
			}
			break;
		default:
			break;
		}
	}

	// 解锁
	private void confirm(String userName) {
		FormShowParameter parameter = getView().getFormShowParameter();

		String bizId = (String) parameter.getCustomParam("bizId");
		String formNumber = (String) parameter.getCustomParam("number");

		// The lock is looked up by form number and returns the holder's name; only when it equals
		// userName is the lock deleted and the operation logged.
		String lockInfo = DevVerifyServiceHelper.getLockInfo(formNumber);
		if (StringUtils.equals(lockInfo, userName)) {
			DevVerifyServiceHelper.deleteLock(formNumber);
			MultiLangEnumBridge opName = new MultiLangEnumBridge("解锁页面",
					"BizPageListPlugin_82", BOS_DEVPORTAL_PLUGIN);
			MultiLangEnumBridge opDescription = new MultiLangEnumBridge("解锁成功",
					"LockAppPlugin_0", BOS_DEVPORTAL_PLUGIN);
			AppUtils.addOpLog(formNumber, "lock", formNumber, "1", opName,
					opDescription);

			this.getView().showMessage(
					ResManager.loadKDString("解锁成功", "LockAppPlugin_0", BOS_DEVPORTAL_PLUGIN));
		} else {
			// When the holder differs, the message names the holder taken from lockInfo and
			// nothing is deleted.
			this.getView()
					.showMessage(
							String.format(
									ResManager.loadKDString("该页面已被“%s”锁定。",
											"GitPermissionUtil_1",
											BOS_DEVPORTAL_PLUGIN), lockInfo));
		}
		// This runs after both branches, so the parent gets "SUCCESS" and the dialog closes even
		// when the lock belonged to someone else.
		getView().returnDataToParent("SUCCESS");
		getView().close();

	}

	// 锁定
	private void cancelConfirm(String userName) {
		FormShowParameter parameter = getView().getFormShowParameter();

		String bizAppId = (String) parameter.getCustomParam("bizAppId");
		String type = (String) parameter.getCustomParam("type");
		String bizId = (String) parameter.getCustomParam("bizId");
		// Form number and name come from the cached bos_formmeta record for bizId, not from the
		// "number" parameter that confirm reads.
		DynamicObject dynamicObject = BusinessDataServiceHelper
				.loadSingleFromCache(bizId, BOS_FORMMETA);
		String formNumber = dynamicObject.getString("number");
		String formName = dynamicObject.getString("name");

		String bizUnitId = (String) parameter.getCustomParam("bizUnitId");
		// The function packet found by app and unit supplies the unit's localized name, and the
		// app info supplies the app number and name; all are copied into the lock record.
		AppFunctionPacketElement packet = GitLockAppUtil.getFunctionById(bizAppId, bizUnitId);
		String bizUnitName = packet.getName().getLocaleValue();
		DynamicObject bizAppInfo = GitLockAppUtil.getAppInfo(bizAppId);
		// 入库
		DynamicObject appInfo = BusinessDataServiceHelper
				.newDynamicObject("bos_app_locking");
		appInfo.set("formnumber", formNumber);
		appInfo.set("formname", formName);
		appInfo.set("unitid", bizUnitId);
		appInfo.set("unitname", bizUnitName);
		appInfo.set("bizappnumber", bizAppInfo.getString("number"));
		appInfo.set("bizappname", bizAppInfo.getString("name"));
		appInfo.set("accounttype", type);
		appInfo.set("account", userName);
		appInfo.set("createtime", new Date());
		DynamicObject[] lockAppInfo = { appInfo };
		SaveServiceHelper.save(lockAppInfo);

		MultiLangEnumBridge opName = new MultiLangEnumBridge("锁定页面",
				"BizPageListPlugin_83", BOS_DEVPORTAL_PLUGIN);
		MultiLangEnumBridge opDescription = new MultiLangEnumBridge("锁定成功",
				"LockAppPlugin_1", BOS_DEVPORTAL_PLUGIN);
		AppUtils.addOpLog(formNumber, "unlock", formNumber, "1", opName,
				opDescription);

		this.getView().showMessage(
				ResManager.loadKDString("锁定成功", "LockAppPlugin_1", BOS_DEVPORTAL_PLUGIN));
		// As in confirm, the parent gets "SUCCESS" and the dialog closes after the save and log.
		this.getView().returnDataToParent("SUCCESS");
		getView().close();

	}
}
