package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.upgrade.factory.ConfDeployServiceFactory;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * The deployment-package wizard's base: the steps between the tabs, the page-cache helpers and the configuration-data
 * tree ("conftree"), one node per app with the data each configuration service lists under it.
 */
public abstract class BizAppFullDeployTplPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener, UploadListener {
    /** Configuration data kept under an app, in the order the export sorts the chosen leaf ids. */
    protected static final List<String> EXPORTEDENTITYDATAUNDERAPP = Arrays.asList(
            "portal_scheme", "bos_coderule", "perm_permitem", "sch_schedule", "bos_billtype");
    /** Configuration data kept beside the apps: the portal schemes' user-group grouping. */
    protected static final List<String> EXPORTEDENTITYDATA = Arrays.asList("portal_usergrpgroup");
    private static final List<String> CONFSERVICES = Arrays.asList("PortalSchemaDataDeployService",
            "CodeRuleDataDeployService", "PermItemDataDeployService", "ScheduleDataDeployService", "BillTypeDataDeployService");
    private static final String CONFROOT = "confrootnode";

    /** The tab mapping of the "next" buttons. */
    public abstract void nextstep(String key);

    /** The tab mapping of the "before" buttons. */
    public abstract void beforestep(String key);

    protected void nextStep(String key) {
        nextstep(key);
    }

    protected void beforeStep(String key) {
        beforestep(key);
    }

    /** A confirm button leaves its step for the package information, once anything is chosen for the package. */
    protected void changeToConfirm() {
        if (getSelectAppIds("selectappids").isEmpty() && getSelectAppIds("confselectappids").isEmpty()
                && getModel().getEntryRowCount("sqlentryentity") == 0 && getModel().getEntryRowCount("sourceentryentity") == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一项进行导出。", "BizAppDeployTreePlugin_4", "bos-devportal-plugin"));
            return;
        }
        Tab tab = getView().getControl("tabpanel");
        tab.activeTab("packageinfo");
    }

    /** Appends a text to what the page cache holds under the key, one text a line. */
    protected void addValToPageCache(String key, String val) {
        String old = getPageCache().get(key);
        getPageCache().put(key, StringUtils.isBlank(old) ? val : old + System.lineSeparator() + val);
    }

    protected void clearValInPageCache(String... keys) {
        for (String key : keys) {
            getPageCache().remove(key);
        }
    }

    /** The app ids the page cache holds as a JSON list under the key; empty when none. */
    @SuppressWarnings("unchecked")
    protected List<String> getSelectAppIds(String cacheKey) {
        String appIds = getPageCache().get(cacheKey);
        return StringUtils.isBlank(appIds) ? new ArrayList<>() : (List<String>) SerializationUtils.fromJsonString(appIds, List.class);
    }

    /** One node a app, holding what each configuration service lists for it; a service's failure goes to the error details. */
    protected List<TreeNode> createConfLeftTreeNodes(List<String> appIds) {
        List<TreeNode> appNodes = new ArrayList<>(appIds.size());
        for (String appId : appIds) {
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
            TreeNode appNode = new TreeNode(CONFROOT, "conf#" + appId, appMeta.getName().getLocaleValue());
            for (int i = 0; i < EXPORTEDENTITYDATAUNDERAPP.size(); i++) {
                Map<String, Object> result = ConfDeployServiceFactory.getService(CONFSERVICES.get(i))
                        .createTreeNodes(appId, EXPORTEDENTITYDATAUNDERAPP.get(i), appNode);
                if (!Boolean.parseBoolean(String.valueOf(result.get("success")))) {
                    addValToPageCache("detailerrorinfo", String.valueOf(result.get("message")));
                }
            }
            appNodes.add(appNode);
        }
        return appNodes;
    }

    /** The configuration tree starts with the form's app; its root is kept for the apps added later. */
    @Override
    public void beforeBindData(EventObject e) {
        String bizAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");
        TreeNode root = new TreeNode("", CONFROOT, ResManager.loadKDString("配置数据", "BizAppFullDeployTplPlugin_0", "bos-devportal-plugin"));
        root.setIsOpened(true);
        root.addChildren(createConfLeftTreeNodes(new ArrayList<>(Arrays.asList(bizAppId))));
        getPageCache().put("confleftroot", SerializationUtils.toJsonString(root));
        TreeView confTree = getView().getControl("conftree");
        confTree.addNode(root);
    }

    /** A click on a node of either tree opens that node in the tree it was clicked in. */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = getView().getControl(((Control) evt.getSource()).getKey());
        tree.expand((String) evt.getNodeId());
    }
}
