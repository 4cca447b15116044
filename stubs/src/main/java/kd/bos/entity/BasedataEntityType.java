// Stand-in for the platform's BasedataEntityType: the main type of base data.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
}
