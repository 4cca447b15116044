// Stand-in for the platform's AbstractMetadata: a piece of design metadata kept in the stand-in's metadata store.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
