// Stand-in for the platform's TreeEntryEntity: a tree-shaped entry.
package kd.bos.metadata.entity;

public class TreeEntryEntity extends EntryEntity {
}
