package kd.bos.devportal.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DevportalUtil {

    /** The tip shown when the current developer may not change a resource. */
    public static String getNoPermissionTip() {
        return ResManager.loadKDString("当前开发商没有该资源的开发权限。", "DevportalUtil_0", "bos-devportal-plugin");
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
        if (StringUtils.isBlank(number) || StringUtils.isBlank(isv) || number.startsWith(isv + "_")) {
            return number;
        }
        return isv + "_" + number;
    }

    /** Records that the user has had the guide of the scene, so the first-login guide is not offered again. */
    public static void updateFirstLoginFlag(long userId, String scene) {
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("scene", "=", scene)};
        DynamicObject flag = BusinessDataServiceHelper.loadSingle("bos_devp_firstlogin", "id,user,scene,firstlogin", filters);
        if (flag == null) {
            flag = BusinessDataServiceHelper.newDynamicObject("bos_devp_firstlogin");
            flag.set("user", userId);
            flag.set("scene", scene);
        }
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
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("imageUrl", imageUrl);
        item.put("title", title);
        item.put("content", content);
        item.put("type", type);
        item.put("offsetX", offsetX);
        item.put("offsetY", offsetY);
        item.put("pageId", pageId);
        item.put("key", targetKey);
        item.put("placement", placement);
        item.put("arrowImageUrl", arrowImageUrl);
        item.put("arrowOffsetX", arrowOffsetX);
        item.put("arrowOffsetY", arrowOffsetY);
        item.put("arrowLeft", arrowLeft);
        item.put("mask", mask);
        return item;
    }
}
