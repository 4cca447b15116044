/*
 * Delivers a GPT result to the script editor through a session push. The result, typed with the
 * task's action, is sent to the editor control of the task's page. The root page view then
 * receives that page through sendFormAction, and its action result is serialized with fastjson and
 * pushed to the task's global session.
 */
package kd.bos.devportal.script.npm.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.devportal.script.npm.gpt.ScriptGPTJson;
import kd.bos.devportal.script.npm.gpt.process.GPTCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

public class PushMessageHelper {

    private static Log logger = LogFactory.getLog(PushMessageHelper.class);

    public static void sendMessage(GPTCache.TaskPageInfo pageInfo, ScriptGPTJson gptJson) {
        final String rootPageId = pageInfo.getRootPageId();
        final String pageId = pageInfo.getPageId();
        final String action = pageInfo.getAction();
        gptJson.setType(action);

        logger.info(String.format("开始发送ws消息，rootpageId:%s, pageId:%s", rootPageId, pageId));

        IFormView formView = SessionManager.getCurrent().getView(pageId);
        IFormView rootView = SessionManager.getCurrent().getView(rootPageId);

        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        proxy.invokeControlMethod("kingscripteditap","sendEditorGptData", new Object[]{gptJson});
        // When the root page is not found in the current session, the task page itself becomes the
        // view whose action result is pushed.
        if (rootView == null) {
            rootView = formView;
        }
        rootView.sendFormAction(formView);


        String sessionId = pageInfo.getGlobalSessionId();
        PushMessage message = new PushMessage(PushMessageRange.Session, sessionId, JSON.toJSONString(rootView.getActionResult()));
        PushServiceHelper.push(message);
    }
}
