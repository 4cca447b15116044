/*
 * Comment generation service using the "Comment Gen" model and the prompt number
 * kingscript_comment_gen, with invocation inherited from AbstractGPTService.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import kd.bos.devportal.script.npm.gpt.service.AbstractGPTService;
import kd.bos.gptas.autoact.def.Agent;

public class CommentGenService extends AbstractGPTService {

    private static final String ACTION_SCRIPT_COMMENT_GEN = "kingscript_comment_gen";

    @Override
    public Class getTool() {
        // This is this class's own nested CodeGen, bound to comment_gen.json, not the one in
        // CodeGenService.
        return CodeGen.class;
    }

    @Override
    public String getModel() {
        return "Comment Gen";
    }

    @Override
    protected String getGptPromptNumber() {
        return ACTION_SCRIPT_COMMENT_GEN;
    }

    @Agent("./comment_gen.json")
    public interface CodeGen {
    }
}
