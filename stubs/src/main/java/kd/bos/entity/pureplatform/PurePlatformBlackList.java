// Stand-in for the platform's PurePlatformBlackList: the mobile templates left out on a pure platform, as the runner's
// `prop mobiletplblacklist <number,...>` names them.
package kd.bos.entity.pureplatform;

import java.util.Arrays;
import java.util.List;

import kd.bos.stub.Host;

public class PurePlatformBlackList {
    public static List<String> getMobileTplBlackList() {
        String list = Host.current().property("mobiletplblacklist");
        return list == null ? List.of() : Arrays.asList(list.split("\\s*,\\s*"));
    }
}
