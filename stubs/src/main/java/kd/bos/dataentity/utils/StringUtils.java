// Stand-in for the platform's StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String[] split(String text, String separators) {
        return org.apache.commons.lang3.StringUtils.split(text, separators);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The elements' texts one after another (null as nothing). */
    public static String join(Object[] array) {
        StringBuilder text = new StringBuilder();
        for (Object element : array) {
            text.append(element == null ? "" : element);
        }
        return text.toString();
    }

    /** The elements' texts with the separator between them (null as nothing). */
    public static String join(Object[] array, char separator) {
        return join(array, String.valueOf(separator));
    }

    public static String join(Object[] array, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            text.append(i > 0 ? separator : "").append(array[i] == null ? "" : array[i]);
        }
        return text.toString();
    }
}
