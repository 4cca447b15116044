/*
 * Submits a request to the AI service picked by action and context. Only when the submission
 * succeeds does it record the returned taskId with its cid and page, and then store the question
 * on the page. Any failure, thrown or reported, hands the error message to failProcess and caches
 * nothing.
 */
package kd.bos.devportal.script.npm.gpt.process;

import java.util.function.Consumer;

import kd.bos.devportal.script.npm.gpt.ScriptGPTJson;
import kd.bos.devportal.script.npm.gpt.service.GPTService;
import kd.bos.devportal.script.npm.gpt.service.GPTServiceFactory;
import kd.bos.devportal.script.npm.helper.PushMessageHelper;
import kd.bos.utils.LogPrintUtil;

public class ScriptGPTProcess {
	

	public static void doProcess(GPTParam gptParam, Consumer<String> failProcess) {
		GPTResultAsny gptResult = answerAI(gptParam);
		// Covers both a failure result returned by the service and a caught exception; in the
		// thrown case a fail message has already been pushed to the page.
		if (!gptResult.isStatus()) {
			failProcess.accept(gptResult.getErrMsg());
			return;
		}
		
		// 存入本次的session与page
		GPTCache.recordCache(gptResult.getTaskId(), gptParam.getCid(), gptParam.getAction(), gptParam.getRootPageId(),
				gptParam.getPageId());
		//记录问题
		GPTCache.recordQuestionToPageCache(gptParam.getPageId(), gptResult.getTaskId(), gptParam.getContext());
		// The same truncated context goes both to the per-task question and to the rolling list of
		// recent questions.
		GPTCache.recordLinkedQuestionToPageCache(gptParam.getPageId(), gptParam.getContext());
	}

	/**
	 *  AI请求回答，有错误时推送失败消息并返回失败结果
	 * @param gptParam
	 * @return
	 */
	private static GPTResultAsny answerAI(GPTParam gptParam) {
		try {
			GPTService gptService = GPTServiceFactory.create(gptParam.getAction(), gptParam.getContext());
			return gptService.invokeAsynAI(gptParam);
		} catch (Exception e) {
			LogPrintUtil.printExceptionMessage(e, gptParam.getAction() + " error");
			PushMessageHelper.sendMessage(gptParam.getPageInfo(), ScriptGPTJson.failObject(gptParam.getCid()));
			return GPTResultAsny.error(e.getMessage());
		}
	}
}
