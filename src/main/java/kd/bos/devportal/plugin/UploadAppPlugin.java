/*
 * Confirms enabling or disabling a business application, chosen by the "deploystatus" custom
 * parameter. When the form opens, it sets the message label, then picks a tip and the visible
 * buttons from the status, the app's all-user setting and whether the current user is an admin.
 * Clicking OK when the status is "1" saves the app with deploy status "2" and logs an enable
 * operation; with any other status it saves deploy status "1" and logs a disable operation. In
 * both cases a metadata log is written first. The all-user app cache is cleared and "success" is
 * returned to the parent only when the save reports success.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.devportal.AppElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppWriter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UploadAppPlugin extends AbstractFormPlugin implements ClickListener {
	private static Log logger = LogFactory.getLog(UploadAppPlugin.class);
	private static final String BTNOK = "btnok";
	private static final String DETAILS = "details";
	/**
	 * Used both as the custom parameter key for the message text and as the key of the label
	 * control that shows it.
	 */
	private static final String MEAAAGE = "message";
	private static final String APPID = "appid";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String SUCCESS = "success";
	public void initialize() {
		addClickListeners(BTNOK,DETAILS);
	}
	
	public void afterCreateNewData(EventObject e){
		FormShowParameter parameter=this.getView().getFormShowParameter();
		Label msg = getControl(MEAAAGE);
		msg.setText((String) parameter.getCustomParam(MEAAAGE));
		String bizAppId =  (String) parameter.getCustomParam(APPID);
		String deploystatus =  (String) parameter.getCustomParam("deploystatus");
		long userId = Long.parseLong(RequestContext.get().getUserId());
		boolean flag = PermissionServiceHelper.isAdminUser(userId);
		Label tip = getControl("tip");
		// Status "1" leads to enabling. The tip depends on whether the app is for all users ("0"
		// means it is not) and, if not, on whether the current user is an admin.
		if("1".equals(deploystatus)) {
			AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
			AppElement appElement = appMetadata.getAppElement();
			String alluserapp = appElement.getAllUserApp();
			if("0".equals(alluserapp)) {
				if(flag) {
					tip.setText(ResManager.loadKDString("提示：应用启用后，请进行【权限授权】。", "UploadAppPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				} else {
					tip.setText(ResManager.loadKDString("提示：应用启用后，请联系管理员进行【权限授权】。", "UploadAppPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				}
			} else {
				tip.setText(ResManager.loadKDString("提示：此应用为全员应用，启用后全部用户均可访问。", "UploadAppPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			}
			this.getView().setVisible(Boolean.TRUE, new String[] { BTNOK });
			this.getView().setVisible(Boolean.TRUE, new String[] { "btncancel" });
		} else {
			// For other statuses, admins get the OK, cancel and details buttons. Non-admins see
			// "labelap" and a tip, the message label is hidden, and no button is made visible
			// here.
			if(flag) {
				tip.setText(ResManager.loadKDString("提示：您可通过【应用详情】查看此应用的更多信息。", "UploadAppPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				this.getView().setVisible(Boolean.TRUE, new String[] { BTNOK });
				this.getView().setVisible(Boolean.TRUE, new String[] { "btncancel" });
				this.getView().setVisible(Boolean.TRUE, new String[] { DETAILS });
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { MEAAAGE });
				this.getView().setVisible(Boolean.TRUE, new String[] { "labelap" });
				tip.setText(ResManager.loadKDString("提示：仅允许管理员进行禁用应用的操作。", "UploadAppPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			}
		}
	}
	
	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		FormShowParameter parameter = this.getView().getFormShowParameter();	
		String deploystatus =  (String) parameter.getCustomParam("deploystatus");
		// The control key is lowercased before matching, so the lowercase constants match
		// regardless of how the key is cased.
		switch (c.getKey().toLowerCase()) {
		case BTNOK:
			if ("1".equals(deploystatus)) {
				confirm();
			} else {
				cancelConfirm();
			}
			break;
		case DETAILS:
			appDetails();
			break;
		default:
			break;
		}
	}
	
	private void cancelConfirm() {
		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(APPID);
		AppMetadata metadata=AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		metadata.getAppElement().setDeployStatus("1");
		AppWriter appWrite=new AppWriter();
		Map<String, Object> result=appWrite.save(metadata);
		// The metadata log is written before the save result is checked, so it is written even
		// when the save fails.
		writeAppLog(bizAppId);
		// The result is compared as text, so Boolean true or "TRUE" both pass. A missing entry
		// becomes "null" and returns early, leaving the dialog open with no message.
		if("true".equalsIgnoreCase(String.valueOf(result.get(SUCCESS)))) {
			PermissionServiceHelper.clearAllUserAppCache();
		} else {
			return;
		}
		// Data is returned to the parent before the view closes. The message and the operation log
		// follow.
		this.getView().returnDataToParent(SUCCESS);
		this.getView().close();
		this.getView().showMessage(ResManager.loadKDString("应用禁用成功。", "UploadAppPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		MultiLangEnumBridge opName = new MultiLangEnumBridge("应用禁用","UploadAppPlugin_7",BOS_DEVPORTAL_PLUGIN);
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("应用禁用成功。","UploadAppPlugin_5",BOS_DEVPORTAL_PLUGIN);
		AppUtils.addOpLog(bizAppId,"forbidden", bizAppId, "1",opName,opDesc);
	}

	private void confirm() {
		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(APPID);
		AppMetadata metadata=AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		// Deploy status "2" is saved here, while cancelConfirm saves "1". Otherwise the two
		// methods follow the same steps.
		metadata.getAppElement().setDeployStatus("2");
		AppWriter appWrite=new AppWriter();
		Map<String, Object> result=appWrite.save(metadata);
		writeAppLog(bizAppId);
		if("true".equalsIgnoreCase(String.valueOf(result.get(SUCCESS)))) {
			PermissionServiceHelper.clearAllUserAppCache();
		} else {
			return;
		}
		this.getView().returnDataToParent(SUCCESS);
		this.getView().close();
		this.getView().showMessage(ResManager.loadKDString("应用启用成功。", "UploadAppPlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]), "", MessageTypes.Commit);
		MultiLangEnumBridge opName = new MultiLangEnumBridge("应用启用","UploadAppPlugin_8",BOS_DEVPORTAL_PLUGIN);
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("应用启用成功。","UploadAppPlugin_6",BOS_DEVPORTAL_PLUGIN);
		AppUtils.addOpLog(bizAppId,"enable", bizAppId, "1",opName,opDesc);
	}
	
	
	private void appDetails() {
		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(APPID);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_bizappdetails");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("appid", bizAppId);
		this.getView().showForm(parameter);	
	}
	/**
	 * Records an AppEnable-type metadata log for the app under a new global id. Any exception is
	 * only logged at info level, so a logging failure never stops the enable or disable step.
	 */
	private static void writeAppLog(String appId) {
		MetadataLogService log;
		try {
			long logId = DB.genGlobalLongId();
			log = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
			log.addAppMetaLog(appId, MetaLogType.AppEnable.getValue(), logId, MetaType.App.getValue());
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
	}
}
