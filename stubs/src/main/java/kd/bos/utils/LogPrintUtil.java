// Stand-in for the platform's LogPrintUtil: logs an exception with a message.
package kd.bos.utils;

import kd.bos.logging.LogFactory;

public class LogPrintUtil {
    public static void printExceptionMessage(Exception e, String message) {
        LogFactory.getLog(LogPrintUtil.class).error(message, e);
    }
}
