// Stand-in for the platform's ISVService: the ISV the host runner's `isv` command names.
package kd.bos.isv;

import kd.bos.stub.Host;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(Host.current().property("isv"));
    }
}
