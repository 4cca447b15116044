/*
 * Parses one callback message about a task into typed fields, and strips numeric marker runs out
 * of the answer text. Every string defaults to empty, so readers never get null. analysisTaskId
 * reads only the taskId from the same message shape.
 */
package kd.bos.devportal.script.npm.gpt.process;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GPTResultCallback {

	private String taskId;
	private boolean isEnd;
	private String llmValue;
	private int seqNo;
	private boolean status;
	private String errMsg;
	
	
	/**
	 * Matches digits wrapped in one or more # on each side, such as #1# or ##12##, so "see #1#
	 * here" becomes "see  here". Digits without # around them, or # without digits, are left as
	 * they are.
	 */
	private static final Pattern pattern = Pattern.compile("#+(\\d+?)#+");

	@SuppressWarnings("unchecked")
	public static GPTResultCallback convertFromParam(Map<String, Object> response) {
		GPTResultCallback gptResultCallback = new GPTResultCallback();

		gptResultCallback.taskId = "";
		gptResultCallback.llmValue = "";
		gptResultCallback.errMsg = "";
		
		// Status and errMsg are read independently of data, so a message can carry a failure
		// together with data.
		gptResultCallback.status = response.get("status") == null ? false : (boolean) response.get("status");
		Object errMsg = response.get("errMsg");
		if (errMsg != null) {
			gptResultCallback.errMsg = errMsg.toString();
		}
		
		Object data = response.get("data");
		if (data != null) {
			Map<String, Object> dataMap = (Map<String,Object> )data;
			// Callbacks use the key taskId, whereas the submit responses read by GPTResult and
			// GPTResultAsny use task_id.
			Object taskId = dataMap.get("taskId");
			if (taskId != null) {
				gptResultCallback.taskId = (String)taskId;
			}
			
			// Stays false unless data holds isEnd, and a present value must be a Boolean.
			Object isEnd = dataMap.get("isEnd");
			if (isEnd != null) {
				gptResultCallback.isEnd = (boolean)isEnd;
			}
			
			Object llmValue = dataMap.get("llmValue");
			if (llmValue != null) {
				//去除llm结果中#1#这样的标记
				Matcher matcher = pattern.matcher((CharSequence)llmValue);
				gptResultCallback.llmValue = matcher.replaceAll("");
			}
			
			Object seqNo = dataMap.get("seqNo");
			if (seqNo != null) {
				// Parsed from its text form, so both numbers and numeric strings work, and
				// non-numeric text throws NumberFormatException; without the key seqNo stays 0.
				gptResultCallback.seqNo = Integer.parseInt(seqNo.toString());
			}
		}
		return gptResultCallback;
	}

	@SuppressWarnings("unchecked")
	public static String analysisTaskId(Map<String, Object> response) {
		// Returns an empty string when data or taskId is absent, and converts any other value with
		// toString.
		Object data = response.get("data");
		if (data != null) {
			Map<String, Object> dataMap = (Map<String,Object> )data;
			Object taskId = dataMap.get("taskId");
			if (taskId != null) {
				return taskId.toString();
			}
		}
		return "";
	}

	public String getTaskId() {
		return taskId;
	}

	public boolean isEnd() {
		return isEnd;
	}

	public String getLlmValue() {
		return llmValue;
	}

	public boolean isStatus() {
		return status;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public int getSeqNo() {
		return seqNo;
	}
	
	

}
