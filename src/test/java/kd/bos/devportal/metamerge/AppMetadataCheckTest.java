/*
 * Drives AppMetadataCheck's check through the host's call command, passing a new and an old app as
 * JSON, and asserts on the single result item printed after "result: ". The first case expects
 * each menu or group whose parentId matches neither the app id nor a menu or group id of either
 * version to get its own CRLF-terminated line in the detail. The second expects a passing item
 * with no detail when the old metadata is the literal null.
 */
package kd.bos.devportal.metamerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Host;

class AppMetadataCheckTest {
    private final Host host = new Host();

    /**
     * Parses the text after the "result: " prefix as a JSON array. Output without that prefix
     * fails with the output as the message, and any item count other than one fails the size
     * check.
     */
    private JSONObject check(String app, String oldApp) {
        String out = host.run("call kd.bos.devportal.metamerge.AppMetadataCheck check " + app + " " + oldApp);
        assertTrue(out.startsWith("result: "), out);
        JSONArray items = JSON.parseArray(out.substring("result: ".length()).trim());
        assertEquals(1, items.size());
        return items.getJSONObject(0);
    }

    @Test
    void reportsMenusAndGroupsWhoseParentIsInNeitherVersion() {
        // m2's parent m1 is a menu of the same version, and m4's parent oldmenu exists only in the
        // old version. So only m3 (parent gone) and g2 (parent lost) are reported, menus before
        // groups.
        JSONObject item = check("{\"appElement\":{\"id\":\"app1\"},\"appMenus\":["
                + "{\"id\":\"m1\",\"parentId\":\"app1\",\"name\":\"Top\",\"number\":\"top\"},"
                + "{\"id\":\"m2\",\"parentId\":\"m1\",\"name\":\"Child\",\"number\":\"child\"},"
                + "{\"id\":\"m3\",\"parentId\":\"gone\",\"name\":\"Orphan\",\"number\":\"orphan\"},"
                + "{\"id\":\"m4\",\"parentId\":\"oldmenu\",\"name\":\"Kept\",\"number\":\"kept\"}],"
                + "\"appFunctionPackets\":[{\"id\":\"g1\",\"parentId\":\"app1\",\"name\":\"Group\",\"number\":\"grp\"},"
                + "{\"id\":\"g2\",\"parentId\":\"lost\",\"name\":\"Lost\",\"number\":\"lostgrp\"}]}",
                "{\"appElement\":{\"id\":\"app1\"},\"appMenus\":[{\"id\":\"oldmenu\",\"name\":\"Old\"}]}");

        assertEquals("父子关系完整性", item.getString("name"));
        assertEquals(false, item.getBoolean("status"));
        assertEquals("菜单“Orphan”（orphan）的父级菜单不存在。\r\n分组“Lost”（lostgrp）的父级分组不存在。\r\n", item.getString("detail"));
    }

    @Test
    void aCleanAppPassesWithoutOldMetadata() {
        // g1 has no parentId at all and still passes, and the old version is given as null.
        JSONObject item = check("{\"appElement\":{\"id\":\"app1\"},\"appMenus\":[{\"id\":\"m1\",\"parentId\":\"app1\",\"name\":\"Top\"},"
                + "{\"id\":\"m2\",\"parentId\":\"m1\",\"name\":\"Child\"}],\"appFunctionPackets\":[{\"id\":\"g1\",\"name\":\"Root group\"}]}", "null");

        assertEquals(true, item.getBoolean("status"));
        assertNull(item.getString("detail"));
    }
}
