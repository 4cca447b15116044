// Stand-in for the platform's BatchPreInsDataScriptBuilder: one INSERT statement for each batchSize rows.
package kd.bos.sqlscript;

public class BatchPreInsDataScriptBuilder extends PreInsDataScriptBuilder {
    public BatchPreInsDataScriptBuilder(int batchSize) {
        this.batchSize = batchSize;
    }
}
