// Stand-in for the platform's ID: new ids, unique within the stand-in's store.
package kd.bos.id;

import kd.bos.stub.EntityStore;

public class ID {
    public static String genStringId() {
        return String.valueOf(EntityStore.current().newId());
    }
}
