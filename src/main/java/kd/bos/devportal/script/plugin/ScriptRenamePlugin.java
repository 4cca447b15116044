/*
 * Edits a plugin script's number, name and description, saves them and passes the result back to
 * the opening form. On open, the fields are filled from custom parameters; when no description
 * parameter is given, the description is loaded from the stored script. The script id is kept in
 * the page cache. Confirm reloads the script by that id, checks that the current developer owns
 * its app and validates the input. It then rewrites the number, name, description, class name,
 * modifier and modify time, saves, logs the operation, clears cached metadata for the number and
 * returns the new values.
 */
package kd.bos.devportal.script.plugin;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScriptRenamePlugin extends AbstractFormPlugin implements ClickListener {
	private static final String NUMBER = "number";
	private static final String SCRIPTNAME = "scriptname";
	private static final String DESCRIPTION = "description";
	private static final String SCRIPTID = "scriptid";
	private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
	private static final String BIZUNITID = "bizunitid";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	public void initialize() {
		super.initialize();
		this.addClickListeners(new String[] { "confirm" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();

		IDataModel model = this.getModel();
		model.setValue(NUMBER, parameter.getCustomParam(NUMBER));
		model.setValue(SCRIPTNAME, parameter.getCustomParam("name"));
		Object description = parameter.getCustomParam(DESCRIPTION);
		// A description parameter that is present wins even if empty; only a missing one causes a
		// read of the stored script.
		if (description != null) {

			model.setValue(DESCRIPTION, parameter.getCustomParam(DESCRIPTION));
		} else {
			DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(parameter.getCustomParam("scriptid"),
					IDE_PLUGINSCRIPT);
			model.setValue(DESCRIPTION, scriptInfo.get(DESCRIPTION));
		}
		// The id is cached because renameScript and both uniqueness checks read it from the page
		// cache, not from the show parameters.
		this.getPageCache().put("scriptid", (String) parameter.getCustomParam("scriptid"));
	}

	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "confirm":
			renameScript();
			break;
		}
	}

	private void renameScript() {
		String scriptId = this.getPageCache().get("scriptid");
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
		if (scriptInfo != null) {
			String bizAppId = scriptInfo.getString("bizappid");
			// Ownership is checked on the app the stored script currently belongs to, before any
			// input is validated.
			if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
				this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
				return;
			}
			if (checkValidation()) {
				// The number is stored lowercased, so an entry of Sales_01 is saved as sales_01,
				// and the class name is built from that form.
				String number = this.getModel().getValue(NUMBER).toString().toLowerCase();
				String name = this.getModel().getValue(SCRIPTNAME).toString();
				String description = this.getModel().getValue(DESCRIPTION).toString();
				if (scriptInfo != null) {
					scriptInfo.set("txt_scriptnumber", number);
					scriptInfo.set("txt_scriptname", name);
					scriptInfo.set(DESCRIPTION, description);
					// The class name depends on the new number and on the script's current app and
					// group, so it is recomputed on every rename.
					String className = getClassNameOfScript(scriptInfo, number);
					scriptInfo.set("classname", className);

					scriptInfo.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
					// Formatting to whole seconds and parsing back with Timestamp.valueOf drops
					// the fraction, so 10:15:30.789 is stored as 10:15:30.0.
					scriptInfo.set("modifydate",
							Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));

					Object[] save = SaveServiceHelper.save(new DynamicObject[] { scriptInfo });
					((DynamicObject) save[0]).getString("id");
					MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "ScriptRenamePlugin_0", BOS_DEVPORTAL_PLUGIN);

					MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存表单和功能分组的关联关系",
							"ScriptRenamePlugin_1", BOS_DEVPORTAL_PLUGIN);
					AppUtils.addOpLog("ide_pluginscript", "save", "ide_pluginscript", "1", opName, opDesc, new String[0]);
					// The distributed cache entry keyed by the new number is removed after the
					// save.
					MetaCacheUtils.removeDistributeCache(new String[] { number });
					Map<String, Object> returnData = new HashMap<>();
					// The parent receives the stored script content together with the new number,
					// the id and the group id.
					returnData.put("content", scriptInfo.getString("txt_scriptcontext_tag"));
					returnData.put("scriptnumber", number);
					returnData.put("id", scriptInfo.getString("id"));
					returnData.put(BIZUNITID, scriptInfo.getString(BIZUNITID));
					getView().returnDataToParent(returnData);
					getView().close();
				}
			}
		}
	}

	private String getClassNameOfScript(DynamicObject scriptInfo, String number) {
		String bizAppId = scriptInfo.getString("bizappid");
		String bizUnitId = scriptInfo.getString(BIZUNITID);
		return DevportalUtil.getClassNameByBizUnitId(bizAppId, bizUnitId, number);
	}

	private boolean checkValidation() {
		boolean isValid = true;

		IDataModel model = this.getModel();
		String scriptNumber = model.getValue(NUMBER).toString();
		if (StringUtils.isBlank(scriptNumber)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("脚本编码不能为空。", "ScriptRenamePlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return false;
		}
		String scriptName = model.getValue(SCRIPTNAME).toString();
		if (StringUtils.isBlank(scriptName)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("脚本名称不能为空。", "ScriptRenamePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return false;
		}

		// Upper-case letters pass this check even though the number is saved lowercased; spaces,
		// hyphens and dots fail, so my-script is rejected.
		String regex = "[a-z0-9A-Z_]+";
		if (!Pattern.matches(regex, scriptNumber)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("脚本编码必须由以字母、数字和下划线组成。", "ScriptRenamePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return false;
		}

		// Both uniqueness checks exclude the script being renamed, so it may keep its own number
		// or name.
		QFilter qId = new QFilter("id", "!=", this.getPageCache().get(SCRIPTID));

		// The number is compared in lowercase, matching how it is stored, so ABC clashes with an
		// existing abc.
		QFilter qNumber = new QFilter("txt_scriptnumber", "=", scriptNumber.toLowerCase());
		if (QueryServiceHelper.exists("ide_pluginscript", new QFilter[] { qNumber, qId })) {
			this.getView().showTipNotification(
					ResManager.loadKDString("脚本编码已存在。", "ScriptRenamePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return false;
		}

		// The name is compared exactly as entered, with no case folding.
		QFilter qName = new QFilter("txt_scriptname", "=", scriptName);
		if (QueryServiceHelper.exists("ide_pluginscript", new QFilter[] { qId, qName })) {
			this.getView().showTipNotification(
					ResManager.loadKDString("脚本名称已存在，请重新命名。", "ScriptRenamePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return false;
		}

		return isValid;
	}
}
