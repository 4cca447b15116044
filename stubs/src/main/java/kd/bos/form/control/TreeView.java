// Stand-in for the platform's TreeView: the nodes a plug-in added, the focused and checked ones, and the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : findNode(node.getParentid());
        if (!replace(roots, node)) {
            if (parent != null) {
                parent.addChild(node);
            } else {
                roots.add(node);
            }
        }
    }

    public void deleteAllNodes() {
        roots.clear();
    }

    /** Focuses and selects the node. */
    public void focusNode(TreeNode node) {
        focus(node.getId());
    }

    private void focus(String nodeId) {
        treeState.focusNodeId = nodeId;
        treeState.selectedNodes.clear();
        treeState.selectedNodes.add(treeState.getFocusNode());
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public TreeNode findNode(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.find(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user clicks a node. */
    public void clickNode(String nodeId) {
        TreeNode node = findNode(nodeId);
        focus(nodeId);
        for (TreeNodeClickListener listener : clickListeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId));
        }
    }

    /** The user checks exactly these nodes (they become the selected ones): one click (and event) for each node
     *  unchecked, then each node checked. */
    public void userCheck(List<String> nodeIds) {
        treeState.selectedNodes.clear();
        nodeIds.forEach(nodeId -> treeState.selectedNodes.add(nodeData(nodeId)));
        for (String nodeId : new ArrayList<>(treeState.checkedNodeIds)) {
            if (!nodeIds.contains(nodeId)) {
                treeState.checkedNodeIds.remove(nodeId);
                fireCheck(nodeId, false);
            }
        }
        for (String nodeId : nodeIds) {
            if (!treeState.checkedNodeIds.contains(nodeId)) {
                treeState.checkedNodeIds.add(nodeId);
                fireCheck(nodeId, true);
            }
        }
    }

    private void fireCheck(String nodeId, boolean checked) {
        for (TreeNodeCheckListener listener : checkListeners) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId, checked));
        }
    }

    @Override
    public String state() {
        StringBuilder out = new StringBuilder("tree");
        for (TreeNode root : roots) {
            print(out, root, 2);
        }
        if (!treeState.checkedNodeIds.isEmpty()) {
            out.append("\n    checked ").append(treeState.checkedNodeIds);
        }
        return out.toString();
    }

    private static void print(StringBuilder out, TreeNode node, int depth) {
        out.append('\n').append("  ".repeat(depth)).append(node.getId()).append(" \"").append(node.getText()).append('"');
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                print(out, child, depth + 1);
            }
        }
    }

    /**
     * The flag is ignored in this stub, so the printed tree never shows it; the platform's
     * TreeView sends it to the browser to show or hide the root node.
     */
    public void setRootVisible(boolean visible) {
    }

    /** Stand-in for the platform's TreeView.TreeState: the focused, selected and checked nodes. */
    public class TreeState {
        private String focusNodeId;
        private final List<String> checkedNodeIds = new ArrayList<>();
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public Map<String, Object> getFocusNode() {
            if (focusNodeId == null) {
                return null;
            }
            TreeNode node = findNode(focusNodeId);
            Map<String, Object> map = new HashMap<>();
            map.put("id", focusNodeId);
            map.put("parentid", node == null ? null : node.getParentid());
            map.put("text", node == null ? null : node.getText());
            return map;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }

        public List<String> getSelectedNodeId() {
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> node : selectedNodes) {
                ids.add((String) node.get("id"));
            }
            return ids;
        }
    }

    /** A plug-in raises a node click on its tree: the listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        for (TreeNodeClickListener listener : clickListeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The user double-clicks a node. */
    public void doubleClickNode(String nodeId) {
        TreeNode node = findNode(nodeId);
        focus(nodeId);
        for (TreeNodeClickListener listener : clickListeners) {
            listener.treeNodeDoubleClick(new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId));
        }
    }

    private boolean multi;

    /** A click on the node raised by the plug-in: its listeners hear of it; what the user selected stays. */
    /** Whether the user may select several nodes: in such a tree the checked nodes are the selected ones. */
    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void showNode(String nodeId) {
        treeState.focusNodeId = nodeId;
    }

    public void addNodes(List<TreeNode> nodes) {
        nodes.forEach(this::addNode);
    }

    /** The node of the same id takes this node's place. */
    public void updateNode(TreeNode node) {
        replace(roots, node);
    }

    public void updateNodes(List<TreeNode> nodes) {
        nodes.forEach(this::updateNode);
    }

    public void deleteNodes(List<String> nodeIds) {
        for (String nodeId : nodeIds) {
            if (!roots.removeIf(root -> nodeId.equals(root.getId()))) {
                roots.forEach(root -> root.deleteChildNode(nodeId));
            }
        }
    }

    public void uncheckNode(String nodeId) {
        uncheckNodes(List.of(nodeId));
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.checkedNodeIds.removeAll(nodeIds);
        treeState.selectedNodes.removeIf(node -> nodeIds.contains(node.get("id")));
    }

    /** The node opens. */
    public void expand(String nodeId) {
        TreeNode node = findNode(nodeId);
        if (node != null) {
            node.setIsOpened(true);
        }
    }

    private static boolean replace(List<TreeNode> nodes, TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            TreeNode old = nodes.get(i);
            if (old.getId().equals(node.getId())) {
                nodes.set(i, node);
                return true;
            }
            if (old.getChildren() != null && replace(old.getChildren(), node)) {
                return true;
            }
        }
        return false;
    }

    /** A checked node as the tree state tells of it: id, parentid, text and isParent. */
    private Map<String, Object> nodeData(String nodeId) {
        TreeNode node = findNode(nodeId);
        Map<String, Object> data = new HashMap<>();
        data.put("id", nodeId);
        data.put("parentid", node == null ? null : node.getParentid());
        data.put("text", node == null ? null : node.getText());
        data.put("isParent", node != null && !node.isLeaf());
        return data;
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            if (!treeState.checkedNodeIds.contains(node.getId())) {
                treeState.checkedNodeIds.add(node.getId());
            }
        }
    }
}
