// Stand-in for the platform's JoinType.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
