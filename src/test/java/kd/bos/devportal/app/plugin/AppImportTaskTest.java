/*
 * Drives AppImportTask through the stub Host. Each test exports a package of app1 with
 * ExportedPackage, gives a fresh host the target cloud C9, and runs the task with a urlarr naming
 * the uploaded package and bizcloudid C9. The old mode reports through installmsg lists such as
 * successlist, errorlist and repeatsqllist. The new mode is switched on by the dev.appinstall.mode
 * system property and reports a tree of rows under detail, which results flattens by file name.
 * assertInstalled is the shared check that tables, metadata, store rows and the portal scheme all
 * reached the host.
 */
package kd.bos.devportal.app.plugin;

import static kd.bos.devportal.app.plugin.ExportedPackage.MAIN;
import static kd.bos.devportal.app.plugin.ExportedPackage.customData;
import static kd.bos.devportal.app.plugin.ExportedPackage.upload;
import static kd.bos.devportal.app.plugin.ExportedPackage.urlArr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.Host;

/** Installing a deployment package (AppImportTask): the in-class installer and, in the new mode, DeployUtil. */
class AppImportTaskTest {
    /**
     * Host command prefix; the task's JSON parameters are appended after the trailing space.
     */
    private static final String TASK = "task kd.bos.devportal.app.plugin.AppImportTask ";
    /**
     * JUnit creates a new instance for each test by default, so each test gets its own empty host.
     */
    private final Host host = new Host();
    @TempDir
    Path dir;

    /** A fresh host with the cloud the user installs into. */
    private void freshHost(String cloudExtra) {
        // The user, ISV and cloud C9 must exist before install, which names C9 as bizcloudid.
        // cloudExtra is spliced before the closing brace, so it must begin with a comma, e.g.
        // ",\"industry\":6".
        host.run("user 7 alice");
        host.run("isv isv1");
        host.run("data bos_devportal_bizcloud {\"id\":\"C9\",\"number\":\"cld9\",\"name\":\"Target\"" + cloudExtra + "}");
    }

    private String install(String name, Path pkg) {
        // Uploads the package to get its temp-file URL and sends one {name: url} entry. The result
        // is the host's whole output, from which customData later picks the custom-data line.
        return host.run(TASK + JSON.toJSONString(Map.of("urlarr", urlArr(name, upload(host, pkg)), "bizcloudid", "C9")));
    }

    /** Runs the install in the new mode (dev.appinstall.mode set to something other than "old"). */
    private String installNewMode(String name, Path pkg) {
        // The property is process-wide, so it is cleared in finally; otherwise a later test
        // calling install would also run in the new mode.
        System.setProperty("dev.appinstall.mode", "new");
        try {
            return install(name, pkg);
        } finally {
            System.clearProperty("dev.appinstall.mode");
        }
    }

    /** Each result row of DeployUtil's tree (the patch, its entries, their files) by file name: its result. */
    private static Map<String, String> results(JSONObject customData) {
        // LinkedHashMap keeps tree order; a file name met twice keeps its later result, since put
        // overwrites.
        Map<String, String> results = new LinkedHashMap<>();
        // Calling toString and then parsing accepts an element whether it is a JSONObject or JSON
        // text.
        for (Object patch : customData.getJSONArray("detail")) {
            collect(JSON.parseObject(patch.toString()), results);
        }
        return results;
    }

    /**
     * Depth-first: the row itself, then each sub-row in turn. Every row must carry
     * subDeployResultInfoList, because fastjson's getJSONArray returns null for a missing key and
     * the loop would then throw.
     */
    private static void collect(JSONObject result, Map<String, String> results) {
        results.put(result.getString("fileName"), result.getString("result"));
        for (Object sub : result.getJSONArray("subDeployResultInfoList")) {
            collect((JSONObject) sub, results);
        }
    }

    /**
     * Checks one effect per kind of package content: the dbschema SQL created t_order and the
     * preinsdata SQL inserted fid 7. It also checks that cloud C1 and app A1 exist, with A1 moved
     * to cloud C9 and holding menu M1. The bizapp row, form F1, script S1 tied to A1, F1's runtime
     * metadata, schedule J1 and portal scheme 101 are checked as well.
     */
    private void assertInstalled() {
        assertEquals("  fid=7\n", host.run("sql SELECT fid FROM t_order"));
        assertNotNull(host.metadata().get("cloud", "C1"));
        AppMetadata app = host.metadata().get("app", "A1");
        assertEquals("C9", app.getBizCloudID());
        assertEquals(List.of("M1"), app.getAppMenus().stream().map(m -> m.getId()).collect(Collectors.toList()));
        assertEquals("app1", host.store().get("bos_devportal_bizapp", "A1").getString("number"));
        assertEquals("sal_order", host.metadata().<DeployMetadata>get("form", "F1").getNumber());
        assertEquals("A1", host.metadata().<DeployMetadata>get("script", "S1").getBizappId());
        assertNotNull(host.metadata().get("runtime", "F1"));
        assertEquals("nightly", host.store().get("sch_schedule", "J1").getString("number"));
        assertEquals("  fid=101 | fname=Global | fbizappid=A1\n", host.run("sql SELECT fid, fname, fbizappid FROM t_portal_scheme"));
    }

    @Test
    void installsAnExportedPackageIntoAFreshHost() throws IOException {
        Path pkg = ExportedPackage.export(dir, "");
        freshHost("");
        String out = install("cld1-app1.zip", pkg);

        // startsWith pins the progress 50 message as the very first output line, ahead of the
        // results.
        assertTrue(out.startsWith("progress: 50 应用导入已经进入任务执行环节\n"), out);
        JSONObject data = customData(out);
        // oldMode comes back as the string "true", hence the string comparison.
        assertEquals("true", data.getString("oldMode"));
        JSONArray successes = data.getJSONObject("installmsg").getJSONArray("successlist");
        // Each deployed file appears in successlist as a one-key map from its path inside the dm
        // zip (MAIN prefix) to the success text.
        for (String file : new String[] {"dbschema/orders.sql", "preinsdata/seed.sql", "metadata/cld1.cld", "metadata/app1.app",
                "metadata/sal_order.dym", "metadata/s1.ks", "metadata/nightly.schdata"}) {
            assertTrue(successes.contains(Map.of(MAIN + file, "执行成功。")), file + " in " + successes);
        }
        // The runtime rebuild is listed under the bare file name, not under the MAIN path.
        assertTrue(successes.contains(Map.of("sal_order.dym", "重建运行期元数据成功。")), successes.toString());
        // The portal-scheme configuration SQL is matched only up to its portal_scheme_ prefix.
        assertTrue(successes.toString().contains("{\"" + MAIN + "preinsdata/portal_scheme_"), successes.toString());
        // A clean run still yields an errorlist holding one empty map, not an empty list.
        assertEquals(List.of(Map.of()), data.getJSONObject("installmsg").getJSONArray("errorlist"));
        assertInstalled();
    }

    @Test
    void installsAnExportedPackageThroughDeployUtilInTheNewMode() throws IOException {
        Path pkg = ExportedPackage.export(dir, "");
        freshHost("");
        Map<String, String> results = results(customData(installNewMode("cld1-app1.zip", pkg)));

        // The root row is the package itself, keyed by its upload name.
        assertEquals("success", results.get("cld1-app1.zip"), results.toString());
        // The runtime rebuild is a row of its own, keyed by the file path plus @rebuild.
        assertEquals("success", results.get(MAIN + "metadata/sal_order.dym@rebuild"));
        // A fail or warn anywhere in the tree fails the test, not only in the rows checked above.
        assertFalse(results.containsValue("fail") || results.containsValue("warn"), results.toString());
        assertInstalled();
    }

    @Test
    void aSecondInstallListsTheSqlFilesAsAlreadyRunAndRunsThemNotAgain() throws IOException {
        Path pkg = ExportedPackage.export(dir, "");
        freshHost("");
        // The second run reuses the same package and host, so the records of the first run's SQL
        // are already present.
        install("cld1-app1.zip", pkg);
        JSONObject again = customData(install("cld1-app1.zip", pkg)).getJSONObject("installmsg");

        // Each repeatsqllist entry is a one-key map from file path to a note; only the key is
        // taken.
        List<String> repeated = again.getJSONArray("repeatsqllist").stream()
                .map(repeat -> ((JSONObject) repeat).keySet().iterator().next()).collect(Collectors.toList());
        // Three files: the dbschema upload, the preinsdata upload and the portal-scheme
        // configuration SQL.
        assertEquals(3, repeated.size(), repeated.toString());
        assertTrue(repeated.containsAll(List.of(MAIN + "dbschema/orders.sql", MAIN + "preinsdata/seed.sql")), repeated.toString());
        assertTrue(repeated.stream().anyMatch(file -> file.startsWith(MAIN + "preinsdata/portal_scheme_")), repeated.toString());
        assertTrue(again.getJSONArray("repeatsqllist").getJSONObject(repeated.indexOf(MAIN + "preinsdata/seed.sql"))
                .getString(MAIN + "preinsdata/seed.sql").contains("已被执行过"));
        assertEquals(List.of(Map.of()), again.getJSONArray("errorlist"));
        // Still one row with fid 7; if seed.sql had run again, the table would hold two.
        assertEquals("  fid=7\n", host.run("sql SELECT fid FROM t_order"));
    }

    @Test
    void aFileThatIsNotAPackageIsReportedInBothModes() throws IOException {
        freshHost("");
        // The content is not a zip, so neither installer finds any deployable file.
        Path text = Files.writeString(dir.resolve("notes.txt"), "not a zip");

        JSONObject old = customData(install("notes.txt", text));
        // The old mode puts a single ERROR entry into errorlist.
        assertEquals(List.of(Map.of("ERROR", "导入信息获取失败。")), old.getJSONObject("installmsg").getJSONArray("errorlist"));
        // The new mode reports the failure on the first detail row, together with its errorMsgs.
        JSONObject patch = JSON.parseObject(customData(installNewMode("notes.txt", text)).getJSONArray("detail").getString(0));
        assertEquals("fail", patch.getString("result"));
        assertEquals(List.of("补丁文件有误，不包含任何可部署的文件，请检查后重新上传。"), patch.getJSONArray("errorMsgs"));
    }

    @Test
    void anAppOfAnotherIndustryIsRefusedBeforeAnythingIsDeployed() throws IOException {
        // The app carries industryId 5 and the target cloud has industry 6, so the two differ.
        Path pkg = ExportedPackage.export(dir, ",\"industryId\":5");
        freshHost(",\"industry\":6");

        // The old mode puts this refusal at the top level of the custom data under ERROR, not
        // inside installmsg.
        assertEquals("当前应用的行业与云的行业不匹配。", customData(install("cld1-app1.zip", pkg)).getString("ERROR"));
        JSONObject patch = JSON.parseObject(customData(installNewMode("cld1-app1.zip", pkg)).getJSONArray("detail").getString(0));
        assertEquals("fail", patch.getString("result"));
        assertEquals(List.of("当前应用的行业与云的行业不一致。"), patch.getJSONArray("errorMsgs"));
        // After both attempts form F1 is absent and t_order was never created, so the query
        // reports the table missing.
        assertNull(host.metadata().get("form", "F1"));
        assertTrue(host.run("sql SELECT fid FROM t_order").contains("Table \"t_order\" not found"));
    }

    @Test
    void filesAtThePackagesTopLevelAreDeployedInTheNewMode() throws IOException {
        // Takes the metadata files out of the dm zip inside the exported package so they can be
        // repacked with no directory.
        Map<String, byte[]> dm = ExportedPackage.dmEntries(ExportedPackage.export(dir, ""));
        Map<String, byte[]> top = new LinkedHashMap<>();
        for (String file : new String[] {"cld1.cld", "s1.ks", "nightly.schdata"}) {
            top.put(file, dm.get(MAIN + "metadata/" + file));
        }
        // A workflow file that the export does not contain, showing that the new mode also deploys
        // .process files.
        top.put("leave.process", "<process id=\"leave\"/>".getBytes(StandardCharsets.UTF_8));
        Path pkg = Files.write(dir.resolve("top.zip"), ExportedPackage.zip(top));
        freshHost("");
        // The package carries no .app file, so the A1 bizapp row is put into the store directly.
        host.run("data bos_devportal_bizapp {\"id\":\"A1\",\"number\":\"app1\"}");

        Map<String, String> results = results(customData(installNewMode("top.zip", pkg)));
        // Map equality also rules out any extra row, such as a rebuild row.
        assertEquals(Map.of("top.zip", "success", "cld1.cld", "success", "s1.ks", "success", "nightly.schdata", "success",
                "leave.process", "success"), results);
        assertNotNull(host.metadata().get("cloud", "C1"));
        assertNotNull(host.metadata().get("script", "S1"));
        assertNotNull(host.store().get("sch_schedule", "J1"));
        // The workflow is stored under id 1 as its raw XML.
        assertEquals("<process id=\"leave\"/>", host.metadata().get("workflow", "1"));
    }
}
