// Stand-in for the platform's Agents: builds and calls an AI agent from its tool's definition. The stand-in has no agent
// runtime: a built agent is its tool's definition file, and calling it fails.
package kd.bos.gptas.autoact.agent;

import kd.bos.gptas.autoact.def.Agent;

public class Agents {
    public static Builder builder(Class<?> tool) {
        return new Builder(tool);
    }

    public static Object callAgent(Object agent, String input) {
        throw new IllegalStateException("no agent runtime for " + agent);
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
