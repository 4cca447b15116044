// The stand-in's own machinery: objects as XML elements and back, for the serializer stand-in. An element stands for a
// value: a plain value as its text; a bean (its class in attribute "class") or a record (its entity in attribute
// "entity") as one child element a property, a list as the property's element repeated.
package kd.bos.stub;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public final class XmlBeans {
    private XmlBeans() {
    }

    /** The value as an element named after its class. */
    public static Element write(Object value) {
        Element root = DocumentHelper.createElement(value.getClass().getSimpleName());
        fill(root, value);
        return root;
    }

    /** The value the element stands for, as the type (the class the element names, where it is one of the type). */
    public static Object read(Element element, Type type) {
        Class<?> raw = raw(type);
        String className = element.attributeValue("class");
        if (className != null) {
            try {
                Class<?> named = Class.forName(className);
                raw = raw == Object.class || raw.isAssignableFrom(named) ? named : raw;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        String text = element.getText();
        if (raw == Object.class) {
            return element.elements().isEmpty() ? text : readRecord(element);
        } else if (DynamicObject.class.isAssignableFrom(raw)) {
            return readRecord(element);
        } else if (raw == String.class) {
            return text;
        } else if (raw == LocaleString.class) {
            return new LocaleString(text);
        } else if (isPlain(raw)) {
            return plain(text, raw);
        }
        return readBean(element, raw);
    }

    private static void fill(Element element, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            if (record.getEntityNumber() != null) {
                element.addAttribute("entity", record.getEntityNumber());
            }
            record.values().forEach((key, child) -> add(element, key, child));
        } else if (value instanceof LocaleString) {
            element.setText(String.valueOf(((LocaleString) value).getLocaleValue()));
        } else if (isPlain(value.getClass())) {
            element.setText(value.toString());
        } else {
            element.addAttribute("class", value.getClass().getName());
            for (PropertyDescriptor property : properties(value.getClass())) {
                try {
                    add(element, property.getName(), property.getReadMethod().invoke(value));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static void add(Element parent, String name, Object value) {
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item != null) {
                    fill(parent.addElement(name), item);
                }
            }
        } else if (value != null && !(value instanceof LocaleString && ((LocaleString) value).getLocaleValue() == null)) {
            fill(parent.addElement(name), value);
        }
    }

    private static Object readBean(Element element, Class<?> type) {
        try {
            Object bean = type.getDeclaredConstructor().newInstance();
            for (PropertyDescriptor property : properties(type)) {
                List<Element> children = element.elements(property.getName());
                if (children.isEmpty()) {
                    continue;
                }
                if (Collection.class.isAssignableFrom(property.getPropertyType())) {
                    List<Object> items = new ArrayList<>();
                    Type itemType = argument(property.getReadMethod().getGenericReturnType(), 0);
                    children.forEach(child -> items.add(read(child, itemType)));
                    if (property.getWriteMethod() != null) {
                        property.getWriteMethod().invoke(bean, items);
                    } else {
                        ((Collection<Object>) property.getReadMethod().invoke(bean)).addAll(items);
                    }
                } else {
                    property.getWriteMethod().invoke(bean, read(children.get(0), property.getWriteMethod().getGenericParameterTypes()[0]));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A record: a child with children is a referenced record, a name repeated the rows of an entry. */
    private static DynamicObject readRecord(Element element) {
        DynamicObject record = new DynamicObject(element.attributeValue("entity"));
        Map<String, List<Element>> groups = new LinkedHashMap<>();
        element.elements().forEach(child -> groups.computeIfAbsent(child.getName(), k -> new ArrayList<>()).add(child));
        for (Map.Entry<String, List<Element>> group : groups.entrySet()) {
            if (group.getValue().size() > 1) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(group.getKey());
                group.getValue().forEach(row -> rows.add(readRecord(row)));
            } else {
                Element child = group.getValue().get(0);
                record.set(group.getKey(), child.elements().isEmpty() ? child.getText() : readRecord(child));
            }
        }
        return record;
    }

    /** A bean's properties that are read and written (a list: read, and added to), but not those marked transient. */
    private static List<PropertyDescriptor> properties(Class<?> type) {
        try {
            BeanInfo info = Introspector.getBeanInfo(type, Object.class);
            List<PropertyDescriptor> properties = new ArrayList<>();
            for (PropertyDescriptor property : info.getPropertyDescriptors()) {
                if (property.getReadMethod() != null && !Boolean.TRUE.equals(property.getValue("transient"))
                        && (property.getWriteMethod() != null || Collection.class.isAssignableFrom(property.getPropertyType()))) {
                    properties.add(property);
                }
            }
            return properties;
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isPlain(Class<?> type) {
        return type.isPrimitive() || type.isEnum() || Number.class.isAssignableFrom(type) || type == Boolean.class || type == String.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object plain(String text, Class<?> type) {
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        }
        return new BigDecimal(text);
    }

    private static Class<?> raw(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return type instanceof Class ? (Class<?>) type : Object.class;
    }

    private static Type argument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }
}
