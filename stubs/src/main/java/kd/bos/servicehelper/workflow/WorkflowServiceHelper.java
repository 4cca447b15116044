// Stand-in for the platform's WorkflowServiceHelper: the workflow engine is not played; a deployed process model is
// kept as it is given, in the metadata store under kind "workflow".
package kd.bos.servicehelper.workflow;

import kd.bos.stub.Host;
import kd.bos.stub.MetadataStore;

public class WorkflowServiceHelper {
    public static void deployModel(String model) {
        MetadataStore store = MetadataStore.current();
        store.put("workflow", String.valueOf(store.all("workflow").size() + 1), model);
        Host.current().print("workflow model deployed");
    }
}
