// Stand-in for the platform's BusinessDataReader: loads records from the stand-in's entity store, typed by the given
// type (entry and other collection rows by their item types); a design object of a class's type is read from the
// metadata store, whose kind is the type's name; an app's design row (the type of bos_devportal_bizapp) is made from
// the app there.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployMetadataBinder;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.stub.EntityStore;
import kd.bos.stub.MetadataStore;

public class BusinessDataReader {
    public static Object read(Object pk, IDataEntityType type, boolean loadReferenceData) {
        if ("bos_devportal_bizapp".equals(type.getName())) {
            return designApp(MetadataStore.current().get("app", String.valueOf(pk)));
        }
        return MetadataStore.current().get(type.getName(), String.valueOf(pk));
    }

    /** The app's design row: its number, dev type, master, version, ISV, industry and cloud, its metadata the serializer's text. */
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
        design.setIsv(app.getIsv());
        design.setIndustryId(app.getIndustryId());
        design.setBizCloudID(app.getBizCloudID());
        design.setDataXml(new DcxmlSerializer(new DeployMetadataBinder()).serializeToString(app, null));
        return design;
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = loadSingle(pk, (DynamicObjectType) type);
            if (record != null) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject record = EntityStore.current().get(type.getName(), pk);
        return record == null ? null : typed(record, type);
    }

    private static DynamicObject typed(DynamicObject record, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        copy.values().putAll(record.values());
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty && record.values().get(property.getName()) instanceof DynamicObjectCollection) {
                copy.values().remove(property.getName());
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(property);
                for (DynamicObject row : record.getDynamicObjectCollection(property.getName())) {
                    rows.add(typed(row, (DynamicObjectType) ((ICollectionProperty) property).getItemType()));
                }
            }
        }
        return copy;
    }
}
