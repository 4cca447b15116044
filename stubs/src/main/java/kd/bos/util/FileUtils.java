// Stand-in for the platform's FileUtils: a path string passes its check as it is.
package kd.bos.util;

public class FileUtils {
    public static String cleanString(String path) {
        return path;
    }
}
