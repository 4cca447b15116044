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
        roots.removeIf(root -> node != null && root.getId().equals(node.getId()));
        roots.add(node);
    }

    public void deleteAllNodes() {
        roots.clear();
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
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
        treeState.focusNodeId = nodeId;
        treeState.selectedNodes.clear();
        treeState.selectedNodes.add(treeState.getFocusNode());
        for (TreeNodeClickListener listener : clickListeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId));
        }
    }

    /** The user checks exactly these nodes. */
    public void checkNodes(List<String> nodeIds) {
        treeState.checkedNodeIds.clear();
        treeState.checkedNodeIds.addAll(nodeIds);
        treeState.selectedNodes.clear();
        nodeIds.forEach(nodeId -> treeState.selectedNodes.add(treeState.nodeInfo(nodeId)));
        for (String nodeId : nodeIds) {
            for (TreeNodeCheckListener listener : checkListeners) {
                listener.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId, true));
            }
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

    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            TreeNode parent = roots.get(i).getTreeNode(node.getParentid());
            if (roots.get(i).getId().equals(node.getId())) {
                roots.set(i, node);
            } else if (parent != null && parent.getChildren() != null) {
                parent.getChildren().replaceAll(child -> child.getId().equals(node.getId()) ? node : child);
            }
        }
    }

    public void setRootVisible(boolean visible) {
    }

    public void deleteNodes(List<String> nodeIds) {
        for (String nodeId : nodeIds) {
            roots.removeIf(root -> root.getId().equals(nodeId));
            roots.forEach(root -> root.deleteChildNode(nodeId));
        }
    }

    public void uncheckNode(String nodeId) {
        treeState.checkedNodeIds.remove(nodeId);
    }

    public void showNode(String nodeId) {
    }

    public void expand(String nodeId) {
        TreeNode node = findNode(nodeId);
        if (node != null) {
            node.setIsOpened(true);
        }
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
            return checkedNodeIds;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }

        /** What the tree tells of a node: id, parentid, text, isParent. */
        Map<String, Object> nodeInfo(String nodeId) {
            TreeNode node = findNode(nodeId);
            Map<String, Object> map = new HashMap<>();
            map.put("id", nodeId);
            map.put("parentid", node == null ? null : node.getParentid());
            map.put("text", node == null ? null : node.getText());
            map.put("isParent", node != null && node.getChildren() != null && !node.getChildren().isEmpty());
            return map;
        }
    }
}
