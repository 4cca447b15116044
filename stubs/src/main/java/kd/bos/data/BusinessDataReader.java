// Stand-in for the platform's BusinessDataReader: reads a stored object of the type from the metadata store, whose kind
// is the type's name; an app's design row (the type of bos_devportal_bizapp) is made from the app there.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployMetadataBinder;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.stub.MetadataStore;

public class BusinessDataReader {
    public static Object read(Object pk, IDataEntityType type, boolean loadReferenceData) {
        if ("bos_devportal_bizapp".equals(type.getName())) {
            return designApp(MetadataStore.current().get("app", String.valueOf(pk)));
        }
        return MetadataStore.current().get(type.getName(), String.valueOf(pk));
    }

    /** The app's design row: its number, dev type, master and version, its metadata the serializer's text. */
    private static DesignAppMeta designApp(AppMetadata app) {
        if (app == null) {
            return null;
        }
        DesignAppMeta design = new DesignAppMeta();
        design.setId(app.getId());
        design.setNumber(app.getNumber());
        design.setDevType(app.getDevType());
        design.setMasterId(app.getMasterId());
        design.setVersion(app.getVersion());
        design.setDataXml(new DcxmlSerializer(new DeployMetadataBinder()).serializeToString(app, null));
        return design;
    }
}
