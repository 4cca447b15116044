/*
 * Explains script code through the Code Explain model and offers three canned follow-up questions.
 * The labels are loaded once from the localized resources and used in three places. They are the
 * tips sent with the end of an explanation. They are the test by which the factory hands a
 * matching question to CodeExplainQAService. They are also the entries that subclass skips when
 * looking for the real question. Streaming otherwise follows the base, except that chunks are not
 * recorded.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.script.npm.gpt.ScriptGPTJson;
import kd.bos.devportal.script.npm.gpt.process.GPTCache;
import kd.bos.devportal.script.npm.gpt.process.GPTParam;
import kd.bos.devportal.script.npm.gpt.process.GPTResultAsny;
import kd.bos.devportal.script.npm.gpt.service.AbstractGPTService;
import kd.bos.devportal.script.npm.gpt.service.GPTRecomendQaService;
import kd.bos.devportal.script.npm.helper.PushMessageHelper;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.message.MessageStream;

public class CodeExplainService extends AbstractGPTService implements GPTRecomendQaService {

    private static final String ACTION_SCRIPT_CODE_EXPLAIN = "kingscript_code_explain";;

    /**
     * Filled once in the static block; the labels are matched by exact string, so a differently
     * worded or padded label is not recognised.
     */
    protected static final List<String> qa = new ArrayList<>(3);

    static {
        qa.add(ResManager.loadKDString("关键代码块解释", "CodeExplainService_0", "bos-devportal-plugin"));
        qa.add(ResManager.loadKDString("代码测试建议", "CodeExplainService_1", "bos-devportal-plugin"));
        qa.add(ResManager.loadKDString("代码改进意见", "CodeExplainService_2", "bos-devportal-plugin"));
    }

    @Override
    public boolean isRecomendQa(String action) {
        // True only when the action exactly matches one of the three labels, which makes the
        // factory switch to recomendQaClass().
        return qa.contains(action);
    }

    @Override
    public Class recomendQaClass() {
        return CodeExplainQAService.class;
    }

    @Override
    public Class getTool() {
        return CodeExplain.class;
    }

    @Override
    public String getModel() {
        return "Code Explain";
    }

    @Override
    protected String getGptPromptNumber() {
        return ACTION_SCRIPT_CODE_EXPLAIN;
    }

    @Override
    protected List<String> searchRecomendQa(GPTCache.TaskPageInfo pageInfo) {
        // Returns the three labels themselves as the follow-up tips for the end message.
        return qa;
    }

    /**
     * Same streaming flow as the base: chunks numbered from 1 and an end marker always sent in
     * finally. A follow-up's own tool answers through its agent; otherwise the explain model does.
     */
    @Override
    protected GPTResultAsny invokeAsynAI0(GPTParam gptParam, Class tool) {
        int seqNo = 1;
        try {
            // For example, with tool CodeExplainTestRecommendation the agent built from that
            // interface answers. With a null tool or CodeExplain.class, the "Code Explain" model
            // answers.
            Object result = tool == null || tool == getTool() ? devAssistantService.process(getModel(), gptParam.getContext())
                    : Agents.callAgent(Agents.builder(tool).build(), gptParam.getContext());
            if (result instanceof MessageStream) {
                // 流式返回
                MessageStream messageStream = (MessageStream) result;
                while (messageStream.hasNext()) {
                    // Unlike the base, chunks here are not passed to recordQuestionForRecomend.
                    String llmValue = (String) messageStream.next();
                    ScriptGPTJson gptJson = new ScriptGPTJson(gptParam.getCid(), seqNo++, llmValue, false, Collections.emptyList());
                    PushMessageHelper.sendMessage(gptParam.getPageInfo(), gptJson);
                }
            } else {
                // 其他
                String llmValue = result.toString();
                ScriptGPTJson gptJson = new ScriptGPTJson(gptParam.getCid(), seqNo++, llmValue, false, Collections.emptyList());
                PushMessageHelper.sendMessage(gptParam.getPageInfo(), gptJson);
            }
        } catch (Exception e) {
            logger.info(e.getMessage(), e);
            return GPTResultAsny.error(e.getMessage());
        } finally {
            ScriptGPTJson gptJson = new ScriptGPTJson(gptParam.getCid(), seqNo, "", true, Collections.emptyList());
            PushMessageHelper.sendMessage(gptParam.getPageInfo(), gptJson);
        }
        return GPTResultAsny.success(gptParam.getCid());
    }

    @Agent("./code_explain.json")
    public interface CodeExplain {
    }
}
