// Stand-in for the platform's property collection of a type: the properties in order, found by name; the simple ones
// of a class's type are its setters of a plain value.
package kd.bos.dataentity.metadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public DataEntityPropertyCollection() {
    }

    /** The simple properties of a class: one a setter of a plain value. */
    public DataEntityPropertyCollection(Class<?> type) {
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (method.getName().startsWith("set") && params.length == 1
                    && (params[0] == String.class || params[0].isPrimitive() || Number.class.isAssignableFrom(params[0]))) {
                add(new ISimpleProperty(method));
            }
        }
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public List<ISimpleProperty> getSimpleProperties(boolean includeBase) {
        List<ISimpleProperty> properties = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof ISimpleProperty) {
                properties.add((ISimpleProperty) property);
            }
        }
        return properties;
    }
}
