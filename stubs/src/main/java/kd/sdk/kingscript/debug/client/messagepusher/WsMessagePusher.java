// Stand-in for the script SDK's WsMessagePusher: takes the debug server's messages to the browser. Implementations are
// found with java.util.ServiceLoader.
package kd.sdk.kingscript.debug.client.messagepusher;

public interface WsMessagePusher {
    void pushMessage(String json);
}
