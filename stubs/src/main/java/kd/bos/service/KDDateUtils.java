// Stand-in for the platform's KDDateUtils: the user's time zone is the host runner's property "timezone", else this
// machine's.
package kd.bos.service;

import java.util.TimeZone;

import kd.bos.stub.Host;

public class KDDateUtils {
    public static TimeZone getUserTimeZone() {
        String zone = Host.current().property("timezone");
        return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
    }
}
