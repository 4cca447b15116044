// Stand-in for the platform's GitPermissionUtil: here a resource may be worked on when its app is in the metadata.
package kd.bos.servicehelper.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.MetadataStore;

public class GitPermissionUtil {
    public static Map<String, Object> verifyPermission(JSONObject arg, String number, String type) {
        Map<String, Object> result = new HashMap<>();
        boolean found = MetadataStore.current().get(type, arg.getString("bizappid")) != null;
        result.put("success", found);
        if (!found) {
            result.put("message", "no " + type + " " + arg.getString("bizappid"));
        }
        return result;
    }
}
