package kd.bos.devportal.common.extplugin;

import kd.bos.devportal.common.extplugin.event.ResetAppPageEvent;

/**
 * Extension point of the portal's global search: an extension may change the apps it lists.
 */
public interface ISearchListExtPlugin {

    /**
     * After the apps matching the search were found.
     */
    void afterSearchAppData(SearchAppDataEvent event);

    /**
     * After the apps of the cloud were read, before the app page is reset to them.
     */
    void afterResetAppPage(ResetAppPageEvent event);
}
