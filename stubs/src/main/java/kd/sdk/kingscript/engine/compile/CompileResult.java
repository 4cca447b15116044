// Stand-in for the script SDK's CompileResult: the compiled script of one source and its source map.
package kd.sdk.kingscript.engine.compile;

public class CompileResult {
    private final String target;
    private final String sourceMapping;

    public CompileResult(String target, String sourceMapping) {
        this.target = target;
        this.sourceMapping = sourceMapping;
    }

    public String getTarget() {
        return target;
    }

    public String getSourceMapping() {
        return sourceMapping;
    }
}
