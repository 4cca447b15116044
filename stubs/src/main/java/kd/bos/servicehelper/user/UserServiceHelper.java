// Stand-in for the platform's UserServiceHelper: users are `bos_user` records of the stand-in's entity store.
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;

public class UserServiceHelper {
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = EntityStore.current().get("bos_user", userId);
        return user == null ? null : new LinkedHashMap<>(user.values());
    }
}
