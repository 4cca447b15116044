// Stand-in for the platform's DBVersion: the platform's version, the host property "dbversion".
package kd.bos.entity;

import kd.bos.stub.Host;

public class DBVersion {
    public static String getVer() {
        return Host.current().property("dbversion");
    }
}
