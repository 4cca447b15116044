/*
 * Calls the remote GaiPromptService with three things: a prompt found by its number in gai_prompt,
 * the editor text cut to 3000 characters, and variables holding the form's field description, the
 * current script and the model type. invokeAiService waits for the answer and returns it.
 * invokeAsyncAiService asks for a streamed answer and names IGPTScriptService.callBack as the
 * return address. It also caches the caller's page ids and session under the returned task id.
 * callBack finds that cache entry by task id, and pushWSMessage delivers each text piece to the
 * editor and the user's session.
 */
package kd.bos.devportal.script.npm.gpt;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.dao.FieldsPromptBuilder;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.utils.LogPrintUtil;

/**
 * 代码：GPT服务的实现类
 */
@Deprecated
public class GPTScriptServiceImpl implements IGPTScriptService {

	private static Log logger = LogFactory.getLog(GPTScriptServiceImpl.class);

	/**
	 * Prefix of the per-task cache keys.
	 */
	private static final String KING_SCRIPT = "kingscript_asyncaiservice";
	public static final String ROOT_PAGE_ID = "root_page_id";
	public static final String ROOT_PAGE_INFO = "root_page_info";
	public static final String PAGE_ID = "page_id";
	public static final String MODELTYPE = "modelType";
	private static final String ACTION = "action";
	private static final String GLOBAL_SESSION_ID = "global_session_id";

	/**
	 * 默认缓存时间，1小时
	 */
	private static final int CACHE_TIMEOUT= 3600;
	/**
	 *标准输入长度
	 */
	private static final int INPUT_LENGTH=3000;


	/**
	 * Shared cache that links each callback, which arrives as a separate call, to the page that
	 * started the request, via the task id.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));

	/**
	 * 代码：同步调用AI服务
	 * @param key 提示词key
	 * @param param 请求参数
	 */
	public static Map<String, Object> invokeAiService(String key, Map<String, Object> param) {
		//gai-prompt 服务调用
		String cloudId = "ai";
		String appId = "gai";
		String serviceName = "GaiPromptService";
		String methodName = "syncCall";
		//获取提示词ID
		QFilter[] filters = new QFilter[] { new QFilter("number", "=", key) };
		// The prompt is found by the key passed in; without a record the method returns a failure
		// map instead of throwing.
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("gai_prompt", filters);
		if (obj == null) {
			String message = ResManager.loadKDString("请配置相应的GPT提示。", "GPTScriptServiceImpl_0", "bos-devportal-plugin");
			return buildErrorResult(message);
		}
		//提示词ID
		long promptId = obj.getLong("id");
		String input =  (String) param.get("content");
		// The content must be present, since formatInput calls length on it.
		input=formatInput(input);

		//组装参数
		Map<String, String> varParams = new HashMap<>();
		//单据ID
		String bizPageId = (String) param.get("bizPageId");
		//获取表单元数据中的字段信息
		String fieldsDesc = FieldsPromptBuilder.getDescWithJson(bizPageId);
		//传上下文信息
		varParams.put("model",fieldsDesc);
		
		//当前代码
		String full_script_code = (String) param.get("code");
		varParams.put("full_script_code",full_script_code);
		
		//传入模型类型
		String modelType = (String) param.get(MODELTYPE);
		// The prompt receives these three variables alongside the input; a missing param value is
		// stored as null.
		varParams.put("model_type",modelType);
		logger.debug(String.format("构建字段模型field_desc:%s",fieldsDesc));

		//返回结果
		Map<String, Object> result = null;
		try {
			// syncCall takes the prompt id, input and variables; its map is returned unchanged,
			// even when null.
			result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName,
					methodName, new Object[] { promptId , input , varParams});
			logger.debug(String.format("GPT服务调用成功，result：%s",result ==null? "" : SerializationUtils.toJsonString(result)));
			return result;
		} catch (Exception e) {
			LogPrintUtil.printExceptionMessage(e, key + " error");
			// A failed remote call becomes a failure map carrying the exception text and the
			// variables as JSON.
			return buildErrorResult(String.format(ResManager.loadKDString("GPT服务调用失败。错误：%1$s，变量参数：%2$s。","GPTScriptServiceImpl_1", "bos-devportal-plugin"),e.getMessage(),SerializationUtils.toJsonString(varParams)));
		}

	}
	
	/**
	 * 代码：异步调用
	 * **/
	public static Map<String, Object>  invokeAsyncAiService(String key, Map<String, Object> param) {
		// Every failure inside this try is caught, and the page then also gets an empty end
		// message.
		try {
			//gai-prompt 服务调用
			String cloudId = "ai";
			String appId = "gai";
			String serviceName = "GaiPromptService";
			String methodName = "asyncCall";
			//获取提示词ID
			QFilter[] filters = new QFilter[] { new QFilter("number", "=", key) };
			DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("gai_prompt", filters);
			if (obj == null) {
				String message = ResManager.loadKDString("请配置相应的GPT提示。", "GPTScriptServiceImpl_0", "bos-devportal-plugin");
				return buildErrorResult(message);
			}
			long promptId = obj.getLong("id");
			String input =  (String) param.get("content");
			input=formatInput(input);
			Map<String, String> varParams = new HashMap<>();
			//获取单据元数据中的字段信息
			String bizPageId = (String) param.get("bizPageId");

			// A field description already supplied by the caller is reused; only a blank one is
			// rebuilt from bizPageId.
			String fieldsDesc = (String) param.get("fieldsDesc");
			if(StringUtils.isBlank(fieldsDesc)){
				fieldsDesc = FieldsPromptBuilder.getDescWithJson(bizPageId);
			}
			//传上下文信息
			varParams.put("model",fieldsDesc);

			//当前代码
			String full_script_code = (String) param.get("code");
			varParams.put("full_script_code",full_script_code);

			//传入模型类型
			String modelType = (String) param.get(MODELTYPE);
			varParams.put("model_type",modelType);
			// Return address the AI service calls with each streamed piece: the callBack method of
			// IGPTScriptService.
			Map<String, String> callBackInfo=new HashMap<>();
			callBackInfo.put("cloudId","bos");
			callBackInfo.put("appId","bos");
			callBackInfo.put("serviceName","IGPTScriptService");
			callBackInfo.put("methodName","callBack");
			// Requests a streamed answer; callBack reads isEnd from each response to spot the last
			// piece.
			boolean stream=true;
			Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName,
					methodName, new Object[] {callBackInfo,stream, promptId , input , varParams});
			logger.debug(String.format("GaiPromptService 返回结果：%s",result ==null? "" : SerializationUtils.toJsonString(result)));
			//缓存page信息

			if(null !=result) {

				// A missing status counts as failure. The page named in param then gets an empty
				// piece flagged as the end, and a failure map is returned.
				boolean status = result.get("status") == null ? Boolean.FALSE : (Boolean) result.get("status");
				if (!status) {
					String errMsg = (String) result.get("errMsg");
					String message = String.format(ResManager.loadKDString("GPT服务调用失败。错误：%1$s，变量参数：%2$s。", "GPTScriptServiceImpl_1", "bos-devportal-plugin"), errMsg, SerializationUtils.toJsonString(varParams));
					pushWSMessage(param,"",true);
					return buildErrorResult(message);
				}
				Map<String, Object> data = (Map< String, Object>) result.get("data");
				// The start response names the id task_id, while callBack reads it under taskId.
				String taskId = (String) data.get("task_id");
				String rootPageId = (String) param.get(ROOT_PAGE_ID);
				String pageId = (String) param.get(PAGE_ID);
				// Stores the page ids, the prompt key as action, and the current session id for an
				// hour, keyed by this task id.
				CachePageInfo(taskId, key, rootPageId, pageId);
			}

		} catch (Exception e) {
			LogPrintUtil.printExceptionMessage(e, key + " error");
			pushWSMessage(param,"",true);
		}

		// Also returned when the result is null or an exception was caught; in those cases the
		// user learns of the failure only from the pushed end message.
		return buildResult(ResManager.loadKDString("调用成功", "GPTScriptServiceImpl_2", "bos-devportal-plugin"));
	}
	
	
	

	/**
	 * LLM异步结果回调函数
	 * @param response 回调响应信息
	 */
	@Override
	public void callBack(Map<String,Object> response) {
		// A successful response forwards its text piece and end flag to the cached page. A failed
		// one sends an empty piece marked as the end.
		logger.debug(String.format("微服务回调，响应信息：%s",SerializationUtils.toJsonString(response)));
		Object errMsg = response.get("errMsg");
		boolean status = response.get("status") == null ? Boolean.FALSE : (Boolean) response.get("status");
		if(status) {
			//task_id，用于分割请求和回调信息
			Map<String, Object> data = (Map< String, Object>) response.get("data");
			String taskId =(String) data.get("taskId");
			//是否结束
			boolean  isEnd =(Boolean) data.get("isEnd");
			//文字内容
			String llmValue =(String) data.get("llmValue");
			//获取缓存的页面信息
			Map<String, Object>  pageInfo=getRootPageInfo(taskId);
			//发送ws消息
			pushWSMessage(pageInfo,llmValue,isEnd);
		}else {
			Map<String, Object> data = (Map< String, Object>) response.get("data");
			// A failed response may carry no data; the blank task id then finds no cache entry and
			// an empty page info map is passed on.
			String taskId = data==null ? "": (String)data.get("taskId");
			logger.debug(String.format("回调失败， errMsg:%s, response：%s",errMsg,SerializationUtils.toJsonString(response)));
			//获取缓存的页面信息
			Map<String, Object>  pageInfo=getRootPageInfo(taskId);
			pushWSMessage(pageInfo,"",true);

		}


		
	}
	/**
	 * Sends one piece to the page. The list of action, text and end flag goes to the editor
	 * control's sendEditorGptData method. The root view's action result is then pushed as JSON to
	 * a single session. For example, key "k", text "ab" and end false give the list ["k", "ab",
	 * false]. Both views are looked up in the current SessionManager.
	 */
	private static void pushWSMessage(Map<String, Object> pageInfo,String llmValue,boolean isEnd) {
		String rootPageId = (String) pageInfo.get(ROOT_PAGE_ID);
		String pageId =(String)pageInfo.get(PAGE_ID);
		String action =(String)pageInfo.get(ACTION);

		//发送ws 消息

		if(llmValue==null) {
			llmValue="";
		}
		logger.debug(String.format("开始发送ws消息，rootpageId:%s, pageId:%s",rootPageId,pageId));
		IFormView formView=SessionManager.getCurrent().getView(pageId);
		IFormView rootView=SessionManager.getCurrent().getView(rootPageId);

		IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
		List<Object> list=new ArrayList<>();
		//回调标识、文字内容、是否结束
		list.add(action);
		list.add(llmValue);
		list.add(isEnd);
		proxy.invokeControlMethod(AbstractKingScriptGPTService.CODE,"sendEditorGptData",new Object[] {list});
		// Runs after the editor call and before the push below, which serializes the root view's
		// action result.
		rootView.sendFormAction(formView);
		// The session id cached with the task is preferred. The param map passed on failures in
		// invokeAsyncAiService has none, so those pushes go to the current request's session.
		String sessionId = pageInfo.get(GLOBAL_SESSION_ID) == null ? RequestContext.get().getGlobalSessionId() :(String)pageInfo.get(GLOBAL_SESSION_ID);
		PushMessage message = new PushMessage(PushMessageRange.Session, sessionId,
				JSON.toJSONString(rootView.getActionResult()));
		PushServiceHelper.push(message);

	}

	/**
	 * Failure shape shared by both entry points: success false plus a message.
	 */
	private static Map<String, Object> buildErrorResult(String message) {
		Map<String, Object> result = new HashMap<>(16);
		result.put("success", false);
		result.put("message", message);
		return result;
	}
	
	private static Map<String, Object> buildResult(String message) {
		Map<String, Object> result = new HashMap<>(16);
		result.put("success", true);
		result.put("message", message);
		return result;
	}

	/**
	 * Never returns null: missing or expired info yields an empty map; otherwise the cached JSON
	 * is parsed back.
	 */
	private static Map<String,Object> getRootPageInfo(String taskId){
		String pageInfoStr =(String) cache.get(getRootPageInfoKey(taskId));
		logger.debug(String.format("taskId为：%s，的页面信息：%s",taskId,pageInfoStr));
		if(StringUtils.isBlank(pageInfoStr)) {
			return  new HashMap<String,Object>();
		}else {
            return ( Map<String, Object>) SerializationUtils.fromJsonString(pageInfoStr, Map.class);
        }
		
	}

	private static  String  getPageId(String taskId){
		return (String) cache.get(getPageIdKey(taskId));
	}
	
	//保存rootpageid,pageId,action,会话ID到分布式缓存中
	private static void CachePageInfo(String taskId,String key,String rootPageId,String pageId) {
		// The prompt key is stored as action so each pushed piece tells the editor which command
		// it answers. The session id is read now, in the calling request.
		Map<String, Object> pageInfo=new HashMap<String,Object>(16);
		pageInfo.put(ROOT_PAGE_ID, rootPageId);
		pageInfo.put(PAGE_ID, pageId);
		pageInfo.put(ACTION, key);
		pageInfo.put(GLOBAL_SESSION_ID, RequestContext.get().getGlobalSessionId());
		String pageInfoStr=	SerializationUtils.toJsonString(pageInfo);
		logger.debug(String.format("记录本次页面信息，taskId：%s，pageInfo:%s",taskId,pageInfoStr));
		//数据存储1小时
		//缓存页面信息
		cache.put(getRootPageInfoKey(taskId),pageInfoStr, CACHE_TIMEOUT);
	}

	/**
	 * For task id t1 this gives kingscript_asyncaiservice_t1_root_page_id, written by
	 * CachePageInfo and read by getRootPageInfo.
	 */
	private static String getRootPageInfoKey(String taskId) {
		return KING_SCRIPT+"_"+taskId+"_"+ROOT_PAGE_ID;
	}


	private static String getPageIdKey(String taskId) {
		return KING_SCRIPT+"_"+taskId+"_"+PAGE_ID;
	}
	/**
	 *  代码：格式化输入参数，如果输入大于3000,截取前3000
	 * @param input 输入参数
	 */
	private static String  formatInput(String  input) {
		// A 2999-character input is returned as is. Inputs of 3000 characters or more keep only
		// indices 0 to 2999, so 4500 characters become 3000.
		if(input.length() < INPUT_LENGTH) {
			return input;
		}
        return input.substring (0,INPUT_LENGTH);
	}

}
