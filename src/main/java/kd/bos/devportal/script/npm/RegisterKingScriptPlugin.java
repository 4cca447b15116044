/*
 * Creates a new KingScript business script record from the registration form and hands it off to
 * the script editor. Clicking ok runs check and then save, and save calls addNew. addNew resolves
 * the business app and model type from show parameters or the bound form, builds a .ts class path
 * that must not already exist, optionally seeds and compiles template content, and persists an
 * ide_pluginscript record. After a successful save, save stamps a script version, opens the editor
 * in a new window, returns the result to the parent form and closes this view.
 */
package kd.bos.devportal.script.npm;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.devportal.common.kingscript.TSShowFormUtil;
import kd.bos.devportal.script.npm.helper.KingScriptConfigHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.compile.CompileResult;
import kd.sdk.kingscript.engine.compile.CompileTool;
import kd.sdk.kingscript.lib.crypto.CryptoUtil;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

import org.apache.log4j.Logger;

public class RegisterKingScriptPlugin extends AbstractKingScriptPlugin{
	
	private static Logger log = Logger.getLogger(RegisterKingScriptPlugin.class);//日志
	
	private static final String OK = "ok";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String ENTRY_ENABLE_NAME = "enabled";
	/**
	 * Fields that receive the encrypted compiled output and the unencrypted source map in
	 * compileScript.
	 */
	private static final String TXT_SCRIPTCOMPILE_TAG = "txt_scriptcompile_tag";
	private static final String TXT_SCRIPTSRCMAP_TAG = "txt_scriptsrcmap_tag";
	
	@Override
	public void initialize() {
		
		// Registering this plugin as listener on both ok and exit is what routes their clicks to
		// click below.
		Button btn = this.getView().getControl(OK);
		btn.addClickListener(this);
		
		btn = this.getView().getControl("exit");
		btn.addClickListener(this);
	}
	
	@Override
	public void click(EventObject evt) {
		
		Button btn = (Button)evt.getSource();
		// 保存按钮
		if(OK.equalsIgnoreCase(btn.getKey())) {
			
			// 检查表单值是否合法
			if(this.check(null)) {
				this.save();
			}
		}
		// 退出按钮
		else if(btn.getKey().equalsIgnoreCase("exit")) {
			
			this.getView().close();
		}
	}
	
	
	private void save() {
		
		// 获取上移参数
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String bizAppId = (String)parameter.getCustomParam("bizappid");			// 业务应用编号
		
		String description = (String)this.getModel().getValue("description");   //业务脚本描述
		// The unboxing cast throws if the enabled field holds null.
		boolean enable = (boolean)this.getModel().getValue("enabled");          //业务脚本是否启实用
		
		// 保存业务脚本
		DynamicObject obj = this.addNew();
		
		// addNew returns null when no business app is known or the class path is taken; nothing
		// was saved, so the form stays open.
		if(obj == null) {
			
			return ;
		}
		
		// 提示保存成功
		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
				"KingScriptPlugin_8", BOS_DEVPORTAL_PLUGIN));
		// 记录保存后脚本编号
		String className = obj.getString("classname");		// 获取脚本路径
		
		String scriptName = obj.getString("txt_scriptname");	// 获取名称
		
		String id = obj.getString("id");
		
		this.getPageCache().put("id", id);
		
		// 更新表单dataChanged标记
		this.getModel().setDataChanged(false);

		// 写入版本号
		if(StringUtils.isNotBlank(className)) {
			
			Date modifyDate = obj.getDate("modifydate");
			long version = System.currentTimeMillis();
			if(modifyDate != null) {

				try{
					// Formatting and reparsing through dateFormat keeps only the precision that
					// format holds, so the version follows the stored modify date rather than the
					// current time, which is used only when the date is missing.
					version = dateFormat.parse(dateFormat.format(modifyDate)).getTime();
				} catch (ParseException e) {

					throw new RuntimeException(e);
				}
			}
			
			ScriptVersionManager.setVersion(className, String.valueOf(version),null);
		}
		
		this.showKingscriptEditor(id);
		
		this.getPageCache().put("viewStatus", "edit");
		
		// 将新的业务脚本加入父表单
		this.returnDataToParent(bizAppId, id, className, scriptName,description,enable);
		
		// 关闭当前表单
		this.getView().close();
	}
	/**
	 * Opens ide_register_ts_plugin in a new window for the given script id, without title or close
	 * button, with its close result routed back to this plugin under the action key edit.
	 */
	private void showKingscriptEditor(String scriptId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.NewWindow);
		
		parameter.setCustomParam("isEdit", "isEdit");
		parameter.setCustomParam("formnumber", this.getView().getFormShowParameter().getCustomParam("formnumber"));
		parameter.setCustomParam("bizscriptid", scriptId);
		
		parameter.setShowTitle(false);
		parameter.setShowClose(false);
		// Copying the caller's parameters after the explicit ones lets any same-named caller keys,
		// such as formnumber, replace the values set above.
		parameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
		
		parameter.setFormId("ide_register_ts_plugin");
		
		// bizappid and bizpagenumber here come from the copied caller parameters.
		String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid((String)parameter.getCustomParam("bizappid"), (String)parameter.getCustomParam("bizpagenumber"));
		parameter.setCustomParam("ServiceAppId", serviceAppid);
		//返回结果
		parameter.setCloseCallBack(new CloseCallBack(this, "edit"));
		this.getView().showForm(parameter);
	}
	/**
	 * Builds and saves the new script record and returns it, or returns null when no business app
	 * is found or the class path already exists.
	 */
	private DynamicObject addNew() {
		
		// 获取上移参数
		FormShowParameter parameter = this.getView().getFormShowParameter();
		
		
		DynamicObject form = getForm();
		// Without a bound form the form id is empty, and that empty id is what getBizunit
		// receives.
		String formId = form == null ? "" : form.getPkValue().toString();
		
		String bizAppId = (String)parameter.getCustomParam("bizappid");			// 业务应用编号
		
		// Show parameters take precedence and the bound form only fills a blank value; model type
		// follows the same rule below.
		if(StringUtils.isBlank(bizAppId) && form != null) {
			bizAppId = form.getString("bizappid");
		}
		
		if(StringUtils.isBlank(bizAppId)) {
			return null;
		}
		
		String modelType = (String)parameter.getCustomParam("modelType");		// 模型类型
		
		// 如果从单据类型中获取数据
		if(StringUtils.isBlank(modelType) && form != null) {
			modelType = form.getString("modeltype");
		}
		
		// 获取脚本编号
		String scriptNumber = (String)this.getModel().getValue("scriptnumber");
		
		// 获取名称
		String scriptName = (String)this.getModel().getValue("scriptname");
		
		//获取描述
		String description = (String) this.getModel().getValue("description");
		// 脚本Id
		String id = Uuid8.generateShortUuid();
		
		// 获取业务单元
		String bizUnitId = getBizunit(formId);
		
		String className = getClassName(bizAppId, scriptNumber, "/");
		
		String scriptType = KingScriptConfigHelper.getScriptType(getView(), modelType);
		String module = getModule(bizAppId);
		
		//拼接module
		 className = module+"/"+className+".ts";
		
		 //确认脚本路径未被使用
		 QFilter qClassName = new QFilter("classname", "=", className);
		 
	     QFilter[] filters = new QFilter[] { qClassName };
	     
	     // Class paths must be unique across ide_pluginscript; a clash focuses the number field,
	     // shows the full path in a tip and saves nothing.
	     if(QueryServiceHelper.exists("ide_pluginscript", filters)) {
	    	
	    	 this.setFocus("scriptnumber");
	    	 
	    	 this.getView().showTipNotification(String.format(ResManager.loadKDString("脚本路径%s已存在。", "KingScriptPlugin_9", BOS_DEVPORTAL_PLUGIN), className));
	    	 
	    	 return null;
	     }
		
	     DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("ide_pluginscript");
		 
		 //-----脚本信息
	     dynamicObject.set("enginetype", "1");
	     dynamicObject.set("id", id);
	     dynamicObject.set("txt_scriptname", scriptName);
	     dynamicObject.set("txt_scriptnumber", scriptNumber);
	     dynamicObject.set("description", description);
		 dynamicObject.set("classname", className);
		 dynamicObject.set("scriptmodule", module);
		 dynamicObject.set("cbox_script_type", scriptType);
		 dynamicObject.set("bizunitid", bizUnitId);
		 dynamicObject.set("bizappid", bizAppId);
		 
		 // Stays empty when no template id is set or the template record cannot be loaded.
		 String ScriptContent = "";
		// 下挂新增脚本模板代码
		 String templateId = getTemplateId();
		 if(StringUtils.isNotBlank(templateId)) {
			//加载脚本模板预置
				DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(templateId, "ide_pluginscript");
				if(scriptObj != null) {
					String content = scriptObj.getString("txt_scriptcontext_tag");
					// The saved source is the header from initTitleContent followed by the
					// template body, while compileScript is given the template body alone.
					StringBuffer title = initTitleContent();
					title.append(content);
					ScriptContent = title.toString();

					// Compile results are written onto the record before it is saved below, so
					// they are persisted in the same save.
					this.compileScript(className, content, dynamicObject);
				}
		 }
		 
		 dynamicObject.set("txt_scriptcontext_tag", ScriptContent);
		 dynamicObject.set("txt_scriptcontext", " ");
		 
		 dynamicObject.set("creater", Long.valueOf(RequestContext.get().getUserId()));
		 // Formatting to seconds and converting back drops milliseconds from both the creation and
		 // modification times.
		 dynamicObject.set("createdate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
				
		 dynamicObject.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
		 dynamicObject.set("modifydate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		 
		 String isv = dynamicObject.getString("isv");
		 // 未设置ISV时取当前ISV
		 if(StringUtils.isBlank(isv)) {
			 
			 isv = ISVService.getISVInfo().getId();
			 
			 dynamicObject.set("isv", isv);
		 }
		 
		 SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		 
		return dynamicObject;
	}
	
	/**
	 * Compiles one TypeScript source with an engine from ProjectInitializerManager and stores the
	 * results on the given record; a failed compile never stops the save.
	 */
	private void compileScript(String scriptPath, String scriptContext, DynamicObject dynamicObject) {
		Map<String, String> tsSourceMap = new HashMap<>(1);
		tsSourceMap.put(scriptPath, scriptContext);
		Map<String, CompileResult> compileResultMap = new HashMap<>(1);
		// The engine is closed by try-with-resources; any error is swallowed, and a null engine
		// leaves the map empty, so the lookup below yields null and only logs.
		try(KingScriptEngine engine = ProjectInitializerManager.getEngine(false)) {
			if (engine != null) {
				compileResultMap = CompileTool.compile(engine, tsSourceMap);
			}
		}catch(Throwable e) {
			//忽略编译错误
		}
		
		CompileResult compileResult = compileResultMap.get(scriptPath);
		if(compileResult == null) {
			log.error("compile blank. scriptPath:" + scriptPath + ", scriptContext:" + scriptContext);
		}
		if(compileResult != null){
			String compiledScript = compileResult.getTarget();
			if(StringUtils.isNotBlank(compiledScript)) {
				// Only the compiled output is encrypted, under the key name default; each field is
				// set only when its value is non-blank, otherwise it stays unset.
				String encryptedScript = CryptoUtil.encrypt("default", compiledScript);
				dynamicObject.set(TXT_SCRIPTCOMPILE_TAG, encryptedScript);
			}
			if(StringUtils.isNotBlank(compileResult.getSourceMapping())) {
				//sourceMap不用加密
				dynamicObject.set(TXT_SCRIPTSRCMAP_TAG, compileResult.getSourceMapping());
			}
		}
	}

}
