// The stand-in's developer assistant (DevAssistantService): the outside model. It answers the question under the model's
// name and streams the answer word by word; a blank question it refuses.
package kd.bos.stub;

import java.util.Arrays;

import kd.bos.gpt.api.DevAssistantService;
import kd.bos.gptas.autoact.message.MessageStream;

public class DevAssistant implements DevAssistantService {
    public Object process(String model, String input) {
        if (input == null || input.trim().isEmpty()) {
            throw new IllegalArgumentException(model + ": empty question");
        }
        String answer = model + ": " + input.trim();
        return new MessageStream(Arrays.asList(answer.split("(?<=\\s)(?=\\S)")).iterator());
    }
}
