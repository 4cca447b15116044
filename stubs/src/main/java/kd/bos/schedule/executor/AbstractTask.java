// Stand-in for the platform's AbstractTask: a background task the host runner's `task` command runs; its feedback
// (progress, custom data) is printed as the platform would hand it to the page that waits for the task.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.stub.Host;

public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map);

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        Host.current().print("progress: " + progress + " " + desc + (customData == null ? "" : " " + JSON.toJSONString(customData)));
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        Host.current().print("custom data: " + JSON.toJSONString(customData));
    }
}
