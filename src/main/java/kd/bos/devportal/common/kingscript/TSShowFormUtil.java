package kd.bos.devportal.common.kingscript;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers for showing the TS (KingScript) editor.
 */
public class TSShowFormUtil {

    /**
     * The app the editor page serves ("ServiceAppId"): the app of the page the script is for, when a page number is
     * given and the page is known, else the script's own app.
     */
    public static String getTSEditerServiceAppid(String bizAppId, String pageNumber) {
        if (StringUtils.isNotBlank(pageNumber)) {
            DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid",
                    new QFilter[] {new QFilter("number", "=", pageNumber)});
            if (form != null && StringUtils.isNotBlank(form.getString("bizappid"))) {
                return form.getString("bizappid");
            }
        }
        return bizAppId;
    }
}
