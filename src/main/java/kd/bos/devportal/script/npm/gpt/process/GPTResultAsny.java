/*
 * Outcome of submitting an asynchronous AI request: a status, the taskId of the pending task, or
 * an error message, with no answer text.
 */
package kd.bos.devportal.script.npm.gpt.process;

import java.util.Map;

public class GPTResultAsny {
	
	private boolean status;
	
	private String taskId;
	
	private String errMsg;

	
	/**
	 * Used when the request was accepted, and errMsg stays null.
	 */
	public static GPTResultAsny success(String taskId){
		GPTResultAsny gptResult = new GPTResultAsny();
		gptResult.status = true;
		gptResult.taskId =  taskId;
		
		return gptResult;
	}
	
	@SuppressWarnings("unchecked")
	public static GPTResultAsny convertFromResult(Map<String,Object> result) {
		GPTResultAsny gptResultAsny = new GPTResultAsny();
		
		// A missing status means failure. On success the taskId comes from data.task_id and stays
		// null if it is absent, whereas GPTResult substitutes an empty string.
		gptResultAsny.status = result.get("status") == null?false:(boolean)result.get("status");
		if (gptResultAsny.status) {
			Map<String,Object> data = (Map<String,Object>)result.get("data");
			gptResultAsny.taskId = (String)data.get("task_id");
		} else {
			gptResultAsny.errMsg = (String)result.get("errMsg");
		}
		
		return gptResultAsny;
	}
	
	public static GPTResultAsny error(String message) {
		GPTResultAsny gptResultAsny = new GPTResultAsny();
		gptResultAsny.status = false;
		gptResultAsny.errMsg = message;
		return gptResultAsny;
	}

	public boolean isStatus() {
		return status;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getErrMsg() {
		return errMsg;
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

}
