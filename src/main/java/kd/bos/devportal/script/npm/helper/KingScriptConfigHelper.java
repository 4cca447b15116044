/*
 * Answers configuration questions for the script editor: whether debugging, editing, code demos
 * and the GPT assistant are on, which script type a bill view has, and which template id a new
 * script starts from. The switches come from JVM system properties or from a tenant property. The
 * edit right compares the script record's isv with the current ISV. Template choice reads
 * modelType and scripttypefilter from the view's show parameters and, for bill-like models, a
 * designer name from the passed config or the page cache.
 */
package kd.bos.devportal.script.npm.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.common.kingscript.KingScriptType;
import kd.bos.devportal.script.npm.KingScriptConfig;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SystemPropertyUtils;

import org.apache.commons.lang3.StringUtils;

public class KingScriptConfigHelper {

	
	private static final String FORMTS = "p1MEoP47"; //动态表单模板id
	private static final String BILLTS = "rnry3Wse"; //单据模板id
	private static final String LISTTS = "ZMJMZ50L"; //单据表单列表模板id
	private static final String OPERATIONTS = "npsEzBqI"; //操作脚本模板id
	private static final String MOBILE_FORM = "J1oZDEE4"; //移动动态表单
	private static final String MOBILE_BILL = "H0j7Vznm"; //移动单据表单
	private static final String MOBILE_BILL_LIST = "RIe5s2q5"; //移动单据列表表单
	private static final String TEMPLATE_CONVERTTS = "6cIzjiU6"; //单据转化
	private static final String TEMPLATE_WRITEBACKTS= "Y4UMjaPu"; //回写规则
	private static final String TEMPLATE_PRINTTS = "LuEmc1Gj"; //打印方案
	
	/**
	 * 是否调试环境
	 * 
	 * @param scriptID
	 * @return
	 */
	public static boolean isDebugEnable(String scriptID) {
		// A blank id always gives false before the property is read. Otherwise the property
		// defaults to "true", and Boolean.parseBoolean gives false for any value other than a
		// case-insensitive "true".
		if(StringUtils.isBlank(scriptID)) {
			return false;
		}
		
		String debugEnable = System.getProperty("kingscript.debug.enable", "true");
		return Boolean.parseBoolean(debugEnable);
	}
	
	/**
	 * 编辑环境
	 * 
	 * @param scriptId
	 * @return
	 */
	public static boolean isEditEnable(String scriptId) {
		
		// Starts as true, so a blank id is editable. A loaded script is editable only when its isv
		// matches the current ISV id, ignoring case. A null current ISV id makes it read-only.
		boolean editEnable = true;
		
		if(StringUtils.isBlank(scriptId)) {
			return editEnable;
		}
		
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
		String sriptIsv = scriptInfo.getString("isv");
		
		String isv = ISVService.getISVInfo().getId();
		if(isv == null || !isv.equalsIgnoreCase(sriptIsv)) {
			editEnable = false;
		}
		
		return editEnable;
	}
	
	
	/**
	 * codedemo
	 * 
	 * @return
	 */
	public static boolean isCodeDemoEnable() {
		String codeDemoEnable = System.getProperty("kingscript.codedemo.enable", "true");
		return Boolean.parseBoolean(codeDemoEnable);
	}


	/**
	 * GPT
	 * 
	 * @return
	 */
	public static boolean enableGPT() {
		String tenantId = RequestContext.get().getTenantId(); 
		// Read per tenant, unlike the debug and code demo switches; a missing or blank value turns
		// the feature off.
		String value = SystemPropertyUtils.getProptyByTenant("kingscript.editor.gpt.enable", tenantId);
		if(StringUtils.isNotBlank(value)) {
			return Boolean.parseBoolean(value);
		} else {
			return Boolean.FALSE;
		}
	}


	public static String getScriptType(IFormView view, String modelType) {
		// getBillScriptType is handed to KingScriptType as a callback that maps a view to a script
		// type code.
		return KingScriptType.getScriptType(view, modelType, KingScriptConfigHelper::getBillScriptType);
	}
	
    /**
     * 获取脚本类型，
     * @param view 单据视图
     * @return
     */
    private static String getBillScriptType(IFormView view) {
        // 具体类型看 designerName

        String designerName = KingScriptConfig.getDesignerName(view.getPageCache());
        // Defaults to "2", so "MobMeta", an unknown designer and a blank name all give "2"; only
        // the two list designers give "3".
        String type = "2";
        if(StringUtils.isNotBlank(designerName)) {
            switch (designerName){
                case "MobMeta":
                    type = "2";
                    break;
                case "ListMeta":
                case "MobListMeta":
                    type = "3";
                    break;
                default:
                    break;
            }
        }
        return type;
    }

	public static String getTemplateId(KingScriptConfig designerConfig, IFormView view) {
		String templateId = StringUtils.EMPTY;

		String modelType = (String)view.getFormShowParameter().getCustomParam("modelType");
		String scriptTypeFilter = (String) view.getFormShowParameter().getCustomParams().get("scripttypefilter");
		
		// 操作脚本单独处理
		if("operate".equals(scriptTypeFilter)) {
			// The operate filter is checked before modelType, so an operation script gets its
			// template even when modelType is blank.
			return OPERATIONTS;
		}

		// Must come before the switch, because switching on a null String throws
		// NullPointerException; a blank modelType yields the empty string, meaning no template.
		if (StringUtils.isBlank(modelType)) {
			return templateId;
		}
		
		// importData 类型无模板
		if("importData".equals(scriptTypeFilter)) {
			return templateId;
		}

        // Matched ignoring case, then renamed so that the write-back case of the switch picks it
        // up.
        if("writebackplugin".equalsIgnoreCase(modelType)) {
        	modelType = "WriteBackRuleModel";
        }
        
		// Model types not listed here leave templateId as the empty string.
		switch (modelType) {
		case "BillFormModel":
		case "BaseFormModel":
		case "MobileBillFormModel":
            templateId = getBillTemplate(designerConfig, view.getPageCache(), modelType);
			break;
		case "DynamicFormModel":
			templateId = FORMTS;
			break;
		case "MobileFormModel":
			templateId = MOBILE_FORM;
			break;
		case "MobileListModel":
			templateId = MOBILE_BILL_LIST;
			break;
        case "ConvertRuleModel":
            templateId = TEMPLATE_CONVERTTS;
            break;
        case "WriteBackRuleModel":
            templateId = TEMPLATE_WRITEBACKTS;
            break;
		case "PrintModel":
			templateId = TEMPLATE_PRINTTS;
			break;
		default:
			break;
		}
		
		return templateId;
	}

	private static String getBillTemplate(KingScriptConfig designerConfig, IPageCache pageCache, String modelType) {
		String templateId = BILLTS;

		// The designer name in the passed config wins; the page cache is read only when the config
		// is null or its name is blank.
		String designerName = (designerConfig == null) ? "" : designerConfig.getDesignerName();
		
		if(StringUtils.isBlank(designerName)) {
			designerName = KingScriptConfig.getDesignerName(pageCache);
		}
		
		// A designer name overrides modelType. For example, "MobileBillFormModel" with designer
		// "ListMeta" gets the list template, and with an unknown designer it gets the plain bill
		// template. modelType only selects the mobile bill template when no designer name is found
		// at all.
		if (StringUtils.isNotBlank(designerName)) {
			// 根据 designer 动态选择单据模板
			switch (designerName) {
			case "ListMeta":
				templateId = LISTTS;
				break;
			case "MobMeta":
				templateId = MOBILE_BILL;
				break;
			case "MobListMeta":
				templateId = MOBILE_BILL_LIST;
				break;
			default:
				break;
			}
		} else {
			if("MobileBillFormModel".equals(modelType)) {
				templateId = MOBILE_BILL;
			}
		}
		
		return templateId;
	}
	

}
