/*
 * Tracks asynchronous AI tasks in two stores. A distributed cache is shared across requests: it
 * maps a cid to a taskId, and a taskId to the JSON of the page that started the task. The current
 * session's page cache holds each task's question, its accumulated answer and a rolling list of
 * recent questions. recordCache writes the distributed entries once the service has returned a
 * taskId. After that, searchByCid and searchByTask rebuild a GPTCache carrying that page info, and
 * changeCidStatus rewrites it.
 */
package kd.bos.devportal.script.npm.gpt.process;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

import org.apache.commons.lang3.StringUtils;

public class GPTCache {
	
	private static Log logger = LogFactory.getLog(GPTCache.class);
	
	private static String PREFIX_TASK = "kingscript_task_"; //从taskId获取全局会话id/页面id的前缀
	private static String PREFIX_CID = "kingscript_cid_"; //从cid获取taskId的前缀
	/**
	 * One cache holds both key families, and the two prefixes keep a cid and a taskId with the
	 * same text from overwriting each other.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
	/**
	 * In seconds, so 3600, and only recordCache passes it.
	 */
	private static final int CACHE_TIMEOUT = 1*60*60; //缓存1小时
	/**
	 * Holds the result of one lookup; instances are created only by searchByTask, through the
	 * private constructor.
	 */
	private String taskId;
	private TaskPageInfo pageInfo;
	
	
	/** 记录缓存 
	 * @param taskId
	 * @param cid
	 * @param action
	 * @param rootPageId
	 * @param pageId
	 */
	public static void recordCache(String taskId, String cid, String action, String rootPageId, String pageId) {
		// Writes two entries with the same timeout: the task key gets the full page info as JSON,
		// and the cid key gets only the taskId, so a cid lookup takes two reads. cidStatus is not
		// set here and keeps its default of true.
		TaskPageInfo pageInfo = new TaskPageInfo();
		pageInfo.taskId = taskId;
		pageInfo.cid = cid;
		pageInfo.action = action;
		pageInfo.rootPageId = rootPageId;
		pageInfo.pageId = pageId;
		pageInfo.globalSessionId = RequestContext.get().getGlobalSessionId();
		String pageInfoStr = SerializationUtils.toJsonString(pageInfo);
		logger.info(String.format("记录本次页面信息，cid:%s, taskId：%s，pageInfo:%s", cid, taskId, pageInfoStr));
		cache.put(PREFIX_TASK + taskId, pageInfoStr, CACHE_TIMEOUT);
		cache.put(PREFIX_CID + cid, taskId, CACHE_TIMEOUT);
	}
	
	/** 记录cid,task与问题的缓存
	 * @param pageId
	 * @param taskId
	 * @param context
	 */
	public static void recordQuestionToPageCache(String pageId, String taskId, String context) {
		// Stored under question_<taskId>, so each task on the page keeps its own question, and a
		// second call with the same taskId replaces it.
		IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
		pageCache.put("question_" + taskId, context);
	}
	
	/** 记录链式问题
	 * @param pageId
	 * @param context
	 */
	public static void recordLinkedQuestionToPageCache(String pageId, String context) {
		IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
		List<String> questLinkeds = new ArrayList<>(1);
		String questionLinkedStr = pageCache.get("question_linked");
		if (StringUtils.isNotBlank(questionLinkedStr)) {
			questLinkeds = JSON.parseArray(questionLinkedStr, String.class);
		}
		questLinkeds.add(context);
		// The list is trimmed back to ten after the append. With ten stored, an eleventh question
		// makes the size 11, the list is copied into a LinkedList and its first (oldest) entry is
		// dropped, leaving entries 2 to 11.
		if (questLinkeds.size() > 10) {
			questLinkeds = new LinkedList<>(questLinkeds);
			((LinkedList<String>)questLinkeds).pollFirst();
		}
		pageCache.put("question_linked", JSON.toJSONString(questLinkeds));
	}
	
	
	/** 获取cid,task与问题的缓存
	 * @param pageId
	 * @param taskId
	 * @return
	 */
	public static String getQuestionFromPageCache(String pageId, String taskId) {
		IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
		String question = pageCache.get("question_" + taskId);
		// Blank or missing values come back as an empty string, never null.
		return StringUtils.isBlank(question) ? "" : question;
	}
	
	
	/** 获取链式问题
	 * @param pageId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getLinkedQuestionFromPageCache(String pageId) {
		IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
		String question = pageCache.get("question_linked");
		// When nothing is stored, the shared Collections.EMPTY_LIST is returned and cannot be
		// modified; otherwise a new list is parsed from the JSON.
		return StringUtils.isBlank(question) ? Collections.EMPTY_LIST : JSON.parseArray(question, String.class);
	}
	
	/** 记录cid,task与答案的缓存
	 * @param pageId
	 * @param taskId
	 * @param llmValue
	 */
	public static void recordAnswerToPageCache(String pageId, String taskId, String llmValue) {
		IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
		// Appends instead of replacing: calls with "Hel" and then "lo" for the same task leave
		// "Hello", so chunks end up in call order.
		String answer = pageCache.get("answer_" + taskId);
		if (StringUtils.isBlank(answer)) {
			answer = "";
		}
		pageCache.put("answer_" + taskId, answer + llmValue);
	}
	
	/** 获取cid,task与答案的缓存
	 * @param pageId
	 * @param taskId
	 * @return
	 */
	public static String getAnswerFromPageCache(String pageId, String taskId) {
		IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
		String answer = pageCache.get("answer_" + taskId);
		return StringUtils.isBlank(answer) ? "" : answer;
	}
	
	
	/** 通过cid获取页面缓存
	 * @param cid
	 */
	public static GPTCache searchByCid(String cid) {
		// Two-step lookup: the cid gives the taskId, and the taskId gives the page info.
		String taskId = (String) cache.get(PREFIX_CID + cid);
		return GPTCache.searchByTask(taskId);
	}
	
	
	/** 通过taskId获取页面缓存
	 * @param taskId
	 */
	public static GPTCache searchByTask(String taskId) {
		String pageInfoStr = (String) cache.get(PREFIX_TASK + taskId);
		// A missing or blank entry is logged and yields a GPTCache whose page info is a new, empty
		// TaskPageInfo (fields null, cidStatus true) instead of null, so callers have to check the
		// fields.
		if (StringUtils.isBlank(pageInfoStr)) {
			logger.error("searchByTask taskid:" + taskId+ ", pageInfoStr:" + pageInfoStr);
			return new GPTCache(taskId, new TaskPageInfo());
		}
		TaskPageInfo pageInfo = SerializationUtils.fromJsonString(pageInfoStr, TaskPageInfo.class);
		return new GPTCache(taskId, pageInfo);
	}
	
	private GPTCache(String taskId, TaskPageInfo pageInfo) {
		this.taskId = taskId;
		this.pageInfo = pageInfo;
	}
	
	public String getTaskId() {
		return taskId;
	}
	
	public TaskPageInfo getPageInfo() {
		return pageInfo;
	}


	/**
	 * Sets the flag on this object and rewrites the whole page info under its task key, using the
	 * put overload that takes no timeout argument.
	 */
	public void changeCidStatus(boolean status) {
		this.pageInfo.cidStatus = status;
		String pageInfoStr = SerializationUtils.toJsonString(pageInfo);
		cache.put(PREFIX_TASK + pageInfo.taskId, pageInfoStr);
	}

	
	public static class TaskPageInfo {
		private String taskId;
		private String cid;
		/**
		 * Defaults to true, so a newly recorded task and an empty lookup both report true.
		 */
		private boolean cidStatus = true;
		private String action;
		private String rootPageId;
		private String pageId;
		private String globalSessionId;
		
		public String getTaskId() {
			return taskId;
		}
		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}
		public String getCid() {
			return cid;
		}
		public void setCid(String cid) {
			this.cid = cid;
		}
		public boolean isCidStatus() {
			return cidStatus;
		}
		public void setCidStatus(boolean cidStatus) {
			this.cidStatus = cidStatus;
		}
		public String getAction() {
			return action;
		}
		public void setAction(String action) {
			this.action = action;
		}
		public String getRootPageId() {
			return rootPageId;
		}
		public void setRootPageId(String rootPageId) {
			this.rootPageId = rootPageId;
		}
		public String getPageId() {
			return pageId;
		}
		public void setPageId(String pageId) {
			this.pageId = pageId;
		}
		public String getGlobalSessionId() {
			return globalSessionId;
		}
		public void setGlobalSessionId(String globalSessionId) {
			this.globalSessionId = globalSessionId;
		}
		
	}

}
