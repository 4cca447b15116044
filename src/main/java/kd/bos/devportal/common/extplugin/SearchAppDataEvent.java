package kd.bos.devportal.common.extplugin;

import com.alibaba.fastjson.JSONArray;

/**
 * The apps the global search found; an extension may change the list in place.
 */
public class SearchAppDataEvent {
    private final JSONArray bizAppList;

    public SearchAppDataEvent(JSONArray bizAppList) {
        // The list is kept by reference, not copied, so an extension's in-place changes reach the
        // caller's list.
        this.bizAppList = bizAppList;
    }

    public JSONArray getBizAppList() {
        return bizAppList;
    }
}
