/*
 * Answers knowledge questions through the Dev QA model and the AnswerKnow agent. Each answer chunk
 * is stored in the page cache. At the end of an answer, if the tenant has switched the feature on,
 * the cached question and answer go to a recommender class loaded by name, which returns follow-up
 * questions.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.devportal.script.npm.gpt.process.GPTCache;
import kd.bos.devportal.script.npm.gpt.service.AbstractGPTService;
import kd.bos.devportal.script.npm.gpt.service.IRecomendQAService;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.sdk.kingscript.config.ConfigurableItem;

import org.apache.commons.lang3.StringUtils;

public class AnswerKnowledgeService extends AbstractGPTService {

    /**
     * Tenant property key; recommendations are produced only when its value is exactly true.
     */
    @ConfigurableItem(desc = "GPT knowledge recomendqa enable")
    public static final String GPT_KNOWLEDGE_RECOMENDQA_ENABLE = "gpt.knowledge.recomendqa.enable";

    private static Log logger = LogFactory.getLog(AnswerKnowledgeService.class);

    private static final String ACTION_SCRIPT_CODE_KNOWLEDGE = "kingscript_code_knowledgeQA";

    @Override
    public Class getTool() {
        return AnswerKnow.class;
    }

    @Override
    public String getModel() {
        return "Dev QA";
    }

    @Override
    protected String getGptPromptNumber() {
        return ACTION_SCRIPT_CODE_KNOWLEDGE;
    }

    @Override
    protected void recordQuestionForRecomend(String pageId, String taskId, String llmValue) {
        // Stores each chunk against the page and task so that searchRecomendQa can read the full
        // answer later.
        GPTCache.recordAnswerToPageCache(pageId, taskId, llmValue);
    }

    @Override
    protected List<String> searchRecomendQa(GPTCache.TaskPageInfo pageInfo) {
        String tenantId = RequestContext.get().getTenantId();
        String value = SystemPropertyUtils.getProptyByTenant(GPT_KNOWLEDGE_RECOMENDQA_ENABLE, tenantId);
        // A blank or missing value disables recommendations, and so does any other value, such as
        // TRUE or yes.
        if(StringUtils.isBlank(value) || !String.valueOf(Boolean.TRUE).equals(value)){
            return Collections.emptyList();
        }
        String question = GPTCache.getQuestionFromPageCache(pageInfo.getPageId(), pageInfo.getTaskId());
        String answer = GPTCache.getAnswerFromPageCache(pageInfo.getPageId(), pageInfo.getTaskId());

        Map<String, String> params = new HashMap<>();
        params.put("question", question);
        params.put("answer", answer);
        params.put("action", "QA_RECOM_cosmic_qa");

        // Loaded by name at call time, so the class is needed only when recommendations are
        // enabled. Any failure to load, create or call it is logged and yields no tips.
        String recomendQAAction = "kd.bos.gptas.qa.recommend.RecomendQAAction";
        try {
            Class<?> cls = Class.forName(recomendQAAction);
            IRecomendQAService recomendQAService = (IRecomendQAService) cls.newInstance();
            return recomendQAService.getRecomendQa(params);
        } catch (Exception e) {
            logger.warn("Create monitor reporter failed: " + recomendQAAction + ", cause by" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    @Agent("./answer_know.json")
    public interface AnswerKnow {

    }
}
