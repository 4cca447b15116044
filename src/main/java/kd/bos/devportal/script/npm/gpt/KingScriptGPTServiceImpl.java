/*
 * Starts and stops AI code commands for the script editor. codeAction fills the caller's param map
 * with the editor text, the page ids and the model type. It then passes the map, converted to a
 * GPTParam, to ScriptGPTProcess, which reports messages as tip notifications. stopCodeAction sets
 * the status of the GPTCache entry for the param's cid to false.
 */
package kd.bos.devportal.script.npm.gpt;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.script.npm.gpt.process.GPTCache;
import kd.bos.devportal.script.npm.gpt.process.GPTParam;
import kd.bos.devportal.script.npm.gpt.process.ScriptGPTProcess;
import kd.bos.form.IFormView;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KingScriptGPTServiceImpl extends AbstractKingScriptGPTService {

	private static Log logger = LogFactory.getLog(KingScriptGPTServiceImpl.class);

	@Override
	public void codeAction(IFormView formView, String key, Map<String, Object> param) {

		String bizPageId = (String) formView.getFormShowParameter().getCustomParam("bizPageId");
		String rootPageId = bizPageId;
		// Without a business page id, a custom form uses its parent view's root page id; with no
		// parent view, the value stays blank.
		if (StringUtils.isBlank(rootPageId)) {
			// 自定义表单上下文
			IFormView parentView = formView.getParentView();
			if (parentView != null) {
				rootPageId = parentView.getFormShowParameter().getRootPageId();
			}
		}
		param.put("code", getCode(formView));
		param.put("bizPageId", bizPageId);
		param.put("page_id", formView.getPageId());
		param.put("root_page_id", rootPageId);
		param.put("modelType", getModelType(formView));
		ScriptGPTProcess.doProcess(GPTParam.convertFromParam(key, param), formView::showTipNotification);
	}

	/**
	 * 停止回调
	 * @param formView 表单视图
	 * @param param 停止参数
	 **/
	@Override
	public void stopCodeAction(IFormView formView, java.util.Map<String, Object> param) {
		String cid = GPTParam.analysisCid(param);
		GPTCache gptCache = GPTCache.searchByCid(cid);
		gptCache.changeCidStatus(Boolean.FALSE);
	}

	/**
	 * 返回编辑器中的当前代码内容
	 */
	private String getCode(IFormView formView) {
		KingScriptEdit codeEdit = (KingScriptEdit) formView.getControl(CODE);
		String content = codeEdit.getText();
		// When the control reports no text, falls back to the text kept in the page cache under
		// the editor key.
		if (content == null) {
			content = formView.getPageCache().get(CODE);
		}
		return content;
	}
}
