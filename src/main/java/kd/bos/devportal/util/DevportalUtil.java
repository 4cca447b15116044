package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadataBinder;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class DevportalUtil {

    /** The version of the app with this number, "1.0" while it has none. */
    public static String getAppVerion(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "version",
                new QFilter("number", "=", appNumber).toArray());
        return app == null || StringUtils.isBlank(app.getString("version")) ? "1.0" : app.getString("version");
    }

    /** The app and the apps on its inherit path (ids separated by commas). */
    public static List<String> getAllAppIds(String inheritPath, String appId) {
        List<String> appIds = new ArrayList<>();
        appIds.add(appId);
        if (StringUtils.isNotBlank(inheritPath)) {
            for (String inheritAppId : inheritPath.split(",")) {
                if (StringUtils.isNotBlank(inheritAppId) && !appIds.contains(inheritAppId.trim())) {
                    appIds.add(inheritAppId.trim());
                }
            }
        }
        return appIds;
    }

    /** The path, refused when it climbs out of its folder with "..". */
    public static String checkFilePath(String path) {
        if (Arrays.asList(path.replace('\\', '/').split("/")).contains("..")) {
            throw new IllegalArgumentException("illegal file path: " + path);
        }
        return path;
    }

    /** The cloud's record as path/metadata/<number>.cld. */
    public static void expCloudMetadata(String cloudId, String path, String mode) {
        DynamicObject cloud = BusinessDataServiceHelper.loadSingle(cloudId, "bos_devportal_bizcloud");
        writeMeta(path, cloud.getString("number") + ".cld", JSON.toJSONString(cloud.values()));
    }

    /** The app's metadata as path/metadata/<number>.app. */
    public static void expAppMetadata(String appId, String path, String mode) {
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        writeMeta(path, app.getNumber().toLowerCase() + ".app", new DcxmlSerializer(new DeployMetadataBinder()).serializeToString(app, null));
    }

    /** The form's metadata as path/metadata/<number>.dym. */
    public static void expFormMetadata(String formId, String path, String mode) {
        AbstractMetadata form = MetadataDao.readMeta(formId, MetaCategory.Form);
        String number = BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta").getString("number");
        writeMeta(path, number + ".dym", new DcxmlSerializer(new DeployMetadataBinder()).serializeToString(form, null));
    }

    /** The script's record as path/metadata/<number>.ks. */
    public static void expScriptMeta(String scriptId, String path) {
        DynamicObject script = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
        writeMeta(path, script.getString("txt_scriptnumber") + ".ks", JSON.toJSONString(script.values()));
    }

    private static void writeMeta(String path, String fileName, String content) {
        try {
            Path file = Paths.get(checkFilePath(path), "metadata", fileName);
            Files.createDirectories(file.getParent());
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds every file below dir (or dir itself when a file) to the list and returns it. */
    public static List<String> recursiveFiles(String dir, List<String> files) {
        File file = new File(dir);
        File[] children = file.listFiles();
        if (children == null) {
            if (file.isFile()) {
                files.add(file.getPath());
            }
            return files;
        }
        for (File child : children) {
            recursiveFiles(child.getPath(), files);
        }
        return files;
    }

    /** Zips each path (a folder with all below it) into out, under base ("" for the top). */
    public static void zipFile(JSONArray srcPaths, ZipOutputStream out, String base) throws IOException {
        for (Object srcPath : srcPaths) {
            File file = new File(srcPath.toString());
            zip(out, file, base.isEmpty() ? file.getName() : base + "/" + file.getName());
        }
    }

    private static void zip(ZipOutputStream out, File file, String name) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            for (File child : children) {
                zip(out, child, name + "/" + child.getName());
            }
        } else if (file.isFile()) {
            out.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
    }

    /**
     * zipPath/<pkgName>.zip: the app packages dm/<name>.zip of zipNames and every other file and folder of zipPath
     * outside dm.
     */
    public static void zipFiles(List<String> zipNames, String zipPath, String pkgName) {
        File root = new File(zipPath);
        Path target = Paths.get(checkFilePath(zipPath), pkgName + ".zip");
        try (OutputStream fileOut = Files.newOutputStream(target); ZipOutputStream out = new ZipOutputStream(fileOut)) {
            for (String zipName : zipNames) {
                zip(out, new File(new File(root, "dm"), zipName + ".zip"), "dm/" + zipName + ".zip");
            }
            File[] children = root.listFiles();
            for (File child : children == null ? new File[0] : children) {
                if (!"dm".equals(child.getName()) && !child.toPath().equals(target)) {
                    zip(out, child, child.getName());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
