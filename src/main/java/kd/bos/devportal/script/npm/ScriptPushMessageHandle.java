/*
 * Forwards a script debugger message to the KingScript editor control on its page and pushes the
 * resulting client actions through the push service. The page id is the part of debugId before the
 * first underscore. The message goes to the kingscripteditap control, then the view's pending
 * action result is sent to its root page, or to the current session when no root page id exists.
 */
package kd.bos.devportal.script.npm;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.sdk.kingscript.debug.client.messagepusher.WsMessagePusher;

import org.apache.commons.lang.StringUtils;

public class ScriptPushMessageHandle implements WsMessagePusher{

    Log logger=LogFactory.getLog(ScriptPushMessageHandle.class);

    public void pushMessage(String json){
        logger.debug(String.format("ScriptPushMessageHandle收到消息：%s", json));
        // Blank input is dropped before any parsing.
        if(StringUtils.isBlank(json)){
            return;
        }
        Map<String,Object> msg = SerializationUtils.fromJsonString(json,Map.class);
        String debugId =  (String)msg.get("debugId");
        // A missing debugId throws here; for example, debugId abc_7 addresses page abc.
        String[] array=debugId.split("_");
        String pageId=array[0];
        IFormView formView= SessionManager.getCurrent().getViewNoPlugin(pageId);
        String rootPageId=formView.getFormShowParameter().getRootPageId();
        IClientViewProxy proxy =  (IClientViewProxy)formView.getService(IClientViewProxy.class);
        proxy.invokeControlMethod("kingscripteditap","codeEditorDebugProtocolResponse",new Object[]{msg});

        PushMessage message=null;
        if(StringUtils.isNotBlank(rootPageId)){
            logger.debug(String.format("开始发送ws消息，rootpageId:%s, pageId:%s",rootPageId,pageId));
            // For a nested page, its actions are sent through the root view so that the root's
            // action result carries them to the client.
            if(!rootPageId.equals(pageId)){
                IFormView rootView=SessionManager.getCurrent().getView(rootPageId);
                rootView.sendFormAction(formView);
                message=new PushMessage( PushMessageRange.RootPage,rootPageId,JSON.toJSONString(rootView.getActionResult()));
            }else{
                message=new PushMessage(PushMessageRange.RootPage,rootPageId,JSON.toJSONString(formView.getActionResult()));
            }
        }else{
            String sessionId= RequestContext.get().getGlobalSessionId();
            message=new PushMessage(PushMessageRange.Session,sessionId,JSON.toJSONString(formView.getActionResult()));
        }
        PushServiceHelper.push(message);
    }
}
