package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class DevportalUtil {
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    /**
     * The tip shown when the current developer may not work on a resource.
     */
    public static String getNoPermissionTip() {
        return ResManager.loadKDString("当前开发商无权操作该资源。", "DevportalUtil_0", BOS_DEVPORTAL_PLUGIN);
    }

    /**
     * Opens the page designer on the page, in a new tab; fromListFormId names the list it was opened from.
     */
    public static void gotoPageDesinger(IFormView view, String formId, String fromListFormId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_pagedesigner");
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
        data.put("type", kind);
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
        List<QFilter> list = new ArrayList<>(Arrays.asList(filters));
        list.add(new QFilter("id", "in", DevportalVerify.getAppByUser(RequestContext.get().getCurrUserId())));
        return list.toArray(new QFilter[0]);
    }

    /**
     * Whether what the current user sees is limited to the apps they hold a permission on: so when a governance
     * mode is set and the user does not administer permissions.
     */
    public static boolean isVerifyPermission() {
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
        QFilter[] filters = getPermissionListFilter(new QFilter[] {new QFilter("bizcloud", "=", bizCloudId)});
        for (DynamicObject app : BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP, "id,number,name,bizcloud,image", filters, "name asc")) {
            JSONObject item = new JSONObject();
            item.put("id", app.getString("id"));
            item.put("number", app.getString("number"));
            item.put("name", app.getString("name"));
            item.put("bizcloudid", bizCloudId);
            item.put("image", app.getString("image"));
            apps.add(item);
        }
        return apps;
    }
}
