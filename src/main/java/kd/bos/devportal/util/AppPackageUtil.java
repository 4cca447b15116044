/*
 * Builds and reads the parts of an app deployment package: configuration-tree nodes for the deploy
 * wizard, INSERT scripts and copied uploads under an export folder, and the XML descriptors tying
 * them together (kdpkgs.xml, datamodel.xml, one XML a function app, an install-order file). On the
 * deploy side getAppXmlPathByDataModelXml finds each function app's XML from datamodel.xml,
 * paraseAppXml lists its SQL files, and deploySqlFile splits each file into statements for the
 * platform's deploy service. File output goes through copy, write and writeXml, which create
 * missing folders and overwrite existing files.
 */
package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.DBVersion;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.DeployService;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.ExceptionUtils;

public class AppPackageUtil {

    /** The product version a package starts from: the platform's version, in three parts (a missing third is 001). */
    public static String getDevPorductVersion() {
        String[] parts = DBVersion.getVer().split("\\.");
        return parts[0] + "." + parts[1] + "." + (parts.length > 2 ? parts[2] : "001");
    }

    /** The kinds of first-level node under an app in the deploy tree: id "<kind>#firmenu", name and number. */
    public static JSONArray getFirNodes() {
        // Five kinds in a fixed order; the names are loaded as localized resource strings while
        // ids and numbers stay fixed.
        JSONArray nodes = new JSONArray();
        nodes.add(firNode("cloudmeta#firmenu", ResManager.loadKDString("业务云", "AppPackageUtil_0", "bos-devportal-plugin"), "cloudnum"));
        nodes.add(firNode("appmeta#firmenu", ResManager.loadKDString("应用", "AppPackageUtil_1", "bos-devportal-plugin"), "appnum"));
        nodes.add(firNode("pagemeta#firmenu", ResManager.loadKDString("页面", "AppPackageUtil_2", "bos-devportal-plugin"), "pagenum"));
        nodes.add(firNode("scriptmeta#firmenu", ResManager.loadKDString("脚本", "AppPackageUtil_3", "bos-devportal-plugin"), "scriptnum"));
        nodes.add(firNode("schemameta#firmenu", ResManager.loadKDString("自定义控件方案", "AppPackageUtil_4", "bos-devportal-plugin"), "schemanum"));
        return nodes;
    }

    private static JSONObject firNode(String id, String name, String number) {
        // new JSONObject(true) keeps insertion order, so each node serializes as id, name, number.
        JSONObject node = new JSONObject(true);
        node.put("id", id);
        node.put("name", name);
        node.put("number", number);
        return node;
    }

    /** Adds the node to its kind's list and the app the key names (its '#' part idx) to the chosen apps. */
    public static void pushSourceToCollection(List<Map<String, Object>> collection, Map<String, Object> node, String key,
            List<String> appIds, byte idx) {
        // The node is added every time, even when the same node was pushed before; only the app id
        // is kept unique.
        collection.add(node);
        // For example key "page#x#app1" with idx 2 gives "app1". An idx outside the parts throws
        // ArrayIndexOutOfBoundsException.
        String appId = key.split("#")[idx];
        if (!appIds.contains(appId)) {
            appIds.add(appId);
        }
    }

    /** The ids of all the node's descendants. */
    public static void getTreeNodeChildren(TreeNode treeNode, List<String> ids) {
        // Depth first: each child's id comes before its own descendants'. The node's own id is not
        // added, and a node with null children adds nothing.
        if (treeNode.getChildren() != null) {
            for (TreeNode child : treeNode.getChildren()) {
                ids.add(child.getId());
                getTreeNodeChildren(child, ids);
            }
        }
    }

    /** A node of the configuration tree: its id is the parent's id, '#' and the own id. */
    public static TreeNode geneConfNode(String parentId, String id, String text) {
        // For example parent "conf#app1" and id "bos_billtype" give "conf#app1#bos_billtype", so
        // ids stay distinct across apps and kinds as long as the own ids are.
        return new TreeNode(parentId, parentId + "#" + id, text);
    }

    /** One node a data row under the parent, by the row's id and name. */
    public static void createDataNode(DynamicObjectCollection dataColl, TreeNode parentNode) {
        for (DynamicObject data : dataColl) {
            // Each row needs an id and a localized name; the node text is the name in the current
            // locale.
            parentNode.addChild(geneConfNode(parentNode.getId(), data.getString("id"), data.getLocaleString("name").getLocaleValue()));
        }
    }

    /**
     * Writes an INSERT a chosen row of the entity to exportPath/expFileName, into the entity's table and its properties'
     * columns: "success", "sqlfilename", "message".
     */
    public static Map<String, Object> expPreInsDataSql(String entityNum, List<String> dataIdList, String expFileName, String exportPath) {
        Map<String, Object> result = new HashMap<>();
        try {
            // The table is the entity type's alias and each column its property's alias;
            // collection properties (entries) are skipped, so only the header table's columns go
            // out.
            MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNum);
            String table = type.getAlias();
            StringBuilder sql = new StringBuilder();
            // One INSERT a loaded row, in the order the query returns them. Ids that are not found
            // produce nothing, and with no rows at all the file is still written, empty.
            for (DynamicObject row : ORM.create().query(entityNum, new QFilter("id", "in", dataIdList).toArray())) {
                List<String> columns = new ArrayList<>();
                List<String> values = new ArrayList<>();
                for (IDataEntityProperty property : type.getProperties()) {
                    if (!(property instanceof ICollectionProperty)) {
                        columns.add(property.getAlias());
                        values.add(literal(property.getValue(row)));
                    }
                }
                sql.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", columns)).append(") VALUES (")
                        .append(String.join(", ", values)).append(");").append(System.lineSeparator());
            }
            // Any failure, of the query or of the write, is caught and reported as success false
            // with the stack trace as message. "sqlfilename" holds only the file name, not its
            // folder.
            write(Paths.get(DevportalUtil.checkFilePath(exportPath), expFileName), sql.toString());
            result.put("success", true);
            result.put("sqlfilename", expFileName);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    private static String literal(Object value) {
        // A referenced object becomes its primary key and a localized text its value in the
        // current locale, before the type checks below.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof LocaleString) {
            value = ((LocaleString) value).getLocaleValue();
        }
        // Null becomes NULL, numbers go out unquoted, booleans as '1' or '0'. Anything else, dates
        // included, is its toString text in quotes with inner quotes doubled: it's becomes
        // 'it''s'.
        if (value == null) {
            return "NULL";
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "'1'" : "'0'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /** Writes the portal schemes' INSERT script to exportPath/preinsdata and names it in sqlNames; no XML is written. */
    public static boolean exportPageScheme(List<Long> schemeIds, String exportPath, List<String> sqlNames) {
        List<String> ids = new ArrayList<>();
        schemeIds.forEach(id -> ids.add(String.valueOf(id)));
        // The file is named portal_scheme_<current milliseconds>.sql and goes to the preinsdata
        // folder under the export path.
        String fileName = String.format("portal_scheme_%s.sql", System.currentTimeMillis());
        Map<String, Object> result = expPreInsDataSql("portal_scheme", ids, fileName, exportPath + File.separator + "preinsdata");
        // A failed export becomes an IllegalStateException carrying the message, so the file name
        // reaches sqlNames only on success.
        if (!Boolean.parseBoolean(result.get("success").toString())) {
            throw new IllegalStateException(String.valueOf(result.get("message")));
        }
        sqlNames.add(fileName);
        return false;
    }

    /**
     * The function app's XML, mainPath/<name>/<name>.xml: one SqlFile a script, its text the path below that folder
     * (<type>/<file>).
     */
    public static void createAppXML(String funcAppFileName, List<Map<String, String>> sqlList, String mainPath, boolean hasXml) {
        Element app = DocumentHelper.createElement("App");
        app.addAttribute("name", funcAppFileName);
        // hasxml is written as the text "true" or "false".
        app.addAttribute("hasxml", String.valueOf(hasXml));
        for (Map<String, String> sql : sqlList) {
            // Each map needs dbtype, dbroute, sqlfiletype and sqlfilename. For example sqlfiletype
            // "preinsdata" and sqlfilename "a.sql" give the text preinsdata/a.sql, which
            // paraseAppXml reads back as sqlfilepath.
            app.addElement("SqlFile").addAttribute("Type", sql.get("dbtype")).addAttribute("dbkey", sql.get("dbroute"))
                    .setText(sql.get("sqlfiletype") + "/" + sql.get("sqlfilename"));
        }
        // The XML goes into a folder named after the function app: mainPath/fa/fa.xml for function
        // app fa.
        writeXml(app, Paths.get(mainPath, funcAppFileName, funcAppFileName + ".xml"));
    }

    /**
     * datamodelPath/datamodel.xml: the cloud's number (attribute name), the app's version (ver) and under app one
     * element a function app, its name, its package name and its path below datamodel/ver: its XML is
     * datamodel/ver/path/name.xml.
     */
    public static void createDataModelXML(String appId, Set<String> funcAppFileNames, String datamodelPath) {
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        // App and cloud numbers are lower-cased; they form the package name <cloud>-<app>-dm, so
        // cloud "FI" and app "GL" give fi-gl-dm. The version comes from DevportalUtil by the
        // lower-cased app number.
        String appNum = appMeta.getNumber().toLowerCase();
        String version = DevportalUtil.getAppVerion(appNum);
        String cloudNum = BizCloudServiceHelp.getBizCloudByAppID(appId).getString("number").toLowerCase();
        Element dataModel = DocumentHelper.createElement("DataModel");
        dataModel.addAttribute("name", cloudNum);
        dataModel.addElement("ver").setText(version);
        Element apps = dataModel.addElement("app");
        // App elements follow the set's iteration order.
        for (String funcApp : funcAppFileNames) {
            // path is main/<function app>, so with version 1.0 getAppXmlPathByDataModelXml looks
            // for datamodel/1.0/main/fa/fa.xml, the file createAppXML writes when its mainPath is
            // datamodel/1.0/main in the same zip.
            apps.addElement("App").addAttribute("name", funcApp).addAttribute("pkname", cloudNum + "-" + appNum + "-dm")
                    .addAttribute("path", "main/" + funcApp);
        }
        writeXml(dataModel, Paths.get(datamodelPath, "datamodel.xml"));
    }

    /**
     * zipPath/kdpkgs.xml: the patch package (its product name where the form shows one, else the package name), its
     * version and description, and each packed file with its digests.
     */
    public static void createKdpkgsXML(String appId, String pkVersion, String pkgDesc, List<String> appZipNames, Set<String> jarAppNums,
            String zipPath, Map<String, Map<String, String>> md5Map, Map<String, Map<String, String>> shaMap, IFormView view) {
        // A null product name falls back to the package name; either one is written through
        // String.valueOf.
        Object productName = view.getModel().getValue("productname");
        createKdpkgsXML(String.valueOf(productName != null ? productName : view.getModel().getValue("packagename")), appId, pkVersion,
                pkgDesc, appZipNames, jarAppNums, zipPath, md5Map, shaMap);
    }

    /** zipPath/kdpkgs.xml of a package made outside the wizard, which names no package. */
    public static void createKdpkgsXML(String appId, String pkVersion, String pkgDesc, List<String> appZipNames, Set<String> jarAppNums,
            String zipPath, Map<String, Map<String, String>> md5Map, Map<String, Map<String, String>> shaMap) {
        createKdpkgsXML(null, appId, pkVersion, pkgDesc, appZipNames, jarAppNums, zipPath, md5Map, shaMap);
    }

    private static void createKdpkgsXML(String name, String appId, String pkVersion, String pkgDesc, List<String> appZipNames,
            Set<String> jarAppNums, String zipPath, Map<String, Map<String, String>> md5Map, Map<String, Map<String, String>> shaMap) {
        // Package-wide attributes come first, then the ones only this form carries: appid, the dm
        // zip names joined by commas, and jarapps only when a set is given.
        Element pkgs = kdpkgs(name, pkVersion, pkgDesc, md5Map, shaMap);
        pkgs.addAttribute("appid", appId);
        pkgs.addAttribute("dm", String.join(",", appZipNames));
        if (jarAppNums != null) {
            pkgs.addAttribute("jarapps", String.join(",", jarAppNums));
        }
        writeXml(pkgs, Paths.get(zipPath, "kdpkgs.xml"));
    }

    private static Element kdpkgs(String name, String version, String desc, Map<String, Map<String, String>> md5Map,
            Map<String, Map<String, String>> shaMap) {
        Element pkgs = DocumentHelper.createElement("kdpkgs");
        pkgs.addAttribute("name", name);
        pkgs.addAttribute("version", version);
        pkgs.addAttribute("desc", desc);
        // One file element a file in shaMap, under its group's type. md5Map is only looked up by
        // the same type and name, so a file that is only in md5Map is not listed.
        for (Map.Entry<String, Map<String, String>> group : shaMap.entrySet()) {
            Map<String, String> md5s = md5Map.getOrDefault(group.getKey(), new HashMap<>());
            for (Map.Entry<String, String> file : group.getValue().entrySet()) {
                pkgs.addElement("file").addAttribute("type", group.getKey()).addAttribute("name", file.getKey())
                        .addAttribute("md5", md5s.get(file.getKey())).addAttribute("sha256", file.getValue());
            }
        }
        return pkgs;
    }

    /** xmlPath: the apps' install order, /AppDataModel/AppSeq/@id. */
    public static void createAppInfo(String zipPath, List<String> appNumbers, String xmlPath) {
        Element dataModel = DocumentHelper.createElement("AppDataModel");
        // AppSeq elements follow the list's order; a number listed twice is written twice.
        appNumbers.forEach(appNumber -> dataModel.addElement("AppSeq").addAttribute("id", appNumber));
        writeXml(dataModel, Paths.get(xmlPath));
    }

    /** Copies an uploaded temp file to dir/fileName. */
    public static void expSql(String url, String dir, String fileName) {
        // url is a key of the platform's temporary-file cache, not a file path; copy reads the
        // file from there.
        copy(url, Paths.get(DevportalUtil.checkFilePath(dir), fileName));
    }

    /** Copies an uploaded temp file to root/relDir/name. */
    public static void exportJarOrStaticSource(String root, String name, String url, String relDir) {
        // relDir may hold several folder levels; missing ones are created by copy.
        copy(url, Paths.get(DevportalUtil.checkFilePath(root), relDir, name));
    }

    /** The uploaded SQL of the app, dbschema and preinsdata apart, as {urlname, url}. */
    @Deprecated
    public static void putSqlIntoApp(int rows, String appId, JSONArray dbschemaMsg, JSONArray preinsdataMsg, IDataModel model) {
        // Only rows 0 to rows-1 of the SQL entry whose sqlappid matches the app are taken;
        // sqlfiletype "dbschema" goes to dbschemaMsg, any other type to preinsdataMsg.
        for (int i = 0; i < rows; i++) {
            if (appId.equals(String.valueOf(model.getValue("sqlappid", i)))) {
                JSONObject url = new JSONObject();
                url.put("urlname", model.getValue("sqlname", i));
                url.put("url", model.getValue("urlpath", i));
                ("dbschema".equals(model.getValue("sqlfiletype", i)) ? dbschemaMsg : preinsdataMsg).add(url);
            }
        }
    }

    @Deprecated
    public static void exportSchOrPreSource(String appPath, String urlName, String url, String type) {
        // The file is copied to appPath/type/urlName.
        expSql(url, appPath + File.separator + type, urlName);
    }

    @Deprecated
    public static void createDataModelXML(String appId, String appNum, String cloudNum, String version, String zipPath) {
        Element dataModel = DocumentHelper.createElement("DataModel");
        // Unlike the current datamodel.xml, version and path sit on the app element and the path
        // already ends in the app's XML file name, for example 1.0/main/gl/gl.xml.
        dataModel.addElement("app").addAttribute("name", appNum).addAttribute("pkname", cloudNum + "-" + appNum + "-dm")
                .addAttribute("version", version).addAttribute("path", version + "/main/" + appNum + "/" + appNum + ".xml");
        writeXml(dataModel, Paths.get(zipPath, "datamodel", "datamodel.xml"));
    }

    @Deprecated
    public static void createAppXML(String appId, String appNum, String appPath, JSONArray dbschemaMsg, JSONArray preinsdataMsg,
            List<String> sqlNames, boolean hasXml) {
        // Uploaded dbschema files come first, then uploaded preinsdata files, then the generated
        // scripts of sqlNames as preinsdata; each entry is marked KSQL.
        List<Map<String, String>> sqlList = new ArrayList<>();
        dbschemaMsg.forEach(url -> sqlList.add(sqlInfo(((JSONObject) url).getString("urlname"), "dbschema")));
        preinsdataMsg.forEach(url -> sqlList.add(sqlInfo(((JSONObject) url).getString("urlname"), "preinsdata")));
        sqlNames.forEach(name -> sqlList.add(sqlInfo(name, "preinsdata")));
        // The XML is written beside appPath: <parent of appPath>/appNum/appNum.xml.
        createAppXML(appNum, sqlList, new File(appPath).getParent(), hasXml);
    }

    private static Map<String, String> sqlInfo(String name, String type) {
        Map<String, String> sql = new HashMap<>();
        sql.put("sqlfilename", name);
        sql.put("sqlfiletype", type);
        sql.put("dbtype", "KSQL");
        return sql;
    }

    /** The uploaded jars and static files as {urlname, url, sourceappid}. */
    @Deprecated
    public static void getJarAndStaticResource(JSONArray jarMsg, JSONArray staticSourceMsg, IDataModel model) {
        // A row whose sourcetype is "jar" goes to jarMsg, any other to staticSourceMsg.
        for (DynamicObject row : model.getEntryEntity("sourceentryentity")) {
            JSONObject url = new JSONObject();
            url.put("urlname", row.getString("sourcename"));
            url.put("url", row.getString("sourceurl"));
            url.put("sourceappid", row.getString("sourceappid"));
            ("jar".equals(row.getString("sourcetype")) ? jarMsg : staticSourceMsg).add(url);
        }
    }

    /** Copies a custom control's resource file into its schema folder. */
    @Deprecated
    public static void exportCustomResource(String sourceUrl, String schemaPath, String zipPath, String schemaId) {
        // The file keeps the text after the URL's last '/' as its name, while the whole URL is
        // still the cache key.
        String name = sourceUrl.substring(sourceUrl.lastIndexOf('/') + 1);
        copy(sourceUrl, Paths.get(DevportalUtil.checkFilePath(schemaPath), name));
    }

    @Deprecated
    public static void createKdpkgsXML(List<String> appZipNames, Map<String, Map<String, String>> md5Vals, Map<String, Map<String, String>> shaVals,
            String zipPath, List<String> customStaticList, IFormView view, IPageCache pageCache, IDataModel model,
            Control descriptionControl, Control nameControl) {
        // The package name and description come from the fields of the given controls and the
        // version from pkversion, each through String.valueOf.
        Element pkgs = kdpkgs(String.valueOf(model.getValue(nameControl.getKey())), String.valueOf(model.getValue("pkversion")),
                String.valueOf(model.getValue(descriptionControl.getKey())), md5Vals, shaVals);
        pkgs.addAttribute("dm", String.join(",", appZipNames));
        pkgs.addAttribute("customstatic", String.join(",", customStaticList));
        writeXml(pkgs, Paths.get(zipPath, "kdpkgs.xml"));
    }

    private static void copy(String url, Path target) {
        // The cache stream is closed by try-with-resources; an existing target is replaced, and an
        // IOException surfaces as UncheckedIOException.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Path target, String text) throws IOException {
        Files.createDirectories(target.getParent());
        // The text is written as UTF-8, replacing any existing file.
        Files.write(target, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeXml(Element root, Path target) {
        Document document = DocumentHelper.createDocument(root);
        try {
            Files.createDirectories(target.getParent());
            try (OutputStream out = Files.newOutputStream(target)) {
                // Pretty-printed output; the writer is flushed before the stream closes, so the
                // whole document lands in the file.
                XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
                writer.write(document);
                writer.flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The current entry of the zip as UTF-8 text. */
    public static String readFileContent(ZipInputStream zipInputStream) throws IOException {
        return new String(readFileContentToByteArr(zipInputStream), StandardCharsets.UTF_8);
    }

    /** The bytes of the zip's current entry. */
    public static byte[] readFileContentToByteArr(ZipInputStream zipInputStream) throws IOException {
        // Reads only to the end of the current entry, since ZipInputStream reports end of stream
        // at each entry's end; the caller moves on with getNextEntry.
        return zipInputStream.readAllBytes();
    }

    /**
     * The function apps a datamodel.xml (see createDataModelXML) names: each one's XML in its dm zip
     * (appxmlpath, datamodel/ver/path/name.xml), the version, the app's name and its package's name.
     */
    public static List<Map<String, String>> getAppXmlPathByDataModelXml(String dataModelXml) {
        Element dataModel = parseXml(dataModelXml);
        String version = dataModel.elementText("ver");
        List<Map<String, String>> apps = new ArrayList<>();
        Element appGroup = dataModel.element("app");
        // A missing app element gives an empty list, and every child of app counts whatever its
        // element name.
        for (Element app : appGroup == null ? new ArrayList<Element>() : appGroup.elements()) {
            Map<String, String> info = new HashMap<>();
            // For example version 1.0, path main/fa and name fa give datamodel/1.0/main/fa/fa.xml.
            info.put("appxmlpath", String.format("datamodel/%1$s/%2$s/%3$s.xml", version, app.attributeValue("path"), app.attributeValue("name")));
            info.put("version", version);
            info.put("appname", app.attributeValue("name"));
            info.put("pkname", app.attributeValue("pkname"));
            apps.add(info);
        }
        return apps;
    }

    /**
     * The SQL files a function app's XML (see createAppXML) lists: each one's path below the XML's folder
     * (sqlfilepath, <type>/<file>), its SQL type, separator (";" when none), route, error level ("" when none) and
     * plug-in.
     */
    public static List<Map<String, String>> paraseAppXml(String appXml) {
        List<Map<String, String>> sqlFiles = new ArrayList<>();
        // Every child of the root is read as a SQL file whatever its element name; the path text
        // is trimmed.
        for (Element sqlFile : parseXml(appXml).elements()) {
            Map<String, String> info = new HashMap<>();
            info.put("sqlfilepath", sqlFile.getTextTrim());
            info.put("type", sqlFile.attributeValue("Type"));
            // Separator defaults to ";" and ErrorLevel to "", while a missing dbkey or Plugin
            // stays null.
            info.put("separator", sqlFile.attributeValue("Separator") == null ? ";" : sqlFile.attributeValue("Separator"));
            info.put("dbkey", sqlFile.attributeValue("dbkey"));
            info.put("errorlevel", sqlFile.attributeValue("ErrorLevel") == null ? "" : sqlFile.attributeValue("ErrorLevel"));
            info.put("plugin", sqlFile.attributeValue("Plugin"));
            sqlFiles.add(info);
        }
        return sqlFiles;
    }

    /**
     * Runs a SQL file of a package through the platform's deploy service, statement by statement (cut at the
     * separator; comments left out): its answer has "success", "errorinfo" and "checkinfo".
     */
    public static Map<String, Object> deploySqlFile(String content, String fileName, String type, String separator, String dbKey,
            String errorLevel, String plugin, String pkname, String appNum, String version) {
        // The keys are the deploy service's parameter names: el is the error level, ksqlname the
        // file name, appname the app number.
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("dbkey", dbKey);
        params.put("el", errorLevel);
        params.put("ksqlname", fileName);
        params.put("version", version);
        params.put("appname", appNum);
        params.put("pkname", pkname);
        // A blank plug-in name is left out of the parameters rather than passed empty.
        if (plugin != null && !plugin.trim().isEmpty()) {
            params.put("plugin", plugin);
        }
        return ServiceFactory.getService(DeployService.class).deploySql(params, splitSql(content, separator));
    }

    private static List<String> splitSql(String content, String separator) {
        List<String> statements = new ArrayList<>();
        StringBuilder statement = new StringBuilder();
        boolean inComment = false;
        // A byte order mark is removed, then the text is split at LF or CRLF line ends.
        for (String line : content.replace("\uFEFF", "").split("\\r?\\n")) {
            String text = line.trim();
            if (inComment || text.startsWith("/*")) {
                inComment = !text.endsWith("*/");
                continue;
            }
            // Blank lines and lines starting with -- are dropped.
            if (text.isEmpty() || text.startsWith("--")) {
                continue;
            }
            // Kept lines go in untrimmed, padded with spaces. With separator GO the line ending in
            // GO is left out, so the batch holds no GO, while other separators such as ";" stay in
            // the statement.
            if (!("GO".equals(separator) && text.endsWith(separator))) {
                statement.append(' ').append(line).append(' ');
            }
            // A line ending with the separator closes the statement: with ";" the lines "INSERT
            // INTO t" and "VALUES (1);" give one statement. Text after the last separator is never
            // added.
            if (text.endsWith(separator)) {
                statements.add(statement.toString());
                statement = new StringBuilder();
            }
        }
        return statements;
    }

    private static Element parseXml(String xml) {
        try {
            return DocumentHelper.parseText(xml).getRootElement();
        } catch (DocumentException e) {
            // Malformed XML surfaces as a KDBizException carrying the parser's message.
            throw new KDBizException(e.getMessage());
        }
    }
}
