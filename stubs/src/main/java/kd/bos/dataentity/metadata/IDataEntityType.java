// Stand-in for the platform's IDataEntityType: an entity's (or entry's, or a design class's) type with its table and properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    String getAlias();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    DynamicProperty getPrimaryKey();

    String getDBRouteKey();

    Object createInstance();
}
