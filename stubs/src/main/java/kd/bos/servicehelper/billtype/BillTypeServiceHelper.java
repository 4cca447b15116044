// Stand-in for the platform's BillTypeServiceHelper: bill types' INSERT scripts (bos_billtype records of the entity store).
package kd.bos.servicehelper.billtype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Scripts;

public class BillTypeServiceHelper {
    public static List<BillTypeFile> exportBillTypeByIds(List<String> billTypeIds) {
        List<BillTypeFile> files = new ArrayList<>();
        for (DynamicObject billType : EntityStore.current().find("bos_billtype", new QFilter("id", "in", billTypeIds).toArray(), "number")) {
            files.add(new BillTypeFile("billtype_" + billType.getString("number"), Collections.singletonList(Scripts.insert("bos_billtype", billType))));
        }
        return files;
    }
}
