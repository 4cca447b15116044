// Stand-in for the platform's ISimpleProperty: a plain property set through its setter; its column is F and its name in capitals.
package kd.bos.dataentity.metadata;

import java.lang.reflect.Method;

public class ISimpleProperty implements IDataEntityProperty {
    private final Method setter;

    ISimpleProperty(Method setter) {
        this.setter = setter;
    }

    public Class<?> getPropertyType() {
        return setter.getParameterTypes()[0];
    }

    public String getAlias() {
        return "F" + setter.getName().substring(3).toUpperCase();
    }

    public void setValue(Object entity, Object value) {
        try {
            setter.invoke(entity, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4);
    }
}
