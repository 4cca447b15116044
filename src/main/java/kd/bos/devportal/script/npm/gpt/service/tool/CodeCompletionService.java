/*
 * Code completion service using the "Code Completion" model, an agent bound to
 * code_completion.json and the prompt number kingscript_code_completion. Everything else comes
 * from AbstractGPTService, including its empty recommendation hooks.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import kd.bos.devportal.script.npm.gpt.service.AbstractGPTService;
import kd.bos.gptas.autoact.def.Agent;

public class CodeCompletionService extends AbstractGPTService {

    private static final String ACTION_SCRIPT_CODE_COMPLETION = "kingscript_code_completion";

    @Override
    public Class getTool() {
        return CodeCompletion.class;
    }

    @Override
    public String getModel() {
        return "Code Completion";
    }

    @Override
    protected String getGptPromptNumber() {
        return ACTION_SCRIPT_CODE_COMPLETION;
    }

    @Agent("./code_completion.json")
    public interface CodeCompletion {
    }
}
