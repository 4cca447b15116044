// Stand-in for the platform's PushMessage: a message pushed to the browser over the web socket.
package kd.bos.dataentity.message;

public class PushMessage {
    private final PushMessageRange range;
    private final String target;
    private final String content;

    public PushMessage(PushMessageRange range, String target, String content) {
        this.range = range;
        this.target = target;
        this.content = content;
    }

    @Override
    public String toString() {
        return "(" + range + " " + target + "): " + content;
    }
}
