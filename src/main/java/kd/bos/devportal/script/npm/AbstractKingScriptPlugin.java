/*
 * Backs the script-editor form plugins: it records the opening context in the page cache,
 * validates the script number and name before saving, and reports results either as view
 * notifications or as debug-protocol replies to the editor control. initParam runs on new data and
 * stores the designer name, open type and app id, which getSubDesignerName, getBillScriptType and
 * getBillTemplate read later. Script code comes from the editor control, with the page cache as
 * fallback. Template ids are chosen from the plugin type, an optional script-type filter and the
 * model type, in that order.
 */
package kd.bos.devportal.script.npm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.devportal.common.kingscript.KingScriptPluginType;
import kd.bos.devportal.common.kingscript.KingScriptType;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.KingScriptEditorListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

class AbstractKingScriptPlugin extends AbstractFormPlugin implements KingScriptEditorListener {

	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	/**
	 * 动态表单插件模板
	 */
	protected static final String FORMTS = "p1MEoP47";
	/**
	 * 单据插件模板
	 */
	protected static final String BILLTS = "rnry3Wse";
	/**
	 * 列表插件模板
	 */
	protected static final String LISTTS = "ZMJMZ50L";
	/**
	 * 操作插件模板
	 */
	protected static final String OPERATIONTS = "npsEzBqI";
	/**
	 * 移动动态表单插件插件模板
	 */
	protected static final String MOBILE_FORM = "J1oZDEE4";
	/**
	 * 移动单据插件模板
	 */
	protected static final String MOBILE_BILL = "H0j7Vznm";
	/**
	 * 移动列表模板
	 */
	protected static final String MOBILE_BILL_LIST = "RIe5s2q5";

	protected static final String TEMPLATE_CONVERTTS = "6cIzjiU6";

	protected static final String TEMPLATE_WRITEBACKTS = "Y4UMjaPu";
	
	protected static final String TEMPLATE_PRINTTS = "LuEmc1Gj";

	/**
	 * 流程插件模板
	 */
	protected static final String TEMPLATE_WORKFLOW = "7TwWERnM";

	protected static final String DATEFM = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Instance field rather than static, so each plugin instance has its own formatter.
	 */
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static final String PLUGIN_FPK_NAME = "FPK";
	protected static final String ROW_KEY_NAME = "RowKey";
	/**
	 * 脚本编码
	 */
	protected static final String SCRIPTNUMBER = "scriptnumber";
	/**
	 * 编辑器
	 */
	protected static final String CODE = "kingscripteditap";
	/**
	 * 脚本名称
	 */
	protected static final String SCRIPTNAME = "scriptname";
	/**
	 * 描述
	 */
	protected static final String DESCRIPTION = "description";
	/**
	 * 元数据实体
	 */
	protected static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
	/**
	 * 脚本名称
	 */
	protected static final String TXT_SCRIPTNAME = "txt_scriptname";
	/**
	 * 脚本编码
	 */
	protected static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
	/**
	 * 脚本内容
	 */
	protected static final String TXT_SCRIPTCONTENT = "txt_scriptcontext";
	/**
	 * 标记式内容
	 */
	protected static final String TXT_SCRIPTCONTENT_TAG = "txt_scriptcontext_tag";
	/**
	 * 应用id
	 */
	protected static final String KEY_BIZAPPID = "bizappid";
	/**
	 * 业务单元ID（在开发态是应用id）
	 */
	protected static final String KEY_BIZUNITID = "bizunitid";
	/**
	 * 所属类
	 */
	protected static final String CLASSNAME = "classname";
	/**
	 * 最近修改时间
	 */
	protected static final String MODIFYDATE = "modifydate";
	/**
	 * 修改人ID
	 */
	protected static final String MODIFIER_ID = "modifier_id";
	/**
	 * 业务模块（包）
	 */
	protected static final String SCRIPTMODULE = "scriptmodule";
	/**
	 * 引擎类型
	 */
	protected static final String ENGINETYPE = "enginetype";
	/**
	 * pkId
	 */
	protected static final String ID = "id";
	/**
	 * 默认文件后缀
	 */
	protected static final String suffix = ".ts";
	
	protected static final String DESIGNERNAME="designerName";
	
	protected static final String OPENMODIFYTIME="openmodifytime";
	
	protected static final String EDITOROPENTYPE="editorOpenType";

	protected static final String AUTOGENERATE = "autogenerate";
	protected static final String AUTOGENERATE_LABEL = "autogeneratelabel";
	protected static final String AUTOGENERATE_ICON = "autogenerateicon";

	@Override
	public void afterCreateNewData(EventObject e) {
		initParam();
	}

	/**
	 * Each value goes into the page cache only when found, so an earlier cached value is not
	 * replaced by a missing one. The app id comes from the designer first and falls back to the
	 * form's "bizappid" custom parameter.
	 */
	protected void initParam() {
		PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
		String designerName = propertyEditHelper.getSubDesignerName(this.getView());
		if(designerName!=null) {
			this.getPageCache().put(DESIGNERNAME,designerName);
		}
		IFormView designerView = propertyEditHelper.getDesignFormView(this.getView());
		if(designerView!=null) {
			this.getPageCache().put(EDITOROPENTYPE,"designer");
		}
		String bizAppId = propertyEditHelper.getBizAppId(this.getView());
		if (bizAppId == null) {
			bizAppId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);
		}
		if(bizAppId!=null) {
			this.getPageCache().put(KEY_BIZAPPID,bizAppId);
		}
	}

	/**
	 * Returns null until initParam has stored a designer name.
	 */
	protected String getSubDesignerName() {
			return this.getPageCache().get(DESIGNERNAME);
	}

	/**
	 * 默认的脚本内容
	 */
	protected String getCode() {
		// The live editor text wins; the page-cache copy under the editor key is used only when
		// the control reports null.
		KingScriptEdit codeEdit = this.getControl(CODE);
		String content = codeEdit.getText();
		if (content == null) {
			content = this.getPageCache().get(CODE);
		}
		return content;
	}

	protected String getMetaId() {
		DynamicObject obj = this.getForm();
		// Yields an empty string, not null, when no form metadata matches.
		return obj == null ? "" : obj.getString("id");
	}

	protected DynamicObject getForm() {
		// The form is found through the "bizpagenumber" custom parameter; a blank number skips the
		// query and returns null.
		String number = (String)this.getView().getFormShowParameter().getCustomParam("bizpagenumber");
		if (StringUtils.isBlank(number)) {
			return null;
		}
		QFilter[] qFilters = new QFilter[] { new QFilter("number", "=", number) };
		DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id,number,isv,bizappid,modeltype", qFilters);
		// Only the first match is used if several forms share the number.
		return forms != null && forms.length > 0 ? forms[0] : null;
	}

	protected String getBizunit(String formId) {
		if(StringUtils.isBlank(formId)){
			return "";
		}
		QFilter qFormId = new QFilter("form", "=", formId);
		DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit,bizapp", new QFilter[] {qFormId});
		// A form with no row in bos_devportal_unitrelform makes queryOne yield no object, and an
		// empty string is returned for it.
		return pageRelInfo == null ? "" : pageRelInfo.getString("bizunit");
	}

	protected String getModule(String bizAppId) {
		if(StringUtils.isBlank(bizAppId)){
			return "";
		}
		// The module name is built from the cloud that owns the app: with the default prefix and a
		// cloud number "demo", the result is "@cosmic/demo".
		AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false);
		String BizCloudId = appInfo.getBizCloudID();
		String bizCloudNumber = (String)BusinessDataServiceHelper.loadSingleFromCache(BizCloudId, "bos_devportal_bizcloud", "number").get("number");
		// The prefix can be overridden by the system property kingscript.product.module.
		String productPrefix = System.getProperty("kingscript.product.module", "cosmic");
		String module = "@" + productPrefix + "/" + bizCloudNumber;
		return module;
	}

	protected String getClassName(String bizAppId,String scriptNumber,String seperator) {
		AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false);
		String bizAppNumber = appInfo.getNumber();
		String className = bizAppNumber + seperator + scriptNumber;
		// Lower-cased, so app number "ABC", separator "." and script number "Demo" give
		// "abc.demo".
		return className.toLowerCase();
	}

	/**
	 * Passed to KingScriptType.getScriptType as a callback; list designers map to "3", and every
	 * other case, including no designer, to "2".
	 */
	private String getBillScriptType(IFormView view) {
		String designerName = this.getSubDesignerName();
		String type = "2";
		if (StringUtils.isNotBlank(designerName)) {
			switch (designerName) {
				case "MobListMeta":
				case "ListMeta":
					type = "3";
					break;
				case "MobMeta":
					type = "2";
					break;
				default:
					break;
			}
		}
		return type;
	}

	/**
	 * A non-blank designer name decides the template; only when there is none does modelType
	 * matter, choosing the mobile bill template for "MobileBillFormModel".
	 */
	protected String getBillTemplate(String modelType) {
		// 手机端单据界面编辑器id”H0j7Vznm“，手机端单据列表编辑器”RIe5s2q5“，pc端单据界面编辑器”rnry3Wse“，单据列表编辑器”ZMJMZ50L“
		String id = BILLTS;
		String designerName = this.getSubDesignerName();
		if (StringUtils.isNotBlank(designerName)) {
			switch (designerName) {
				default:
					break;
				case "ListMeta":
					id = LISTTS;
					break;
				case "MobMeta":
					id = MOBILE_BILL;
					break;
				case "MobListMeta":
					id = MOBILE_BILL_LIST;
					break;
			}
		} else if ("MobileBillFormModel".equals(modelType)) {
			id = MOBILE_BILL;
		}
		return id;
	}

	/**
	 * 设置焦点到指定字段
	 * @param fieldKey 字段控件Key
	 */
	protected void setFocus(String fieldKey) {
		FieldEdit fieldEdit = this.getControl(fieldKey);
		fieldEdit.setFocus(true);
	}

	/**
	 * 将插件数据返回父页面
	 * @param id id
	 */
	protected void returnDataToParent(String bizAppId, String id, String className, String scriptName, String description, Boolean enable) {
		// Type is fixed at 4, and the id travels under the FPK key.
		Map<String, Object> plugin = new HashMap<>();
		plugin.put("Description", description);
		plugin.put("ClassName", className);
		plugin.put("ScriptName", scriptName);
		plugin.put(PLUGIN_FPK_NAME, id);
		plugin.put("BizAppId", bizAppId);
		plugin.put("Enabled", enable);
		plugin.put("Type",4);

		// Accepts either spelling of the row-key parameter, so the parent can match the returned
		// plugin to its grid row.
		Object rowKey = this.getView().getFormShowParameter().getCustomParam(ROW_KEY_NAME);
		if (rowKey == null) {
			rowKey = this.getView().getFormShowParameter().getCustomParam("rowKey");
		}
		plugin.put(ROW_KEY_NAME, rowKey);
		this.getView().returnDataToParent(plugin);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: blank number, blank name, number
	 * pattern, duplicate number, duplicate name. The trimmed values are written back to the model
	 * only when all pass, so " ab_1 " is saved as "ab_1".
	 */
	protected boolean check(Map<String, Object> args) {
		String scriptNumber = (String)this.getModel().getValue(SCRIPTNUMBER);
		if (scriptNumber != null) {
			scriptNumber = scriptNumber.trim();
		}
		String scriptName = (String)this.getModel().getValue(SCRIPTNAME);
		if (scriptName != null) {
			scriptName = scriptName.trim();
		}
		if (StringUtils.isBlank(scriptNumber)) {
			setFocus(SCRIPTNUMBER);
			showNotification(args, ResManager.loadKDString("脚本编码不能为空。", "KingScriptPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), ErrorLevel.Warning);
			return false;
		}
		if (StringUtils.isBlank(scriptName)) {
			setFocus(SCRIPTNAME);
			showNotification(args, ResManager.loadKDString("脚本名称不能为空。", "KingScriptPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]), ErrorLevel.Warning);
			return false;
		}

		// 通过正则表达式来判断是否由字母、数字和下划线组成
		String regex = "[a-z0-9A-Z_]+";
		// Pattern.matches needs the whole string to match, so "ab-1" fails while "ab_1" passes.
		if (!Pattern.matches(regex, scriptNumber)) {
			showNotification(args, ResManager.loadKDString("脚本编码只能以字母、数字和下划线组成。", "KingScriptPlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]), ErrorLevel.Warning);
			return false;
		}
		QFilter qName = new QFilter(TXT_SCRIPTNAME, "=", scriptName);
		QFilter qNumber = new QFilter(TXT_SCRIPTNUMBER, "=", scriptNumber);
		// When editing, the cached id is excluded from both duplicate queries so a script is not
		// reported as a duplicate of itself.
		String scriptId = this.getPageCache().get(ID);
		if (StringUtils.isNotBlank(scriptId)) {
			QFilter qID = new QFilter(ID, "not in", new Object[] { scriptId });
			qName.and(qID);
			qNumber.and(qID);
		}
		if (QueryServiceHelper.exists(IDE_PLUGINSCRIPT, new QFilter[] {qNumber})) {
			setFocus(SCRIPTNUMBER);
			showNotification(args, ResManager.loadKDString("脚本编码已存在。", "KingScriptPlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]), ErrorLevel.Warning);
			return false;
		}
		if (QueryServiceHelper.exists(IDE_PLUGINSCRIPT, new QFilter[] {qName})) {
			setFocus(SCRIPTNAME);
			showNotification(args, ResManager.loadKDString("脚本名称已存在。", "KingScriptPlugin_18", BOS_DEVPORTAL_PLUGIN, new Object[0]), ErrorLevel.Warning);
			return false;
		}

		this.getModel().setValue(SCRIPTNUMBER, scriptNumber);
		this.getModel().setValue(SCRIPTNAME, scriptName);
		return true;
	}

	/**
	 * 显示错误提示
	 *
	 * @param msg       消息
	 * @param errorLevel 错误等级
	 */
	protected void showNotification(Map<String, Object> args, String msg, ErrorLevel errorLevel) {
		// Debug saves are flagged through args; in that mode the result also goes back to the
		// editor as a protocol response.
		boolean isDebugSave = false;
		if (args != null && args.get("isDebugSave") != null) {
			isDebugSave = (boolean)args.get("isDebugSave");
		}
		switch (errorLevel) {
			// A successful debug save is reported only through the protocol message, with no view
			// notification.
			case Info:
				if (!isDebugSave) {
					this.getView().showSuccessNotification(msg);
				} else {
					sendMessage(args, msg, true, "");
				}
				break;
			case Warning:
				this.getView().showTipNotification(msg);
				if (isDebugSave) {
					sendMessage(args, msg, false, "-4");
				}
				break;
			case Error:
				this.getView().showErrorNotification(msg);
				if (isDebugSave) {
					sendMessage(args, msg, false, "-4");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * On failure an "error" entry with code and message is added into args itself, so args must be
	 * non-null; showNotification only calls this when args carried the debug flag.
	 */
	protected void sendMessage(Map<String, Object> args, String msg, boolean success, String errorCode) {
		if (!success) {
			Map<String, Object> error = new HashMap<>(16);
			error.put("code", errorCode);
			error.put("message", msg);
			args.put("error", error);
		}
		IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
		// The whole args map, including any error entry, is sent to the editor control as the
		// debug-protocol response.
		proxy.invokeControlMethod("kingscripteditap", "codeEditorDebugProtocolResponse", new Object[] { args });
	}
	/**
	 * Produces a comment header naming the current user and today's date, for callers to prepend
	 * to new script content.
	 */
	protected StringBuffer initTitleContent(){
		StringBuffer sb = new StringBuffer();
		sb.append("/**\n")
				.append(" * @author ").append(RequestContext.get().getUserName()).append("\n")
				.append(" * @date ").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).append("\n")
				.append(" */\n");
		return sb;
	}

	/**
	 * An unknown plugin type returns "" before any filter or model check.
	 */
	protected String getTemplateId(){
		String modelType = (String)this.getView().getFormShowParameter().getCustomParam("modelType");
		String scriptType = KingScriptType.getScriptType(this.getView(), modelType, this::getBillScriptType);
		KingScriptPluginType kingScriptPluginType = KingScriptPluginType.fromValue(scriptType);
		if (kingScriptPluginType == null) {
			return "";
		}
		String id = kingScriptPluginType.getTemplateId();

		String scriptTypeFilter = (String)this.getView().getFormShowParameter().getCustomParams().get("scripttypefilter");
		// A "page" filter needs a model type, returning "" without one; any other non-blank filter
		// returns the plugin type's template when it has one.
		if(StringUtils.isNotBlank(scriptTypeFilter)){
			if("page".equals(scriptTypeFilter)){
				if(StringUtils.isBlank(modelType)){
					return "";
				}
			}else{
				// 非页面过滤时直接使用插件类型对应的模板
				if(StringUtils.isNotBlank(id)){
					return id;
				}
			}
		}
		if (StringUtils.isBlank(modelType)) {
			return "";
		}
		// The case-insensitive write-back name is normalized to "WriteBackRuleModel", which has no
		// switch case, so the plugin type's template id is kept.
		if("writebackplugin".equalsIgnoreCase(modelType)){
			modelType = "WriteBackRuleModel";
		}
		// For example, "DynamicFormModel" gives FORMTS, while bill and base forms defer to
		// getBillTemplate and the designer name.
		switch(modelType){
			case "BillFormModel":
			case "BaseFormModel":
			case "MobileBillFormModel":
				id = getBillTemplate(modelType);
				break;
			case "DynamicFormModel":
				id = FORMTS;
				break;
			case "MobileFormModel":
				id = MOBILE_FORM;
				break;
			case "MobileListModel":
				id = MOBILE_BILL_LIST;
				break;
			case "WORKFLOW_PLUGIN_MODEL":
				id = TEMPLATE_WORKFLOW;
				break;
			default: break;
		}
		return id;
	}
}
