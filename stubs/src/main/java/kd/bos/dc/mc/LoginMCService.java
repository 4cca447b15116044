// Stand-in for the platform's LoginMCService: lists the database routes the stand-in database answers for.
package kd.bos.dc.mc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.DBObject;
import kd.bos.stub.Database;

public class LoginMCService {
    public static LoginMCService create() {
        return new LoginMCService();
    }

    public List<DBObject> getDbInstanceList(String accountId) {
        List<DBObject> list = new ArrayList<>();
        for (String route : Database.ROUTES) {
            list.add(new DBObject(route, route));
        }
        return list;
    }
}
