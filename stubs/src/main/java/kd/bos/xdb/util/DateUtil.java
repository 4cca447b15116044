// Stand-in for the platform's DateUtil.
package kd.bos.xdb.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateUtil {
    public static DateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
