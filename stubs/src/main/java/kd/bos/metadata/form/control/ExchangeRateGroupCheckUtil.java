// Stand-in for the platform's ExchangeRateGroupCheckUtil: checks a form's exchange-rate groups against the entity. Here
// a group is {"key": ..., <role>: <field id>, ...}; each field id it names must be a field of the entity, or the
// entity gets a build error.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;

public class ExchangeRateGroupCheckUtil {
    public static void checkExchangeRateGroupField(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        for (Map<String, String> group : formMetadata.getExchangeRateGroups()) {
            for (Map.Entry<String, String> role : group.entrySet()) {
                if (!"key".equals(role.getKey()) && !isField(entityMetadata, role.getValue())) {
                    entityMetadata.getBuildErrors().add(new ErrorInfo(String.format("exchange-rate group %s: %s field %s is not in the entity",
                            group.get("key"), role.getKey(), role.getValue())));
                }
            }
        }
    }

    private static boolean isField(EntityMetadata entityMetadata, String id) {
        for (EntityItem<?> item : entityMetadata.getItems()) {
            if (item instanceof Field && item.getId() != null && item.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
