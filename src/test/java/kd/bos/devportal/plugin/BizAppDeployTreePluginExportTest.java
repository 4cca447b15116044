/*
 * Tests the export step (infoconfirm) of the deployment-package wizard bos_devp_appdeploy. The
 * seed builds cloud C1 and app A1 of ISV isv1 with menus, a unit, a page, a script and
 * configuration data: a code rule, a workbench scheme, permission items, a schedule, a bill type
 * and a control schema. Each test opens the wizard, checks left-tree nodes and moves them right,
 * registers uploads by returning results to toolbar items, and clicks infoconfirm. The package
 * whose URL the export opened is then read back from the temp file cache and unzipped, nested dm
 * zips included, to check entries, XML, SQL, digests and error text.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployMetadataBinder;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.stub.Host;

/** The deployment-package wizard's export (infoconfirm): the package zip and the checks before it. */
class BizAppDeployTreePluginExportTest {
    private final Host host = new Host();
    @TempDir
    Path dir;

    @BeforeEach
    void seedApp() {
        // dbversion 5.0.012 is the platform version that a patch version's first two parts are
        // compared with: 5.0.013 matches, while 6.1.001 is refused.
        for (String line : new String[] {
                "user 7 alice", "isv isv1", "prop dbversion 5.0.012",
                "data bos_devportal_bizcloud {\"id\":\"C1\",\"number\":\"cld1\",\"name\":\"Cloud One\"}",
                "data bos_devportal_bizapp {\"id\":\"A1\",\"number\":\"app1\",\"name\":\"App One\",\"version\":\"1.0\",\"bizcloud\":\"C1\"}",
                "meta cloud {\"id\":\"C1\",\"number\":\"cld1\",\"name\":\"Cloud One\"}",
                "meta app {\"id\":\"A1\",\"number\":\"app1\",\"name\":\"App One\",\"bizCloudID\":\"C1\",\"devType\":\"0\",\"isv\":\"isv1\","
                        + "\"appElement\":{\"id\":\"A1\",\"number\":\"app1\",\"name\":\"App One\",\"dbRoute\":\"sys\"},"
                        + "\"appMenus\":[{\"id\":\"M1\",\"name\":\"Orders menu\"},{\"id\":\"M2\",\"name\":\"Other menu\"}],"
                        + "\"appFunctionPackets\":[{\"id\":\"U1\",\"name\":\"Sales\"}]}",
                "data bos_formmeta {\"id\":\"F1\",\"number\":\"sal_order\",\"name\":\"Order\"}",
                "meta form {\"id\":\"F1\",\"number\":\"sal_order\",\"name\":\"Order\",\"bizappId\":\"A1\"}",
                "data bos_devportal_unitrelform {\"id\":1,\"bizapp\":\"A1\",\"bizunit\":\"U1\",\"form\":\"F1\"}",
                "meta script {\"id\":\"S1\",\"number\":\"s1\",\"name\":\"Calc\",\"bizappId\":\"A1\",\"bizunitId\":\"U1\"}",
                "data ide_pluginscript {\"id\":\"S1\",\"bizappid\":\"A1\",\"txt_scriptnumber\":\"s1\",\"txt_scriptname\":\"Calc\",\"bizunitid\":\"U1\","
                        + "\"cbox_script_type\":\"1\"}",
                "data bos_coderule {\"id\":\"R1\",\"number\":\"cr1\",\"name\":\"Order no\",\"bizappid\":\"A1\"}",
                "data portal_scheme {\"id\":102,\"number\":\"ps1\",\"name\":\"Mine\",\"schemetype\":\"3\",\"bizapp\":\"A1\"}",
                "data perm_permitem {\"id\":\"P1\",\"number\":\"view\",\"name\":\"View\"}",
                "data bos_entitymeta {\"id\":\"E1\",\"number\":\"sal_order\",\"bizapp\":\"A1\",\"permitems\":[{\"id\":\"P1\"}]}",
                "data sch_schedule {\"id\":\"J1\",\"number\":\"nightly\",\"name\":\"Nightly\",\"bizapp\":{\"id\":\"A1\",\"number\":\"app1\"}}",
                "data bos_billtype {\"id\":\"B1\",\"number\":\"bt1\",\"name\":\"Standard\",\"billformid\":\"sal_order\"}",
                "data ide_controlschema {\"id\":\"SC1\",\"name\":\"Chart\",\"isv\":\"isv1\",\"moduleid\":\"m1\",\"bizapp\":\"A1\",\"fileinfo\":[{\"id\":\"1\",\"url\":\"u1\"}]}"}) {
            // Each seed line is one host command, run in array order, so the app's rows exist
            // before the wizard opens.
            host.run(line);
        }
    }

    private String upload(String name, String content) throws IOException {
        // Writes the content to a temp file, registers it with the file command, and strips "url:
        // " from the trimmed reply to get the download URL.
        Path file = dir.resolve(name);
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        return host.run("file " + file).trim().substring("url: ".length());
    }

    private void returnUpload(String toolbar, String item, String name, String url, String type) {
        // Clicks the toolbar item, then returns the upload dialog's result: one name-to-URL pair,
        // the owning app A1, KSQL as database, and the source type. The source type decides where
        // the file goes, with dbschema under the app's dbschema folder and static under
        // resource/uploadsource.
        host.run("item " + toolbar + " " + item);
        host.run("return {\"urlinfo\":[{\"" + name + "\":\"" + url + "\"}],\"belongappid\":\"A1\",\"sourcetype\":\"" + type
                + "\",\"database\":\"KSQL\"}");
    }

    private static Map<String, byte[]> entries(InputStream in) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Reads each entry fully, in zip order. Directory entries are kept with empty content,
            // which callers drop by their trailing slash.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    /** The entries of the package whose URL the export opened. */
    private static Map<String, byte[]> openedPackage(String out) throws IOException {
        // substring(12) drops the 12-character "url opened: " prefix before the URL is read from
        // the temp file cache.
        String url = out.lines().filter(line -> line.startsWith("url opened: ")).findFirst().orElseThrow().substring(12);
        return entries(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    void exportsTheChosenMetadataConfigurationDataAndUploadsAsAPackageZip() throws IOException {
        String sqlUrl = upload("orders.sql", "CREATE TABLE t_order (fid INT);");
        String jsUrl = upload("app.js", "console.log(1)");
        // A second app A2 in the same cloud, with one menu M9, that addappmeta then brings into
        // the wizard.
        host.run("data bos_devportal_bizapp {\"id\":\"A2\",\"number\":\"app2\",\"name\":\"App Two\",\"version\":\"1.0\",\"bizcloud\":\"C1\"}");
        host.run("meta app {\"id\":\"A2\",\"number\":\"app2\",\"name\":\"App Two\",\"bizCloudID\":\"C1\",\"devType\":\"0\",\"isv\":\"isv1\","
                + "\"appElement\":{\"id\":\"A2\",\"number\":\"app2\",\"name\":\"App Two\"},\"appMenus\":[{\"id\":\"M9\",\"name\":\"Requisitions\"}]}");
        host.run("open bos_devp_appdeploy {\"bizappid\":\"A1\"}");
        host.run("click addappmeta");
        host.run("return [\"A2\"]");
        TreeView left = host.view().getControl("treeviewap");
        // The schema node's id is read as the first child of A1's schemameta#firmenu node rather
        // than written out.
        String schemaNode = left.findNode("schemameta#firmenu#A1").getChildren().get(0).getId();
        // Of A1's two menus only M1 is checked, which the app file later shows as the only menu
        // kept.
        host.run("check treeviewap " + JSON.toJSONString(List.of("A1#C1#cld", "A1#app_menu#M1#menu", "U1#secpage", "A1#F1_page",
                "U1#secscript", "A1#S1_script", schemaNode, "A2#app_menu#M9#menu")));
        host.run("click btn_addnode");
        // Each app's app-information node holds its own menus only.
        TreeView right = host.view().getControl("treeviewselect");
        assertEquals(List.of("A1#app_menu#M1#menu"), right.findNode("A1#app_menu").getChildren().stream().map(node -> node.getId())
                .collect(Collectors.toList()));
        assertEquals(List.of("A2#app_menu#M9#menu"), right.findNode("A2#app_menu").getChildren().stream().map(node -> node.getId())
                .collect(Collectors.toList()));
        // The sequence dialog returns app ids mapped to numbers in install order, A2 before A1,
        // and appInfo.xml lists them in that order.
        host.run("click appseqbutton");
        host.run("return {\"A2\":\"app2\",\"A1\":\"app1\"}");
        host.run("check conftree conf#A1");
        returnUpload("sqltoolbarap", "uploaddbsql", "orders.sql", sqlUrl, "dbschema");
        returnUpload("sourcetoolbarap", "uploadsource", "app.js", jsUrl, "static");
        host.run("click metaconfirm");
        String out = host.run("click infoconfirm");

        // A successful export returns "success" to the parent and closes the wizard.
        assertTrue(out.contains("returned to parent: \"success\"\nform closed: bos_devp_appdeploy"), out);
        Map<String, byte[]> pkg = openedPackage(out);
        // Each app gets its own dm zip named cloud-app-dm. The SQL upload is not a top-level entry
        // because it is packed inside app1's dm zip.
        assertEquals(Set.of("dm/cld1-app1-dm.zip", "dm/cld1-app2-dm.zip", "resource/uploadsource/app.js", "appInfo.xml"),
                pkg.keySet().stream().filter(name -> !name.endsWith("/")).collect(Collectors.toSet()));
        assertEquals("console.log(1)", text(pkg.get("resource/uploadsource/app.js")));
        // The install order chosen in the dialog.
        assertTrue(text(pkg.get("appInfo.xml")).contains("<AppSeq id=\"app2\"/>\n  <AppSeq id=\"app1\"/>"), text(pkg.get("appInfo.xml")));

        Map<String, byte[]> dm = entries(new ByteArrayInputStream(pkg.get("dm/cld1-app1-dm.zip")));
        // main is app1's folder inside its dm zip, built from version 1.0 and the app number.
        String main = "datamodel/1.0/main/app1/";
        // Each listed entry must exist: the app files, the cloud file, the page, the script, the
        // uploaded schema SQL, the configuration SQL and the schedule file.
        for (String name : new String[] {"datamodel/datamodel.xml", "datamodel/filelist.txt", main + "app1.xml", main + "metadata/app1.app",
                main + "metadata/app1.zh_CN.appx", main + "metadata/cld1.cld", main + "metadata/sal_order.dym", main + "metadata/s1.ks",
                main + "dbschema/orders.sql", main + "preinsdata/coderule_cr1.sql", main + "preinsdata/billtype_bt1.sql",
                main + "metadata/nightly.schdata", main + "preinsdata/SC1.sql"}) {
            assertNotNull(dm.get(name), name + " in " + dm.keySet());
        }
        assertEquals("CREATE TABLE t_order (fid INT);", text(dm.get(main + "dbschema/orders.sql")));
        String appXml = text(dm.get(main + "app1.xml"));
        // app1.xml names each SQL file in a SqlFile element by its path relative to main.
        assertTrue(appXml.contains(">dbschema/orders.sql</SqlFile>") && appXml.contains(">preinsdata/coderule_cr1.sql</SqlFile>"), appXml);
        // Each configuration service wrote its chosen data (workbench schemes, code rules, permission items, bill types,
        // schedules); the custom control's schema its SQL.
        for (String data : new String[] {"portal_scheme_", "perm_permitem_app1_", "billtype_bt1", "SC1"}) {
            // These file names carry further text after the given prefix, so each file is found by
            // prefix, and its path relative to main must be listed in app1.xml.
            String sql = dm.keySet().stream().filter(name -> name.startsWith(main + "preinsdata/" + data)).findFirst().orElseThrow();
            assertTrue(appXml.contains(sql.substring(main.length()) + "</SqlFile>"), appXml);
        }
        assertTrue(text(dm.get(main + "preinsdata/coderule_cr1.sql")).contains("'cr1'"));
        assertTrue(text(dm.get("datamodel/datamodel.xml")).contains("<App name=\"app1\" pkname=\"cld1-app1-dm\" path=\"main/app1\"/>"));
        // filelist.txt lists entries from the version folder down, for example
        // /1.0/main/app1/metadata/s1.ks.
        assertTrue(text(dm.get("datamodel/filelist.txt")).contains("/1.0/main/app1/metadata/s1.ks"));

        // The app file holds the app with the chosen menu only; the page and script files name their app.
        DeployAppMetadata app = (DeployAppMetadata) new DcxmlSerializer(DeployAppMetadata.getDCBinder())
                .deserializeFromString(text(dm.get(main + "metadata/app1.app")), null);
        // The app file holds the design app metadata as XML inside its first design meta, so a
        // second deserialisation is needed to reach menus and groups.
        AppMetadata appMeta = (AppMetadata) new DcxmlSerializer(new DeployMetadataBinder())
                .deserializeFromString(((DesignAppMeta) app.getDesignMetas().get(0)).getDataXml(), null);
        assertEquals(List.of("M1"), appMeta.getAppMenus().stream().map(AppMenuElement::getId).collect(Collectors.toList()));
        // The exported app carries no groups, although a page and a script of unit U1 were chosen.
        assertTrue(appMeta.getAppFunctionPackets().isEmpty());
        DeployScript script = (DeployScript) new DcxmlSerializer(DeployScript.getDCBinder())
                .deserializeFromString(text(dm.get(main + "metadata/s1.ks")), null);
        assertEquals("A1", script.getScripts().get(0).getString("bizappid"));
        assertEquals("Calc", script.getScripts().get(0).getString("name"));
        DeployMetadata page = (DeployMetadata) new DcxmlSerializer(DeployMetadata.getDCBinder())
                .deserializeFromString(text(dm.get(main + "metadata/sal_order.dym")), null);
        assertEquals("A1", page.getBizappId());

        // The second app's package holds its own menu and none of the first app's schemas.
        Map<String, byte[]> dm2 = entries(new ByteArrayInputStream(pkg.get("dm/cld1-app2-dm.zip")));
        String main2 = "datamodel/1.0/main/app2/";
        // The control schema SC1 belongs to A1, so no entry and no SqlFile in app2's package names
        // it.
        assertTrue(dm2.keySet().stream().noneMatch(name -> name.contains("SC1")), dm2.keySet().toString());
        assertFalse(text(dm2.get(main2 + "app2.xml")).contains("SC1"));
        DeployAppMetadata app2 = (DeployAppMetadata) new DcxmlSerializer(DeployAppMetadata.getDCBinder())
                .deserializeFromString(text(dm2.get(main2 + "metadata/app2.app")), null);
        AppMetadata appMeta2 = (AppMetadata) new DcxmlSerializer(new DeployMetadataBinder())
                .deserializeFromString(((DesignAppMeta) app2.getDesignMetas().get(0)).getDataXml(), null);
        assertEquals(List.of("M9"), appMeta2.getAppMenus().stream().map(AppMenuElement::getId).collect(Collectors.toList()));

        // The export left the stored app whole: the wizard opened again shows all its menus and groups.
        host.run("open bos_devp_appdeploy {\"bizappid\":\"A1\"}");
        TreeView reopened = host.view().getControl("treeviewap");
        // Both M1 and M2 are back, so the menu filtering applied to the exported file did not
        // change the stored app.
        assertEquals(2, reopened.findNode("A1#app_menu").getChildren().size());
        assertNotNull(reopened.findNode("A1#app_fp#U1#fp"));
    }

    @Test
    void patchPackageListsItsFilesWithDigestsAndIsSignedInAnOemEnvironment() throws IOException {
        // In an OEM environment the package carries check_sum.json with a public key, and
        // kdpkgs.xml carries the OEM product name.
        host.run("prop oemenv true");
        String jarUrl = upload("ext.jar", "jar bytes");
        host.run("open bos_devp_appdeploy {\"bizappid\":\"A1\"}");
        host.run("check treeviewap U1#secpage,A1#F1_page");
        host.run("click btn_addnode");
        returnUpload("sourcetoolbarap", "uploadjar", "ext.jar", jarUrl, "jar");
        // A patch package has no appInfo.xml; kdpkgs.xml lists each file with its digests and the
        // chosen version instead.
        host.run("set patchchecked true");
        host.run("set pkversion \"5.0.013\"");
        Map<String, byte[]> pkg = openedPackage(host.run("click infoconfirm"));

        assertFalse(pkg.containsKey("appInfo.xml"));
        assertTrue(pkg.containsKey("check_sum.json") && text(pkg.get("check_sum.json")).contains("\"public_key\""));
        String kdpkgs = text(pkg.get("kdpkgs.xml"));
        assertTrue(kdpkgs.contains("name=\"金蝶云苍穹OEM版（二开）\" version=\"5.0.013\""), kdpkgs);
        // The jar's md5 attribute is the app number, a hyphen and the hex md5 of "jar bytes", as
        // in app1- followed by the digest, while sha256 is the plain hex digest. The dm zip's md5
        // is taken over the nested zip's bytes as stored in the package.
        assertTrue(kdpkgs.contains("<file type=\"jar\" name=\"ext.jar\" md5=\"app1-" + DigestUtils.md5Hex("jar bytes") + "\" sha256=\""
                + DigestUtils.sha256Hex("jar bytes") + "\"/>"), kdpkgs);
        assertTrue(kdpkgs.contains("name=\"cld1-app1-dm.zip\" md5=\"" + DigestUtils.md5Hex(pkg.get("dm/cld1-app1-dm.zip")) + "\""), kdpkgs);
    }

    @Test
    void refusesABadVersionAMissingProductNameOrAnEmptyPackage() {
        host.run("open bos_devp_appdeploy {\"bizappid\":\"A1\"}");
        // Clicking with nothing chosen and nothing uploaded is refused before any version check.
        assertEquals("error: 请至少选择一项进行导出。\n", host.run("click infoconfirm"));
        host.run("set patchchecked true");
        host.run("set pkversion \"\"");
        // An empty patch version is refused before the version comparison.
        assertEquals("tip: 请填写补丁安装包的版本号。\n", host.run("click infoconfirm"));
        host.run("set pkversion \"6.1.001\"");
        // 6.1.001 starts with 6.1 against the platform's 5.0, so the first-two-parts check fails.
        assertEquals("tip: 请确保版本号前两位与当前苍穹版本号前两位保持一致。\n", host.run("click infoconfirm"));

        host.run("prop oemenv true");
        host.run("set pkversion \"5.0.013\"");
        // In an OEM environment a matching version still needs a product name in the current
        // language.
        host.run("set productname null");
        assertEquals("error: 请输入当前环境语言的安装包名称。\n", host.run("click infoconfirm"));
    }

    @Test
    void uploadsThatCannotBeReadAreToldInTheErrorInfoOfThePackage() throws IOException {
        host.run("open bos_devp_appdeploy {\"bizappid\":\"A1\"}");
        // Both URLs point at files that were never registered, so reading them fails during the
        // export.
        returnUpload("sqltoolbarap", "uploadpresql", "gone.sql", "tempfile/download.do?id=0-0/gone.sql", "preinsdata");
        returnUpload("sourcetoolbarap", "uploadsource", "gone.js", "tempfile/download.do?id=0-0/gone.js", "static");
        Map<String, byte[]> pkg = openedPackage(host.run("click infoconfirm"));

        String errorInfo = text(pkg.get("errorInfo.txt"));
        // Each failure is recorded in errorInfo.txt with the app's name and the file's name, and
        // the export still yields a package.
        assertTrue(errorInfo.contains("应用【App One】导出文件【gone.sql】时出现错误"), errorInfo);
        assertTrue(errorInfo.contains("应用【App One】导出【gone.js】数据时出现错误"), errorInfo);
        // An app whose SQL failed is not packed.
        assertEquals(List.of("errorInfo.txt"), pkg.keySet().stream().filter(name -> !name.endsWith("/")).collect(Collectors.toList()));
    }
}
