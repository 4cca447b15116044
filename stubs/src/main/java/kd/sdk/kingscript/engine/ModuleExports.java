// Stand-in for the script SDK's ModuleExports: the names each module exports.
package kd.sdk.kingscript.engine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class ModuleExports {
    private final Map<String, List<String>> exports = new LinkedHashMap<>();

    void put(String module, List<String> names) {
        exports.put(module, names);
    }

    public String toJSONString() {
        return JSON.toJSONString(exports);
    }
}
