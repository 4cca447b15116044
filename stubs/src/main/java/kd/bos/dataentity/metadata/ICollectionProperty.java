// Stand-in for the platform's ICollectionProperty: a property holding rows of another type.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
