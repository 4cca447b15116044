// Stand-in for the platform's MetadataDao: reads the stand-in's form records and metadata store.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MetadataStore;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        String entity = category == MetaCategory.Form ? "bos_formmeta" : "bos_entitymeta";
        DynamicObject record = QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray());
        return record == null ? null : record.getString("id");
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return MetadataStore.current().get(category == MetaCategory.Form ? "form" : "entity", id);
    }
}
