/*
 * Base for the script assistant's GPT services. A subclass supplies the agent tool, the model name
 * and the prompt number, and inherits two ways to ask. invokeAI builds an agent from the tool and
 * returns the whole answer at once. invokeAsynAI sends the context to the dev-assistant model and
 * pushes each answer chunk to the page, then sends an end marker. The hooks
 * recordQuestionForRecomend and searchRecomendQa do nothing here; subclasses override them to keep
 * answers and to offer follow-up questions. Failures in either path are logged and returned as an
 * error result instead of being thrown.
 */
package kd.bos.devportal.script.npm.gpt.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.dao.FieldsPromptBuilder;
import kd.bos.devportal.script.npm.gpt.ScriptGPTJson;
import kd.bos.devportal.script.npm.gpt.process.GPTCache;
import kd.bos.devportal.script.npm.gpt.process.GPTParam;
import kd.bos.devportal.script.npm.gpt.process.GPTResult;
import kd.bos.devportal.script.npm.gpt.process.GPTResultAsny;
import kd.bos.devportal.script.npm.gpt.process.GPTResultCallback;
import kd.bos.devportal.script.npm.helper.PushMessageHelper;
import kd.bos.gpt.api.DevAssistantService;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractGPTService implements GPTService {

    /**
     * Shared by subclasses that do not declare their own logger; model failures are logged at info
     * level.
     */
    protected static Log logger = LogFactory.getLog(AbstractGPTService.class);

    /**
     * Looked up once per service instance when it is built; invokeAsynAI0 sends its requests
     * through it.
     */
    protected DevAssistantService devAssistantService = (DevAssistantService) ServiceFactory.getService(DevAssistantService.class);

    @Override
    public GPTResult invokeAI(GPTParam gptParam) {
        try {
            // A new agent is built from getTool() on every call, and its whole reply is taken as
            // one String.
            Object build = Agents.builder(getTool()).build();
            String llmvalue = (String) Agents.callAgent(build, gptParam.getContext());
            return GPTResult.success("", llmvalue);
        } catch (Exception e) {
            // Any failure is logged and turned into an error result that carries only the message,
            // including a reply that is not a String.
            logger.info(e.getMessage(), e);
            return GPTResult.error(e.getMessage());
        }
    }

    @Override
    public GPTResultAsny invokeAsynAI(GPTParam gptParam) {
        return invokeAsynAI0(gptParam, getTool());
    }

    protected GPTResultAsny invokeAsynAI0(GPTParam gptParam, Class tool) {
        // Numbers the pushed chunks from 1. It is declared outside the try so the end marker in
        // finally gets the next free number: three chunks go out as 1, 2 and 3, and the marker as
        // 4.
        int seqNo = 1;
        try {
            // The model named by getModel() answers the context either as a stream or as a single
            // object.
            Object result = devAssistantService.process(getModel(), gptParam.getContext());
            if (result instanceof MessageStream) {
                // 流式返回
                MessageStream messageStream = (MessageStream) result;
                while (messageStream.hasNext()) {
                    String llmValue = (String) messageStream.next();
                    // Each chunk goes to the hook before it is pushed, so an override can build up
                    // the answer piece by piece.
                    recordQuestionForRecomend(gptParam.getPageId(), gptParam.getCid(), llmValue);
                    ScriptGPTJson gptJson = new ScriptGPTJson(gptParam.getCid(), seqNo++, llmValue, false, Collections.emptyList());
                    PushMessageHelper.sendMessage(gptParam.getPageInfo(), gptJson);
                }
            } else {
                // 其他
                String llmValue = result.toString();
                recordQuestionForRecomend(gptParam.getPageId(), gptParam.getCid(), llmValue);
                ScriptGPTJson gptJson = new ScriptGPTJson(gptParam.getCid(), seqNo++, llmValue, false, Collections.emptyList());
                PushMessageHelper.sendMessage(gptParam.getPageInfo(), gptJson);
            }
        } catch (Exception e) {
            logger.info(e.getMessage(), e);
            // finally still runs after this return, so the page gets its end marker even on
            // failure.
            return GPTResultAsny.error(e.getMessage());
        } finally {
            // The end marker has empty text, the end flag set and no tips. It is sent on success
            // and failure alike so the page can stop waiting.
            ScriptGPTJson gptJson = new ScriptGPTJson(gptParam.getCid(), seqNo, "", true, Collections.emptyList());
            PushMessageHelper.sendMessage(gptParam.getPageInfo(), gptJson);
        }
        // The cid is returned so the caller can match the pushed messages to this request.
        return GPTResultAsny.success(gptParam.getCid());
    }

    /**
     * Handles one result for a task, and the task's cached page info decides whether anything is
     * sent. On success it pushes the chunk with its given number, plus the recommended follow-ups
     * on the last chunk. On failure it logs the whole response and pushes a failure object for the
     * cid.
     */
    private void callBack(GPTResultCallback gptResultCallback) {
        GPTCache gptPacheCache = GPTCache.searchByTask(gptResultCallback.getTaskId());
        // cid状态无效时不推送消息
        boolean cidStatus = gptPacheCache.getPageInfo().isCidStatus();
        // When the cid is marked invalid, the result is dropped without logging or pushing
        // anything.
        if (!cidStatus) return;

        GPTCache.TaskPageInfo pageInfo = gptPacheCache.getPageInfo();
        if (gptResultCallback.isStatus()) {
            boolean isEnd = gptResultCallback.isEnd();
            String llmValue = gptResultCallback.getLlmValue();
            int seqNo = gptResultCallback.getSeqNo();
            recordQuestionForRecomend(pageInfo.getPageId(), gptResultCallback.getTaskId(), llmValue);
            List<String> tips = Collections.emptyList();
            // Tips are looked up only for the end chunk, after that chunk has been passed to the
            // record hook.
            if(isEnd){
                tips = searchRecomendQa(pageInfo);
            }
            ScriptGPTJson gptJson = new ScriptGPTJson(pageInfo.getCid(), seqNo, llmValue, isEnd, tips);
            // 调用前端消息进行推送
            PushMessageHelper.sendMessage(pageInfo, gptJson);
        } else {
            logger.error(String.format("回调失败， errMsg:%s, response：%s",
                                       gptResultCallback.getErrMsg(),
                                       SerializationUtils.toJsonString(gptResultCallback)));
            PushMessageHelper.sendMessage(pageInfo, ScriptGPTJson.failObject(pageInfo.getCid()));
        }
    }

    /**
     * Hook called with every answer chunk; it does nothing here.
     */
    protected void recordQuestionForRecomend(String pageId, String taskId, String llmValue) {
    }

    /**
     * Hook for follow-up suggestions attached to the end message; it returns none here.
     */
    protected List<String> searchRecomendQa(GPTCache.TaskPageInfo pageInfo) {
        return Collections.emptyList();
    }

    /**
     * Number of the prompt record in gai_prompt that findPromptId looks up.
     */
    protected abstract String getGptPromptNumber();

    /**
     * Looks up the prompt by number through the cache. Returns empty when no record matches,
     * otherwise the record's primary key as a Long.
     */
    private Optional<Long> findPromptId() {
        QFilter[] filters = new QFilter[] {new QFilter("number", "=", getGptPromptNumber())};
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("gai_prompt", filters);
        if (obj == null) {
            return Optional.empty();
        }
        return Optional.of((Long) obj.getPkValue());
    }

    /**
     * Fixed routing data naming the bos cloud and app, the IGPTScriptService service and its
     * callBack method; a new map is built on each call.
     */
    private Map<String, String> buildCallBackInfo() {
        Map<String, String> callBackInfo = new HashMap<>();
        callBackInfo.put("cloudId", "bos");
        callBackInfo.put("appId", "bos");
        callBackInfo.put("serviceName", "IGPTScriptService");
        callBackInfo.put("methodName", "callBack");
        return callBackInfo;
    }

    /**
     * Builds the prompt variables, keyed by variable code. If the page supplies no field
     * description (null, empty or blank), the model variable falls back to a description built
     * from the business page id. The code and the model type are passed as given, nulls included.
     */
    protected Map<String, String> buildVarParams(GPTParam gptParam) {
        Map<String, String> varParams = new HashMap<>();
        String bizPageId = gptParam.getBizPageId();
        String fieldsDesc = gptParam.getFieldsDesc();
        if (StringUtils.isBlank(fieldsDesc)) {
            fieldsDesc = FieldsPromptBuilder.getDescWithJson(bizPageId);
        }
        // key是变量编码， value是参数
        varParams.put("model", fieldsDesc);

        String full_script_code = gptParam.getCode();
        varParams.put("full_script_code", full_script_code);

        String modelType = gptParam.getModelType();
        varParams.put("model_type", modelType);
        return varParams;
    }
}
