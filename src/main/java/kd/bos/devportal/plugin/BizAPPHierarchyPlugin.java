/*
 * Shows where one application sits in the bos_devportal_bizapp parent hierarchy and returns the
 * chosen record to the calling form. getTopPageInfo climbs from the given application through its
 * parent ids to the topmost record. It copies that record into the tree root and nests each
 * application on the path under its parent. getAllChildrenPages then adds every descendant of the
 * starting application recursively. Confirming or double-clicking a node sends its id back, with
 * cloud and application ids when the id is a bizapp record, and closes the view.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class BizAPPHierarchyPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener {

    private static final String TREEVIEWAP = "treeviewap";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String PARENTID = "parentid";
    private static final String ENTITY_NUMBER_BIZAPP = "bos_devportal_bizapp";

    @Override
    public void registerListener(EventObject e) {
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        tree.addTreeNodeClickListener(this);
        this.addClickListeners(new String[]{"confirm"});
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        String bizappId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        TreeNode root = new TreeNode();
        // node is the starting application's own node, already attached under its ancestors inside
        // root, so the descendants loaded next hang below it; other children of the ancestors are
        // not loaded.
        TreeNode node = getTopPageInfo(bizappId, root);
        this.getAllChildrenPages(node);
        // 加到树上
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        tree.addNode(root);
        // The starting application, not the root, is focused and passed to treeNodeClick.
        tree.focusNode(node);
        tree.treeNodeClick("", node.getId());
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case "confirm":
                TreeView tree = this.getView().getControl(TREEVIEWAP);
                List<String> selectNodeIds = tree.getTreeState().getSelectedNodeId();
                // Only the first selected id is used.
                String selectedNodeId = selectNodeIds.get(0);
                gotoSelectedPage(selectedNodeId);
                break;
        }

    }

    /**
     * Double-clicking a node has the same effect as confirming with that node selected.
     */
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        String selectedNodeId = evt.getNodeId().toString();
        gotoSelectedPage(selectedNodeId);
    }

    private void gotoSelectedPage(String selectedNodeId) {
        JSONObject positionMsg = new JSONObject();
        positionMsg.put("bizpageid", selectedNodeId);
        // bizpageid is always sent; the existence check only decides whether cloud and application
        // ids are added, and the message is returned and the view closed even after the tip.
        QFilter q = new QFilter("id", "=", selectedNodeId);
        QFilter[] filters = {q};
        boolean exists = QueryServiceHelper.exists(ENTITY_NUMBER_BIZAPP, filters);
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("页面不在开发者门户中。", "BizAPPHierarchyPlugin_0", "bos-devportal-plugin"));
        } else {
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectedNodeId, false);
            positionMsg.put("bizcloudid", appMetadata.getBizCloudID());
            positionMsg.put("bizappid", selectedNodeId);
        }
        this.getView().returnDataToParent(positionMsg);
        this.getView().close();
    }

    private void getAllChildrenPages(TreeNode node) {
        String bizappId = node.getId();
        // Loads the direct children of node by parent id, builds each child's own subtree first
        // and then attaches it, so the whole descendant tree is expanded; a name "Sales" and
        // number "sal" give the text "Sales(sal)".
        QFilter filter = new QFilter(PARENTID, "=", bizappId);
        DynamicObject[] appObjs = BusinessDataServiceHelper.load(ENTITY_NUMBER_BIZAPP, "id,number,name,parentid", new QFilter[]{filter});
        if (appObjs != null && appObjs.length > 0) {
            for (DynamicObject app : appObjs) {
                TreeNode childNode = new TreeNode();
                childNode.setId((String) app.getPkValue());
                String appName = "";
                Object name = app.get(NAME);
                // A localized name becomes text through OrmLocaleValue.toString; any other value
                // is cast to String.
                if (name instanceof OrmLocaleValue) {
                    appName = ((OrmLocaleValue) name).toString();
                } else {
                    appName = (String) name;
                }
                childNode.setText(appName + "(" + app.getString(NUMBER) + ")");
                childNode.setParentid(bizappId);
                childNode.setData(app.getString(NUMBER));
                childNode.setIsOpened(true);
                getAllChildrenPages(childNode);
                node.addChild(childNode);
            }
        }
    }

    /**
     * 递归获取上级页面信息
     *
     * @param bizappId
     * @param root
     * @return
     */
    private TreeNode getTopPageInfo(String bizappId, TreeNode root) {
        // For C whose parent is B, and B whose parent is A with a blank parent id: the call for A
        // fills root with A and returns root, the call for B adds B to root and returns B, and the
        // call for C adds C to B and returns C. When the start record is itself the top, root is
        // returned, so node and root are the same object.
        TreeNode node = new TreeNode();
        List<String> selectProps = Arrays.asList(ID, NUMBER, NAME, PARENTID);
        DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType(ENTITY_NUMBER_BIZAPP, selectProps);
        DynamicObject[] appObjs = BusinessDataServiceHelper.load(new Object[]{bizappId}, dt);
        if (appObjs != null && appObjs.length != 0) {
            for (DynamicObject app : appObjs) {
                node.setId((String) app.getPkValue());
                String appName = "";
                Object name = app.get(NAME);
                if (name instanceof OrmLocaleValue) {
                    appName = ((OrmLocaleValue) name).toString();
                } else {
                    appName = (String) name;
                }
                node.setText(appName + "(" + app.getString(NUMBER) + ")");
                node.setData(app.getString(NUMBER));
                node.setIsOpened(true);
                String formParentId = app.getString(PARENTID);
                // A null, empty or whitespace-only parent id marks the top record; only then is
                // root filled, by copying this node's fields.
                if (formParentId == null || formParentId.trim().length() == 0) {
                    node.setParentid("");
                    root.setId(node.getId());
                    root.setParentid(node.getParentid());
                    root.setText(node.getText());
                    root.setData(node.getData());
                    root.setIsOpened(node.getIsOpened());
                    return root;
                } else {
                    node.setParentid(formParentId);
                    TreeNode parentRoot = this.getTopPageInfo(formParentId, root);
                    parentRoot.addChild(node);
                }
            }
        }

        // When no record is loaded for the id, the returned node is empty and nothing is added to
        // root.
        return node;
    }


}
