// Stand-in for the platform's BusinessDataReader: reads a stored object of the type from the metadata store, whose kind
// is the type's name.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.MetadataStore;

public class BusinessDataReader {
    public static Object read(Object pk, IDataEntityType type, boolean loadReferenceData) {
        return MetadataStore.current().get(type.getName(), String.valueOf(pk));
    }
}
