package kd.bos.devportal.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadataBinder;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import java.util.HashMap;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class DevportalUtil {

    /**
     * The tip shown when the current developer may not work on a resource.
     */
    public static String getNoPermissionTip() {
        return ResManager.loadKDString("当前开发商没有该资源的开发权限。", "DevportalUtil_0", BOS_DEVPORTAL_PLUGIN);
    }

	/** Exports a script: its source becomes the file "<number>.ts", which the view opens for download. */
	public static void exportScriptCallBack(String scriptId, IFormView view) {
		DynamicObject script = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
		if (script == null) {
			view.showTipNotification(ResManager.loadKDString("脚本不存在。", "DevportalUtil_1", "bos-devportal-plugin"));
			return;
		}
		String source = script.getString("txt_scriptcontext_tag");
		// A null script body yields an empty file; the text is encoded as UTF-8.
		byte[] bytes = (source == null ? "" : source).getBytes(StandardCharsets.UTF_8);
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
				.saveAsUrl(script.getString("txt_scriptnumber") + ".ts", new ByteArrayInputStream(bytes), 5000);
		view.openUrl(url);
	}

	/** The app's name, or "" when there is no such app. */
	public static String getBizAppNameById(String bizAppId) {
		// A blank id skips the lookup and yields "".
		AppMetadata app = StringUtils.isBlank(bizAppId) ? null : AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		return app == null || app.getName() == null ? "" : app.getName().toString();
	}

	/** The name of the app's function group (business unit), or "" when the app has none of that id. */
	public static String getBizUnitNameById(String bizAppId, String bizUnitId) {
		AppMetadata app = StringUtils.isBlank(bizAppId) ? null : AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		// A null unit id, or an app with no group of that id, falls through to "".
		if (app != null && bizUnitId != null) {
			for (AppFunctionPacketElement unit : app.getAppFunctionPackets()) {
				if (bizUnitId.equals(unit.getId())) {
					return unit.getName() == null ? "" : unit.getName().toString();
				}
			}
		}
		return "";
	}

	/**
	 * The class path of a TS script of this number in this app and function group, as the script editor builds it:
	 * "@<product module>/<cloud number>/<app number>/<number>.ts", the app and script numbers in lower case, the cloud
	 * number as stored. The function group does not enter the path.
	 */
	public static String getClassNameByBizUnitId(String bizAppId, String bizUnitId, String number) {
		AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String cloudNumber = BusinessDataServiceHelper.loadSingleFromCache(app.getBizCloudID(), "bos_devportal_bizcloud", "number")
				.getString("number");
		// A system property can replace the product module; "cosmic" applies only when it is
		// unset.
		String productPrefix = System.getProperty("kingscript.product.module", "cosmic");
		// Only the app and script numbers are lower-cased; the prefix and cloud number keep their
		// case. For example, prefix "cosmic", cloud "Fi", app "Demo" and number "MyScript" give
		// "@cosmic/Fi/demo/myscript.ts".
		return "@" + productPrefix + "/" + cloudNumber + "/" + (app.getNumber() + "/" + number).toLowerCase() + ".ts";
	}
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    /**
     * Opens the page designer on the page, in a new tab; fromListFormId names the list it was opened from.
     */
    public static void gotoPageDesinger(IFormView view, String formId, String fromListFormId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_pagedesigner");
        // The designer opens as a tab of the current portal.
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        parameter.setCustomParam("formid", formId);
        parameter.setCustomParam("fromlist", fromListFormId);
        view.showForm(parameter);
    }

    /**
     * Has the portal's client show the resource (kind "page" or "script") where it sits: its cloud, app and function
     * group. The cloud is taken from the app when the arguments lack it.
     */
    public static void locateResourcePos(JSONObject arg, IFormView view, String kind) {
        JSONObject data = new JSONObject(arg);
        // Tells the client which kind of resource to locate, "page" or "script".
        data.put("type", kind);
        // The cloud is looked up only when the arguments lack it; a missing app leaves it null.
        if (StringUtils.isBlank(data.getString("bizcloudid"))) {
            AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(data.getString("bizappid"), false);
            data.put("bizcloudid", app == null ? null : app.getBizCloudID());
        }
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        proxy.addAction("LOCATE_RESOURCEPOS", data);
    }

    /**
     * The app and the apps that extend it.
     */
    public static JSONArray getBizAppIds(String appId) {
        JSONArray ids = new JSONArray();
        ids.add(appId);
        for (DynamicObject app : QueryServiceHelper.query(BOS_DEVPORTAL_BIZAPP, "id",
                new QFilter[] {new QFilter("parentid", "=", appId)})) {
            // Only apps whose parentid is appId are added; apps extending those are not.
            ids.add(app.getString("id"));
        }
        return ids;
    }

    /**
     * The filters of an app list, with the apps the current user may see when permissions are verified.
     */
    public static QFilter[] getPermissionListFilter(QFilter[] filters) {
        if (!isVerifyPermission()) {
            return filters;
        }
        // Arrays.asList is fixed-size, so it is copied into an ArrayList before the permission
        // filter is added.
        List<QFilter> list = new ArrayList<>(Arrays.asList(filters));
        // Limits the ids to the apps the current user holds a permission on.
        list.add(new QFilter("id", "in", DevportalVerify.getAppByUser(RequestContext.get().getCurrUserId())));
        return list.toArray(new QFilter[0]);
    }

    /**
     * Whether what the current user sees is limited to the apps they hold a permission on: so when a governance
     * mode is set and the user does not administer permissions.
     */
    public static boolean isVerifyPermission() {
        // Both must hold: a governance mode parameter exists, and the user does not pass
        // PermissionVerify.
        return DevportalVerify.getParameter("dev_governance_mode") != null && !new PermissionVerify().hasPermission();
    }

    /**
     * The cloud's name, or null when there is no such cloud.
     */
    public static String getBizCloudNameById(String bizCloudId) {
        DynamicObject cloud = QueryServiceHelper.queryOne(BOS_DEVPORTAL_BIZCLOUD, "name",
                new QFilter[] {new QFilter("id", "=", bizCloudId)});
        return cloud == null ? null : cloud.getString("name");
    }

    /**
     * The clouds, for the portal's cloud list: id, number and name.
     */
    public static JSONArray getCloudsInfo(IFormView view) {
        JSONArray clouds = new JSONArray();
        // Listed in order of cloud number.
        for (DynamicObject cloud : QueryServiceHelper.query(BOS_DEVPORTAL_BIZCLOUD, "id,number,name", null, "number asc")) {
            JSONObject item = new JSONObject();
            item.put("id", cloud.getString("id"));
            item.put("number", cloud.getString("number"));
            item.put("name", cloud.getString("name"));
            clouds.add(item);
        }
        return clouds;
    }

    /**
     * The cloud's apps the current user may see, for the portal's app list: id, number, name, cloud and image.
     */
    public static JSONArray getAppsInfoByCloudId(String bizCloudId, IFormView view) {
        JSONArray apps = new JSONArray();
        // The cloud filter is combined with the permission filter when permissions are verified.
        QFilter[] filters = getPermissionListFilter(new QFilter[] {new QFilter("bizcloud", "=", bizCloudId)});
        for (DynamicObject app : BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP, "id,number,name,bizcloud,image", filters, "name asc")) {
            JSONObject item = new JSONObject();
            item.put("id", app.getString("id"));
            item.put("number", app.getString("number"));
            item.put("name", app.getString("name"));
            // Echoes the argument rather than the loaded bizcloud value.
            item.put("bizcloudid", bizCloudId);
            item.put("image", app.getString("image"));
            apps.add(item);
        }
        return apps;
    }

    /** The version of the app with this number, "1.0" while it has none. */
    public static String getAppVerion(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "version",
                new QFilter("number", "=", appNumber).toArray());
        // A missing app and a blank version both read as "1.0".
        return app == null || StringUtils.isBlank(app.getString("version")) ? "1.0" : app.getString("version");
    }

    /** The app and the apps on its inherit path (ids separated by commas). */
    public static List<String> getAllAppIds(String inheritPath, String appId) {
        List<String> appIds = new ArrayList<>();
        appIds.add(appId);
        if (StringUtils.isNotBlank(inheritPath)) {
            for (String inheritAppId : inheritPath.split(",")) {
                // Blank entries and duplicates are dropped, comparing trimmed ids, and the app
                // itself stays first. For example, appId "a" with path "a, b,,b" gives [a, b].
                if (StringUtils.isNotBlank(inheritAppId) && !appIds.contains(inheritAppId.trim())) {
                    appIds.add(inheritAppId.trim());
                }
            }
        }
        return appIds;
    }

    /** The path, refused when it climbs out of its folder with "..". */
    public static String checkFilePath(String path) {
        // Backslashes are turned into slashes first, so Windows-style paths are checked too. Only
        // a whole ".." segment is refused: "a\..\b" fails, while "a..b" passes.
        if (Arrays.asList(path.replace('\\', '/').split("/")).contains("..")) {
            throw new IllegalArgumentException("illegal file path: " + path);
        }
        return path;
    }

    /** The cloud's deploy file (<number>.cld) in path/metadata. */
    public static void expCloudMetadata(String cloudId, String path, String mode) {
        writeDeployFiles(MetadataDao.getCloudDeployFile(cloudId), path);
    }

    /** The app's metadata as path/metadata/<number>.app. */
    public static void expAppMetadata(String appId, String path, String mode) {
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        writeMeta(path, app.getNumber().toLowerCase() + ".app", new DcxmlSerializer(new DeployMetadataBinder()).serializeToString(app, null));
    }

    /** The form's deploy files (<number>.dym) in path/metadata. */
    public static void expFormMetadata(String formId, String path, String mode) {
        writeDeployFiles(MetadataDao.getFormDeployFile(formId), path);
    }

    /** The script's deploy file (<number>.ks) in path/metadata. */
    public static void expScriptMeta(String scriptId, String path) {
        writeDeployFiles(MetadataDao.getScriptDeployFile(new String[] {scriptId}), path);
    }

    private static void writeDeployFiles(List<DeployFile> files, String path) {
        for (DeployFile file : files) {
            writeMeta(path, file.getFileName(), file.getFileContent());
        }
    }

    private static void writeMeta(String path, String fileName, String content) {
        try {
            // Only the folder part is checked. The file goes to path/metadata/fileName.
            Path file = Paths.get(checkFilePath(path), "metadata", fileName);
            // Creates path/metadata when it is missing; otherwise the write would fail.
            Files.createDirectories(file.getParent());
            // An existing file of that name is overwritten.
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds every file below dir (or dir itself when a file) to the list and returns it. */
    public static List<String> recursiveFiles(String dir, List<String> files) {
        File file = new File(dir);
        // A null listing means dir is not a listable folder: a file is added, and a missing path
        // adds nothing.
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

    /** Zips each path into out under base ("" for the top): a file by its name, a folder by what is in it. */
    public static void zipFile(JSONArray srcPaths, ZipOutputStream out, String base) throws IOException {
        // An empty base keeps entry names from starting with "/".
        String prefix = base.isEmpty() ? "" : base + "/";
        for (Object srcPath : srcPaths) {
            File file = new File(srcPath.toString());
            File[] children = file.listFiles();
            // A plain path is zipped as one entry under its own name. For a folder, its children
            // go in directly and the folder name does not appear. A path that does not exist adds
            // nothing.
            for (File child : children == null ? new File[] {file} : children) {
                zip(out, child, prefix + child.getName());
            }
        }
    }

    private static void zip(ZipOutputStream out, File file, String name) throws IOException {
        // listFiles is null for anything that is not a readable folder. Empty folders yield no
        // entry, and only regular files are written.
        File[] children = file.listFiles();
        if (children != null) {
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
     * zipPath/<pkgName>.zip: every file and folder of zipPath outside dm, then the app packages dm/<name>.zip of
     * zipNames.
     */
    public static void zipFiles(List<String> zipNames, String zipPath, String pkgName) {
        File root = new File(zipPath);
        Path target = Paths.get(checkFilePath(zipPath), pkgName + ".zip");
        // The resources close in reverse order, so the ZipOutputStream finishes the archive before
        // the file stream closes.
        try (OutputStream fileOut = Files.newOutputStream(target); ZipOutputStream out = new ZipOutputStream(fileOut)) {
            File[] children = root.listFiles();
            for (File child : children == null ? new File[0] : children) {
                // The target archive is written inside zipPath itself, so it is skipped here or it
                // would be zipped into itself; dm is skipped because only the packages named in
                // zipNames go in, below.
                if (!"dm".equals(child.getName()) && !child.toPath().equals(target)) {
                    zip(out, child, child.getName());
                }
            }
            for (String zipName : zipNames) {
                // The packages follow the order of zipNames. A name with no dm/<name>.zip adds
                // nothing and raises no error, because zip() writes only regular files.
                zip(out, new File(new File(root, "dm"), zipName + ".zip"), "dm/" + zipName + ".zip");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether records of this ISV belong to the current developer: the ISV is the current one. */
    public static boolean checkIsvPermission(String isv) {
        return StringUtils.equals(isv, ISVService.getISVInfo().getId());
    }

    /**
     * The number with the ISV's prefix ("isv_number"), added when the number does not carry it yet; a blank number or
     * ISV leaves the number as it is.
     */
    public static String autoIsvNumber(String number, String isv) {
        // The prefix counts as present only with its underscore. For ISV "kd", "kd_bill" stays as
        // it is, "bill" becomes "kd_bill" and "kdbill" becomes "kd_kdbill".
        if (StringUtils.isBlank(number) || StringUtils.isBlank(isv) || number.startsWith(isv + "_")) {
            return number;
        }
        return isv + "_" + number;
    }

    /** Records that the user has had the guide of the scene, so the first-login guide is not offered again. */
    public static void updateFirstLoginFlag(long userId, String scene) {
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("scene", "=", scene)};
        DynamicObject flag = BusinessDataServiceHelper.loadSingle("bos_devp_firstlogin", "id,user,scene,firstlogin", filters);
        // One record per user and scene: the first call creates it, later calls reuse it.
        if (flag == null) {
            flag = BusinessDataServiceHelper.newDynamicObject("bos_devp_firstlogin");
            flag.set("user", userId);
            flag.set("scene", scene);
        }
        // False marks the guide as already shown.
        flag.set("firstlogin", false);
        SaveServiceHelper.save(new DynamicObject[] {flag});
    }

    /**
     * One step of the client's guide: a bubble with picture, title and text, placed at an offset from the element
     * targetKey of the page pageId, with its arrow picture and offsets; the layout values go to the client as given.
     */
    public static Map<String, Object> getGuideItemData(String imageUrl, String title, String content, String type,
            int offsetX, int offsetY, String pageId, String targetKey, int placement, String arrowImageUrl,
            int arrowOffsetX, int arrowOffsetY, int arrowLeft, int mask) {
        // LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("imageUrl", imageUrl);
        item.put("title", title);
        item.put("content", content);
        item.put("type", type);
        item.put("offsetX", offsetX);
        item.put("offsetY", offsetY);
        item.put("pageId", pageId);
        // The client reads the target element under "key".
        item.put("key", targetKey);
        item.put("placement", placement);
        item.put("arrowImageUrl", arrowImageUrl);
        item.put("arrowOffsetX", arrowOffsetX);
        item.put("arrowOffsetY", arrowOffsetY);
        item.put("arrowLeft", arrowLeft);
        item.put("mask", mask);
        return item;
    }

    /** The apps of the cloud, each as {id, number, name}. */
    public static JSONArray getAppsInCloud(String bizCloudId) {
        JSONArray apps = new JSONArray();
        // No permission filter here: every app of the cloud is listed.
        for (DynamicObject app : QueryServiceHelper.query(BOS_DEVPORTAL_BIZAPP, "id,number,name",
                new QFilter[] {new QFilter("bizcloud", "=", bizCloudId)})) {
            JSONObject item = new JSONObject();
            item.put("id", app.getString("id"));
            item.put("number", app.getString("number"));
            item.put("name", app.getString("name"));
            apps.add(item);
        }
        return apps;
    }

    /**
     * Creates a new page in the app and binds it to the unit: its form metadata is built from the params (modelType,
     * id = the page number, name, and parentId = the template form it inherits, none for a blank page) and saved.
     * The app must belong to the current developer; when it does not, the tip is shown and returned under
     * "isvcheckresult". The result names the new page for the caller: bizappid, bizunitid, bizpageid, number, modeltype.
     * openDesigner also opens the page designer on the new page.
     */
    public static Map<String, Object> buildNewPage(Map<String, Object> params, String bizAppId, String bizUnitId,
            IFormView view, boolean openDesigner) {
        Map<String, Object> result = new LinkedHashMap<>();
        // The ISV check runs before anything is built or saved, so a refused call leaves no page.
        if (!checkIsvPermission(AppMetaServiceHelper.getIsvByAppId(bizAppId))) {
            result.put("isvcheckresult", getNoPermissionTip());
            // Here the tip is also shown, not only returned.
            view.showTipNotification(getNoPermissionTip());
            return result;
        }
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        Map<String, Object> content = metaDataUtil.createBlankModel(params);
        String formId = savePage(metaDataUtil, content, bizAppId, bizUnitId);
        result.put("bizappid", bizAppId);
        result.put("bizunitid", bizUnitId);
        result.put("bizpageid", formId);
        // The number is the params' "id", which createBlankModel receives as the page number.
        result.put("number", params.get("id"));
        result.put("modeltype", params.get("modelType"));
        if (openDesigner) {
            gotoPageDesinger(view, formId, null);
        }
        return result;
    }

    /**
     * Creates a new mobile page in the app as a copy of the template form (its model with a new id, number and name;
     * it inherits what the template inherits, not the template) and binds it to the unit. When the app does not belong
     * to the current developer, the tip is returned under "checkresult".
     */
    public static Map<String, Object> copyMobleForm(String templateFormId, String bizAppId, String bizUnitId,
            String number, LocaleString name) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (!checkIsvPermission(AppMetaServiceHelper.getIsvByAppId(bizAppId))) {
            result.put("checkresult", getNoPermissionTip());
            return result;
        }
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateFormId, "bos_formmeta");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("modelType", template.getString("modeltype"));
        params.put("id", number);
        params.put("name", name);
        params.put("bizappid", bizAppId);
        params.put("bizunitid", bizUnitId);
        // The template's own parent becomes the parent of the copy, so the copy inherits the same
        // form the template does.
        params.put("parentId", template.getString("parentid"));
        params.put("devType", template.getString("type"));
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        Map<String, Object> content = metaDataUtil.createBlankModel(params);
        String formId = savePage(metaDataUtil, content, bizAppId, bizUnitId);
        result.put("bizappid", bizAppId);
        result.put("bizunitid", bizUnitId);
        result.put("bizpageid", formId);
        result.put("number", number);
        // The model type is read from the built content, not from the template record.
        result.put("modeltype", content.get("modelType"));
        return result;
    }

    /** Saves the page's design and binds it to the unit; returns its id. A refused save stops with its message. */
    private static String savePage(MetaDataUtil metaDataUtil, Map<String, Object> content, String bizAppId, String bizUnitId) {
        Map<String, Object> saved = metaDataUtil.save(content);
        // Only an explicit false stops the save. A result with no "success" entry is taken as
        // saved.
        if (Boolean.FALSE.equals(saved.get("success"))) {
            throw new KDBizException(String.valueOf(saved.get("message")));
        }
        // The id is read from the content map, not from the save result.
        String formId = (String) content.get("id");
        // The binding is created only after the page saved, so a refused page leaves no binding
        // behind.
        DynamicObject unitRelForm = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
        unitRelForm.set("bizapp", bizAppId);
        unitRelForm.set("bizunit", bizUnitId);
        unitRelForm.set("form", formId);
        SaveServiceHelper.save(new DynamicObject[] {unitRelForm});
        return formId;
    }

    /** The number with the current developer's ISV prefix, as {@link #autoIsvNumber(String, String)} adds it. */
    public static String autoIsvNumber(String number) {
        // Uses the current developer's ISV id as the prefix.
        return autoIsvNumber(number, ISVService.getISVInfo().getId());
    }

    /**
     * Opens the designer of an extension form in a new tab; formNumber is the entity the designer edits it as.
     */
    public static void gotoExtPageDesinger(IFormView view, String fid, String formNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_extdesigner");
        // Unlike the page designer, this opens as a tab of the main window.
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
            // The filter matches both form and unit, so the page's bindings to other units stay.
            DeleteServiceHelper.delete("bos_devportal_unitrelform", binding.toArray());
            // A collected page is only unbound; its entity record is left in place.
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
     * Whether a page can be deployed here: null when every page on its inherit path (form ids separated by commas)
     * exists in this environment, else a text naming the missing ones.
     */
    public static String checkPageIsExist(String inheritPath, String pageNumber) {
        List<String> missing = new ArrayList<>();
        if (StringUtils.isNotBlank(inheritPath)) {
            for (String parentId : inheritPath.split(",")) {
                // Blank entries are skipped, and each id is trimmed before the lookup.
                if (StringUtils.isNotBlank(parentId) && !QueryServiceHelper.exists("bos_formmeta", parentId.trim())) {
                    missing.add(parentId.trim());
                }
            }
        }
        // The first placeholder is the page number; the second lists the missing ids,
        // comma-separated.
        return missing.isEmpty() ? null : String.format(ResManager.loadKDString("页面“%1$s”继承的页面（%2$s）在当前环境不存在",
                "DevportalUtil_8", BOS_DEVPORTAL_PLUGIN), pageNumber, String.join(",", missing));
    }
}
