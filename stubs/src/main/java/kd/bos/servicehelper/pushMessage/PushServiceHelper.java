// Stand-in for the platform's PushServiceHelper: a pushed message is printed, the runner being the browser.
package kd.bos.servicehelper.pushMessage;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.stub.Host;

public class PushServiceHelper {
    public static void push(PushMessage message) {
        Host.current().print("pushed " + message);
    }
}
