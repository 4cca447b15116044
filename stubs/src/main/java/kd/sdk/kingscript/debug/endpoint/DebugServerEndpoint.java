// Stand-in for the script SDK's DebugServerEndpoint: the debug server. It answers each request, through every
// WsMessagePusher found by java.util.ServiceLoader, with the request's id, method and params and the session's debugId.
// A `Debugger.prepare` whose params name a `scriptPath` opens a debug session on that script for the current user.
package kd.sdk.kingscript.debug.endpoint;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.sdk.kingscript.debug.client.messagepusher.WsMessagePusher;

public class DebugServerEndpoint {
    private static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();

    public void request(String debugId, String json) {
        JSONObject message = JSON.parseObject(json);
        JSONObject params = message.getJSONObject("params");
        if ("Debugger.prepare".equals(message.getString("method")) && params != null && params.getString("scriptPath") != null) {
            Map<String, String> session = new LinkedHashMap<>();
            session.put("debugId", debugId);
            session.put("userName", RequestContext.get().getUserName());
            SESSIONS.put(params.getString("scriptPath"), session);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("debugId", debugId);
        answer.put("id", message.get("id"));
        answer.put("method", message.get("method"));
        answer.put("result", params == null ? new JSONObject() : params);
        for (WsMessagePusher pusher : ServiceLoader.load(WsMessagePusher.class)) {
            pusher.pushMessage(answer.toJSONString());
        }
    }

    public static String getDebuggingInfo(String className) {
        Map<String, String> session = SESSIONS.get(className);
        return session == null ? null : session.get("debugId");
    }

    public static Map<String, String> getFullDebuggingInfo(String className) {
        return SESSIONS.get(className);
    }

    /** Ends the sessions whose debugId is, or ends with, the given id. */
    public static void clearDebugCache(String debugId) {
        SESSIONS.values().removeIf(s -> s.get("debugId").equals(debugId) || s.get("debugId").endsWith("_" + debugId));
    }
}
