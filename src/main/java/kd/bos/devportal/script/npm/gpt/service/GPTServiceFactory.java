/*
 * Maps action codes from the script editor to GPT service classes and creates a fresh instance per
 * request by reflection. The two-argument create also lets a GPTRecomendQaService swap itself for
 * its follow-up class when the context is one of its recognised questions. When reflection fails,
 * the error is logged and an AnswerKnowledgeService is returned instead.
 */
package kd.bos.devportal.script.npm.gpt.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.devportal.script.npm.gpt.service.tool.AnswerKnowledgeService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeCompletionService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeExplainService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeGenService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeOptimizeService;
import kd.bos.devportal.script.npm.gpt.service.tool.CommentGenService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 新增chatgpt能力必须要在工厂进行注册
 */
public class GPTServiceFactory {

    protected static Log logger = LogFactory.getLog(AbstractGPTService.class);

    private static final String ACTION_SCRIPT_CODE_GEN = "kingscript_code_gen";

    private static final String ACTION_SCRIPT_COMMENT_GEN = "kingscript_comment_gen";

    private static final String ACTION_SCRIPT_CODE_EXPLAIN = "kingscript_code_explain";

    private static final String ACTION_SCRIPT_CODE_OPTIMIZE = "kingscript_code_optimize";

    private static final String ACTION_SCRIPT_CODE_COMPLETION = "kingscript_code_completion";

    private static final String ACTION_SCRIPT_CODE_KNOWLEDGE = "kingscript_code_knowledgeQA";

    /**
     * Filled once in the static block and only read afterwards; each key is an action code.
     */
    private static Map<String, Class<? extends GPTService>> serviceNames = new HashMap<>();

    static{
        serviceNames.put(ACTION_SCRIPT_CODE_GEN, CodeGenService.class);
        serviceNames.put(ACTION_SCRIPT_COMMENT_GEN, CommentGenService.class);
        serviceNames.put(ACTION_SCRIPT_CODE_EXPLAIN, CodeExplainService.class);
        serviceNames.put(ACTION_SCRIPT_CODE_OPTIMIZE, CodeOptimizeService.class);
        serviceNames.put(ACTION_SCRIPT_CODE_COMPLETION, CodeCompletionService.class);
        serviceNames.put(ACTION_SCRIPT_CODE_KNOWLEDGE, AnswerKnowledgeService.class);
    }

    /**
     * True only for an action registered in the static block, so a caller can check this before
     * calling create.
     */
    public static boolean searchServiceByName(String name){
        return serviceNames.containsKey(name);
    }

    /**
     * The action must be registered, because its class is looked up here and built with its no-arg
     * constructor. Only an InstantiationException or IllegalAccessException leads to the
     * AnswerKnowledgeService fallback.
     */
    public static GPTService create(String action){
        Class<? extends GPTService> aClass = serviceNames.get(action);
        try {
            return aClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error(e.getMessage(), e);
        }
        return new AnswerKnowledgeService();
    }

    public static GPTService create(String action, String context){
        Class<? extends GPTService> aClass = serviceNames.get(action);
        GPTService gptService = null;
        try {
            gptService = aClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error(e.getMessage(), e);
        }
        // For example, create("kingscript_code_explain", context) returns a CodeExplainQAService
        // when context equals one of CodeExplainService's three labels. Any other context keeps
        // the CodeExplainService.
        if(gptService instanceof GPTRecomendQaService){
            boolean recomendQa = ((GPTRecomendQaService)gptService).isRecomendQa(context);
            if(recomendQa){
                try{
                    gptService = (GPTService)((GPTRecomendQaService)gptService).recomendQaClass().newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        // This is null only when the first instantiation failed; a failed swap keeps the original
        // service.
        if(gptService != null) {
            return gptService;
        }
        return new AnswerKnowledgeService();
    }

}
