// Stand-in for the platform's FileUtils: a path is used as given.
package kd.bos.util;

public class FileUtils {
    /** The path without the characters that end or break a line. */
    public static String cleanString(String path) {
        return path == null ? null : path.replaceAll("[\\x00\\r\\n]", "");
    }
}
