/*
 * Builds a selection tree for one application and returns the chosen items to the calling form.
 * When the view opens, the subclass's setPath decides whether to go on. If it does, the tree is
 * assembled: the application as root, one node per function packet and, only for the APP_TYPE
 * type, page and script groups under each unit. While building, each page and script id is mapped
 * to its unit in pageUnits and scriptUnits, and those maps are cached as JSON. On confirmation,
 * selected nodes are sorted into page, script and unit-test ids by the suffix of their parent id
 * and sent back as one JSON string with the annotation, the whole-application flag and the cached
 * maps.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Subclasses supply only setPath; tree building, caching and confirm handling are shared here.
 */
public abstract class BaseBizAppTreePlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener, ItemClickListener {
    private static final String TREEVIEWAP = "treeviewap";
    private static final String BIZAPPID = "bizappid";
    private static final String APP_TYPE = "APP_TYPE";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String KEY_SCRIPT = "_script";
    private static final String KEY_PAGE = "_page";

    /**
     * Maps a page (form) id to the unit id it was found under, filled only while building APP_TYPE
     * trees; a form related to several units keeps the last unit put, since put overwrites.
     */
    public Map<String, String> pageUnits = new LinkedHashMap<>(16);
    /**
     * Same mapping for plugin script ids.
     */
    public Map<String, String> scriptUnits = new LinkedHashMap<>(16);

    @Override
    public void registerListener(EventObject event) {
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        tree.addTreeNodeClickListener(this);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        // 设置树路径
        if (!setPath(bizAppId)) {
            return;
        }
        // 渲染树
        TreeNode root = renderMenuTree(bizAppId);
        // 存入缓存
        getPageCache().put("root", SerializationUtils.toJsonString(root));
        // 展开节点
        String bizId = (String) this.getView().getFormShowParameter().getCustomParam("bizid");
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        // With a bizid parameter the tree is single-select and the node with that id is revealed
        // and focused; otherwise multi-select is on and the application node is revealed.
        if(StringUtils.isNotBlank(bizId)){
            // 单个选择进来的就展开指定单元的page节点
            TreeNode node = root.getTreeNode(bizId, 6);
            tree.setMulti(false);
            tree.showNode(node.getId());
            tree.focusNode(node);
        }else {
            TreeNode node = root.getTreeNode(bizAppId, 5);
            tree.setMulti(true);
            tree.showNode(node.getId());
        }
    }

    protected abstract boolean setPath(String bizAppId);

    /**
     * The root is built first and the function nodes are attached under it through buildNode. Only
     * the finished tree is added to the control, and the root id is passed to treeNodeClick after
     * that.
     */
    protected TreeNode renderMenuTree(String bizAppId) {
        TreeNode root = renderRoot();
        List<TreeNode> nodeList = getNodeList(bizAppId);
        buildNode(root, nodeList);
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        tree.addNode(root);
        tree.treeNodeClick("", root.getId());
        return root;
    }

    /**
     * 渲染根节点
     *
     * @return
     */
    private TreeNode renderRoot() {
        // The node id is the application id and the parent id is empty, which marks this node as
        // the top of the tree.
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String name = appMetadata.getName().getLocaleValue();
        TreeNode root = new TreeNode();
        root.setText(name);
        root.setId(bizAppId);
        root.setIsOpened(true);
        root.setParentid("");
        return root;
    }


    /**
     * 获取所有树节点
     *
     * @param bizAppId
     * @return
     */
    private List<TreeNode> getNodeList(String bizAppId) {
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
        // type decides the shape of the tree: only APP_TYPE adds page and script groups and starts
        // units collapsed, while other types get opened unit nodes with no children.
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        List<TreeNode> entryParent = new ArrayList<>(functionElements.size());
        for (AppFunctionPacketElement functionElement : functionElements) {
            String nodeID = functionElement.getId();
            String text = functionElement.getName().getDefaultItem();
            String number = functionElement.getNumber();
            TreeNode func = new TreeNode();
            func.setText(text);
            func.setId(nodeID);
            func.setParentid(bizAppId);
            func.setData(number);
            if(APP_TYPE.equals(type)){
                func.setIsOpened(false);
            }else {
                func.setIsOpened(true);
            }
            entryParent.add(func);

            if (APP_TYPE.equals(type)) {
                //单元下添加页面子节点
                TreeNode formNode = new TreeNode();
                formNode.setText(ResManager.loadKDString("页面", "BizAppTreePlugin_1", BOS_DEVPORTAL_PLUGIN));
                // Group ids are the unit id plus "_page" (and "_script" below), which is what
                // btnok matches on: a form under unit "U1" gets parent id "U1_page" and is
                // collected as a page id.
                formNode.setId(nodeID + KEY_PAGE);
                formNode.setParentid(nodeID);
                formNode.setIsOpened(false);
                func.addChild(formNode);

                //添加页面子节点
                QFilter unitFilter = new QFilter("bizunit", "=", nodeID);
                QFilter bizAppFilter = new QFilter("bizapp", "=", bizAppId);
                QFilter[] unitFilters = {unitFilter,bizAppFilter};
                String unitrelformFields = "bizapp,bizunit,form";
                String formFields = "id,number,name,type,parentid";
                // Relation rows for this unit and application are inner-joined on form = id with
                // all form metadata, so a relation whose form has no bos_formmeta row yields no
                // node. The nested try-with-resources closes all three data sets even if iteration
                // fails.
                try (DataSet unitFormDataSet = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform", "bos_devportal_unitrelform",
                           unitrelformFields, unitFilters ,"form asc")) {
                    try (DataSet formDataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta",
                            formFields, null, "number asc")) {
                        // Keeps bizunit and form from the relation side and id, number, name, type
                        // and parentid from the form side; only id, name and number feed the node.
                        try (DataSet result = unitFormDataSet.join(formDataSet, JoinType.INNER).on("form", "id")
                                .select(new String[]{"bizunit", "form"}, new String[]{"id", "number", "name", "type", "parentid"}).finish()) {
                            Iterator<Row> iter = result.iterator();
                            while (iter.hasNext()) {
                                Row row = iter.next();
                                TreeNode formsNode = new TreeNode();
                                formsNode.setParentid(nodeID + KEY_PAGE);
                                formsNode.setId(row.getString("id"));
                                formsNode.setText(row.getString("name"));
                                formsNode.setData(row.getString("number"));
                                formsNode.setIsOpened(false);
                                formNode.addChild(formsNode);
                                //将页面单元关系映射到Map中,key为页面id，value为单元id
                                pageUnits.put(formsNode.getId(), nodeID);
                            }
                        }
                    }
                }

                //单元下添加脚本子节点
                TreeNode scriptNode = new TreeNode();
                scriptNode.setText(ResManager.loadKDString("脚本", "BizAppTreePlugin_2", BOS_DEVPORTAL_PLUGIN));
                scriptNode.setId(nodeID + KEY_SCRIPT);
                scriptNode.setParentid(nodeID);
                scriptNode.setIsOpened(false);
                func.addChild(scriptNode);

                String scriptFields = "id, txt_scriptnumber, txt_scriptname";
                QFilter scriptAppFilter = new QFilter("bizappid", "=", bizAppId);
                QFilter scriptUnitFilter = new QFilter("bizunitid", "=", nodeID);
                QFilter[] scriptFilters = {scriptAppFilter,scriptUnitFilter};
                String scriptOrderBy = "txt_scriptnumber";
                // Scripts are filtered by both application and unit and ordered by script number,
                // so they appear in that order under the script group.
                DynamicObjectCollection scriptInfo = QueryServiceHelper.query("ide_pluginscript", scriptFields, scriptFilters,
                        scriptOrderBy);
                for (DynamicObject obj : scriptInfo) {
                    TreeNode scriptsNode = new TreeNode();
                    scriptsNode.setParentid(nodeID + KEY_SCRIPT);
                    scriptsNode.setId(obj.getString("id"));
                    scriptsNode.setText(obj.getString("txt_scriptname"));
                    scriptsNode.setData(obj.getString("txt_scriptnumber"));
                    scriptsNode.setIsOpened(false);
                    scriptNode.addChild(scriptsNode);
                    //将脚本单元关系映射到Map中,key为脚本id，value为单元id
                    scriptUnits.put(scriptsNode.getId(), nodeID);
                }
            }
        }
        // Both maps are serialized once after every unit is processed; btnok later copies these
        // cached strings into its result unchanged.
        getView().getPageCache().put("pageUnits", SerializationUtils.toJsonString(pageUnits));
        getView().getPageCache().put("scriptUnits", SerializationUtils.toJsonString(scriptUnits));
        return entryParent;
    }

    /**
     * 构建树
     *
     * @param pnode
     * @param childNode
     * @return
     */
    private TreeNode buildNode(TreeNode pnode, List<TreeNode> childNode) {
        // Indexes every leaf of pnode by id and appends each child to the leaf whose id equals its
        // parent id; a child whose parent matches no leaf is skipped. For a root "A" with no
        // children, every function node with parent "A" is appended in list order.
        Map<String, TreeNode> leafNodeMap = new HashMap<>();
        getLeafNodes(leafNodeMap, pnode);

        for (int i = 0; i < childNode.size(); i++) {
            TreeNode cnode = childNode.get(i);
            String parentID = cnode.getParentid();

            TreeNode parNode = leafNodeMap.get(parentID);
            if (parNode != null) {
                // Using the current child count as the index appends at the end and keeps input
                // order; a null child list counts as zero.
                int seq = 0;
                if (parNode.getChildren() != null) {
                    seq = parNode.getChildren().size();
                }
                parNode.addChild(seq, cnode);
            }
        }
        return pnode;
    }

    /**
     * 获取叶子节点
     *
     * @param map
     * @param node
     */
    private void getLeafNodes(Map<String, TreeNode> map, TreeNode node) {
        // Depth-first walk: a node whose child list is not null is never recorded, even when that
        // list is empty, and a later leaf with the same id replaces an earlier one.
        if (node.getChildren() != null) {
            Iterator<TreeNode> it = node.getChildren().iterator();
            while (it.hasNext()) {
                TreeNode childNode = it.next();
                getLeafNodes(map, childNode);
            }
        } else {
            map.put(node.getId(), node);
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case "btnok":
                btnok();
                break;
            default:
                break;
        }
    }

    /**
     * 确定
     */
    private void btnok() {
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // The developer check runs before anything is read from the tree; on failure a tip is
        // shown and the view stays open with nothing returned.
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }

        JSONObject msg = new JSONObject();
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        List<Map<String, Object>> selectNodes = tree.getTreeState().getSelectedNodes();
        List<String> pageIds = new ArrayList<>();
        List<String> scriptIds = new ArrayList<>();
        List<String> unitTestIds = new ArrayList<>();
        boolean checkinappFlag = (boolean) getModel().getValue("checkinapp");
        // 未勾选整个应用且未选择任何节点时提示
        if (!checkinappFlag && APP_TYPE.equals(type) && selectNodes.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的元数据。", "BizAppTreePlugin_3", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        for (Map<String, Object> selectNode : selectNodes) {
            String parentid = (String) selectNode.get("parentid");
            String bizId = (String) selectNode.get("id");
            // Only items inside groups are collected: selecting the group "U1_page" itself gives
            // parent id "U1", which matches no suffix, so that node, unit nodes and the root are
            // ignored.
            if(parentid.endsWith(KEY_PAGE)){
                pageIds.add(bizId);
            }else if(parentid.endsWith(KEY_SCRIPT)){
                scriptIds.add(bizId);
            }else if(parentid.endsWith("_unittest")){
                unitTestIds.add(bizId);
            }

        }
        String annotation = (String) this.getModel().getValue("annotation");
        msg.put("annotation", annotation);
        // Each id list is stored as a JSON string inside the message, so the parent gets nested
        // JSON text rather than arrays.
        msg.put("pageids", SerializationUtils.toJsonString(pageIds));
        msg.put("scriptids", SerializationUtils.toJsonString(scriptIds));
        msg.put("unittestids", SerializationUtils.toJsonString(unitTestIds));
        msg.put("checkinappflag", checkinappFlag);
        msg.put("pageUnits", this.getView().getPageCache().get("pageUnits"));
        msg.put("scriptUnits", this.getView().getPageCache().get("scriptUnits"));
        this.getView().returnDataToParent(msg.toJSONString());
        this.getView().close();
    }
}
