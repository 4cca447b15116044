/*
 * Base form plugin for the script editor page: it finds the edited form from the "bizpagenumber"
 * show parameter, builds package module and class names from app metadata, and checks the script
 * number and name before a save. Results go out as view notifications or, during a debug save,
 * through the editor control's debug protocol response. check trims both fields, tests each for
 * blank, tests the number's characters, then tests uniqueness while excluding the current script
 * id held in the page cache, and writes the trimmed values back. showNotification picks the
 * channel from the args flag "isDebugSave", and sendMessage adds an error entry to args before
 * passing args to the client.
 */
package kd.bos.devportal.script.npm;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.KingScriptEditorListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

class AbstractKingScriptBasePlugin extends AbstractFormPlugin implements KingScriptEditorListener {

	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	/**
	 * Instance field, so each plugin instance holds its own formatter; SimpleDateFormat keeps
	 * mutable parsing state.
	 */
	protected  final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	public static final String PLUGIN_FPK_NAME = "FPK";
	protected static final String DATEFM = "yyyy-MM-dd HH:mm:ss";
	protected static final String ROW_KEY_NAME = "RowKey";
	protected static final String SCRIPTNUMBER = "scriptnumber";
	protected static final String CODE = "kingscripteditap";
	protected static final String SCRIPTNAME = "scriptname";
	protected static final String DESCRIPTION = "description";
	protected static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
	protected static final String TXT_SCRIPTNAME = "txt_scriptname";
	protected static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
	protected static final String TXT_SCRIPTCONTENT = "txt_scriptcontext";
	protected static final String TXT_SCRIPTCONTENT_TAG = "txt_scriptcontext_tag";
	protected static final String KEY_BIZAPPID = "bizappid";
	protected static final String KEY_BIZUNITID = "bizunitid";
	protected static final String CLASSNAME = "classname";
	protected static final String MODIFYDATE="modifydate";
	protected static final String MODIFIER_ID="modifier_id";
	protected static final String SCRIPTMODULE = "scriptmodule";
	protected static final String ENGINETYPE = "enginetype";
	protected static final String ID = "id";
	protected static final String suffix=".ts";


	/**
	 * Returns an empty string both when no page number was passed and when no form matches it.
	 */
	protected String getMetaId() {
		DynamicObject obj = this.getForm();
		return obj == null ? "" : obj.getString("id");
	}

	/** 根据页面编码获取表单元数据 **/
	protected DynamicObject getForm() {
		String number = (String)this.getView().getFormShowParameter().getCustomParam("bizpagenumber");
		if (StringUtils.isBlank(number)) {
			return null;
		} else {
			QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", number)};
			// Rows are matched by number, and only the first loaded row is used.
			DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id,number,isv,bizappid,modeltype", qFilters);
			return forms != null && forms.length > 0 ? forms[0] : null;
		}
	}

	protected String getBizunit(String formId) {
		// 根据单据获取所属业务单元
		if (StringUtils.isBlank(formId)) {
			return "";
		}

		QFilter qFormId = new QFilter("form", "=", formId);
		DynamicObject pageRelInfo = QueryServiceHelper
				.queryOne("bos_devportal_unitrelform", "bizunit,bizapp", new QFilter[]{qFormId});
		// A form that has no unit relation row returns an empty string.
		return pageRelInfo == null ? "" : pageRelInfo.getString("bizunit");
	}

	/** 根据应用返回所属云(包名) **/
	protected String getModule(String bizAppId) {
		if (StringUtils.isBlank(bizAppId)) {
			return "";
		}

		// Example: with the system property unset and a cloud numbered "fi", the result is
		// "@cosmic/fi".
		AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false);
		String BizCloudId = appInfo.getBizCloudID();
		String bizCloudNumber = (String) BusinessDataServiceHelper.loadSingleFromCache(BizCloudId,"bos_devportal_bizcloud","number").get("number");
		// 包名为@产品前缀/应用云的number
		String productPrefix = System.getProperty("kingscript.product.module", "cosmic");
		String module = "@"+productPrefix+"/"+bizCloudNumber;
		return module;
	}

	/** 生成class名 **/
	protected String getClassName(String bizAppId, String scriptNumber,String seperator) {
		AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false);
		String bizAppNumber = appInfo.getNumber();
		String className = bizAppNumber +seperator+ scriptNumber;
		return className.toLowerCase();
	}

	protected void setFocus(String fieldKey) {
		FieldEdit fieldEdit = this.getControl(fieldKey);
		fieldEdit.setFocus(true);
	}

	/**
	 * Builds the map handed back to the parent page, with a fixed Type of 4; the row key is read
	 * from "RowKey" first, then "rowKey", and may end up null.
	 */
	protected void returnDataToParent(String bizAppId,String id,String className,String description,Boolean enable) {
		Map<String, Object> plugin = new HashMap();
		plugin.put("Description", description);
		plugin.put("ClassName", className);
		plugin.put("FPK", id);
		plugin.put("BizAppId", bizAppId);
		plugin.put("Enabled", enable);
		plugin.put("Type", 4);
		Object rowKey = this.getView().getFormShowParameter().getCustomParam("RowKey");
		if (rowKey == null) {
			rowKey = this.getView().getFormShowParameter().getCustomParam("rowKey");
		}
		plugin.put("RowKey", rowKey);
		this.getView().returnDataToParent(plugin);
	}

	/**
	 * Checks run in a fixed order: blank number, blank name, number characters, duplicate number,
	 * duplicate name. The first failure shows a warning and returns false, and every failure
	 * except the character check also focuses the offending field.
	 */
	protected boolean check(Map<String, Object> args) {
		String scriptNumber = (String)this.getModel().getValue("scriptnumber");
		if (scriptNumber != null) {
			scriptNumber = scriptNumber.trim();
		}

		String scriptName = (String)this.getModel().getValue("scriptname");
		if (scriptName != null) {
			scriptName = scriptName.trim();
		}

		if (StringUtils.isBlank(scriptNumber)) {
			this.setFocus("scriptnumber");
			this.showNotification(args, ResManager.loadKDString("脚本编码不能为空。",
			"KingScriptPlugin_4", "bos-devportal-plugin"),
			ErrorLevel.Warning);
			return false;
		}

		if (StringUtils.isBlank(scriptName)) {
			this.setFocus("scriptname");
			this.showNotification(args, ResManager.loadKDString("脚本名称不能为空。",
					"KingScriptPlugin_5", "bos-devportal-plugin"),
					ErrorLevel.Warning);
			return false;
		}

		// The whole trimmed number must match, so "my_script1" passes while "my-script" or an
		// accented letter fails.
		String regex = "[a-z0-9A-Z_]+";
		if (!Pattern.matches(regex, scriptNumber)) {
			this.showNotification(args, ResManager.loadKDString("脚本编码只能以字母、数字和下划线组成。",
			"KingScriptPlugin_6", "bos-devportal-plugin"),  ErrorLevel.Warning);
			return false;
		}

		QFilter qName = new QFilter("txt_scriptname", "=", scriptName);
		QFilter qNumber = new QFilter("txt_scriptnumber", "=", scriptNumber);
		// When an existing script is edited, its own id is excluded so that re-saving an unchanged
		// number or name is not a duplicate; with a blank id every row counts.
		String scriptId = KingScriptConfig.getScriptId(this.getPageCache());
		if (StringUtils.isNotBlank(scriptId)) {
			QFilter qID = new QFilter("id", "not in", new Object[]{scriptId});
			qName.and(qID);
			qNumber.and(qID);
		}

		// The number is tested before the name, so when both collide only the number message
		// appears.
		if (QueryServiceHelper.exists(IDE_PLUGINSCRIPT, new QFilter[]{qNumber})) {
			this.setFocus("scriptnumber");
			this.showNotification(args, ResManager.loadKDString("脚本编码已存在。",
			"KingScriptPlugin_7", "bos-devportal-plugin"), ErrorLevel.Warning);
			return false;
		}

		if (QueryServiceHelper.exists(IDE_PLUGINSCRIPT, new QFilter[]{qName})) {
			this.setFocus("scriptname");
			this.showNotification(args, ResManager.loadKDString("脚本名称已存在。",
			"KingScriptPlugin_18", "bos-devportal-plugin"), ErrorLevel.Warning);
			return false;
		}

		// Writes the trimmed values back so the model holds the exact strings that were checked
		// for uniqueness.
		this.getModel().setValue("scriptnumber", scriptNumber);
		this.getModel().setValue("scriptname", scriptName);
		return true;
	}

	/**
	 * For Info, only one channel is used: a success toast in normal saves, or a debug response in
	 * a debug save. For Warning and Error, the view message is always shown, and a debug save also
	 * sends a failure with code "-4".
	 */
	protected void showNotification(Map<String, Object> args, String msg, ErrorLevel errorLevel) {
		boolean isDebugSave = false;
		if (args != null && args.get("isDebugSave") != null) {
			isDebugSave = (Boolean) args.get("isDebugSave");
		}

		switch (errorLevel) {
			case Info:
				if (!isDebugSave)
					this.getView().showSuccessNotification(msg);
				else
					sendMessage(args, msg, true, "");

				break;
			case Warning:
				this.getView().showTipNotification(msg);
				if (isDebugSave)
					sendMessage(args, msg, false, "-4");

				break;
			case Error:
				this.getView().showErrorNotification(msg);
				if (isDebugSave)
					sendMessage(args, msg, false, "-4");
			default:
				break;
		}
	}

	/**
	 * Mutates args: on failure an "error" map with code and message is added, on success args go
	 * out unchanged. Calls from showNotification reach here only when args is non-null.
	 */
	protected void sendMessage(Map<String, Object> args, String msg, boolean success, String errorCode) {

		if (!success) {
			Map<String, Object> error = new HashMap<>(16);
			error.put("code", errorCode);
			error.put("message", msg);
			args.put("error", error);
		}
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// Targets the same editor control key as CODE.
		proxy.invokeControlMethod("kingscripteditap", "codeEditorDebugProtocolResponse", new Object[] { args });

	}

}
