package kd.bos.devportal.git.pluginnew;

import kd.bos.devportal.plugin.BaseBizAppTreePlugin;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Dialog choosing an app's pages and scripts to commit to git (form bos_devp_gitchoosefile): its result carries the
 * keys the commit dialog keeps (pageids, scriptids, checkinappflag, annotation). The concrete picker of
 * BaseBizAppTreePlugin; the platform opens this form, nothing in the project does.
 */
public class GitChooseFilePlugin extends BaseBizAppTreePlugin {

    /**
     * The tree is built only for an app the metadata holds.
     */
    @Override
    protected boolean setPath(String bizAppId) {
        // Only whether the cache holds metadata for this id matters; the loaded metadata itself is
        // not kept.
        return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false) != null;
    }
}
