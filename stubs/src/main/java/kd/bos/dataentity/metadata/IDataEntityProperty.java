// Stand-in for the platform's IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The property's column; none for a property that is not kept in a table. */
    default String getAlias() {
        return null;
    }

    default String getTableGroup() {
        return null;
    }

    default Object getValue(Object entity) {
        return ((DynamicObject) entity).get(getName());
    }

    default Object getValueFast(Object entity) {
        return getValue(entity);
    }

    default LocaleString getDisplayName() {
        return null;
    }

    default IDataEntityType getParent() {
        return null;
    }
}
