/*
 * Confirms that the use-guide dialog sends the guide steps for a scene to the page given by
 * dompageid, closes itself, and writes a first-login row for the user. The number of steps depends
 * on the ISV set on the host.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

class BizUseGuidePluginTest {
    private final Host host = new Host();

    private int steps(String out) {
        // Takes the JSON after the first "showGuide: " prefix (11 characters) up to the end of
        // that line.
        String json = out.substring(out.indexOf("showGuide: ") + 11, out.indexOf('\n', out.indexOf("showGuide: ")));
        return JSON.parseObject(json).getJSONArray("guideItems").size();
    }

    @Test
    void confirmSendsTheSceneStepsAndRecordsTheFirstLogin() {
        host.run("user 7 alice");
        host.run("isv kingdee");
        host.run("open bos_devp_useguide {\"scene\":\"bos_devportal_bizapplist\",\"dompageid\":\"p1\"}");
        String out = host.run("click confirm");
        assertEquals(5, steps(out));
        assertTrue(out.contains("\"pageId\":\"p1\",\"key\":\"changeBizCloud\""), out);
        assertTrue(out.endsWith("form closed: bos_devp_useguide\n"), out);
        List<DynamicObject> flags = host.store().find("bos_devp_firstlogin", null, null);
        assertEquals(1, flags.size());
        assertEquals(7L, flags.get(0).get("user"));
        assertEquals(false, flags.get(0).get("firstlogin"));
        // Under a different ISV the same scene yields 3 steps instead of 5. The first-login table
        // still holds one row, so a repeat confirm for user 7 adds none.
        host.run("isv kdtest");
        host.run("open bos_devp_useguide {\"scene\":\"bos_devportal_bizapplist\",\"dompageid\":\"p1\"}");
        assertEquals(3, steps(host.run("click confirm")));
        assertEquals(1, host.store().find("bos_devp_firstlogin", null, null).size());
    }
}
