// Stand-in for the platform's OrmUtils: the ORM type of a design-row class, named after the entity whose records it
// holds the localized name of.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.devportal.DesignAppMetaL;
import kd.bos.metadata.form.DesignFormMetaL;

public class OrmUtils {
    private static final Map<Class<?>, String> ENTITIES = Map.of(DesignAppMetaL.class, "bos_devportal_bizapp",
            DesignFormMetaL.class, "bos_formmeta");

    public static DynamicObjectType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type, ENTITIES.get(type));
    }
}
