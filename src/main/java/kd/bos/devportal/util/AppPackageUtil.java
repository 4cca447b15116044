package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class AppPackageUtil {

	/**
	 * Writes mainPath/&lt;name&gt;/&lt;name&gt;.xml, the app file of a data-model package: one Sql element per SQL
	 * file (keys sqlfilename, sqlfiletype, dbtype, dbroute), its path relative to the app file's folder.
	 */
	public static void createAppXML(String funcAppFileName, List<Map<String, String>> sqlScripts, String mainPath, boolean hasXml) {
		Document document = DocumentHelper.createDocument();
		Element app = document.addElement("App").addAttribute("name", funcAppFileName).addAttribute("hasxml", String.valueOf(hasXml));
		for (Map<String, String> sql : sqlScripts) {
			app.addElement("Sql").addAttribute("Type", sql.get("sqlfiletype")).addAttribute("dbkey", sql.get("dbroute"))
					.addAttribute("dbtype", sql.get("dbtype")).setText(sql.get("sqlfiletype") + "/" + sql.get("sqlfilename"));
		}
		writeXml(document, new File(mainPath + File.separator + funcAppFileName, funcAppFileName + ".xml"));
	}

	/**
	 * Writes datamodelPath/datamodel.xml: one app element per app file, with its version and path below datamodel.
	 */
	public static void createDataModelXML(String appId, Set<String> funcAppFileNames, String datamodelPath) {
		Document document = DocumentHelper.createDocument();
		Element dataModel = document.addElement("DataModel").addAttribute("appid", appId);
		for (String name : funcAppFileNames) {
			String version = DevportalUtil.getAppVerion(name);
			dataModel.addElement("app").addAttribute("name", name).addAttribute("pkname", name).addAttribute("version", version)
					.addAttribute("path", version + "/main/" + name + "/" + name + ".xml");
		}
		writeXml(document, new File(datamodelPath, "datamodel.xml"));
	}

	/**
	 * Writes rootPath/kdpkgs.xml, the index of a package: its app, version and description, and each of its zips
	 * by group (dm ...) with its md5 and sha256.
	 */
	public static void createKdpkgsXML(String appId, String version, String desc, List<String> zipNames, Set<String> jarAppNums,
			String rootPath, Map<String, Map<String, String>> md5, Map<String, Map<String, String>> sha) throws IOException {
		Document document = DocumentHelper.createDocument();
		Element pkgs = document.addElement("kdpkgs").addAttribute("appid", appId).addAttribute("version", version)
				.addAttribute("desc", desc);
		for (Map.Entry<String, Map<String, String>> group : md5.entrySet()) {
			for (String zipName : zipNames) {
				String fileName = zipName + ".zip";
				if (group.getValue().containsKey(fileName)) {
					pkgs.addElement("package").addAttribute("type", group.getKey()).addAttribute("name", fileName)
							.addAttribute("md5", group.getValue().get(fileName)).addAttribute("sha256", sha.get(group.getKey()).get(fileName));
				}
			}
		}
		writeXml(document, new File(rootPath, "kdpkgs.xml"));
	}

	private static void writeXml(Document document, File file) {
		try {
			Files.createDirectories(file.getParentFile().toPath());
			try (OutputStream out = Files.newOutputStream(file.toPath())) {
				XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
				writer.write(document);
				writer.flush();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
