// Stand-in for the platform's Agents: builds and calls an AI agent from its tool's definition. The stand-in has no agent
// runtime: a built agent is its tool's definition file, and calling it asks the developer assistant (the outside model,
// DevAssistantService) under that name and returns its whole answer.
package kd.bos.gptas.autoact.agent;

import kd.bos.gpt.api.DevAssistantService;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.service.ServiceFactory;

public class Agents {
    public static Builder builder(Class<?> tool) {
        return new Builder(tool);
    }

    public static Object callAgent(Object agent, String input) {
        MessageStream answer = (MessageStream) ServiceFactory.getService(DevAssistantService.class).process(String.valueOf(agent), input);
        StringBuilder text = new StringBuilder();
        while (answer.hasNext()) {
            text.append(answer.next());
        }
        return text.toString();
    }

    public static class Builder {
        private final Class<?> tool;

        Builder(Class<?> tool) {
            this.tool = tool;
        }

        public Object build() {
            Agent agent = tool == null ? null : tool.getAnnotation(Agent.class);
            return agent == null ? null : agent.value();
        }
    }
}
