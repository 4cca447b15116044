package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class DevportalUtil {

	/**
	 * The number with the current developer's ISV prefix ("isv_number"); a number that has it already, or a developer
	 * without an ISV, keeps the number as it is.
	 */
	public static String autoIsvNumber(String number) {
		String isv = ISVService.getISVInfo().getId();
		if (StringUtils.isBlank(isv) || StringUtils.isBlank(number) || number.startsWith(isv + "_")) {
			return number;
		}
		return isv + "_" + number;
	}

	/**
	 * Opens the designer of an extension form in a new tab; formNumber is the entity the designer edits it as.
	 */
	public static void gotoExtPageDesinger(IFormView view, String fid, String formNumber) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_extdesigner");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setCustomParam("id", fid);
		parameter.setCustomParam("formnumber", formNumber);
		view.showForm(parameter);
	}

	/**
	 * Deletes a page: its binding to the business unit and, unless it is only collected there, its record of the
	 * entity entityNumber. The result holds "success" (Boolean) and, on failure, "message".
	 */
	public static Map<String, Object> deletePage(String formId, String bizUnitId, boolean isCollection, String bizAppId,
			String devType, String pageType, String entityNumber) {
		Map<String, Object> result = new HashMap<>();
		try {
			QFilter binding = new QFilter("form", "=", formId).and(new QFilter("bizunit", "=", bizUnitId));
			DeleteServiceHelper.delete("bos_devportal_unitrelform", binding.toArray());
			if (!isCollection) {
				DeleteServiceHelper.delete(entityNumber, new QFilter("id", "=", formId).toArray());
			}
			result.put("success", true);
		} catch (RuntimeException e) {
			result.put("success", false);
			result.put("message", e.getMessage());
		}
		return result;
	}

	/**
	 * The version of the app with this number ("1.0" while it has none): the folder its data model is exported to.
	 */
	public static String getAppVerion(String appNumber) {
		DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "version",
				new QFilter("number", "=", appNumber).toArray());
		return app == null || StringUtils.isBlank(app.getString("version")) ? "1.0" : app.getString("version");
	}

	/**
	 * Adds the paths of all files under dir (at any depth) to files; returns files.
	 */
	public static List<String> recursiveFiles(String dir, List<String> files) {
		File[] children = new File(dir).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					recursiveFiles(child.getPath(), files);
				} else {
					files.add(child.getPath());
				}
			}
		}
		return files;
	}

	/**
	 * The path, once it is known to stay where it points: a path that climbs out with ".." is refused.
	 */
	public static String checkFilePath(String path) {
		for (Path part : Paths.get(path)) {
			if ("..".equals(part.toString())) {
				throw new IllegalArgumentException("Illegal file path: " + path);
			}
		}
		return path;
	}

	/**
	 * Writes each file or folder of paths into the zip, under base, by its own name (a folder with all it holds).
	 */
	public static void zipFile(JSONArray paths, ZipOutputStream out, String base) throws IOException {
		for (Object path : paths) {
			File file = new File(path.toString());
			zipEntry(file, out, base.isEmpty() ? file.getName() : base + "/" + file.getName());
		}
	}

	private static void zipEntry(File file, ZipOutputStream out, String name) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File child : children == null ? new File[0] : children) {
				zipEntry(child, out, name + "/" + child.getName());
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		Files.copy(file.toPath(), out);
		out.closeEntry();
	}

	/**
	 * Writes rootDir/packageName.zip: the files lying in rootDir (kdpkgs.xml ...) and dm/&lt;name&gt;.zip of each
	 * name in zipNames.
	 */
	public static void zipFiles(List<String> zipNames, String rootDir, String packageName) throws IOException {
		File root = new File(rootDir);
		File packageFile = new File(root, packageName + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(packageFile.toPath()))) {
			File[] children = root.listFiles();
			for (File child : children == null ? new File[0] : children) {
				if (child.isFile() && !child.equals(packageFile)) {
					zipEntry(child, out, child.getName());
				}
			}
			for (String zipName : zipNames) {
				File dmFile = new File(root, "dm" + File.separator + zipName + ".zip");
				if (dmFile.exists()) {
					zipEntry(dmFile, out, "dm/" + dmFile.getName());
				}
			}
		}
	}

	/**
	 * Writes the app's metadata to dir/metadata/&lt;app number&gt;.app.
	 */
	public static void expAppMetadata(String appId, String dir, String mode) {
		AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
		writeMetaFile(dir, app.getNumber() + ".app", SerializationUtils.toJsonString(app));
	}

	/**
	 * Writes the form's design metadata to dir/metadata/&lt;form number&gt;.dym.
	 */
	public static void expFormMetadata(String formId, String dir, String mode) {
		DynamicObject form = BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta");
		AbstractMetadata metadata = MetadataDao.readMeta(formId, MetaCategory.Form);
		if (metadata == null) {
			throw new IllegalStateException("No design metadata of form " + form.getString("number"));
		}
		writeMetaFile(dir, form.getString("number") + ".dym", SerializationUtils.toJsonString(metadata));
	}

	private static void writeMetaFile(String dir, String fileName, String content) {
		try {
			Path file = Paths.get(checkFilePath(dir), "metadata", fileName);
			Files.createDirectories(file.getParent());
			Files.write(file, content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
