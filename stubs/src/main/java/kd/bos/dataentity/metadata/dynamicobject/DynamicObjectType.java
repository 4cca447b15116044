// Stand-in for the platform's DynamicObjectType: a type's name, table (alias), primary key and properties, built by the
// stand-in from entity metadata or a form layout; or the type of the records of a class its rows are read into.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private LocaleString displayName;
    private String alias;
    private String dbRouteKey;
    private DynamicObjectType parent;
    private DynamicProperty primaryKey;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private Class<?> type;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The type of a class's records: its table is T_ and the class name in capitals, its properties its setters. */
    public DynamicObjectType(Class<?> type, String name) {
        this.type = type;
        this.name = name;
        this.alias = "T_" + type.getSimpleName().toUpperCase();
        this.properties = new DataEntityPropertyCollection(type);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The route of the type's own, else of its parent's tables. */
    public String getDBRouteKey() {
        return dbRouteKey == null && parent != null ? parent.getDBRouteKey() : dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Adds a property; a collection's item type gets this type as its parent. */
    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        if (property instanceof DynamicCollectionProperty) {
            ((DynamicObjectType) ((DynamicCollectionProperty) property).getItemType()).parent = this;
        }
        properties.add(property);
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
        addProperty(primaryKey);
    }

    /** A copy whose property list and collection item types are its own. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty property : properties) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty collection = (DynamicCollectionProperty) ((DynamicCollectionProperty) property).clone();
                collection.setItemType((DynamicObjectType) ((DynamicObjectType) collection.getItemType()).clone());
                copy.addProperty(collection);
            } else {
                copy.properties.add(property);
            }
        }
        return copy;
    }

    /** A new record: an object of the class where there is one. */
    public Object createInstance() {
        if (type == null) {
            return new DynamicObject(this);
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
