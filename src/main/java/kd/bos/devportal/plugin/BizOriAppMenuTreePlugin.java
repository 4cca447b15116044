/*
 * Shows the menu tree of the business app named by the bizappid parameter and lets the user send
 * one menu back to the parent view. On create, the top-level menus are read from the app metadata
 * and each deeper level is attached by parent id. The tree and a menu-id-to-level map are cached
 * in the page cache, and the root gets focus. The reset button accepts the focused node only if
 * its parent is the root app or a menu of the app named by currentAppId. It then returns that
 * node's data and closes.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 原始业务应用视图
 */
public class BizOriAppMenuTreePlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener {
	private static final String KEY_TREEVIEWAP = "treeviewap";

	@SuppressWarnings("unchecked")
	@Override
	public void registerListener(EventObject e) {
		TreeView tree = (TreeView) this.getView().getControl(KEY_TREEVIEWAP);
		tree.addTreeNodeClickListener(this);

		// The reset button is handled in click(), which calls resetOriAppMenu.
		this.addClickListeners("reset");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		String bizAppID = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
		String bizAppName = (String) this.getView().getFormShowParameter().getCustomParam("bizappname");
		// The root has a blank parent id and the app id as its id; resetOriAppMenu uses the blank
		// parent id to reject the root.
		TreeNode root = new TreeNode("", bizAppID, bizAppName);
		root.setIsOpened(true);

		// 获取已有菜单
		List<TreeNode> nodeList = this.getNodeList(bizAppID);
		// The root has no children yet, so getLeafNodes maps only the root (id bizAppID), and
		// every top-level node, whose parent is bizAppID, is attached under it.
		TreeNode rootNode = buildNode(root, nodeList);
		this.getPageCache().put("root", SerializationUtils.toJsonString(rootNode));

		TreeView tree = (TreeView) this.getView().getControl(KEY_TREEVIEWAP);
		tree.addNode(rootNode);
		// 默认选择树根节点
		tree.focusNode(rootNode);
		// Fires a node click for the root so the initial selection behaves as if the user had
		// clicked it.
		tree.treeNodeClick("", rootNode.getId());
	}

	/**
	 * Builds one level per call. It collects every menu whose parent is in parentMenuIds, records
	 * its level, and attaches the new nodes under the previous level's nodes. It then recurses
	 * with the new ids and stops at the first level with no children. Top-level menus are not
	 * recorded; their children get level 2 and grandchildren get 3.
	 */
	private void getMenuTreeNode(List<AppMenuElement> menuElements, List<String> parentMenuIds,
			List<TreeNode> parentMenuList, Map<String, Integer> nodeLevel, Integer level) {
		List<String> menuIds = new ArrayList<String>();
		List<TreeNode> menuList = new ArrayList<TreeNode>();
		for (AppMenuElement menuElement : menuElements) {
			String parentMenuId = menuElement.getParentId();
			String menuId = menuElement.getId();
			String menuName = menuElement.getName().getDefaultItem();
			// 判断是否为当前层级节点
			if (parentMenuIds.contains(parentMenuId)) {
				nodeLevel.put(menuId, level);
				menuIds.add(menuId);
				TreeNode treeNode = new TreeNode(parentMenuId, menuId, menuName, false);
				menuList.add(treeNode);
			}
		}

		if (!menuList.isEmpty()) {
			// 添加子节点
			for (int i = 0; i < parentMenuList.size(); i++) {
				TreeNode pNode = parentMenuList.get(i);
				this.buildNode(pNode, menuList);
			}

			// 渲染子层级节点
			level += 1;
			this.getMenuTreeNode(menuElements, menuIds, menuList, nodeLevel, level);
		}
	}

	private List<TreeNode> getNodeList(String bizAppId) {
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		// A menu counts as top-level when its parent is blank, equals the app id, or equals the
		// app's master id. In each case the node is re-parented to bizAppID so it attaches under
		// the root.
		String appParentId = appMeta.getMasterId();
		List<AppMenuElement> menuElements = appMeta.getAppMenus();

		List<String> firMenuIds = new ArrayList<String>();
		List<TreeNode> firMenuList = new ArrayList<TreeNode>();
		for (AppMenuElement menuElement : menuElements) {
			String parentMenuId = menuElement.getParentId();
			String menuId = menuElement.getId();
			String menuName = menuElement.getName().getDefaultItem();
			// 如果当前节点父节点不存在，说明当前节点为顶级节点
			if (StringUtils.isBlank(parentMenuId) || parentMenuId.equals(bizAppId)
					|| (StringUtils.isNotBlank(appParentId) && parentMenuId.equals(appParentId))) {
				parentMenuId = bizAppId;
				firMenuIds.add(menuId);
				TreeNode treeNode = new TreeNode(bizAppId, menuId, menuName);
				firMenuList.add(treeNode);
			}
		}
		Map<String, Integer> nodeLevel = new HashMap<String, Integer>();
		this.getMenuTreeNode(menuElements, firMenuIds, firMenuList, nodeLevel, 2);
		// Cached as JSON under "nodelevel", holding only levels 2 and deeper.
		this.getPageCache().put("nodelevel", SerializationUtils.toJsonString(nodeLevel));
		return firMenuList;
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		switch (key) {
		case "reset":
			this.resetOriAppMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * 重置父菜单
	 */
	private void resetOriAppMenu() {
		TreeView selectTree = (TreeView) this.getView().getControl(KEY_TREEVIEWAP);
		// The focused node arrives as a plain map, and that same map is what gets returned to the
		// parent.
		Map<String, Object> treeNode = selectTree.getTreeState().getFocusNode();
		String parentMenuId = (String) treeNode.get("parentid");

		if (StringUtils.isBlank(parentMenuId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择除根节点外的菜单进行重置。", "BizAppMenuTreePlugin_10",
					"bos-devportal-plugin"));
			return;
		}

		String currentAppId = (String) this.getView().getFormShowParameter().getCustomParam("currentAppId");
		String parentAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
		// 是否存在
		boolean exists = false;
		// A parent equal to the tree's app id means the node is top-level, so no menu lookup is
		// needed.
		if (StringUtils.equals(parentMenuId, parentAppId)) {
			exists = true;
		} else {
			// Other parents are looked up among the menus of the app named by currentAppId, not
			// the app shown in the tree; missing metadata or menus leave exists false.
			AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(currentAppId, false);
			if (appMeta != null) {
				List<AppMenuElement> menuElements = appMeta.getAppMenus();
				if (menuElements != null) {
					exists = menuElements.stream().anyMatch(i -> parentMenuId.equals(i.getId()));
				}
			}
		}

		if (exists) {
			this.getView().returnDataToParent(treeNode);
			this.getView().close();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("所选菜单的父菜单不存在，请先重置父菜单。", "BizOriAppMenuTreePlugin_0",
					"bos-devportal-plugin"));
		}
	}

	/**
	 * 
	 * @param pnode
	 *            父节点
	 * @param childNode
	 *            子节点
	 * @return 树对象
	 */
	public static TreeNode buildNode(TreeNode pnode, List<TreeNode> childNode) {
		Map<String, TreeNode> leafNodeMap = new HashMap<String, TreeNode>();
		getLeafNodes(leafNodeMap, pnode);
		for (int i = 0; i < childNode.size(); i++) {
			TreeNode cnode = childNode.get(i);
			String parentID = cnode.getParentid();
			TreeNode parNode = (TreeNode) leafNodeMap.get(parentID);
			if (parNode != null) {
				int seq = 0;
				// A parent with a null children list gets index 0, otherwise the child goes after
				// the existing children.
				if (parNode.getChildren() != null) {
					seq = parNode.getChildren().size();
				}
				parNode.addChild(seq, cnode);
			}
		}
		return pnode;
	}

	/**
	 * Walks the subtree depth-first and maps only nodes whose children list is null. A node with
	 * an empty but non-null list is neither mapped nor able to receive children through buildNode,
	 * and a repeated id keeps the last node visited.
	 */
	public static void getLeafNodes(Map<String, TreeNode> map, TreeNode node) {
		if (node.getChildren() != null) {
			Iterator<TreeNode> it = node.getChildren().iterator();
			while (it.hasNext()) {
				TreeNode childNode = (TreeNode) it.next();
				getLeafNodes(map, childNode);
			}

		} else {
			map.put(node.getId(), node);
		}
	}
}
