// Stand-in for the platform's ParameterReader: the public parameters are the host runner's properties of their names
// ("ignoresql": skip the SQL files of an installed package).
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.Host;

public class ParameterReader {
    public static Map<String, Object> loadPublicParameterFromCache() {
        Map<String, Object> parameters = new HashMap<>();
        String ignoreSql = Host.current().property("ignoresql");
        if (ignoreSql != null) {
            parameters.put("ignoresql", Boolean.valueOf(ignoreSql));
        }
        return parameters;
    }
}
