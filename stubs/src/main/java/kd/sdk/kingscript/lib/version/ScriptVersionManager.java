// Stand-in for the script SDK's ScriptVersionManager: keeps the version each script class was last saved with.
package kd.sdk.kingscript.lib.version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptVersionManager {
    private static final Map<String, String> VERSIONS = new ConcurrentHashMap<>();

    public static void setVersion(String className, String version, Object extra) {
        VERSIONS.put(className, version);
    }
}
