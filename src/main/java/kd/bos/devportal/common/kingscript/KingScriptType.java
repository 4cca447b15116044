package kd.bos.devportal.common.kingscript;

import java.util.function.Function;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

/**
 * Works out the script-type code (see {@link KingScriptPluginType}) of a script from the page it is written for: the
 * editor's "scripttypefilter" param names the non-page kinds; otherwise the page's model type decides, a bill or base
 * page being a bill or a list script as the given resolver says.
 */
public class KingScriptType {

	public static String getScriptType(IFormView view, String modelType, Function<IFormView, String> billTypeResolver) {
		// The editor's filter param wins over the model type.
		String scriptTypeFilter = (String) view.getFormShowParameter().getCustomParams().get("scripttypefilter");
		if (StringUtils.isNotBlank(scriptTypeFilter)) {
			// An unrecognised filter does not return null: it falls through to the model type.
			switch (scriptTypeFilter) {
				case "operate":
					return KingScriptPluginType.OPERATION.getValue();
				case "importData":
					return KingScriptPluginType.IMPORT_DATA.getValue();
				case "ReportQueryPlugin":
					return KingScriptPluginType.REPORT_QUERY.getValue();
				case "ReportPluginExt":
					return KingScriptPluginType.REPORT_EXT.getValue();
				case "BaseDataController":
					return KingScriptPluginType.BASEDATA_CONTROLLER.getValue();
				default:
					break;
			}
		}
		if (StringUtils.isBlank(modelType)) {
			return null;
		}
		// Checked ignoring case, before the case-sensitive switch, so any casing of
		// "writebackplugin" maps to writeback.
		if ("writebackplugin".equalsIgnoreCase(modelType)) {
			return KingScriptPluginType.WRITEBACK.getValue();
		}
		switch (modelType) {
			case "BillFormModel":
			case "BaseFormModel":
			case "MobileBillFormModel":
				// Bill, base and mobile bill pages can carry either a bill or a list script, so
				// the caller's resolver decides.
				return billTypeResolver.apply(view);
			case "DynamicFormModel":
				return KingScriptPluginType.FORM.getValue();
			case "MobileFormModel":
				return KingScriptPluginType.MOBILE_FORM.getValue();
			case "MobileListModel":
				return KingScriptPluginType.LIST.getValue();
			case "ConvertRuleModel":
				return KingScriptPluginType.CONVERT.getValue();
			case "WriteBackRuleModel":
				return KingScriptPluginType.WRITEBACK.getValue();
			case "PrintModel":
				return KingScriptPluginType.PRINT.getValue();
			case "WORKFLOW_PLUGIN_MODEL":
				return KingScriptPluginType.WORKFLOW.getValue();
			// An unknown model type gives null, the same as a blank one.
			default:
				return null;
		}
	}
}
