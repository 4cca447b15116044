// Stand-in for the platform's MessageStream: an answer that arrives chunk by chunk.
package kd.bos.gptas.autoact.message;

import java.util.Iterator;

public class MessageStream {
    private final Iterator<String> chunks;

    public MessageStream(Iterator<String> chunks) {
        this.chunks = chunks;
    }

    public boolean hasNext() {
        return chunks.hasNext();
    }

    public Object next() {
        return chunks.next();
    }
}
