/*
 * Code optimization service using the "Code Optimize" model, an agent bound to code_optimize.json
 * and the prompt number kingscript_code_optimize. All invocation and streaming are inherited from
 * AbstractGPTService.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import kd.bos.devportal.script.npm.gpt.service.AbstractGPTService;
import kd.bos.gptas.autoact.def.Agent;

public class CodeOptimizeService extends AbstractGPTService {

    private static final String ACTION_SCRIPT_CODE_OPTIMIZE = "kingscript_code_optimize";

    @Override
    public Class getTool() {
        return CodeOptimize.class;
    }

    @Override
    public String getModel() {
        return "Code Optimize";
    }

    @Override
    protected String getGptPromptNumber() {
        return ACTION_SCRIPT_CODE_OPTIMIZE;
    }

    @Agent("./code_optimize.json")
    public interface CodeOptimize {
    }

}
