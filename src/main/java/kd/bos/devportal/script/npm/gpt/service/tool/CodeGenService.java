/*
 * Code generation service using the "Code Gen" model, an agent bound to code_gen.json and the
 * prompt number kingscript_code_gen. All invocation and streaming are inherited from
 * AbstractGPTService.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import kd.bos.devportal.script.npm.gpt.service.AbstractGPTService;
import kd.bos.gptas.autoact.def.Agent;

public class CodeGenService extends AbstractGPTService {

    private static final String ACTION_SCRIPT_CODE_GEN = "kingscript_code_gen";

    @Override
    public Class getTool() {
        return CodeGen.class;
    }

    @Override
    public String getModel() {
        return "Code Gen";
    }

    @Override
    protected String getGptPromptNumber() {
        return ACTION_SCRIPT_CODE_GEN;
    }

    @Agent("./code_gen.json")
    public interface CodeGen {
    }

}
