package kd.bos.devportal.common.extplugin.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The app page is about to be reset to an app: the search result's arguments and the cloud's apps, which an
 * extension may change in place.
 */
public class ResetAppPageEvent {
    private final JSONObject arg;
    private final JSONArray bizAppList;

    public ResetAppPageEvent(JSONObject arg, JSONArray bizAppList) {
        this.arg = arg;
        // This is the caller's own list, so an extension's in-place changes are what the page is
        // reset to.
        this.bizAppList = bizAppList;
    }

    public JSONArray getBizAppList() {
        return bizAppList;
    }
}
