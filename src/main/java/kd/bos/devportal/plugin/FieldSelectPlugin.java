/*
 * Lets the user pick fields of an entity into a grid and return them to the opening form.
 * afterCreateNewData reads the entity named by the metadataid parameter. It builds a tree holding
 * either the entity's header fields or its first entry with that entry's fields, depending on the
 * key parameter. It then pre-checks the fields listed in the value parameter and caches the tree
 * and the checked ids as JSON in the page cache. The tree-check, delete and double-click handlers
 * keep grid rows, tree checks and the cached ids in step. OK returns the grid's fields and their
 * entry id, then closes.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.TreeEntryEntity;

/**
 * 字段选择插件
 * 
 */

public class FieldSelectPlugin extends AbstractFormPlugin implements RowClickEventListener,TreeNodeCheckListener {
	
	/**
	 * Grid of chosen fields, one row per field with ftid (tree node id) and ftname (node text).
	 */
	private static final String FTARGETPROPS = "ftargetprops";
    private static final String NUMBER = "number";
    private static final String FIELDTREE = "FieldTree";
    private static final String FTNAME = "ftname";
    /**
     * Page-cache key for the JSON list of checked node ids. treeNodeCheck compares it with the
     * live tree state to find what changed.
     */
    private static final String CHECKNODES = "checkNodes";
    private static final String ENTRYFIELDITEMS = "entryfielditems";

	@Override
	public void initialize() {
	    // 添加按钮事件监听
        this.addClickListeners("btnok", "btnremove");
        // 添加表格事件监听
		EntryGrid grid = this.getControl(FTARGETPROPS);
		// entryRowDoubleClick, click and treeNodeCheck fire only through the listeners registered
		// in this method.
		grid.addRowClickListener(this);
		// 添加树控件事件监听
		TreeView fieldtree = this.getView().getControl(FIELDTREE);
		fieldtree.addTreeNodeCheckListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		String entityId = "";
		// 获得父单据传入参数实体Id
		entityId = (String)this.getView().getFormShowParameter().getCustomParam("metadataid");
		// 加载实体
		EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);		
		// 获取实体元数据并删除元数据指定属性
		List<EntityItem<?>> fields = entityMetadata.getRootEntity().getItems();
		// Tree entries are removed before the loop, so they never become nodes.
		removeNoSupportObject(fields);
		List<Map<String,Object>> nodeList = new ArrayList<Map<String,Object>>();		
		// 获得树结构的单层数据并封装
		String entryEntityId = "";
		for (EntityItem<?> field : fields) {
			Map<String,Object> fieldItem = new HashMap<String,Object>();
			// 获得树节点分支类型参数 bill 单据 entry 分录
			String key = (String) this.getView().getFormShowParameter().getCustomParam("key");
			if ("bill".equals(key)){
				if (field instanceof EntryEntity) continue;
				// 封装全部字段数据
				fieldItem.put("id", field.getId());
		 		fieldItem.put(NUMBER, field.getKey());
				fieldItem.put("name", field.getName().toString());
				nodeList.add(fieldItem);
			}else if ("entry".equals(key)){
				if (!(field instanceof EntryEntity)) continue;
				loadEntryEntityNode((EntryEntity) field,fieldItem);
				nodeList.add(fieldItem);
				// Remembered so the entry node can be opened once the tree is built.
				entryEntityId = field.getId();
				break;
			}
		}			
		// 获取树控件
		TreeView tree = this.getView().getControl(FIELDTREE);
		TreeNode root = new TreeNode();
		// 设置根节点
		root.setId(entityMetadata.getId());
		root.setLongNumber(entityMetadata.getKey());
		root.setText(entityMetadata.getName().toString());
		root.setIsOpened(true);				
		// 将字段添加到树结构
		tree.addNode(setTreeNode(root, nodeList, entityMetadata.getId()));		
		if (StringUtils.isNotBlank(entryEntityId)){
			TreeNode node = root.getTreeNode(entryEntityId, 16);
			// 页面打开时展开分录节点
			node.setIsOpened(true);
		}
		// 获取已编辑字段参数
		Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
		// A missing or blank value means nothing was chosen before, so an empty list is used. A
		// non-blank value must be a list of maps carrying "fieldid".
		if (value == null || StringUtils.isBlank(value)) {
			// 处理未编辑前的情况
			value = new ArrayList<Map<String,Object>>();
		}
		List<Map<String,Object>> refProps = (List<Map<String,Object>>)value;	
		// 存放已编辑字段节点
		List<TreeNode> checkNodes = new ArrayList<TreeNode>();
        // 格式化获取已编辑字段Id
		List<String> checkNodeIds = new ArrayList<String>();
		// The grid is cleared before it is rebuilt, so its rows match the checked nodes exactly.
		this.getModel().deleteEntryData(FTARGETPROPS);
        for (Map<String, Object> refprop : refProps) { 
			String nodeId = (String) refprop.get("fieldid");
			TreeNode node = root.getTreeNode(nodeId, 16);
			// Ids not found in this tree, such as header fields while the entry branch is shown,
			// are neither checked nor added to the grid.
			if (nodeId != null && node != null) {
				checkNodes.add(node);
				checkNodeIds.add(nodeId);
				// 创建表格行
				int rowindex = this.getModel().createNewEntryRow(FTARGETPROPS);
				this.getModel().setValue(FTNAME, node.getText(), rowindex);
				this.getModel().setValue("ftid", node.getId(), rowindex);
			}
        }      
		// 勾选已编辑的字段节点
		tree.checkNodes(checkNodes);
		// 存储树结构数据和已编辑字段树节点Id
 		this.getPageCache().put(FIELDTREE, SerializationUtils.toJsonString(root));  
 		// treeNodeCheck, delete and returnData all read these two cache entries back, so both must
 		// be stored before any user interaction.
 		this.getPageCache().put(CHECKNODES, SerializationUtils.toJsonString(checkNodeIds));
	}	
	
	/**
	 * 加载分录实体节点
	 *
	 */
	private void loadEntryEntityNode(EntryEntity field,Map<String,Object> fieldItem){
		// Collects the entry's own fields under ENTRYFIELDITEMS. The presence of that key is how
		// setTreeNode tells an entry apart from a plain field.
		List<EntityItem<?>> entryItems = field.getItems();
		removeNoSupportObject(entryItems);
	    List<Map<String,Object>> entryNodeList = new ArrayList<Map<String,Object>>(entryItems.size());
		for (EntityItem<?> entryItem : entryItems) {
			Map<String,Object> entryItemInfo = new HashMap<String,Object>();
			// Nested entries are skipped, so the tree is at most two levels below the root.
			if (entryItem instanceof EntryEntity) continue;
			entryItemInfo.put("id", entryItem.getId());
			entryItemInfo.put(NUMBER, entryItem.getKey());
			entryItemInfo.put("name", entryItem.getName().toString());
			entryNodeList.add(entryItemInfo);
		}
		fieldItem.put(ENTRYFIELDITEMS, entryNodeList);
		fieldItem.put("id", field.getId());
		fieldItem.put(NUMBER, field.getKey());
		fieldItem.put("name", field.getName().toString());
	}

	
	/**
	 * 将字段设置到树结构
	 * 
	 * @param root 树形数据结构
	 * @param rootNodeList 待添加的字段树 
	 * @param rootNodeId 上级Id 
	 * @return 树形数据结构
	 */
	private TreeNode setTreeNode(TreeNode root,
			List<Map<String, Object>> rootNodeList, String rootNodeId) {
		// 遍历字段树添加分录实体或非分录实体
		for (Iterator<Map<String, Object>> iter = rootNodeList.iterator(); iter.hasNext();) {
			// Entries recurse with their own id as parent, while plain fields take rootNodeId.
			// Example: entity E with entry R holding fields a and b gives E → R (parent E) → a and
			// b (parent R).
			Map<String, Object> map = (Map<String, Object>) iter.next();
			TreeNode node = new TreeNode();
			if(map.get(ENTRYFIELDITEMS) != null){
				// 分录实体
				TreeNode entityNode = new TreeNode();
				// 设置上级Id
				entityNode.setParentid(rootNodeId);
				entityNode.setId((String) map.get("id"));
				entityNode.setLongNumber((String) map.get(NUMBER));
				entityNode.setText((String) map.get("name"));
				root.addChild(entityNode);
				// 分录实体下的分录字段
				String entryHeadId = (String) map.get("id");
				List<Map<String, Object>> entryNodeList = (List<Map<String, Object>>) map.get(ENTRYFIELDITEMS);
				setTreeNode(entityNode, entryNodeList, entryHeadId);
			}else{
				// 设置上级Id
				node.setParentid(rootNodeId);
				node.setId((String) map.get("id"));
				node.setLongNumber((String) map.get(NUMBER));
				node.setText((String) map.get("name"));
				root.addChild(node);
			}
		}
		return root;
	}
	
	/**
	 * 指定行双击行事件
	 * 
	 * @param evt 行单击事件
	 */
	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		Control source = (Control) evt.getSource();
		// 双击移除字段
		if (FTARGETPROPS.equals(source.getKey())) {
			delete();
		}
	}
	
	/**
	 * 指定控件的点击事件
	 * 
	 * @param evt 点击事件对象
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("btnremove".equals(key)) {
			// 点击删除按钮移除字段
			delete();
		}else if ("btnok".equals(key)) {
			// 点击确认按钮处理表格数据并返回父单据
			returnData();
		}
	}
	
	/**
	 * 指定控件的勾选树事件
	 * 
	 * @param evt 树节点勾选事件
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		// 获取缓存的字段树结构
		TreeNode root = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(FIELDTREE),TreeNode.class);
		TreeView tree = this.getView().getControl(FIELDTREE);
		// 获取当前已勾选的树节点Id
		List<String> currChecks = tree.getTreeState().getCheckedNodeIds();		
		// 获取已编辑字段节点Id
		List<String> checkNodes = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(CHECKNODES),List.class);		
		// 勾选字段增加记录分录数据
		if (evt.getChecked()) {
			// removeAll strips the previously checked ids, leaving the new ones. Example: cached
			// [a], current [a, b] gives [b], so one row is added for b. With no cached ids, every
			// current check counts as new.
			if (checkNodes.isEmpty() || currChecks.removeAll(checkNodes)) {
				for (String id : currChecks) {
					TreeNode node = root.getTreeNode(id, 16);
					// Only leaves get rows, so checking an entry node adds rows for its fields but
					// none for the entry itself.
					if (node != null && (node.getChildren() == null)) {
						int row = this.getModel().createNewEntryRow(FTARGETPROPS);
						this.getModel().setValue("ftid",	node.getId(), row);
						this.getModel().setValue(FTNAME, node.getText(), row);
					}
				}
			}
		}else {
			// 取消勾选字段删除记录分录数据
			if (currChecks.isEmpty() || checkNodes.removeAll(currChecks)) {
				// 存放取消勾选的字段节点Id
				List<String> nodeIds = new ArrayList<String>(10);
				for (int i = 0; i < checkNodes.size(); i++) {
					TreeNode node = root.getTreeNode((String) checkNodes.get(i), 16);
					// Entry nodes have children but no grid row, so they are dropped from the ids
					// to delete.
					if (node != null && (node.getChildren() != null)) {
						String nodeId = node.getId();
						nodeIds.add(nodeId);
					}
				}
				// 排除取消勾选的分录实体节点
				checkNodes.removeAll(nodeIds);
				// 删除取消勾选字段所在的分录
				int[] rows = new int[checkNodes.size()];
				int j = 0;
				// Rows are scanned from last to first, collecting the indices whose ftid is among
				// the unchecked ids.
				for (int i = this.getModel().getEntryRowCount(FTARGETPROPS) - 1; i >= 0; i--) {
					if (checkNodes.contains(this.getModel().getValue("ftid", i))) {
						rows[j++] = i;	
					}
				}
				this.getModel().deleteEntryRows(FTARGETPROPS, rows);
			}
		}
		// The cache is refreshed from the tree after either branch, so the next event compares
		// against this state.
		this.getPageCache().put(CHECKNODES,SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
	}
	
	/**
	 * 点击指定按钮处理表格数据并返回父单据
	 *
	 */
	@SuppressWarnings("unchecked")
	protected void returnData() {
		// 获取缓存的字段树结构
		TreeNode root = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(FIELDTREE),TreeNode.class);
		// 获取已选择的字段
    	DynamicObjectCollection fields = this.getModel().getEntryEntity(FTARGETPROPS);
    	// 存放返回字段参数
    	Map<String, Object> returnData = new HashMap<String, Object>();
    	// 封装已编辑字段
        List<Map<String, Object>> listFields = new ArrayList<Map<String, Object>>();
        // Becomes the parent id of any field whose parent is neither blank nor the root, which is
        // an entry id. Example: field a under root E and field x under entry R give "R"; header
        // fields only give "".
        String entryentityId = "";
        for (DynamicObject field : fields) {
            Map<String, Object> map = new HashMap<String, Object>();
            String fieldName = (String) field.get(FTNAME);
            String fieldId = (String) field.get("ftid");
            map.put("fieldname", fieldName);
            map.put("fieldid", fieldId);
            listFields.add(map);
            // 根据单据字段获取字段树结构节点
            TreeNode node = root.getTreeNode(fieldId, 16);
            String nodeParentId = node.getParentid();
 			if (StringUtils.isNotBlank(nodeParentId)&&
 			  !nodeParentId.equals(root.getId())&&
 			  !nodeParentId.equals(entryentityId)) {
 				// 存储分录实体Id即分录字段所在的分录实体
 				entryentityId = nodeParentId;
			}
		}
        // fieldid is the same key afterCreateNewData reads from the value parameter, so returned
        // data can be passed back in to pre-check the same fields.
        returnData.put("listfields", listFields);
        // 传递编辑的分录实体Id到父单据
    	returnData.put("entryentityid", entryentityId);
		// 返回已选择的字段到父页面
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}
	
	/**
	 * 删除行
	 *
	 */
	@SuppressWarnings("unchecked")
	private void delete() {
		// 获取控件
		AbstractGrid grid = this.getView().getControl(FTARGETPROPS);
		// 获取字段表格选项
		int[] rows = grid.getEntryState().getSelectedRows();
		// 处理未选择表格行的情况
		if ((rows == null) || (rows.length == 0)) {
			// 弹出提示信息请选择要移除的行
			this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的行。","FieldSelectPlugin_0","bos-devportal-plugin",new Object[0]));
			return;
		}
		// 存放需要取消选择的勾选树节点
		List<String> nodeIds = new ArrayList<String>();
		for (int row : rows) {
			if (row >= 0) {
				// Ids are read before the rows are deleted, because deleting shifts the row
				// indices.
				nodeIds.add((String) this.getModel().getValue("ftid", row));
			}
		}
		this.getModel().deleteEntryRows(FTARGETPROPS, rows);
		// 获取所有被勾选树节点
		TreeView tree = this.getView().getControl(FIELDTREE);
		// The matching tree nodes are unchecked and the cache is refreshed, so the next
		// treeNodeCheck compares against the reduced set.
		tree.uncheckNodes(nodeIds);
		// 修改树结构参数状态
		this.getPageCache().put(CHECKNODES,SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));	
	}
	
	/**
	 * 移除不支持的树形分录实体
	 * 
	 * 参数 fields 字段实体列表
	 
	 */
	private void removeNoSupportObject(List<EntityItem<?>> fields) {
		// A null list is ignored; removeIf changes the given list in place.
		if (fields != null)
			fields.removeIf(i -> i instanceof TreeEntryEntity);
	}
}
