// Stand-in for the platform's ControlSchemaServiceHelper: a custom-control schema's INSERT script (its ide_controlschema record).
package kd.bos.servicehelper;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Scripts;

public class ControlSchemaServiceHelper {
    public static String getInsertSql(String schemaId) {
        return Scripts.insert("ide_controlschema", EntityStore.current().get("ide_controlschema", schemaId));
    }
}
