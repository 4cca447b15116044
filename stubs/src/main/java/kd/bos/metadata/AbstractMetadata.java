// Stand-in for the platform's AbstractMetadata: a piece of design metadata.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
