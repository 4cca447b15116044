/*
 * Gathers the inputs of one AI request from the caller's parameter map, plus the current request's
 * global session id. getPageInfo turns them into a TaskPageInfo used when pushing messages, and
 * getContext caps the question text at 3000 characters.
 */
package kd.bos.devportal.script.npm.gpt.process;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.designer.dao.FieldsPromptBuilder;
import kd.bos.util.StringUtils;

public class GPTParam {
	
	private static final int INPUT_LENGTH = 3000;
	
	private String action;
	private String cid;
	private String context;
	private String bizPageId;
	private String fieldsDesc;
	private String code;
	private String modelType;
	private String rootPageId;
	private String pageId;
	private String globalSessionId;
	
	/**
	 * Map keys differ from field names: content fills context, and root_page_id and page_id fill
	 * the page ids. Values are cast to String, so each key that is present must hold a string.
	 */
	public static GPTParam convertFromParam(String action ,Map<String,Object> param) {
		GPTParam gptParam = new GPTParam();
		gptParam.action = action;
		gptParam.cid = (String) param.get("cid");
		gptParam.context = (String) param.get("content");
		gptParam.bizPageId = (String) param.get("bizPageId");
		
		gptParam.fieldsDesc = (String) param.get("fieldsDesc");
		// A blank fieldsDesc is replaced by one built from bizPageId.
		if (StringUtils.isBlank(gptParam.fieldsDesc)) {
			gptParam.fieldsDesc = FieldsPromptBuilder.getDescWithJson(gptParam.bizPageId);
		}
		gptParam.code = (String)param.get("code");
		gptParam.modelType = (String)param.get("modelType");
		
		gptParam.rootPageId = (String) param.get("root_page_id");
		gptParam.pageId = (String) param.get("page_id");
		gptParam.globalSessionId = RequestContext.get().getGlobalSessionId();
		return gptParam;
	}
	
	public static String analysisCid(Map<String,Object> param) {
		return (String) param.get("cid");
	}
	
	
	public GPTCache.TaskPageInfo getPageInfo(){
		// GPTParam holds no taskId, so it stays null here, and cidStatus keeps its default of
		// true.
		GPTCache.TaskPageInfo pageInfo = new GPTCache.TaskPageInfo();
		pageInfo.setAction(this.action);
		pageInfo.setCid(this.cid);
		pageInfo.setGlobalSessionId(this.globalSessionId);
		pageInfo.setRootPageId(this.rootPageId);
		pageInfo.setPageId(this.pageId);
		return pageInfo;
	}
	
	public String getCid() {
		return cid;
	}

	public String getContext() {
		// Truncated on every read, while setContext stores the text untruncated.
		return formatInput(context);
	}


	public String getBizPageId() {
		return bizPageId;
	}


	public String getFieldsDesc() {
		return fieldsDesc;
	}

	public String getCode() {
		return code;
	}

	public String getModelType() {
		return modelType;
	}

	public String getRootPageId() {
		return rootPageId;
	}

	public String getPageId() {
		return pageId;
	}

	public String getAction() {
		return action;
	}

	/**对入参进行处理，超过3000个字符时截断
	 * @param input
	 * @return
	 */
	private static String formatInput(String input) {
		// Text shorter than 3000 characters is returned as it is, and 5000 characters come back as
		// the first 3000. The input must not be null.
		if (input.length() < INPUT_LENGTH) {
			return input;
		}
		return input.substring(0, INPUT_LENGTH);
	}

	public void setContext(String context) {
		this.context = context;
	}
	

}
