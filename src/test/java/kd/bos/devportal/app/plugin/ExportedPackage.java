/*
 * Builds install packages for the tests by running the deployment wizard on a separate Host and
 * reading the resulting zip back from the temp-file cache. Other helpers upload files to a host,
 * build the urlarr parameter, pull custom data out of task output, and read or write zips as
 * ordered name-to-bytes maps. Those maps let tests take files out of the nested dm zip and repack
 * them.
 */
package kd.bos.devportal.app.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.stub.Host;

/**
 * Deployment packages for the install tests: exported by the wizard (bos_devp_appdeploy) from a host holding app
 * app1 (cloud cld1) with its page sal_order, script s1, schedule nightly, workbench scheme 101 (configuration data) and
 * two uploaded SQL files; or zips written here in the same layout.
 */
public final class ExportedPackage {
    /**
     * Tests join this prefix with metadata/, dbschema/ or preinsdata/, e.g. MAIN +
     * "metadata/s1.ks".
     */
    public static final String MAIN = "datamodel/1.0/main/app1/";

    private ExportedPackage() {
    }

    /** The wizard's package of app1, written to dir/cld1-app1.zip; appExtra adds properties to the app. */
    public static Path export(Path dir, String appExtra) throws IOException {
        // A host of its own, apart from each test's install host, so the installer starts with
        // none of this data.
        Host host = new Host();
        // The SQL files are uploaded first because their temp-file URLs go into the return lines
        // below.
        String orders = upload(host, dir, "orders.sql", "CREATE TABLE t_order (fid INT);");
        String seed = upload(host, dir, "seed.sql", "INSERT INTO t_order (fid) VALUES (7);");
        // Order matters: records and metadata exist before the wizard opens. check treeviewap
        // ticks the cloud, menu, page and script nodes, which btn_addnode adds. Each SQL toolbar
        // item opens a dialog whose return carries the upload, and metaconfirm ends the selection.
        for (String line : new String[] {"user 7 alice", "isv isv1", "prop dbversion 5.0.012",
                "data bos_devportal_bizcloud {\"id\":\"C1\",\"number\":\"cld1\",\"name\":\"Cloud One\"}",
                "data bos_devportal_bizapp {\"id\":\"A1\",\"number\":\"app1\",\"name\":\"App One\",\"version\":\"1.0\",\"bizcloud\":\"C1\"}",
                "meta cloud {\"id\":\"C1\",\"number\":\"cld1\",\"name\":\"Cloud One\"}",
                "meta app {\"id\":\"A1\",\"number\":\"app1\",\"name\":\"App One\",\"bizCloudID\":\"C1\",\"devType\":\"0\",\"isv\":\"isv1\""
                        + appExtra + ",\"appElement\":{\"id\":\"A1\",\"number\":\"app1\",\"name\":\"App One\",\"dbRoute\":\"sys\"},"
                        + "\"appMenus\":[{\"id\":\"M1\",\"name\":\"Orders menu\"}],\"appFunctionPackets\":[{\"id\":\"U1\",\"name\":\"Sales\"}]}",
                "data bos_formmeta {\"id\":\"F1\",\"number\":\"sal_order\",\"name\":\"Order\"}",
                "meta form {\"id\":\"F1\",\"number\":\"sal_order\",\"name\":\"Order\",\"bizappId\":\"A1\",\"isv\":\"isv1\"}",
                "data bos_devportal_unitrelform {\"id\":1,\"bizapp\":\"A1\",\"bizunit\":\"U1\",\"form\":\"F1\"}",
                "meta script {\"id\":\"S1\",\"number\":\"s1\",\"name\":\"Calc\",\"bizappId\":\"A1\",\"bizunitId\":\"U1\"}",
                "data ide_pluginscript {\"id\":\"S1\",\"bizappid\":\"A1\",\"txt_scriptnumber\":\"s1\",\"txt_scriptname\":\"Calc\","
                        + "\"bizunitid\":\"U1\",\"cbox_script_type\":\"1\"}",
                "data sch_schedule {\"id\":\"J1\",\"number\":\"nightly\",\"name\":\"Nightly\",\"bizapp\":{\"id\":\"A1\",\"number\":\"app1\"}}",
                "data portal_scheme {\"id\":101,\"number\":\"ps101\",\"name\":\"Global\",\"schemetype\":\"1\",\"bizapp\":\"A1\"}",
                "open bos_devp_appdeploy {\"bizappid\":\"A1\"}",
                "check treeviewap [\"A1#C1#cld\",\"A1#app_menu#M1#menu\",\"U1#secpage\",\"A1#F1_page\",\"U1#secscript\",\"A1#S1_script\"]",
                "click btn_addnode", "check conftree conf#A1",
                "item sqltoolbarap uploaddbsql",
                "return {\"urlinfo\":[{\"orders.sql\":\"" + orders + "\"}],\"belongappid\":\"A1\",\"sourcetype\":\"dbschema\",\"database\":\"KSQL\"}",
                "item sqltoolbarap uploadpresql",
                "return {\"urlinfo\":[{\"seed.sql\":\"" + seed + "\"}],\"belongappid\":\"A1\",\"sourcetype\":\"preinsdata\",\"database\":\"KSQL\"}",
                "click metaconfirm"}) {
            // The output of each step is dropped; only infoconfirm's output is read below.
            host.run(line);
        }
        // The package URL is the text after "url opened: " on the first such line; orElseThrow
        // fails the export if no URL was opened.
        String url = host.run("click infoconfirm").lines().filter(line -> line.startsWith("url opened: ")).findFirst().orElseThrow()
                .substring("url opened: ".length());
        Path file = dir.resolve("cld1-app1.zip");
        // The URL names an entry of the common temp-file cache. The bytes are written to the fixed
        // name cld1-app1.zip that the tests install under.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Files.write(file, in.readAllBytes());
        }
        return file;
    }

    /** Writes the file and puts it into the host's temp-file cache, as an upload does; its URL. */
    public static String upload(Host host, Path dir, String name, String content) throws IOException {
        // Writes the content as UTF-8 bytes to dir/name and hands the path to the other overload.
        return upload(host, Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)));
    }

    public static String upload(Host host, Path file) {
        // The host's file command prints the cache URL on a line starting "url: "; substring(5)
        // drops those five characters.
        return host.run("file " + file).lines().filter(line -> line.startsWith("url: ")).findFirst().orElseThrow().substring(5);
    }

    /** The "urlarr" of an install task: one {name: url} a package. */
    public static String urlArr(String... namesAndUrls) {
        // Arguments alternate name and url; e.g. urlArr("a.zip", "u1") gives [{"a.zip":"u1"}]. An
        // odd count throws on the last name's missing url.
        StringBuilder arr = new StringBuilder("[");
        for (int i = 0; i < namesAndUrls.length; i += 2) {
            // A comma is written only before the second and later objects.
            arr.append(i > 0 ? "," : "").append(JSON.toJSONString(Map.of(namesAndUrls[i], namesAndUrls[i + 1])));
        }
        return arr.append("]").toString();
    }

    /** The custom data a task fed back. */
    public static JSONObject customData(String out) {
        // Parses the rest of the first line starting with the custom-data marker; throws when the
        // task fed back none.
        return JSON.parseObject(out.lines().filter(line -> line.startsWith("custom data: ")).findFirst().orElseThrow()
                .substring("custom data: ".length()));
    }

    /**
     * Reads every entry into memory, keyed by name and kept in zip order; a repeated name keeps
     * its last bytes.
     */
    public static Map<String, byte[]> entries(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /**
     * Entries are written in map iteration order, so a LinkedHashMap fixes the zip's order. The
     * zip is closed before toByteArray so its central directory is complete.
     */
    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The files of the package's dm zip. */
    public static Map<String, byte[]> dmEntries(Path pkg) throws IOException {
        // The package nests its dm zip at dm/cld1-app1-dm.zip, so only packages of cld1 and app1
        // work; a missing entry passes null to entries, which then fails.
        return entries(entries(Files.readAllBytes(pkg)).get("dm/cld1-app1-dm.zip"));
    }
}
