package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.isv.ISVService;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {

    @Override
    public void click(EventObject evt) {
        // Keys are lowercased before matching, so every case label below must be written in
        // lowercase.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        // The application the deploy form was opened for; every handler that needs it gets this
        // same custom parameter.
        String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappid");
        switch (key){
            case "btn_addnode":
                addNode(bizAppId);
                break;
            case "btn_delnode":
                deleteNode(bizAppId);
                break;
            case "nextstep":
            case "nextsource":
            case "nextinfo":
                nextStep(key);
                break;
            case "beforestep":
            case "beforesql":
            case "beforesource":
                beforeStep(key);
                break;
            case "metaconfirm":
            case "attachmentconfirm":
            case "sourceconfirm":
                changeToConfirm();
                break;
            case "infoconfirm":
                confirmToExport(bizAppId);
                break;
            case "addappmeta":
            case "addapplabel":
                addAppMeta();
                break;
            case "appseqbutton":
            case "appseqinfo":
                appSequenceConfirm();
                break;
            default:
                break;
        }
    }

    /**
     *  打开appsequence的插件页面
     *  */
    private void appSequenceConfirm() {
        // Filled by the "appsequencecallback" branch of closedCallBack and rewritten by
        // deleteNode; blank means no application has been chosen yet.
        String selectAppIds = getPageCache().get("selectappids");
        if (StringUtils.isBlank(selectAppIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。", "BizAppDeployTreePlugin_36", "bos-devportal-plugin",new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_installseq");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("selectappids", selectAppIds);
        // The action id has to match the "appsequencecallback" branch in closedCallBack, or the
        // chosen order is never cached.
        final CloseCallBack callBack = new CloseCallBack(this, "appsequencecallback");
        parameter.setCloseCallBack(callBack);

        this.getView().showForm(parameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // 增加应用元数据
        if ("addappcallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
            // Return data from the multi-select application list opened in addAppMeta.
            ListSelectedRowCollection rt = (ListSelectedRowCollection) evt.getReturnData();
            if (StringUtils.isNotBlank(rt)) {
                final Object[] primaryKeyValues = rt.getPrimaryKeyValues();
                String appIdsValue = getPageCache().get("appidsvalue");
                List<String> appIdsList = new ArrayList<>();
                Map<String, List<String>> extAppIdMap = new HashMap<>();
                if (StringUtils.isNotBlank(appIdsValue)) {
                    // "appidsvalue" holds every application accepted so far, as a JSON list, so
                    // repeated adds build on earlier ones.
                    appIdsList = (List<String>) SerializationUtils.fromJsonString(appIdsValue, List.class);
                }
                // On the first add the form's own application is put in first, together with its
                // inherit path.
                if (appIdsList.isEmpty()) {
                    String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappid");
                    appIdsList.add(bizAppId);
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId);
                    String inheritAppIds = appMetadata.getInheritPath();
                    if (StringUtils.isNotBlank(inheritAppIds)) {
                        // The inherit path is comma separated, e.g. "a,b" becomes [a, b].
                        extAppIdMap.put(bizAppId, Arrays.asList(inheritAppIds.split(",")));
                    }
                }
                // An application is accepted only when its ISV equals the current developer's ISV
                // and is not "kingdee". This is the same rule the list filter in addAppMeta uses.
                String sourceISV = ISVService.getISVInfo().getId();
                StringBuilder appNames = new StringBuilder();
                for (Object primaryKeyValue : primaryKeyValues) {
                    String addAppId = (String) primaryKeyValue;
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(addAppId);
                    String appName = appMetadata.getAppElement().getName().getLocaleValue();
                    String appISV = appMetadata.getIsv();
                    String inheritAppIds = appMetadata.getInheritPath();
                    if (StringUtils.isNotBlank(inheritAppIds)) {
                        extAppIdMap.put(addAppId, Arrays.asList(inheritAppIds.split(",")));
                    }
                    // Applications already in the list are skipped without any notice.
                    if (!appIdsList.contains(addAppId)) {
                        if (sourceISV.equals(appISV) && !("kingdee".equalsIgnoreCase(appISV))) {
                            appIdsList.add(addAppId);
                            // "leftappids" is kept in step with the accepted applications so the
                            // upload forms can offer them.
                            final String leftAppIds = getPageCache().get("leftappids");
                            List<String> leftAppList = (List<String>) SerializationUtils.fromJsonString(leftAppIds, List.class);
                            if (!leftAppList.contains(addAppId)) {
                                leftAppList.add(addAppId);
                                getPageCache().put("leftappids", SerializationUtils.toJsonString(leftAppList));
                            }
                        } else {
                            // Rejected names are joined for one message, e.g. 【A】 , 【B】.
                            if (StringUtils.isBlank(appNames)) {
                                appNames.append('【');
                                appNames.append(appName);
                                appNames.append('】');
                            } else {
                                appNames.append(" , ");
                                appNames.append('【');
                                appNames.append(appName);
                                appNames.append('】');
                            }
                        }
                    }
                }

                // Cached before the inheritance pruning below, so "appidsvalue" and the left tree
                // still contain applications that the config tree leaves out.
                appIdsValue = SerializationUtils.toJsonString(appIdsList);
                getPageCache().put("appidsvalue", appIdsValue);
                List<TreeNode> nodeList = getLeftTreeNodes(appIdsList);
                TreeNode leftRoot = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("leftroot"), TreeNode.class);
                leftRoot.addChildren(nodeList);
                TreeView leftTree = getView().getControl("treeviewap");
                leftTree.addNode(leftRoot);
                leftTree.updateNode(leftRoot);
                // Drops an application from the list when any application on its inherit path is
                // also in the list. For example, if X inherits from Y and both are present, only Y
                // is passed to the config tree. Only applications loaded in this callback have map
                // entries, so applications from earlier adds are never pruned here.
                Iterator<String> iterator = appIdsList.iterator();
                while (iterator.hasNext()) {
                    String appId = iterator.next();
                    List<String> inheritAppIds = extAppIdMap.get(appId);
                    if (inheritAppIds != null && !inheritAppIds.isEmpty()) {
                        for (String inheritAppId : inheritAppIds) {
                            if (appIdsList.contains(appId) && appIdsList.contains(inheritAppId)) {
                                // Removing through the iterator keeps the loop valid. One match is
                                // enough, hence the break.
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
                List<TreeNode> confLeftTreeNodeList = createConfLeftTreeNodes(appIdsList);
                TreeNode confLeftRootNodeCache = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("confleftroot"), TreeNode.class);
                // A fresh root with the cached root's ids, so children from earlier builds are
                // replaced rather than added to.
                TreeNode confLeftRootNode = new TreeNode(confLeftRootNodeCache.getParentid(),confLeftRootNodeCache.getId(), confLeftRootNodeCache.getText());
                confLeftRootNode.setIsOpened(true);
                confLeftRootNode.addChildren(confLeftTreeNodeList);
                getPageCache().put("confleftroot", SerializationUtils.toJsonString(confLeftRootNode));
                TreeView confLeftTreeView = getView().getControl("conftree");
                confLeftTreeView.addNode(confLeftRootNode);
                confLeftTreeView.updateNode(confLeftRootNode);
                if (StringUtils.isNotBlank(appNames)) {
                    String notification = String.format(ResManager.loadKDString("不允许导出非本开发商下的应用：%s", "BizAppDeployTreePlugin_22", "bos-devportal-plugin",new Object[0]), appNames);
                    getView().showTipNotification(notification);
                }
            }
            //  导入附件信息
        } else if ("uploadcallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
            // The upload form returns "urlinfo" (a list of name-to-url objects), "belongappid",
            // "sourcetype" and "database".
            Map<String, Object> returnInfo = (Map<String, Object>) evt.getReturnData();
            JSONArray urlArr = (JSONArray) returnInfo.get("urlinfo");
            String belongAppId = (String) returnInfo.get("belongappid");
            String sourceType = (String) returnInfo.get("sourcetype");
            String dataBase = (String) returnInfo.get("database");
            // The application name is loaded only to fill the display columns.
            String belongAppName = AppMetaServiceHelper.loadAppMetadataFromCacheById(belongAppId, false).getName().getLocaleValue();
            //检查上传类型，SQL上传
            if (StringUtils.equalsIgnoreCase("dbschema", sourceType) || StringUtils.equalsIgnoreCase("preinsdata", sourceType)) {
                // New rows are appended after the existing ones. For example, with 3 rows already
                // present and 2 uploads, rows 3 and 4 are filled.
                int sqlRowCount = this.getModel().getEntryRowCount("sqlentryentity");
                this.getModel().batchCreateNewEntryRow("sqlentryentity", urlArr.size());
                for (int i = 0; i < urlArr.size(); i++) {
                    JSONObject urlInfo = (JSONObject) urlArr.get(i);
                    int limit = i + sqlRowCount;
                    // Every pair in one object is written to the same row, so a later pair
                    // overwrites an earlier one.
                    urlInfo.forEach((urlName, url) -> {
                        this.getModel().setValue("sqlname", urlName, limit);
                        this.getModel().setValue("sqlapp", belongAppId, limit);
                        this.getModel().setValue("sqlfiletype", sourceType, limit);
                        this.getModel().setValue("dbtype", dataBase, limit);
                        this.getModel().setValue("urlpath", url, limit);
                        this.getModel().setValue("sqlappname", belongAppName, limit);
                        this.getModel().setValue("sqltype", sourceType, limit);
                        this.getModel().setValue("sqlappid", belongAppId, limit);
                        this.getModel().setValue("databasetype", dataBase, limit);
                    });
                }
            //资源文件
            } else if (StringUtils.equalsIgnoreCase("static", sourceType) || StringUtils.equalsIgnoreCase("jar", sourceType)) {
                int sourceRowCount = this.getModel().getEntryRowCount("sourceentryentity");
                this.getModel().batchCreateNewEntryRow("sourceentryentity", urlArr.size());
                for (int i = 0; i < urlArr.size(); i++) {
                    JSONObject urlInfo = (JSONObject) urlArr.get(i);
                    int limit = i + sourceRowCount;
                    urlInfo.forEach((urlName, url) -> {
                        this.getModel().setValue("sourcename", urlName, limit);
                        this.getModel().setValue("resourceappid", belongAppId, limit);
                        this.getModel().setValue("resourcetype", sourceType, limit);
                        this.getModel().setValue("sourceurl", url, limit);
                        this.getModel().setValue("sourceapp", belongAppName, limit);
                        this.getModel().setValue("sourcetype", sourceType, limit);
                        this.getModel().setValue("sourceappid", belongAppId, limit);
                    });
                }
            }
        } else if ("appsequencecallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> returnInfo = (Map<String, String>) evt.getReturnData();
            // The map key is the application id and the value its number. Both lists are filled in
            // the same loop, so their positions line up.
            List<String> appIdList = new ArrayList<>(returnInfo.size());
            List<String> appNumList = new ArrayList<>(returnInfo.size());
            for (Map.Entry<String, String> entry : returnInfo.entrySet()) {
                String bizAppId = entry.getKey();
                String bizAppNmber = entry.getValue();
                appIdList.add(bizAppId);
                appNumList.add(bizAppNmber);
            }
            // Replaces any earlier selection made in deleteNode or a previous sequence dialog.
            getPageCache().put("selectappids", SerializationUtils.toJsonString(appIdList));
            getPageCache().put("appsequenceinfo", SerializationUtils.toJsonString(appNumList));
        }
    }

    /**
     *  执行上传附件操作
     *  */
    public void itemClick(ItemClickEvent e) {
        String key = e.getItemKey();
        // Each menu item passes one of the source types that the "uploadcallback" branch routes
        // on.
        switch (key) {
            case "uploaddbsql":
                upLoadResourceMethod("dbschema");
                break;
            case "uploadpresql":
                upLoadResourceMethod("preinsdata");
                break;
            case "uploadsource":
                upLoadResourceMethod("static");
                break;
            case "uploadjar":
                upLoadResourceMethod("jar");
                break;
            default:
                break;
        }
    }

    /**
     *  打开导入附件的界面
     *  */
    private void upLoadResourceMethod(String sourceType) {
        // Uploads are allowed only after applications have been added in the metadata step,
        // because the upload form lists them.
        final String leftAppIds = getPageCache().get("leftappids");
        if (StringUtils.isBlank(leftAppIds)) {
            getView().showTipNotification(ResManager.loadKDString("请在“配置元数据”环节选择要导出的应用信息。", "BizAppDeployTreePlugin_27", "bos-devportal-plugin",new Object[0]));
            return;
        }
        final List<String> leftAppList = (List<String>) SerializationUtils.fromJsonString(leftAppIds, List.class);
        final String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappid");
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_uploadinfo_inh");
        parameter.setCustomParam("uploadsourcetype", sourceType);
        parameter.setCustomParam("selectappids", leftAppList);
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCloseCallBack(new CloseCallBack(this, "uploadcallback"));
        this.getView().showForm(parameter);
    }

    /** 打开部署内容添加 应用标签 */
    private void addAppMeta() {
        
        // The list is built for bos_devportal_app_layout and then shown through the
        // bos_devp_apptreelistf7 form.
        final ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_devportal_app_layout", false);
        listShowParameter.setCaption(ResManager.loadKDString("应用选择", "BizAppDeployTreePlugin_28", "bos-devportal-plugin",new Object[0]));
        listShowParameter.setFormId("bos_devp_apptreelistf7");
        listShowParameter.setCustomParam("runtime", Boolean.FALSE);
                            
        // The form's own application and those already added are excluded, so they cannot be
        // picked twice.
        Set<String> selectAppIds = new HashSet<>();

        String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappid");
        selectAppIds.add(bizAppId);

        final String selectAppIdsCache = getPageCache().get("leftappids");
        if (StringUtils.isNotBlank(selectAppIdsCache)) {
            selectAppIds.addAll((List<String>) SerializationUtils.fromJsonString(selectAppIdsCache, List.class));
        }
        final QFilter filter = new QFilter("id", "not in", selectAppIds);
        List<QFilter> filterList = new ArrayList<>();
        final String sourceISV = ISVService.getISVInfo().getId();
        // Only applications of the current ISV, and never "kingdee" ones, are offered.
        // closedCallBack checks the same rule again on return.
        final QFilter isvFilter = new QFilter("isv", "=", sourceISV);
        final QFilter kingdeeIsvFilter = new QFilter("isv", "!=", "kingdee");
        isvFilter.and(kingdeeIsvFilter);
        filterList.add(isvFilter);
        filterList.add(filter);
        final ListFilterParameter listFilterParameter = new ListFilterParameter(filterList, null);
        listShowParameter.setListFilterParameter(listFilterParameter);
        listShowParameter.setMultiSelect(true);

        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addappcallback"));

        this.getView().showForm(listShowParameter);
    }

    /**
     * 点击前一步
     */
    @Deprecated
    public void beforestep(String key) {
        // Maps each "before" button to the tab it returns to.
        final Tab tab = this.getView().getControl("tabpanel");
        if ("beforestep".equals(key)) {
            tab.activeTab("metatab");
        } else if ("beforesql".equals(key)) {
            tab.activeTab("uploadtab");
        } else if ("beforesource".equals(key)) {
            tab.activeTab("sourceupload");
        }
    }

    /**
     * 点击下一步
     */
    @Deprecated
    public void nextstep(String key) {
        // Maps each "next" button to the tab it moves on to.
        final Tab tab = this.getView().getControl("tabpanel");
        if ("nextstep".equals(key)) {
            tab.activeTab("uploadtab");
        } else if ("nextsource".equals(key)) {
            tab.activeTab("sourceupload");
        } else if ("nextinfo".equals(key)) {
            tab.activeTab("packageinfo");
        }
    }

    private void deleteNode(String bizAppId) {
        final TreeView tree = this.getView().getControl("treeviewap");
        final TreeView selectTree = this.getView().getControl("treeviewselect");
        // Checked ids decide which nodes are removed. Selected nodes are used only to clean the
        // "selecttreenodes" cache.
        List<String> ids = selectTree.getTreeState().getCheckedNodeIds();
        final List<Map<String, Object>> selectRightNodes = selectTree.getTreeState().getSelectedNodes();
        if (ids.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的元数据。", "BizAppDeployTreePlugin_29", "bos-devportal-plugin",new Object[0]));
        }
        final String selectTreeNodes = getPageCache().get("selecttreenodes");
        if (StringUtils.isNotBlank(selectTreeNodes)) {
            List<Map<String, Object>> selectTreeNodeList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(selectTreeNodes, List.class);
            // List.remove matches by map equality, so only entries equal to a selected node's map
            // are dropped.
            selectRightNodes.forEach(selectTreeNode -> selectTreeNodeList.remove(selectTreeNode));
            //字典存入缓存中
            String selectTreeNodesValue = SerializationUtils.toJsonString(selectTreeNodeList);
            getPageCache().put("selecttreenodes",selectTreeNodesValue);
        }
        String selectAppIds = getPageCache().get("selectappids");
        List<String> selectAppList = new ArrayList<>();
        if (StringUtils.isNotBlank(selectAppIds)) {
            selectAppList = (List<String>) SerializationUtils.fromJsonString(selectAppIds, List.class);
            if (StringUtils.isNotBlank(ids)) {
                ListIterator<String> listIterator = selectAppList.listIterator();
                while (listIterator.hasNext()) {
                    String selectAppId = listIterator.next();
                    // The page cache also keeps each chosen application's node tree under the
                    // application id itself.
                    String selectAppNode = getPageCache().get(selectAppId);
                    if (StringUtils.isNotBlank(selectAppNode)) {
                        TreeNode selectAppTreeNode = (TreeNode) SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
                        for (String selectTreeNodeId : ids) {
                            selectAppTreeNode.deleteChildNode(selectTreeNodeId);
                        }
                        getPageCache().put(selectAppId, SerializationUtils.toJsonString(selectAppTreeNode));
                        // When the application node itself is checked, the whole application
                        // leaves the selection and its cached tree is dropped.
                        if (ids.contains(selectAppId)) {
                            listIterator.remove();
                            getPageCache().remove(selectAppId);
                        }
                    }
                }
            }
        }
        // Always written, so an empty list is stored when nothing was cached before.
        getPageCache().put("selectappids", SerializationUtils.toJsonString(selectAppList));
        // The root node is never deleted, only unchecked.
        ids.remove("rootnode");
        selectTree.deleteNodes(ids);
        selectTree.uncheckNode("rootnode");
        // The left tree unchecks the same ids, so it agrees with what remains on the right.
        tree.uncheckNodes(ids);
    }

    private void addNode(String bizAppId) {
        TreeView rightTree = this.getView().getControl("treeviewselect");
        TreeView leftTree = this.getView().getControl("treeviewap");
        List<String> leftSelectIds = leftTree.getTreeState().getCheckedNodeIds();
        if (leftSelectIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要制作的元数据。", "BizAppDeployTreePlugin_30", "bos-devportal-plugin",new Object[0]));
            return;
        }
        // Ids ending in "#menu" or "#fp" are application-level nodes (menus and groups), which
        // trigger the overwrite warning.
        int leftAppSize = 0;
        for (String leftNode : leftSelectIds) {
            if (leftNode.endsWith("#menu") || leftNode.endsWith("#fp")) {
                leftAppSize++;
            }
        }
        // The warning appears once per page cache, and only when application-level nodes are
        // chosen. Once the flag is set, it is never shown again.
        final boolean isFirst = getPageCache().get("isFirst") == null;
        if (isFirst && leftAppSize > 0) {
            getPageCache().put("isFirst", "false");
            this.getView().showTipNotification(ResManager.loadKDString("请注意，导出应用（包括菜单与分组）会在导入或发布后完全覆盖到对应环境中。", "BizAppDeployTreePlugin_43", "bos-devportal-plugin",new Object[0]));
        }
        List<TreeNode> deployappList = getRightNodesList();
        // Nothing is added when the checked left nodes yield no right-tree nodes.
        if (deployappList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要制作的数据。", "BizAppDeployTreePlugin_31", "bos-devportal-plugin",new Object[0]));
            return;
        }
        rightTree.addNodes(deployappList);
        rightTree.updateNodes(deployappList);

        // Only with a single checked node is its position revealed in the right tree. The focused
        // node from getSelectedNodes is used, not the checked one.
        if (leftSelectIds.size() == 1) {
            List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
            Map<String, Object> selectNodeInfo = selectNodes.get(0);
            String nodeId = (String) selectNodeInfo.get("id");
            String parentNodeId = (String) selectNodeInfo.get("parentid");
            // A parent node is expanded itself. For a leaf, its parent is expanded so the leaf
            // becomes visible.
            boolean isParent = (Boolean) selectNodeInfo.get("isParent");
            if (isParent) {
                rightTree.showNode(nodeId);
                rightTree.expand(nodeId);
            } else {
                rightTree.showNode(parentNodeId);
                rightTree.expand(parentNodeId);
            }
        }
    }
}
