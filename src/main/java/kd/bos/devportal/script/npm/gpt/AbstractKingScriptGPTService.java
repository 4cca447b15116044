/*
 * Supplies the model-type lookup shared by the script editor's AI services. getModelType prefers
 * the modelType custom parameter and reads the bos_formmeta record named by the bizpagenumber
 * parameter only when that is blank. Subclasses supply codeAction and stopCodeAction.
 */
package kd.bos.devportal.script.npm.gpt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractKingScriptGPTService implements KingScriptGPTService {

	private static Log logger = LogFactory.getLog(AbstractKingScriptGPTService.class);

	/**
	 * Key of the script editor control on the form; the implementation classes use it to reach the
	 * editor.
	 */
	protected static final String CODE = "kingscripteditap";

	public static final String ROOT_PAGE_ID = "root_page_id";
	public static final String PAGE_ID = "page_id";
	public static final String MODELTYPE = "modelType";

	@Override
	public String getModelType(IFormView formView) {

		// 优先取自定义参数，没有时取表单元数据中的模型类型
		String modelType = (String) formView.getFormShowParameter().getCustomParam(MODELTYPE);
		if (StringUtils.isBlank(modelType)) {
			DynamicObject formDy = getForm(formView);
			if (formDy != null) {
				modelType = formDy.getString("modeltype");
			} else {
				logger.warn(String.format("formId:%s对应的表单不存在可能被删除,modelType默认使用单据模型",
						(String) formView.getFormShowParameter().getCustomParam("bizpagenumber")));
				// Reached when bizpagenumber is blank or matches no form record, so a missing form
				// falls back to the bill model.
				modelType = "BillFormModel";
			}
		}
		return modelType;
	}

	private DynamicObject getForm(IFormView formView) {
		String number = (String) formView.getFormShowParameter().getCustomParam("bizpagenumber");
		if (StringUtils.isBlank(number)) {
			return null;
		}
		QFilter[] qFilters = new QFilter[] { new QFilter("number", "=", number) };
		DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id,number,isv,bizappid,modeltype", qFilters);
		// When several records share the number, only the first is used; a null or empty array
		// yields null.
		return forms != null && forms.length > 0 ? forms[0] : null;
	}
}
