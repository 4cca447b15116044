// Stand-in for the platform's ISVService: the current developer's ISV is the one the runner's `isv` command set.
package kd.bos.isv;

import kd.bos.stub.Host;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(Host.current().property("isv"));
    }
}
