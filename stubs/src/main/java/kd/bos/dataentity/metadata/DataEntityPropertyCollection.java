// Stand-in for the platform's DataEntityPropertyCollection: a type's properties, one a setter of a plain value.
package kd.bos.dataentity.metadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DataEntityPropertyCollection {
    private final Class<?> type;

    DataEntityPropertyCollection(Class<?> type) {
        this.type = type;
    }

    public List<ISimpleProperty> getSimpleProperties(boolean includeBase) {
        List<ISimpleProperty> properties = new ArrayList<>();
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (method.getName().startsWith("set") && params.length == 1
                    && (params[0] == String.class || params[0].isPrimitive() || Number.class.isAssignableFrom(params[0]))) {
                properties.add(new ISimpleProperty(method));
            }
        }
        return properties;
    }
}
