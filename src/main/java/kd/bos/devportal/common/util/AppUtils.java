package kd.bos.devportal.common.util;

import java.io.File;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AppUtils {
    private static final Log logger = LogFactory.getLog(AppUtils.class);

    /** Deletes the file, or the folder with all below it. */
    public static void deleteKd(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteKd(child);
            }
        }
        if (!file.delete()) {
            logger.warn("could not delete " + file);
        }
    }

    /** Where a metadata file goes in an export folder: exportPath/metadata/fileName. */
    public static String getMetaXmlPath(String fileName, String exportPath) {
        return exportPath + File.separator + "metadata" + File.separator + fileName;
    }

    /** Logs an operation's message against the entity. */
    public static void addLog(String entityNumber, String operation, String message) {
        logger.error(String.format("%1$s %2$s: %3$s", entityNumber, operation, message));
    }
}
