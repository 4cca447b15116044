/*
 * Wraps the base field check with save guards in order: production environment, blocked ISV list,
 * view status, base validation, then, for an existing script only, a concurrent-modification
 * check, ISV ownership and active debug sessions. The first failing guard reports through
 * showNotification and stops the save. Scripts without a cached id skip the record-based guards.
 * On close, it returns the script's plugin row data to the parent page.
 */
package kd.bos.devportal.script.npm;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.sdk.kingscript.debug.endpoint.DebugServerEndpoint;

public abstract class AbstractKingScriptCheckPlugin extends AbstractKingScriptBasePlugin {
	private static Log logger = LogFactory.getLog(AbstractKingScriptCheckPlugin.class);

	protected static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	// 无源码保存的ISV
	private static final String[] FIX_NO_SRC_ISV={"kingdee","kdxk"};

	private static final String KINGSCRIPT_PUSH_NOSRC = "kingscript.push.nosrc";

	@Override
	protected boolean check(Map<String, Object> args) {
		// 若在生产环境，不允许编辑，直接提示
		if (EnvTypeHelper.isProductEnv()) {
			this.showNotification(args,ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑脚本。",
			"KingScriptPlugin_16", "bos-devportal-plugin"), ErrorLevel.Warning);
			return false;
		}
		//若当前的ISV在ISV列表中，则不允许保存
		String isv=ISVService.getISVInfo().getId();
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and addAll
		// on it would throw.
		List<String> splitISVKeys=new ArrayList<>(Arrays.asList(FIX_NO_SRC_ISV));
		String tenantNoSrcISV = SystemPropertyUtils.getProptyByTenant(KINGSCRIPT_PUSH_NOSRC, RequestContext.get().getTenantId());
		if (StringUtils.isNotBlank(tenantNoSrcISV)) {
			// The property is comma-separated, e.g. "a,b" adds two ids; contains then compares
			// exactly and is case-sensitive.
			splitISVKeys.addAll(Arrays.asList(StringUtils.split(tenantNoSrcISV,",")));
		}
		if (splitISVKeys.contains(isv)) {
			this.showNotification(args, "The current ISV disallows saving", ErrorLevel.Warning);
			return false;
		}
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (status == OperationStatus.VIEW) {
			this.showNotification(args, "Disable saving in view mode.", ErrorLevel.Warning);
			return false;
		}

		// 基本校验
		if (!super.check(args)) {
			return false;
		}

		// A blank id means a script not yet saved, so there is no stored record to compare
		// against, and the check passes.
		String scriptId = KingScriptConfig.getScriptId(this.getPageCache());
		if (StringUtils.isBlank(scriptId)) {
			return true;
		}
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(scriptId,IDE_PLUGINSCRIPT);
		if(!this.checkScriptVersion(scriptInfo,args)){
			return false;
		}
		// ISV校验
		String sriptIsv = scriptInfo.getString("isv");
		// Ownership compares ISV ids ignoring case; a null current ISV always fails.
		if (isv == null || !isv.equalsIgnoreCase(sriptIsv)) {
			this.showNotification(args, DevportalUtil.getNoPermissionTip(), ErrorLevel.Warning);
			return false;
		}

		// 调试中不能保存
		getDebugInfo();
		Map<String, String> fullDebugInfo = getFullDebugInfo();


		if (fullDebugInfo!=null){
			String debugId = fullDebugInfo.get("debugId");
			String userName = fullDebugInfo.get("userName");
			// Example: userName "t1:bob" gives "bob", and debugId "cls_a_42" gives "42" because
			// the cut is at the last underscore.
			String debugUser = (userName.indexOf(":") == -1) ?  userName : userName.substring(userName.indexOf(":")+1);
			String splitId = (debugId.indexOf("_") == -1) ?  debugId : debugId.substring(debugId.lastIndexOf("_")+1);
			// 截取debugId后判断是否同一个脚本调试
			if (args != null && (args.get("debugId") == null || !args.get("debugId").equals(splitId))) {
				DebugServerEndpoint.clearDebugCache(splitId);
				return true;
			}
			this.showNotification(args, String.format(
					ResManager.loadKDString("用户【%s】正在调试脚本，暂不能保存。","KingScriptPlugin_14", "bos-devportal-plugin"),debugUser), ErrorLevel.Warning);
			return false;
		}
		return true;
	}

	/**
	 * Flags a conflict when the stored modify time is at least 5000 ms past the open time cached
	 * for the page. Example: opened at 1000000, stored at 1004999 passes, while 1005000 fails. It
	 * returns false even when the user lookup yields no message.
	 */
	private boolean checkScriptVersion(DynamicObject scriptInfo,
			Map<String, Object> args) {
		String saveModifyId=scriptInfo.getString(MODIFIER_ID);
		Long saveModifyDate=scriptInfo.getDate(MODIFYDATE).getTime();
		String openModifyDate=KingScriptConfig.getOpenmodifytime(this.getPageCache());
		RequestContext.get().getUserId();
		if (openModifyDate!=null&&saveModifyDate!=null){
			if(saveModifyDate>=(Long.parseLong(openModifyDate)+5000)){
				if (StringUtils.isNotBlank(saveModifyId)){
					//抛出提示，被哪个用户在什么时间保存过了
					Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID((Long.parseLong(saveModifyId)));
					if (userInfo!=null){
						this.showNotification(args,
								String.format(ResManager.loadKDString("该脚本数据已经被%1$s在%2$s保存，可能存在版本冲突，请重新打开该脚本后再修改。", "KDEPlugin_47","bos-devportal-plugin"),userInfo.get("name"),DateFormat.getDateTimeInstance().format(saveModifyDate)), ErrorLevel.Error);
					}

				}else {
					this.showNotification(args, ResManager.loadKDString("该脚本数据已经被其他用户保存，可能存在版本冲突，请重新打开该脚本后再修改。","KDEPlugin_50", "bos-devportal-plugin"),  ErrorLevel.Error);
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String scriptId = KingScriptConfig.getScriptId(this.getPageCache());
		String status =KingScriptConfig.getViewStatus(this.getPageCache());
		DynamicObject obj = null;
		if (StringUtils.isNotBlank(scriptId)) {
			FormShowParameter parameter = this.getView().getFormShowParameter();
			String bizAppId = (String)parameter.getCustomParam("bizappid");
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(scriptId,IDE_PLUGINSCRIPT);
			String description = dynamicObject.getString(DESCRIPTION);
			if("edit".equals(status)) {
				Object plugin = parameter.getCustomParam("plugin");
				if (plugin!=null) {
					Map<String, Object> pluginMap = (Map<String, Object>)plugin;
					pluginMap.put("Description",description);
					this.getView().returnDataToParent(plugin);
				}
			}else {
				String className = dynamicObject.getString(CLASSNAME);
				returnDataToParent(bizAppId,scriptId,className,description,false);
			}
		}
	}

	/**
	 * Gives an empty string without querying when no class name is cached.
	 */
	private String getDebugInfo(){
		String className = KingScriptConfig.getClassName(this.getPageCache());
		DebugServerEndpoint endpoint=new DebugServerEndpoint();
		String debugInfo=StringUtils.isBlank(className)?"":DebugServerEndpoint.getDebuggingInfo(className);
		return debugInfo;
	}

	/**
	 * A null result is read by check as "not being debugged"; it is null at least when no class
	 * name is cached.
	 */
	private Map<String,String> getFullDebugInfo(){
		String className = KingScriptConfig.getClassName(this.getPageCache());
		DebugServerEndpoint endpoint=new DebugServerEndpoint();
		Map<String, String> debugInfo=StringUtils.isBlank(className)? null: DebugServerEndpoint.getFullDebuggingInfo(className);
		return debugInfo;
	}

}
