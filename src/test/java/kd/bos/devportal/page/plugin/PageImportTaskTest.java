/*
 * Tests PageImportTask, run through the host's task command, which imports the page (.dym) and
 * script (.ks) files of uploaded zips into a unit of app A1 and returns install messages in its
 * custom data. Before each test a package is exported, and its sal_order page text and s1 script
 * bytes are kept so that tests can repack altered copies into new zips. Deployed metadata, the
 * runtime entry and bos_devportal_unitrelform rows then show where each imported page landed and
 * what a refusal rolled back.
 */
package kd.bos.devportal.page.plugin;

import static kd.bos.devportal.app.plugin.ExportedPackage.MAIN;
import static kd.bos.devportal.app.plugin.ExportedPackage.customData;
import static kd.bos.devportal.app.plugin.ExportedPackage.upload;
import static kd.bos.devportal.app.plugin.ExportedPackage.urlArr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.app.plugin.ExportedPackage;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;

/** Importing pages and scripts into a unit of an app (PageImportTask). */
class PageImportTaskTest {
    private final Host host = new Host();
    @TempDir
    Path dir;
    private Path pkg;
    private String dym;
    private byte[] ks;

    /** The page and script files of a package the wizard exported; a host holding app A1 of ISV isv1. */
    @BeforeEach
    void exportPageAndScript() throws IOException {
        // dym and ks take the page and script entries from under the exported package's MAIN path.
        pkg = ExportedPackage.export(dir, "");
        Map<String, byte[]> dm = ExportedPackage.dmEntries(pkg);
        dym = new String(dm.get(MAIN + "metadata/sal_order.dym"), StandardCharsets.UTF_8);
        ks = dm.get(MAIN + "metadata/s1.ks");
        // Makes isv1 the current ISV and A1 an app of it; the mismatch case compares each page's
        // ISV against isv1.
        host.run("user 7 alice");
        host.run("isv isv1");
        host.run("meta app {\"id\":\"A1\",\"number\":\"app1\",\"isv\":\"isv1\"}");
    }

    private String pages(String name, String dymText) throws IOException {
        // Packs the given page text with the unchanged script under flat entry names, writes the
        // zip to the temp dir and returns the URL that the upload yields.
        Path zip = Files.write(dir.resolve(name), ExportedPackage.zip(Map.of("sal_order.dym", dymText.getBytes(StandardCharsets.UTF_8), "s1.ks", ks)));
        return upload(host, zip);
    }

    private List<JSONObject> importInto(String unit, String... namesAndUrls) {
        // urlarr pairs each archive name with its URL in the given order. The task's custom data
        // holds installMsg, and in these tests it has one object per archive, in the same order.
        String out = host.run("task kd.bos.devportal.page.plugin.PageImportTask "
                + JSON.toJSONString(Map.of("urlarr", urlArr(namesAndUrls), "bizappid", "A1", "bizunitid", unit)));
        return customData(out).getJSONArray("installMsg").toJavaList(JSONObject.class);
    }

    private String unitOf(String formId) {
        List<DynamicObject> relations = host.store().find("bos_devportal_unitrelform", new QFilter("form", "=", formId).toArray(), null);
        // Returns the unit of the form's only relation; otherwise it returns the relation count as
        // text, so "0" means no relation and "2" a duplicate.
        return relations.size() == 1 ? relations.get(0).getString("bizunit") : String.valueOf(relations.size());
    }

    @Test
    void importsThePagesAndScriptsOfAZipIntoTheUnitAndTellsWhereAPageWas() throws IOException {
        String url = pages("pages.zip", dym);
        // The packaged page's id is F1 and its script's id is S1. The form's metadata, unit
        // relation and runtime entry, and the script's metadata, are all found under those ids.
        JSONObject message = importInto("U1", "pages.zip", url).get(0);

        assertEquals("导入成功。", message.getString("SUCCESS"));
        assertEquals("sal_order", message.getString("bizpagenumber"));
        assertEquals("U1", host.metadata().<DeployMetadata>get("form", "F1").getBizunitId());
        assertEquals("U1", unitOf("F1"));
        assertEquals("A1", host.metadata().<DeployMetadata>get("script", "S1").getBizappId());
        assertEquals("F1", host.metadata().<DynamicObject>get("runtime", "F1").getString("id"));

        // Importing the same zip into U2 moves the page: the message names the old unit U1, and
        // the single relation now points at U2.
        message = importInto("U2", "pages.zip", url).get(0);
        assertEquals("U1", message.getString("oldunitid"));
        assertEquals("U2", unitOf("F1"));
    }

    @Test
    void refusesAnAppPackageAPageOfAnotherIsvAndAPageWhoseParentIsMissing() throws IOException {
        Map<String, byte[]> goodThenIsv2 = new LinkedHashMap<>();
        goodThenIsv2.put("a/sal_order.dym", dym.getBytes(StandardCharsets.UTF_8));
        goodThenIsv2.put("b/sal_order.dym", dym.replace("<isv>isv1</isv>", "<isv>isv2</isv>").getBytes(StandardCharsets.UTF_8));
        // The first archive is a whole app package and is refused by name; the second's page
        // belongs to isv2; the third's page inherits from P9, which does not exist. The fourth
        // holds a good page first and then the same page marked isv2.
        List<JSONObject> messages = importInto("U1", "cld1-app1.zip", upload(host, pkg),
                "isv2.zip", pages("isv2.zip", dym.replace("<isv>isv1</isv>", "<isv>isv2</isv>")),
                "ext.zip", pages("ext.zip", dym.replace("<isv>", "<inheritPath>P9</inheritPath><isv>")),
                "two.zip", upload(host, Files.write(dir.resolve("two.zip"), ExportedPackage.zip(goodThenIsv2))));

        assertEquals("请勿安装应用【cld1-app1.zip】。", messages.get(0).getString("ERROR"));
        assertEquals("表单\"sal_order\"导入失败。原因为：当前导入页面\"sal_order\"的开发商标识为\"isv2\"，与当前应用的开发商标识\"isv1\"不一致，无法导入。",
                messages.get(1).getString("ERROR"));
        assertEquals("表单\"sal_order\"导入失败。原因为：页面“sal_order”继承的页面（P9）在当前环境不存在", messages.get(2).getString("ERROR"));
        // The fourth archive fails with the same ISV message as the second, although its first
        // page had passed.
        assertEquals(messages.get(1).getString("ERROR"), messages.get(3).getString("ERROR"));
        // the refused archive's first page, deployed before the refusal, is rolled back in both stores
        assertNull(host.metadata().get("form", "F1"));
        assertNull(host.store().get("bos_formmeta", "F1"));
        assertEquals("0", unitOf("F1"));
    }
}
