/*
 * Result of a call that returns answer text directly. It is built as a success with a taskId and
 * answer, as an error with a message, or from a response map whose status decides which of these
 * fields are filled.
 */
package kd.bos.devportal.script.npm.gpt.process;

import java.util.Map;

import kd.bos.devportal.script.npm.gpt.KingScriptGPTServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GPTResult {
	
	private static Log logger = LogFactory.getLog(KingScriptGPTServiceImpl.class);
	
	private boolean status;
	
	private String taskId;
	
	private String errMsg;
	
	private String llmValue;
	
	public static GPTResult success(String taskId, String llmValue){
		GPTResult gptResult = new GPTResult();
		gptResult.status = true;
		gptResult.taskId =  taskId;
		gptResult.llmValue = llmValue;
		return gptResult;
	}
	
	public static GPTResult error(String message) {
		GPTResult gptResult = new GPTResult();
		gptResult.status = false;
		gptResult.errMsg = message;
		return gptResult;
	}
	
	@SuppressWarnings("unchecked")
	public static GPTResult convertFromResult(Map<String,Object> result) {
		GPTResult gptResult = new GPTResult();
		
		// A missing status counts as failure, and a present one must be a Boolean.
		gptResult.status = result.get("status") == null?false:(boolean)result.get("status");
		if (gptResult.status) {
			// On success data must be present; a missing task_id becomes an empty string, while a
			// missing llmValue leaves the field null.
			Map<String,Object> data = (Map<String,Object>)result.get("data");
			Object taskId = data.get("task_id");
			gptResult.taskId = "";
			if (taskId != null) {
				gptResult.taskId = (String)taskId;
			}
			
			Object llmValue = data.get("llmValue");
			if (llmValue != null) {
				gptResult.llmValue = (String)llmValue;
			}
		} else {
			// On failure only errMsg is read, and taskId and llmValue stay null.
			gptResult.errMsg = (String)result.get("errMsg");
		}
		
		return gptResult;
	}

	public String getTaskId() {
		return taskId;
	}

	public boolean isStatus() {
		return status;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getLlmValue() {
		return llmValue;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public void setLlmValue(String llmValue) {
		this.llmValue = llmValue;
	}
	
	
}
