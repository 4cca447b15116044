// Stand-in for the platform's IDataEntityType: an entity's type, known by its number.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
