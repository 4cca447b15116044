// Stand-in for the platform's KDDateUtils: the user's time zone is this machine's.
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {
    public static TimeZone getUserTimeZone() {
        return TimeZone.getDefault();
    }
}
