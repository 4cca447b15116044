// Stand-in for the platform's ArrayUtils.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    /** A copy of the array, of the same component type, with the element added at the end. */
    public static Object[] add(Object[] array, Object element) {
        Object[] copy = Arrays.copyOf(array, array.length + 1);
        copy[array.length] = element;
        return copy;
    }
}
