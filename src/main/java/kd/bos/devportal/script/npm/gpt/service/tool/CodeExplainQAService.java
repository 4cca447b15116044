/*
 * Answers the follow-up questions offered after a code explanation. The asynchronous path picks a
 * separate agent for each of the three canned questions. It then replaces the context with the
 * latest cached page question that is not one of those labels. The synchronous path uses the
 * second-to-last cached question instead and answers through the inherited CodeExplain agent.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.script.npm.gpt.process.GPTCache;
import kd.bos.devportal.script.npm.gpt.process.GPTParam;
import kd.bos.devportal.script.npm.gpt.process.GPTResult;
import kd.bos.devportal.script.npm.gpt.process.GPTResultAsny;
import kd.bos.gptas.autoact.def.Agent;

public class CodeExplainQAService extends CodeExplainService {

    private static final String ACTION_SCRIPT_CODE_EXPLAIN_QA = "kingscript_code_explain_qa";

    @Override
    protected String getGptPromptNumber() {
        return ACTION_SCRIPT_CODE_EXPLAIN_QA;
    }

    @Override
    public GPTResultAsny invokeAsynAI(GPTParam gptParam) {
        Class tool = null;
        String originQuestion = gptParam.getContext();
        // The chosen tool's agent answers in invokeAsynAI0; with none chosen the explain model does.
        if(ResManager.loadKDString("关键代码块解释", "CodeExplainQAService_0", "bos-devportal-plugin").equals(originQuestion)) {
            tool = CodeExplainBlockExplain.class;
        }else if(ResManager.loadKDString("代码测试建议", "CodeExplainQAService_1", "bos-devportal-plugin").equals(originQuestion)) {
            tool = CodeExplainTestRecommendation.class;
        }else if(ResManager.loadKDString("代码改进意见", "CodeExplainQAService_2", "bos-devportal-plugin").equals(originQuestion)) {
            tool = CodeExplainSuggestion.class;
        }
        // Walks the cached questions from newest to oldest and skips the canned labels. With a
        // cache of [q1, label], the context becomes q1. If every entry is a label, the context
        // stays as it was.
        List<String> questionFromPageCache = GPTCache.getLinkedQuestionFromPageCache(gptParam.getPageId());
        if(questionFromPageCache.size() >= 1) { //前一条来自于缓存
            // Copied into a LinkedList so entries can be polled from the end.
            questionFromPageCache = new LinkedList<>(questionFromPageCache);
            while(!questionFromPageCache.isEmpty()) {
                Object context = ((LinkedList<?>) questionFromPageCache).pollLast();
                if(qa.contains(context.toString())) {
                    continue;
                }
                gptParam.setContext(context.toString());
                break;
            }
        }
        return invokeAsynAI0(gptParam, tool);
    }

    @Override
    public GPTResult invokeAI(GPTParam gptParam) {
        List<String> questionFromPageCache = GPTCache.getLinkedQuestionFromPageCache(gptParam.getPageId());
        // With a cache of [q1, q2, q3], the context becomes q2; with one entry or none, it is left
        // unchanged.
        if(questionFromPageCache.size() > 1) {  //当前一条是继续追问消息时才需发来
            gptParam.setContext(questionFromPageCache.get(questionFromPageCache.size() - 2));
        }
        return super.invokeAI(gptParam);
    }



    @Agent("./code_explain_for_code_improvement_suggestions.json")
    public interface CodeExplainSuggestion {
    }

    @Agent("./code_explain_for_test_recommendations.json")
    public interface CodeExplainTestRecommendation {
    }

    @Agent("./code_explain_for_key_code_block_explain.json")
    public interface CodeExplainBlockExplain {
    }
}
