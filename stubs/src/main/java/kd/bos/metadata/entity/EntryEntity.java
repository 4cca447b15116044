// Stand-in for the platform's EntryEntity: an entry of an entity's design metadata.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity {
}
