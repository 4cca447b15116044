// Stand-in for the platform's DevAssistantService: the developer assistant (an outside AI service).
package kd.bos.gpt.api;

public interface DevAssistantService {
    /** The answer of the model to the input: a MessageStream of text chunks, or a plain value. */
    Object process(String model, String input);
}
