package kd.bos.devportal.script.npm.gpt;

import java.util.Map;

/**
 * 代码：gpt服务接口定义
 * **/
@Deprecated
public interface IGPTScriptService {
	
	
	/**
	 * LLM异步结果回调函数
	 * @param response 回调响应信息
	 */
	default void callBack(Map<String,Object> response) {
		
	}

}
