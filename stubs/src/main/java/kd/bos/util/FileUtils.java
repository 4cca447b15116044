// Stand-in for the platform's FileUtils: a path is used as given.
package kd.bos.util;

public class FileUtils {
    public static String cleanString(String path) {
        return path;
    }
}
