// Stand-in for the platform's ILocaleString.
package kd.bos.dataentity.entity;

public interface ILocaleString {
}
