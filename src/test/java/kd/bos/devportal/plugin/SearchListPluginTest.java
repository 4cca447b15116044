/*
 * Tests the portal's search list, opened as a child of the portal with a search text. Its result
 * reaches the client as the REFRESHSEARCHLIST action with app, page and script items, which the
 * governance mode and the initailversion property narrow. The list-item actions reset the portal's
 * app page, locate a page or script, open the page designer, or open the editor a script's engine
 * needs. Each test starts with the portal open for user 7 under ISV kd, over two app metadata
 * records, three bizapp rows in one cloud, four forms and three scripts.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

class SearchListPluginTest {
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        host.run("user 7 alice");
        // ISV kd matches app1's isv and not app2's, which decides isowner.
        host.run("isv kd");
        host.run("meta app {\"id\":\"app1\",\"number\":\"demo_app\",\"name\":\"Demo app\",\"bizCloudID\":\"cloud1\",\"isv\":\"kd\","
                + "\"appFunctionPackets\":[{\"id\":\"unit1\",\"number\":\"u1\",\"name\":\"Unit one\"}]}");
        host.run("meta app {\"id\":\"app2\",\"number\":\"demo_other\",\"name\":\"Other demo\",\"bizCloudID\":\"cloud1\",\"isv\":\"isv2\","
                + "\"appFunctionPackets\":[{\"id\":\"unit2\",\"number\":\"u2\",\"name\":\"Unit two\"}]}");
        host.run("data bos_devportal_bizcloud {\"id\":\"cloud1\",\"number\":\"democloud\",\"name\":\"Demo cloud\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"app1\",\"number\":\"demo_app\",\"name\":\"Demo app\",\"bizcloud\":{\"id\":\"cloud1\"}}");
        host.run("data bos_devportal_bizapp {\"id\":\"app2\",\"number\":\"demo_other\",\"name\":\"Other demo\",\"bizcloud\":{\"id\":\"cloud1\"}}");
        // app3 exists only as a bizapp row, and neither its number nor its name contains demo.
        host.run("data bos_devportal_bizapp {\"id\":\"app3\",\"number\":\"plain\",\"name\":\"Plain\",\"bizcloud\":{\"id\":\"cloud1\"}}");
        // form1 and form2 are linked to app1's unit1 and form4 to app2's unit2; form3 has no unit
        // link.
        host.run("data bos_formmeta {\"id\":\"form1\",\"number\":\"demo_bill\",\"name\":\"Demo bill\",\"modeltype\":\"BillFormModel\",\"type\":\"0\"}");
        host.run("data bos_formmeta {\"id\":\"form2\",\"number\":\"demo_print\",\"name\":\"Print\",\"modeltype\":\"PrintModel\",\"type\":\"0\"}");
        host.run("data bos_formmeta {\"id\":\"form3\",\"number\":\"demo_loose\",\"name\":\"No group\",\"modeltype\":\"BillFormModel\"}");
        host.run("data bos_formmeta {\"id\":\"form4\",\"number\":\"demo_mob\",\"name\":\"Mobile\",\"modeltype\":\"MobileBillFormModel\",\"type\":\"1\"}");
        host.run("data bos_devportal_unitrelform {\"bizapp\":\"app1\",\"bizunit\":\"unit1\",\"form\":\"form1\"}");
        host.run("data bos_devportal_unitrelform {\"bizapp\":\"app1\",\"bizunit\":\"unit1\",\"form\":\"form2\"}");
        host.run("data bos_devportal_unitrelform {\"bizapp\":\"app2\",\"bizunit\":\"unit2\",\"form\":\"form4\"}");
        // script1 and script3 are of type 1 with engine types 1 and 0, which pick different
        // editors in gotokde; script2 is of type 14.
        host.run("data ide_pluginscript {\"id\":\"script1\",\"txt_scriptnumber\":\"demo_ts\",\"txt_scriptname\":\"TS\",\"cbox_script_type\":\"1\","
                + "\"bizappid\":\"app1\",\"bizunitid\":\"unit1\",\"enginetype\":\"1\"}");
        host.run("data ide_pluginscript {\"id\":\"script2\",\"txt_scriptnumber\":\"demo_js\",\"txt_scriptname\":\"JS\",\"cbox_script_type\":\"14\","
                + "\"bizappid\":\"app1\",\"bizunitid\":\"unit1\"}");
        host.run("data ide_pluginscript {\"id\":\"script3\",\"txt_scriptnumber\":\"demo_kde\",\"txt_scriptname\":\"KDE\",\"cbox_script_type\":\"1\","
                + "\"bizappid\":\"app2\",\"bizunitid\":\"unit2\",\"enginetype\":\"0\"}");
        host.run("open bos_devp_portal");
    }

    private JSONObject search(String text) {
        // Each call opens a new child search list, so tests close it before searching again with
        // changed settings.
        host.run("child bos_devp_searchlist {\"searchtext\":\"" + text + "\"}");
        return (JSONObject) JSON.toJSON(host.view().clientAction("REFRESHSEARCHLIST"));
    }

    private static List<String> ids(JSONArray items, String key) {
        // Reads one key from every item of a result array, in order.
        return items.stream().map(item -> ((JSONObject) item).getString(key)).collect(Collectors.toList());
    }

    @Test
    void findsAppsPagesAndScripts() {
        JSONObject result = search("demo");
        assertEquals(List.of("app1", "app2"), ids(result.getJSONArray("appitems"), "id"));
        // form3 is not listed even though its number contains demo, and script2 is missing from
        // the scripts.
        assertEquals(List.of("form1", "form4", "form2"), ids(result.getJSONArray("pageitems"), "bizpageid"));
        assertEquals(List.of("script3", "script1"), ids(result.getJSONArray("scriptitems"), "id"));
        JSONObject page = result.getJSONArray("pageitems").getJSONObject(0);
        // A BillFormModel page is reported as PCLayout, with its unit name taken from the app
        // metadata and isowner true.
        assertEquals("PCLayout", page.getString("modeltype"));
        assertEquals("Unit one", page.getString("bizunitname"));
        assertEquals(true, page.get("isowner"));
        assertEquals(true, result.getJSONArray("pageitems").getJSONObject(1).get("ismobile"));
        // The result echoes the search text.
        assertEquals("demo", result.getString("value"));
    }

    @Test
    void searchKeepsToPermittedAppsAndDropsPrintPagesOnVersionSeven() {
        host.run("prop dev_governance_mode centred");
        // In centred mode the only grant gives account 7 app1, so app2 and its form4 and script3
        // drop out.
        host.run("data bos_app_isolation {\"isolationapp\":{\"id\":\"app1\"},\"account\":{\"id\":7}}");
        JSONObject result = search("demo");
        assertEquals(List.of("app1"), ids(result.getJSONArray("appitems"), "id"));
        assertEquals(List.of("form1", "form2"), ids(result.getJSONArray("pageitems"), "bizpageid"));
        assertEquals(List.of("script1"), ids(result.getJSONArray("scriptitems"), "id"));
        host.run("close");
        // With initailversion 7 a search for print finds no pages, so the print-model form2 is no
        // longer offered.
        host.run("prop initailversion 7");
        assertEquals(List.of(), search("print").getJSONArray("pageitems"));
    }

    @Test
    void resultActionsResetTheAppPageOrLocateTheResource() {
        search("demo");
        // The portal is the search list's parent; its tab control is checked after the reset.
        FormView portal = (FormView) host.view().getParentView();
        host.run("listitem bizcustomlistap goto_bizapp {\"bizappid\":\"app1\"}");
        // goto_bizapp resets the app page with the app's cloud and every app of that cloud,
        // including app3, which the search did not match. It also clears the portal's tab pages
        // back to tabpageap1.
        JSONObject reset = (JSONObject) JSON.toJSON(host.view().clientAction("RESET_APPPAGE"));
        assertEquals("cloud1", reset.getString("bizcloudid"));
        assertEquals("Demo cloud", reset.getString("bizcloudname"));
        assertEquals(List.of("app1", "app2", "app3"), ids(reset.getJSONArray("appitems"), "id"));
        assertEquals("tab pages [], current tabpageap1", portal.<Control>getControl("tabap").state());
        host.run("listitem bizcustomlistap goto_bizpage {\"bizpageid\":\"form1\",\"bizappid\":\"app1\"}");
        // Locating a page carries its cloud id and isneedguide false; locating a script sets type
        // to script.
        JSONObject page = (JSONObject) JSON.toJSON(host.view().clientAction("LOCATE_RESOURCEPOS"));
        assertEquals("page", page.getString("type"));
        assertEquals("cloud1", page.getString("bizcloudid"));
        assertEquals(false, page.get("isneedguide"));
        host.run("listitem bizcustomlistap gotoscriptpos {\"id\":\"script1\",\"bizappid\":\"app1\"}");
        assertEquals("script", ((JSONObject) JSON.toJSON(host.view().clientAction("LOCATE_RESOURCEPOS"))).getString("type"));
        // The designer opens on the form with bos_devportal_bizpagelist as the list it came from.
        assertTrue(host.run("listitem bizcustomlistap gotopagedesigner {\"id\":\"form1\"}")
                .contains("form opened: bos_devp_pagedesigner {\"formid\":\"form1\",\"fromlist\":\"bos_devportal_bizpagelist\"}"));
    }

    @Test
    void gotoKdeOpensTheEditorTheScriptNeeds() {
        search("demo");
        // script1 has engine type 1, so the TS plugin register form opens with app1 as both
        // bizappid and ServiceAppId.
        String ts = host.run("listitem bizcustomlistap gotokde {\"bizappid\":\"app1\",\"bizunitid\":\"unit1\",\"bizpageid\":\"script1\"}");
        assertTrue(ts.contains("form opened: ide_register_ts_plugin {\"bizscriptid\":\"script1\",\"bizappid\":\"app1\",\"ServiceAppId\":\"app1\"}"), ts);
        host.run("close");
        // script3 has engine type 0, so bos_devp_kde opens with app2's cloud.
        String kde = host.run("listitem bizcustomlistap gotokde {\"bizappid\":\"app2\",\"bizunitid\":\"unit2\",\"bizpageid\":\"script3\"}");
        assertTrue(kde.contains("form opened: bos_devp_kde {\"bizappid\":\"app2\",\"bizcloudid\":\"cloud1\",\"bizscriptid\":\"script3\"}"), kde);
        host.run("close");
        // app1 has no unit2, so the jump is refused with a message.
        assertEquals("message: 当前脚本所属功能分组不存在，无法跳转。\n",
                host.run("listitem bizcustomlistap gotokde {\"bizappid\":\"app1\",\"bizunitid\":\"unit2\",\"bizpageid\":\"script1\"}"));
        // Turning off enableRegisterKingScript refuses the same script that opened above.
        host.run("prop enableRegisterKingScript false");
        assertEquals("tip: 脚本开发平台未启用，暂不支持编辑。\n",
                host.run("listitem bizcustomlistap gotokde {\"bizappid\":\"app1\",\"bizunitid\":\"unit1\",\"bizpageid\":\"script1\"}"));
    }
}
