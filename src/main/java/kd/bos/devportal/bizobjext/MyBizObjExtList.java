/*
 * Drives a list page of imported business-object extensions: a tree groups records by cloud and
 * app, and a card entry shows the bos_bizextmeta records for the focused node, an optional search
 * text and the chosen sort. The tree is built from distinct cloud/app pairs in t_meta_bizobj_ext,
 * kept in rootNode and serialized into the page cache, which also holds the current node id.
 * Import and reload both go through saveFormAndBindForm, which in one transaction picks an
 * extension app, saves a blank extension form, binds it and records it. Tree building comes before
 * refreshView, and card selection comes after rendering, because cards are located by row index.
 */
package kd.bos.devportal.bizobjext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DesignerData;
import kd.bos.devportal.bizobjext.imports.BillModel;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.FormmetaDaoPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppWriter;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.xdb.util.DateUtil;

/**
 * Registers itself in initialize as the tree-click, search-enter and entry-grid listener; the
 * inherited form events (creation, binding, property change) drive everything else.
 */
public class MyBizObjExtList extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, EntryGridBindDataListener {
	private static final Log log = LogFactory.getLog(MyBizObjExtList.class);

	/**
	 * Resource group passed to every ResManager.loadKDString call in this class, so all localized
	 * texts are looked up under it.
	 */
	public static final String SYSTEM_TYPE = "bos-devportal-plugin";
	/**
	 * Entity holding one record per imported object, keyed by the extension form id; validateForm,
	 * saveSelectData, removeExt and saveImportExt all work on it.
	 */
	private static final String EXT_ENTITY_NAME = "bos_bizextmeta";
	private static final String KEY_SUCCESS = "success";
	private static final String KEY_ERRORS = "errors";
	private static final String Key_TreeView = "treeviewap";
	protected static final String Key_EntryEntity = "entryentity";
	protected static final String Key_Search = "search";
	protected static final String Key_SearchCloud = "searchcloud";
	
	/**
	 * Page-cache keys for the serialized cloud list and for the id of the node whose cards are
	 * shown.
	 */
	private static final String CacheId_TreeNodes = "nodes";
	private static final String CacheId_CurrNode = "currnode";
	protected static final String CacheId_CurrView = "currview";
	
	/**
	 * Id of the synthetic root node; refreshView treats it like a blank id, meaning no cloud or
	 * app filter.
	 */
	protected static final String Key_root_Id = "0";
	protected static final String Key_ID = "id";
	private static final String Key_Name = "name";
	private static final String Key_BizCloud = "bizcloud";
	protected static final String Key_CardId = "cardid";
	private static final String Key_CardName = "cardname";
	protected static final String Key_CardStatus = "cardstatus";
	protected static final String Key_View_Card = "1";
	/**
	 * Tree node ids carry these prefixes in front of the raw id, e.g. cloud id 83 becomes
	 * cloud_83; refreshView strips them again to build its filter.
	 */
	private static final String PREFIX_APP = "app_";
	private static final String PREFIX_CLOUD = "cloud_";
	
	private static final String Key_modeltype = "modeltype";
	private static final String Key_ModelTypeName = "modeltypename";
	private static final String Key_modifier = "modifier";
	private static final String Key_modifydate = "modifydate";
	private static final String Key_parentid = "parentid";
	
	/**
	 * Keys of the per-card buttons that setIconButtonVisible shows or hides by deployment status.
	 */
	private static final String Key_TestButton = "testbutton";
	private static final String Key_PublishButton = "publishbutton";
	private static final String Key_DeleteButton = "deletebutton"; 
	private static final String Key_RefreshButton = "refreshbutton";
	
	/**
	 * Keys of the per-card status icons, toggled together with the buttons.
	 */
	private static final String Key_ToBeTestIcon = "tobetested";
	private static final String Key_ToBePublishIcon = "tobereleased";
	private static final String Key_PublishedIcon = "havereleased";
	
	/**
	 * Last root built by buildTreeNodes; getRootNode builds it on demand while it is still null.
	 */
	private TreeNode rootNode;
	
	
	protected static final String Key_BizApp_ID = "bizapp_id";		//所属应用ID
	protected static final String Key_BizAppID = "bizappid";		//所属应用ID
	protected static final String Key_BizCloudAppName = "bizcloudappname"; 	 //所属云及应用名称
	/**
	 * Entry-row field that holds the bos_bizextmeta record id; findRowById matches against it.
	 */
	private static final String Key_Fid = "fid";
	private static final String Key_number = "number";
	private static final String Key_Fnumber = "Fnumber";
	private static final String Key_bizapp = "bizapp";
	
	@Override
	public void initialize() {
		super.initialize();
		addItemClickListeners(new String[] { "tbar_main" });
		TreeView tView = (TreeView) this.getControl(Key_TreeView);
		tView.addTreeNodeClickListener(this);
		// Both search boxes share this listener; search() tells them apart by control key.
		Search search = (Search) this.getControl(Key_Search); 
		search.addEnterListener(this); 
		Search searchCloud = (Search) this.getControl(Key_SearchCloud);
		searchCloud.addEnterListener(this);
		EntryGrid entryGrid = (EntryGrid) this.getControl(Key_EntryEntity);
		entryGrid.addItemClickListener(this); 
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {

	}
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Hands the form a clone of its original entity type instead of the original instance; a
		// clone failure is rethrown unchecked and stops form setup.
		MainEntityType old = e.getOriginalEntityType();     //获取原有MainEntityType
        MainEntityType newType = null;      //用于存放从原有MainEntityType中克隆出来的MainEntityType
        try {
            newType = (MainEntityType)old.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
        e.setNewEntityType(newType);            //替换设置新的entitytype
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Rebuilds the tree from the database and stores it in rootNode and, when it has clouds,
		// in the page cache.
		TreeNode rootNode = buildTreeNodes(null);
		
		TreeView tView = (TreeView) this.getControl(Key_TreeView); 
		tView.addNode(rootNode);
		tView.focusNode(rootNode);
		
		// Optional open parameters: a cloud id to focus and an id whose card should be selected.
		String bizCloudId = (String)this.getView().getFormShowParameter().getCustomParam("bizcloudId");
		String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappId");
		
		// With no cloud nodes there is nothing to list, so the tree and cards are replaced by the
		// empty tip.
		if (rootNode.getChildren() == null || rootNode.getChildren().size() <= 0) {
			showEmptyTip();
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] {"showifempty"});
			this.getView().setVisible(Boolean.FALSE, new String[] {"nodata"});
			// Loads cards for the passed cloud id; refreshView only filters when the id carries
			// the cloud_ or app_ prefix, otherwise every record is listed.
			refreshView(bizCloudId, "", "");
		}
		(this.getView()).setVisible(true, new String[]{"entryentity"});
		
		// Card selection needs the rows rendered just above, so it runs last.
		if(StringUtils.isNotBlank(bizAppId)) {
			markTargetPage(bizCloudId, bizAppId);
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		String bizCloudId = (String)this.getView().getFormShowParameter().getCustomParam("bizcloudId");
		String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappId");
		// Runs again after binding so the requested node and card stay focused; with both
		// parameters blank markTargetPage does nothing.
		markTargetPage(bizCloudId, bizAppId);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// A click on the node already shown is ignored, which skips a reload and keeps the current
		// sort.
		String newNodeId = (String)e.getNodeId();
		String currNodeId = getPageCache().get(CacheId_CurrNode);
		if(newNodeId.equals(currNodeId)) {
			return;
		}
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // Clears the text in the search box on the client, since the new node's cards are loaded
        // without search text.
        proxy.invokeControlMethod(Key_Search, "setSearchCondition", new Object[] {""} );

        // The sort selector goes back to default so it matches the freshly loaded cards.
        sortOrderChangeToDefault();
		refreshView(newNodeId, "", "");
        // The node is cached only after loading; later searches and refreshSelectedNodeData filter
        // by it.
        getPageCache().put(CacheId_CurrNode, newNodeId);
	}

	/**
	 * Returns the cached root, building it from the database on first use; buildTreeNodes assigns
	 * the field itself.
	 */
	protected TreeNode getRootNode() {
		if ( rootNode == null ) {
			buildTreeNodes(null);
		}
		return rootNode;
	}

	/**
	 * With clouds null the tree is loaded from t_meta_bizobj_ext; a given list (search results) is
	 * used as is. Either way the new root is stored in rootNode.
	 */
	protected TreeNode buildTreeNodes(List<TreeNode> clouds) {
		if (clouds == null) {
			List<Object> bizObjCloudData = getBizObjCloudData();
			// No imported records: a root is returned with the null list as children and the
			// page-cache write is skipped, so callers see no children and show the empty tip.
			if(bizObjCloudData != null && ((ArrayList<HashMap<String, String>>)bizObjCloudData.get(0)).size() == 0) {
				TreeNode root = new TreeNode();
				root.setId(Key_root_Id);
				String text = ResManager.loadKDString("全部", "MyBizObjExtList_1", SYSTEM_TYPE, new Object[0]);
				root.setText(text);
				root.setParentid("");
				root.setIsOpened(true);
				root.setChildren(clouds);
				
				rootNode = root;
				return rootNode;
			}
			clouds = getCloudAndAppNodes(bizObjCloudData);
		}
		TreeNode root = new TreeNode();
		root.setId(Key_root_Id);
		String text = ResManager.loadKDString("全部", "MyBizObjExtList_1", SYSTEM_TYPE, new Object[0]);
		root.setText(text);
		root.setParentid("");
		root.setIsOpened(true);
		root.setChildren(clouds);
		
		rootNode = root;

		// Only the cloud list is cached, not the root wrapper.
		String json = SerializationUtils.toJsonString(clouds);  
		getPageCache().put(CacheId_TreeNodes, json);

		return root;
	}
	

	/**
	 * Reads distinct cloud/app id pairs in id order. The handler wraps the row list in a
	 * one-element list, so callers read element 0; with no rows element 0 is an empty list.
	 */
	public List<Object> getBizObjCloudData() {
		String sql = "SELECT distinct fbizcloudid,fappid FROM t_meta_bizobj_ext order by fbizcloudid,fappid";
		SqlParameter[] param = null;
		ResultSetHandler<List<Object>> action = rs ->
		{
			List<Map<String,String>> tempIdList = new ArrayList<Map<String,String>>(10);
		    while (rs.next()) {
		    	Map<String,String> cloudApp = new HashMap<String,String>();
		    	cloudApp.put("fbizcloudid", rs.getString("fbizcloudid"));
		    	cloudApp.put("fappid", rs.getString("fappid"));
		        tempIdList.add(cloudApp);
		    }
			return Collections.singletonList(tempIdList);
		};
		List<Object> appIds = DB.query(DBRoute.meta, sql, param, action);
		return appIds;
	}
	
	public void search(SearchEnterEvent e) {	
		this.getView().setVisible(Boolean.FALSE, new String[] {"showifempty"});
		
		sortOrderChangeToDefault();

		// searchcloud filters the tree, search filters the cards.
		Search search = (Search) e.getSource(); 
		if (StringUtils.equals("search", search.getKey())){ 
			List<Map<String, Object>> searchFields = e.getSearchFields();
			// With exactly one selected field its name (number or name) becomes the type; zero or
			// several fields fall back to All, which refreshView matches against number or name.
			String searchType = "All";
			if (searchFields != null) {
				ArrayList<?> searchTypeList = (ArrayList<?>)searchFields.get(0).get("fieldName");
				if (searchTypeList.size() == 1) {
					searchType = (String) searchTypeList.get(0);
				}
			}
			String searchText = e.getText();
			String currNodeId = getPageCache().get(CacheId_CurrNode);
			// Search stays inside the cached node, so results are limited to that cloud or app.
			refreshView(currNodeId, searchText, searchType);
			
			// Focuses a fresh node carrying the root id, so tree focus moves to the root while the
			// cards stay filtered by currNodeId.
			TreeNode root = new TreeNode();
			root.setId(Key_root_Id);
			TreeView tv = (TreeView) this.getControl(Key_TreeView); 
			tv.focusNode(root);
		} else if(StringUtils.equals("searchcloud", search.getKey())) {
			String searchText = e.getText();
			// Rebuilds the root from the filtered clouds, which also overwrites the cached cloud
			// list; updateNode replaces the displayed root.
			List<TreeNode> clouds = getAllCloudAndAppForSearch(searchText);  
			TreeNode rootNode = buildTreeNodes(clouds);
			TreeView tView = (TreeView) this.getControl(Key_TreeView); 
			tView.updateNode(rootNode);
		}
	}
	
	/**
	 * Uses the focus id reported by the client tree rather than the cached node id.
	 */
	protected void refreshView() {
		TreeView tv = (TreeView) (this.getControl(Key_TreeView) );
		String currNodeId = tv.getTreeState().getFocusNodeId();
		refreshView(currNodeId, "", "");
	}
	
	/**
	 * Card loading: nodeId picks a cloud or app filter, searchText narrows by form number or name,
	 * then the records are loaded and rendered into the entry.
	 */
	public void refreshView(String nodeId, String searchText, String searchType) {
		List<QFilter> filters = new ArrayList<QFilter>(1);
		// Blank or root id adds no filter. Example: app_456 becomes the filter bizapp = 456.
		// contains is used, so an id with neither prefix also adds no filter.
		if (StringUtils.isNotBlank(nodeId) && !Key_root_Id.equals(nodeId)) {
			if (nodeId.contains(PREFIX_CLOUD)) {
				filters.add(new QFilter("bizcloud", "=", nodeId.substring(PREFIX_CLOUD.length())));
			} else if (nodeId.contains(PREFIX_APP)) {
				filters.add(new QFilter("bizapp", "=", nodeId.substring(PREFIX_APP.length())));
			}
		}
		
		Map<Object, DynamicObject> bizObjs = new HashMap<Object, DynamicObject>();
		// Search text is first matched in design metadata to collect form numbers, which then
		// filter the extension records by number.
		if(StringUtils.isNotBlank(searchText)) {
			Map<String, String> billList = new HashMap<String, String>();
			final SqlBuilder sql = new SqlBuilder();
			sql.append(" select  distinct " );
			sql.append(" t1.fnumber  " );
			sql.append(" from t_meta_formdesign t1 " );
			sql.append(" inner join t_meta_formdesign_l  t2 on t1.FID = t2.FID ");
			// Names are joined for the current language only, so name search only matches names in
			// that language.
			sql.append(" and t2.FLocaleId = ?", Lang.get());
			sql.append("where  (" );
			// Keeps bill and base-data form models whose fid differs from fentityid or whose
			// fmasterid equals the literal ' '.
			sql.append("t1.fid <> t1.fentityid  or t1.fmasterid = ' ')  and  t1.fmodeltype in ('BillFormModel','BaseFormModel') ");
			if(StringUtils.isNotBlank(searchText)) {
				// The text is bound as a parameter wrapped in % wildcards, e.g. abc becomes %abc%,
				// so it matches anywhere; number or name restrict the match to one column, any
				// other type matches either.
				if("number".equalsIgnoreCase(searchType)) {
					sql.append(" and ( t1.fnumber like ? ", "%" + searchText + "%");
				} else if("name".equalsIgnoreCase(searchType)){
					sql.append(" and ( t2.fname like ? ", "%" + searchText + "%");
				} else {
					sql.append(" and ( t1.fnumber like ? ", "%" + searchText + "%");
					sql.append(" or  t2.fname like ? ", "%" + searchText + "%");
				}
				sql.append(")");
				
			}
			sql.append(" order by t1.fnumber");
			
			billList = (Map<String, String>)DB.query(DBRoute.meta, sql ,rs -> {
    			Map<String, String> ret = new HashMap<String, String>(16);
                while (rs.next()) {
                	// Number is both key and value, so duplicates collapse; only the key set is
                	// used below.
                	ret.put(rs.getString("fnumber"), rs.getString("fnumber"));
                }
                return ret;
    		});
			
			// No matching form: the no-data tip is shown and the method returns before
			// bos_bizextmeta is queried or the entry is touched.
			if(billList.size() <= 0) {
				this.getView().setVisible(Boolean.FALSE, new String[] {"showcards"});
				this.getView().setVisible(Boolean.TRUE, new String[] {"nodata"});
				return;
			}
			filters.add(new QFilter("number", "in", billList.keySet()));
		}
		this.getView().setVisible(Boolean.TRUE, new String[] {"showcards"});
		this.getView().setVisible(Boolean.FALSE, new String[] {"nodata"});
		bizObjs = MyBizObjExtUtils.loadBizObjList(filters);	
		
		(this.getModel()).deleteEntryData("entryentity");
		
		// The entry was already cleared, so an empty result leaves an empty grid.
		if(bizObjs == null || bizObjs.isEmpty()) {
			return;
		}
		this.renderCardEntry(bizObjs);
	}
	
	/**
	 * Turns cloud/app id pairs into display nodes: ids are deduplicated, names and hierarchy come
	 * from BizAppServiceHelp.getSubsysTree, and each node id gets a prefix so refreshView can tell
	 * clouds from apps.
	 */
	private List<TreeNode> getCloudAndAppNodes(List<Object> bizObjCloudData) {
		if(bizObjCloudData == null || bizObjCloudData.size() == 0) {
			return new ArrayList<TreeNode>(0);
		} else {
			Set<String> cloudSet = new HashSet<String>();
			Set<String> appSet = new HashSet<String>();
			ArrayList<HashMap<String, String>> cloudAndAppList = (ArrayList<HashMap<String, String>>)bizObjCloudData.get(0);
			for(HashMap<String, String> map:cloudAndAppList) {
				cloudSet.add(map.get("fbizcloudid"));
				appSet.add(map.get("fappid"));
			}
			// An array stays null when its set is empty, which happens when element 0 holds no
			// rows.
			String[] cloudArray = null;
    		String[] appArray = null;
    		if(cloudSet.size() > 0) {
    			cloudArray = new String[cloudSet.size()];
    			cloudArray = cloudSet.toArray(cloudArray);
    		}
    		if(appSet.size() > 0) {
    			appArray = new String[appSet.size()];
    			appArray = appSet.toArray(appArray);
    		}
    		TreeNode root = BizAppServiceHelp.getSubsysTree(cloudArray, appArray, null, "app", false, false, false);
    		
    		List<TreeNode> clouds = null;
    		if(root != null) {
    			clouds = root.getChildren();
    		}
			
			// No tree, or no clouds under it, yields an empty list.
			if ( clouds == null ) {
				return new ArrayList<TreeNode>(0);
			}

			List<TreeNode> cloudsReslut = new ArrayList<TreeNode>( clouds.size() );
			Iterator<TreeNode> cloudIterator = clouds.iterator();
			while (cloudIterator.hasNext()) {

				// Each cloud gets a new node with a cloud_ id; app nodes are reused and changed in
				// place.
				TreeNode cloud = cloudIterator.next();
				TreeNode cloudNew = new TreeNode();
				cloudNew.setText( cloud.getText() );
				String cloudNodeId = PREFIX_CLOUD + cloud.getId();
				cloudNew.setId(cloudNodeId);
				cloudNew.setData("cloud");

				List <TreeNode> apps = cloud.getChildren();
				// Clouds without apps are removed from the helper's list and left out of the
				// result.
				if ( apps == null) {
					cloudIterator.remove();
					continue;
				}
				cloudNew.setChildren( new ArrayList<TreeNode>() );

				for ( TreeNode app : apps ) {
					TreeNode appNew = app;
					// App id 456 under cloud 83 becomes app_456 with parent cloud_83.
					String appNodeId = PREFIX_APP + app.getId();
					appNew.setId(appNodeId);
					appNew.setParentid(cloudNodeId);
					appNew.setData("app");
	
					cloudNew.addChild(appNew);
				}
				cloudsReslut.add(cloudNew);
			}

			return cloudsReslut;
		}
	}

	/**
	 * Focuses the tree node with the given id and caches it as current, then selects the card
	 * whose fid equals bizAppId.
	 */
	protected void markTargetPage(String bizCloudId, String bizAppId) {
		if ( StringUtils.isNotBlank(bizCloudId)) {
			TreeView tView = (TreeView) this.getControl(Key_TreeView);
			// Node ids in this tree carry the cloud_ or app_ prefix, and the lookup runs on the
			// root from buildTreeNodes.
			TreeNode node = getRootNode().getTreeNode(bizCloudId, 10);
			tView.focusNode(node);
			getPageCache().put(CacheId_CurrNode, bizCloudId);
		}
		
		if ( StringUtils.isNotBlank(bizAppId)) {
			getPageCache().get(CacheId_CurrView);
			EntryGrid grid = (EntryGrid)this.getControl( Key_EntryEntity );
			// findRowById returns -1 when no row matches, and that index is handed to selectRows.
			int rowIndex = findRowById(Key_EntryEntity, bizAppId);
			
			grid.selectRows(rowIndex, true);
		}
	}
	/**
	 * Linear scan for the first row whose fid equals the id; returns -1 when none matches or the
	 * entry is empty.
	 */
	private int findRowById(String entryEntityKey, String bizAppId) {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryEntityKey);
        String idKey = Key_Fid;
        for ( int i=0; i< entryEntity.size(); i++ ) {
        	DynamicObject info = (DynamicObject)entryEntity.get(i);
        	 if ( bizAppId.equals(info.getString(idKey)))
        	    return i;
        }

        return -1;
	}
	
	/**
	 * Creates one row per record and fills them in map iteration order; rowCount comes from a copy
	 * of the key set, which has the map's size, so index stays within the created rows.
	 */
	private void renderCardEntry(Map<Object, DynamicObject> bizObjs) {
		Set<Object> allKeys = new HashSet<Object>(16);
		allKeys.addAll( bizObjs.keySet() );
		
		int rowCount = allKeys.size();

		(this.getModel()).batchCreateNewEntryRow("entryentity", rowCount);
		DynamicObjectCollection entryEntity = (DynamicObjectCollection)this.getModel().getEntryEntity("entryentity");
		int index = 0;
		EntryGrid entryGrid = this.getControl("entryentity");
		for (Map.Entry<Object, DynamicObject> entry : bizObjs.entrySet()){
			DynamicObject app = entry.getValue();
			DynamicObject row = (DynamicObject)entryEntity.get(index);
			renderCardRow(row,app,entryGrid,index);
			index++;
		}
		// One view update after all rows are filled sends the whole entry to the client.
		this.getView().updateView(Key_EntryEntity);
	}
	
	/**
	 * Fills one card from a bos_bizextmeta record and looks up the form's display name and model
	 * type in bos_formmeta by number.
	 */
	private void renderCardRow(DynamicObject row, DynamicObject app,EntryGrid entryGrid, int index ) {
		//按部署状态设置按钮和图标的可见性
		int deployStatus= (Integer)app.getInt("status");
		// Status decides what the card offers: INIT only delete; TOBETEST adds test and its icon;
		// TOBEPUBLISH adds publish and its icon; PUBLISHED shows refresh and the released icon
		// without delete. Any other value changes no visibility.
		if (deployStatus == BizObjExtStatusEnum.INIT.value) {
			setIconButtonVisible((CardEntry) entryGrid, index, false, false, true, false, false, false, false);
		} else if (deployStatus == BizObjExtStatusEnum.TOBETEST.value) {
			setIconButtonVisible((CardEntry) entryGrid, index, true, false, true, false, true, false, false);
		} else if (deployStatus == BizObjExtStatusEnum.TOBEPUBLISH.value) {
			setIconButtonVisible((CardEntry) entryGrid, index, false, true, true, false, false, true, false);
		} else if (deployStatus == BizObjExtStatusEnum.PUBLISHED.value) {
			setIconButtonVisible((CardEntry) entryGrid, index, false, false, false, true, false, false, true);
		}
		
		DynamicObject cloud = app.getDynamicObject( Key_BizCloud );
		String cloudName = cloud == null? null: cloud.getString("name");
		row.set(Key_CardId, app.getString(Key_ID));
		row.set(Key_Fid, app.getString(Key_ID));
		row.set(Key_BizAppID,app.getString(Key_BizApp_ID));
		
		DynamicObject bizApp = app.getDynamicObject( Key_bizapp );
		String appName = bizApp == null? null:bizApp.getString("name");
		row.set(Key_BizCloudAppName, cloudName +"/"+appName);
		// 查询单据在bos_formmeta元数据中的信息
		QFilter[] formMetaFilters = null;
		
		// Filters bos_formmeta on this record's number; each returned row overwrites the name and
		// type, so the last row in number order wins.
		QFilter appRelFormFilter = new QFilter("number", "in", app.getString(Key_number));
		formMetaFilters = new QFilter[] {appRelFormFilter};
		String formMetaFields = 
				"id,number,name,modeltype,version,basedatafield,type,parentid,createdate,modifydate,modifierid,masterid,isextended,isinherit,enabled"; 
		DataSet formMetaDataSet = QueryServiceHelper.queryDataSet("bos_formmeta","bos_formmeta",
				formMetaFields, formMetaFilters, "number asc");
		try {
			for(Row formRow :formMetaDataSet) {
				String name = formRow.getString("name");
				//拼接单据名称和number
				String fnumber = "("+app.getString(Key_number)+")";
				// Card name is the form name followed by the number in parentheses, e.g.
				// Order(sal_order).
				row.set(Key_CardName, name+ fnumber);
				String formId = formRow.getString("id");
				String entityId = formRow.getString("basedatafield");
				String modelType =formRow.getString("modeltype");
				
				// A bill or base-data form whose id differs from its basedatafield gets the layout
				// label; otherwise the model type picks the bill or base-data label, and other
				// types set none.
				if(("BillFormModel".equals(modelType)||"BaseFormModel".equals(modelType)) &&!formId.equals(entityId)) {
					row.set(Key_ModelTypeName,ResManager.loadKDString("布局", "MyBizObjExtList_4", SYSTEM_TYPE, new Object[0]));
				} else {		
					if("BillFormModel".equals(modelType)) {
						row.set(Key_ModelTypeName,ResManager.loadKDString("单据", "MyBizObjExtList_2", SYSTEM_TYPE, new Object[0]));
					} else if("BaseFormModel".equals(modelType)) {
						row.set(Key_ModelTypeName,ResManager.loadKDString("基础资料", "MyBizObjExtList_3", SYSTEM_TYPE, new Object[0]));
					}
				}
			}
			// The status written here is read back by orderChangeRenderCardRow when the cards are
			// re-sorted.
			row.set(Key_CardStatus,deployStatus);
			
		}finally {
			// The data set is closed in finally even when reading a row fails.
			if(formMetaDataSet !=null) {
				formMetaDataSet.close();
			}
		}
		if (app.getDynamicObject(Key_modifier) != null ) {
			// Takes the modifier object's property at index 2; without a modifier the column is
			// blank.
			row.set(Key_modifier, app.getDynamicObject(Key_modifier).get(2));
		}else {
			row.set(Key_modifier, "");
		}
		
		// Stored as text in yyyy-MM-dd HH:mm:ss form, which is the string the sort later compares.
		row.set(Key_modifydate, DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format(app.getDate(Key_modifydate)));
		row.set(Key_Fnumber, app.getString(Key_number));
		row.set(Key_modeltype, app.getString(Key_modeltype));
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if("orderbyfield".equalsIgnoreCase(e.getProperty().getName())) {
			// Default order is modifydate descending; the other choices sort one field ascending.
			// The expression is split into field and direction below.
			String orderExpr = "modifydate,desc";
			String orderby = (String) this.getModel().getValue("orderbyfield");
			if("default".equals(orderby)) {
				
			} else if ("modeltypeorder".equals(orderby)) {
				orderExpr = "modeltype,asc";
			} else if ("statusorder".equals(orderby)) {
				orderExpr = "cardstatus,asc";
			} else if ("modifierorder".equals(orderby)) {
				orderExpr = "modifier,asc";
			}
			
			DynamicObjectCollection entryentity = (DynamicObjectCollection)this.getModel().getEntryEntity("entryentity");
            // An empty entry has nothing to sort.
            if(entryentity == null || entryentity.size() == 0) {
            	return;
            }
			
			final String[] orderBys = orderExpr.split(",");            
            
			// Compares the field's string values and negates a nonzero result unless the direction
			// is asc; because modifydate is stored as yyyy-MM-dd HH:mm:ss text, string order
			// follows time order.
			entryentity.sort(new Comparator<DynamicObject>() {
				@Override
				public int compare(DynamicObject o1, DynamicObject o2) {
					String[] s = orderBys;
					int result = 0;
					
					String one = "";
					String two = "";
					one = (String) o1.getString(s[0]);
					two = (String) o2.getString(s[0]);
					result = one.compareTo(two);
					
					if(result != 0) {
						if(! s[1].equals("asc") ) {
							result = -1*result;
						}
					}
					return result;
				}
			});

			// Rebuilds the entry from the sorted rows so each card's buttons and icons follow its
			// new position.
			this.renderCardEntry(entryentity);
		}
	}
	/**
	 * Copies a card from an already rendered row, so it reads entry field keys instead of record
	 * fields and takes status from cardstatus; visibility follows the same status table as
	 * renderCardRow.
	 */
	private void orderChangeRenderCardRow(DynamicObject row, DynamicObject app,EntryGrid entryGrid, int index ) {
		//按卡片状态设置按钮和图标的可见性
		int deployStatus= (Integer)app.getInt(Key_CardStatus);
		if (deployStatus == BizObjExtStatusEnum.INIT.value) {
			setIconButtonVisible((CardEntry) entryGrid, index, false, false, true, false, false, false, false);
		} else if (deployStatus == BizObjExtStatusEnum.TOBETEST.value) {
			setIconButtonVisible((CardEntry) entryGrid, index, true, false, true, false, true, false, false);
		} else if (deployStatus == BizObjExtStatusEnum.TOBEPUBLISH.value) {
			setIconButtonVisible((CardEntry) entryGrid, index, false, true, true, false, false, true, false);
		} else if (deployStatus == BizObjExtStatusEnum.PUBLISHED.value) {
			setIconButtonVisible((CardEntry) entryGrid, index, false, false, false, true, false, false, true);
		}
		
		row.set(Key_BizAppID,app.getString(Key_BizAppID));
		
		row.set(Key_CardId,app.getString(Key_CardId));
		row.set(Key_CardStatus,deployStatus);
		
		row.set(Key_modeltype,app.getString(Key_modeltype));
		row.set(Key_ModelTypeName,app.getString(Key_ModelTypeName));
		row.set(Key_CardName,app.getString(Key_CardName));
		row.set(Key_modifier,app.getString(Key_modifier));
		row.set(Key_modifydate,app.getString(Key_modifydate));
		row.set(Key_Fid,app.getString(Key_Fid));
		row.set(Key_Fnumber,app.getString(Key_Fnumber));
		row.set(Key_BizCloudAppName,app.getString(Key_BizCloudAppName));

	}
	
	/**
	 * Sets the seven button and icon children of one card by row index; when no status icon is
	 * visible the billstate child is hidden too, which is the INIT case.
	 */
	private static void setIconButtonVisible(CardEntry entryGrid, int index, boolean testButtonBoolean,
			boolean publishButtonBoolean, boolean deleteButtonBoolean, boolean refreshButtonBoolean,
			boolean toBeTestIconBoolean, boolean toBePublishIconBoolean, boolean publishedIcon) {
		entryGrid.setChildVisible(testButtonBoolean, index, new String[] { Key_TestButton });
		entryGrid.setChildVisible(publishButtonBoolean, index, new String[] { Key_PublishButton });
		entryGrid.setChildVisible(deleteButtonBoolean, index, new String[] { Key_DeleteButton });
		entryGrid.setChildVisible(refreshButtonBoolean, index, new String[] { Key_RefreshButton });
		entryGrid.setChildVisible(toBeTestIconBoolean, index, new String[] { Key_ToBeTestIcon });
		entryGrid.setChildVisible(toBePublishIconBoolean, index, new String[] { Key_ToBePublishIcon });
		entryGrid.setChildVisible(publishedIcon, index, new String[] { Key_PublishedIcon });
		if (!toBeTestIconBoolean && !toBePublishIconBoolean && !publishedIcon) {
			entryGrid.setChildVisible(false, index, new String[] { "billstate"});
		}
	}

	/**
	 * The rows come from the model's own entry, so they are copied to a list before
	 * deleteEntryData and batchCreateNewEntryRow replace that entry, then copied back one by one
	 * in sorted order.
	 */
	private void renderCardEntry(DynamicObjectCollection dynamicObjectCollection) {
		int rowCount = dynamicObjectCollection.size();
		List<DynamicObject> dynamicObjectList = new ArrayList<DynamicObject>(rowCount);
		DynamicObject dynamicObject;
		for(int i = 0;i<rowCount;i++) {
			dynamicObject= (DynamicObject)dynamicObjectCollection.get(i);
			dynamicObjectList.add(dynamicObject);
		}		
		
		getModel().deleteEntryData("entryentity");
		( this.getModel() ).batchCreateNewEntryRow("entryentity", rowCount);
		DynamicObjectCollection entryEntity = (DynamicObjectCollection)this.getModel().getEntryEntity("entryentity");
		int index = 0;
		EntryGrid entryGrid = this.getControl("entryentity");
		for (DynamicObject dynamicObject2 : dynamicObjectList){
			DynamicObject app = dynamicObject2;
			DynamicObject row = (DynamicObject)entryEntity.get(index);
			orderChangeRenderCardRow(row,app,entryGrid,index);
			index++;
		}
		this.getView().updateView(Key_EntryEntity);
	}
	
	/**
	 * Tree filter for the cloud search box: blank text returns all clouds; a cloud whose name
	 * contains the text keeps all its apps; otherwise only apps whose names contain it are kept,
	 * and a cloud with none is dropped. contains is case-sensitive.
	 */
	private List<TreeNode> getAllCloudAndAppForSearch(String searchText) {
		
		List<Object> bizObjCloudData = this.getBizObjCloudData();
		List <TreeNode> clouds = getCloudAndAppNodes(bizObjCloudData);
		
		List <TreeNode> searchResultCloudAndApp = new ArrayList<TreeNode>(10);
		if (StringUtils.isBlank(searchText)) {
			return clouds;
		}
		for (TreeNode node : clouds) {
			String name = node.getText();
			if(StringUtils.isNotBlank(name)) {
				if(name.contains(searchText)) {
					searchResultCloudAndApp.add(node);
				} else {
					// getCloudAndAppNodes gives every kept cloud a child list, so getChildren is
					// not null here.
					if(node.getChildren().size()>0) {
						List <TreeNode> cloudChildNode = new ArrayList<TreeNode>(10);					
						for(TreeNode appNode:node.getChildren()) {
							String appName = appNode.getText();
							if(StringUtils.isNotBlank(appName) && appName.contains(searchText)) {
								cloudChildNode.add(appNode);
							}
						}
						if(cloudChildNode.size()>0) {
							// The node was built fresh by getCloudAndAppNodes in this call, so
							// dropping its other apps touches no earlier tree.
							node.getChildren().clear();
							node.setChildren(cloudChildNode);
							searchResultCloudAndApp.add(node);
						}
					}
				}
			}
		}
		return searchResultCloudAndApp;
	}
	
	/**
	 * Used whenever the rebuilt tree has no clouds.
	 */
	private void showEmptyTip() {
		this.getView().setVisible(Boolean.FALSE, new String[] {"treeviewap"});   //不显示树
		this.getView().setVisible(Boolean.FALSE, new String[] {"showcards"});   //不显示卡片
		this.getView().setVisible(Boolean.TRUE, new String[] {"showifempty"});	//显示空提示
		this.getView().setVisible(Boolean.FALSE, new String[] {"nodata"});		//不显示搜索无结果提示
	}
	
	/**
	 * Rebuilds tree and cards after an import: the current node is reset to blank so all cards
	 * load, then the card whose fid equals the given id is selected.
	 */
	public void refreshTreeAndCard(String fid) {
		TreeNode rootNode = buildTreeNodes(null);
		
		TreeView tView = (TreeView) this.getControl(Key_TreeView); 
		tView.addNode(rootNode);
		tView.focusNode(rootNode);
		tView.updateNode(rootNode);
		
		if (rootNode.getChildren() == null || rootNode.getChildren().size() <= 0) {
			showEmptyTip();
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] {"showifempty"});
			this.getView().setVisible(Boolean.TRUE, new String[] {"treeviewap"});   //显示树
			this.getView().setVisible(Boolean.TRUE, new String[] {"showcards"});	//显示卡片视图

			// A blank current node means later refreshSelectedNodeData calls also list every card.
			getPageCache().put(CacheId_CurrNode, "");
			refreshView("", "", "");
		}
		this.getView().setVisible(true, new String[]{"entryentity"});
		
		if(StringUtils.isNotBlank(fid)) {
			markTargetCard(fid);
		}
	}
	/**
	 * Like refreshTreeAndCard, but keeps the cached node's filter and reselects the card named by
	 * the bizappId open parameter.
	 */
	public void refreshSelectedNode() {
		TreeNode rootNode = buildTreeNodes(null);
		
		TreeView tView = (TreeView) this.getControl(Key_TreeView); 
		tView.addNode(rootNode);
		tView.focusNode(rootNode);
		tView.updateNode(rootNode);
		
		String bizCloudId = (String)this.getView().getFormShowParameter().getCustomParam("bizcloudId");
		String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappId");
		
		if (rootNode.getChildren() == null || rootNode.getChildren().size() <= 0) {
			showEmptyTip();
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] {"showifempty"});
			this.getView().setVisible(Boolean.TRUE, new String[] {"treeviewap"});   //显示树
			this.getView().setVisible(Boolean.TRUE, new String[] {"showcards"});		//显示卡片
			
			String currNodeId = getPageCache().get(CacheId_CurrNode);
			
			refreshView(currNodeId, "", "");
		}
		this.getView().setVisible(true, new String[]{"entryentity"});
		
		if(StringUtils.isNotBlank(bizAppId)) {
			markTargetPage(bizCloudId, bizAppId);
		}
	}

	/**
	 * 重新加载
	 */
	public void reloadForm(String id) {
		// If the record's form is not the last one getLastExtId finds for its number, a new
		// extension form is built on top of that last form and the old record is replaced in one
		// transaction.
		log.info("开始重新加载单据，单据Id={}", id);
		//校验单据合法性，不合法则直接返回。
		DynamicObject dynamicObject = validateForm(id);
		if (dynamicObject == null) {
			return;
		}

		String number = dynamicObject.getString("number");
		//如果单据最后一个扩展单据，与传入单据fid不一致，则替换并重新刷新最后一张单据
		BillModel lastExtBill = this.getLastExtId(number);
		if (lastExtBill == null) {
			this.getView().showTipNotification(ResManager.loadKDString("查询扩展单据异常，请核对数据。", "MyBizObjExtList_6", SYSTEM_TYPE, new Object[0]));
			log.warn("The last parallel extension bill of the query bill is empty.Please check the data.fid={},number={}", id, number);
			return;
		}

		// The record already points to the last form of the chain, so there is nothing newer to
		// extend.
		if (id.equals(lastExtBill.getFid())) {
			this.getView().showTipNotification(ResManager.loadKDString("此对象已是最新数据，无需重新加载。", "MyBizObjExtList_7", SYSTEM_TYPE, new Object[0]));
			return;
		}

		//重新刷新最后一张单据，删除最后一张单据的扩展数据，应用已关联的数据重新生成一张单据，并绑定应用
		DynamicObject formMeta = BusinessDataServiceHelper.loadSingle("bos_formmeta",
				new QFilter[]{new QFilter("number", "=", number)});
		if (formMeta == null) {
			this.getView().showTipNotification(ResManager.loadKDString("未查询到查询单据元数据信息。", "MyBizObjExtList_8", SYSTEM_TYPE, new Object[0]));
			log.debug("No data related to the bill number was retrieved.Bill number：{}", number);
			return;
		}
		// true makes saveFormAndBindForm delete the existing record for this number before it
		// writes the new one.
		saveFormAndBindForm(formMeta, true);
		//刷新当前列表
		this.refreshSelectedNodeData();
		this.getView().showSuccessNotification(ResManager.loadKDString("重新加载成功。", "MyBizObjExtList_10", SYSTEM_TYPE, new Object[0]));
	}

	/**
	 * Returns the record's number and status, or null after showing a tip when the id is blank or
	 * unknown; reloadForm stops on null.
	 */
	private DynamicObject validateForm(String id) {
		//没有单据id，提示中断
		if (StringUtils.isBlank(id)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据操作。", "MyBizObjExtList_15", SYSTEM_TYPE, new Object[0]));
			log.debug("Failed to reload the extension bill,the fid of the bill was not obtained.");
			return null;
		}

		//根据单据id查询实体数据
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(EXT_ENTITY_NAME, "number,status", new QFilter[]{new QFilter("id", "=", id)});
		if (dynamicObject == null) {
			this.getView().showTipNotification(ResManager.loadKDString("获取扩展单据为空。", "MyBizObjExtList_16", SYSTEM_TYPE, new Object[0]));
			log.debug("Failed to reload the extension bill,no data was queried in the bos-bizextmeta entity according to the overloaded fid。fid={}", id);
			return null;
		}

		//任何状态都可以重新加载
		dynamicObject.getString("status");
		return dynamicObject;
	}

	protected List<String> selectImportedFormNumber() {
		// Numbers of every imported record, unfiltered, in database order.
		String sql = "SELECT fnumber FROM t_meta_bizobj_ext ";
		List<String> numbers = DB.query(DBRoute.meta, sql, rs ->
		{
			List<String> tempNumberList = new ArrayList<String>(10);
			while (rs.next()) {
				tempNumberList.add(rs.getString("fnumber"));
			}
			return tempNumberList;
		});
		return numbers;
	}

	/**
	 * 获取选择的单据
	 *
	 * @param evn
	 */
	protected void saveSelectData(ClosedCallBackEvent evn) {
		// Import path after a form picker closes: only the first selected row is used, and its
		// primary key is a bos_formmeta id.
		if (evn.getReturnData() == null) {
			return;
		}
		ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) (evn.getReturnData());
		int[] rowKeys = selectedRows.getRowKeys();
		if (rowKeys.length == 0) {
			return;
		}
		String fid = (String) selectedRows.get(0).getPrimaryKeyValue();
		DynamicObject formData = BusinessDataServiceHelper.loadSingleFromCache(fid, "bos_formmeta");
		if (formData == null) {
			this.getView().showTipNotification(ResManager.loadKDString("未查询到查询单据元数据信息。", "MyBizObjExtList_8", SYSTEM_TYPE, new Object[0]));
			log.warn("未获取到单据number的相关数据。单据Id：{}", fid);
			return;
		}
		String number = formData.getString("number");
		// One record per form number: an already imported number stops here, which is also why
		// reload deletes the old record before saving its replacement.
		if (QueryServiceHelper.exists(EXT_ENTITY_NAME, new QFilter[]{new QFilter("number", "=", number)})) {
			log.info("The business object has already been imported.{}", fid);
			this.getView().showTipNotification(ResManager.loadKDString("该业务对象已经被导入过。", "MyBizObjExtList_13", SYSTEM_TYPE, new Object[0]));
			return;
		}
		saveFormAndBindForm(formData, false);
		// The tree is rebuilt because the import may add a cloud or app node.
		refreshTreeAndCard(fid);
		this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "MyBizObjExtList_0", SYSTEM_TYPE, new Object[0]));
	}

	private void saveFormAndBindForm(DynamicObject data, boolean isReload) {
		//计算原始数据和基本信息
		String number = data.getString("number");
		// billModel describes the last form of the chain; its unit, id and entity become the
		// parent of the new form.
		BillModel billModel = getLastExtId(number);
		String oriUnitId = billModel.getUnitId();
		String extBizAppId = data.getString("bizappid");
		String oriFormId = billModel.getFid();
		String modelType = data.getString("modeltype");

		String parentEntityId = billModel.getEntityId();

		MetaDataUtil metaDataUtil = new MetaDataUtil();
		//获取扩展单据的默认编码
		String extPageNumber = getDefaultExtNumber(billModel.getNumber(), metaDataUtil);
		Object extPageName = data.get("name");
		//初始创建数据未修改
		this.getModel().setDataChanged(false);

		//拼接扩展单据的参数
		Map<String, Object> map = new HashMap<>();
		// Parameters for createBlankModel; the generated number is passed under the id key,
		// devType and subSysId are fixed values.
		map.put("bizunitid", oriUnitId);
		map.put("name", extPageName);
		map.put("id", extPageNumber);
		map.put("modelType", modelType);
		map.put("parentId", oriFormId);
		map.put("devType", "2");
		map.put("subSysId", 99);
		//原单据实体id与表单id不同且不是打印模板时，传入原单据实体的id
		if (!parentEntityId.equals(oriFormId) && !"PrintModel".equals(modelType)) {
			map.put("entityId", parentEntityId);
		}
		//单据或基础资料的表单id与实体id不同时，标记为布局
		String form_id = data.getString("id");
		String entity_id = data.getString("basedatafield.id");
		// A bill or base-data form whose id differs from its basedatafield id is flagged as a
		// layout.
		if (!form_id.equals(entity_id) && ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType))) {
			map.put("islayout", true);
		}

		Map<String, Object> content = new HashMap<>();
		Map<String, Object> save = new HashMap<>();
		TXHandle tx = TX.required("mdl_BizObjImportPlugin_saveFormAndBindForm");
		try {
			//选择应用，应用必须得是扩展应用
			extBizAppId = selectOrMakeExtApp(extBizAppId);
			map.put("bizappid", extBizAppId);

			content = metaDataUtil.createBlankModel(map);
			content.put("isDeveloper", true);
			boolean isLayout = false;
			// isLayout for the record is read back from the generated model: an entity id that
			// differs from the form id.
			if (content.containsKey("formmeta")) {
				Map<String, Object> formdata = (Map<String, Object>) content.get("formmeta");
				String entityId = (String) formdata.get("EntityId");
				String fid = (String) formdata.get("Id");
				isLayout = StringUtils.isNotEmpty(entityId) && !entityId.equals(fid);
			}
			//保存单据
			save = saveMetadata(content);

			// A false success flag becomes a KDBizException carrying the message and the joined
			// errors, which the catch below turns into a rollback.
			if (save.get(KEY_SUCCESS) != null && !(Boolean) save.get(KEY_SUCCESS)) {

				String msg = (String) save.get("message");

				List<ErrorInfo> errorInfos = (List<ErrorInfo>) save.get(KEY_ERRORS);

				String errors = buildErrMsg(errorInfos);
				if (StringUtils.isEmpty(msg)) {
					msg = errors;
				} else {
					msg = msg + ":" + errors;
				}
				log.warn("Failed to save the extension page.message:{}", msg);
				throw new KDBizException(msg);
			}

			// Id of the saved form, used for the binding row and as the new record's id.
			String formId = (String) content.get("id");

			//绑定关系
			DynamicObject newUnitrelform = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
			newUnitrelform.set("bizapp", extBizAppId);
			newUnitrelform.set("bizunit", oriUnitId);
			newUnitrelform.set("form", formId);
			MainEntityType unitrelformEntityType = EntityMetadataCache.getDataEntityType("bos_devportal_unitrelform");
			BusinessDataServiceHelper.save(unitrelformEntityType, new DynamicObject[]{newUnitrelform});

			//如果是重新加载单据操作，先删除原最后一张单据，在保存重新生成的单据
			if (isReload && !this.removeExt(number)) {
				log.error("重新加载时，删除扩展表的数据异常。单据number={}", number);
				throw new KDBizException(ResManager.loadKDString("原单删除异常，详情请查看日志。", "MyBizObjExtList_11", SYSTEM_TYPE, new Object[0]));
			}

			//写入导入导出管理数据
			saveImportExt(data, billModel.getFid(), formId, isLayout, extBizAppId);
		} catch (Exception exp) {
			// markRollback before rethrowing makes close() roll back instead of commit.
			tx.markRollback();
			throw exp;
		} finally {
			tx.close();
		}
	}

	/**
	 * Joins error texts without separators and turns every Chinese full stop except the final
	 * character into a comma, e.g. A。B。 becomes A，B。.
	 */
	private String buildErrMsg(List<ErrorInfo> errorList) {
		List<String> list = new ArrayList<String>(10);
		StringBuilder str = new StringBuilder();
		for (ErrorInfo error : errorList) {
			list.add(error.getError());
		}
		for (String c : list) {
			str.append(c);
		}
		for (int i = 0; i < str.length() - 1; i++) {
			if (str.charAt(i) == '。') {
				str.setCharAt(i, '，');
			}
		}
		return str.toString();
	}

	/**
	 * 保存元数据，不保存运行时元数据。
	 *
	 * @param content 内容。
	 * @return 保存结果map。
	 */
	private Map<String, Object> saveMetadata(Map<String, Object> content) {

		// The writer swaps in a plugin whose saveRuntimeMeta is empty, so only design metadata is
		// written; the result map carries success, message and errors as read by
		// saveFormAndBindForm.
		DesignerData designerData = new DesignerData() {
			@Override
			protected MetadataWriter getMetadataWriter(String modelType) {
				return new MetadataWriter(modelType) {
					@Override
					public Map<String, Object> save(Boolean isDraft, AbstractMetadata... metadatas) {
						// plugIn is set inside save, right before the base save runs, so each save
						// through this writer uses it.
						this.plugIn = new FormmetaDaoPlugin() {
							@Override
							public void saveRuntimeMeta(boolean isDraft, AbstractMetadata[] metadatas) {

							}
						};
						return super.save(isDraft, metadatas);
					}
				};
			}
		};
		return designerData.save(content);
	}

	private boolean removeExt(String number) {
		// True when at least one record with the number was deleted.
		return DeleteServiceHelper.delete(EXT_ENTITY_NAME, new QFilter[]{new QFilter("number", "=", number)}) > 0;
	}

	/**
	 * 校验或生成扩展应用
	 *
	 * @param extBizAppId
	 * @return
	 */
	private String selectOrMakeExtApp(String extBizAppId) {
		// Finds or creates the current ISV's extension app for the given app. Existing extensions
		// of it (same masterid): the one with the longest inheritpath wins. None, and the app
		// itself is an extension: its child chain is followed. Otherwise the app is cloned into a
		// new extension app and saved.
		String isv = ISVService.getISVInfo().getId();
		QFilter isvFilter = new QFilter("isv", "=", isv);
		//查询原应用下的扩展应用
		QFilter parentFilter = new QFilter("masterid", "=", extBizAppId);
		QFilter filters[] = {parentFilter, isvFilter};

		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", filters);

		//如果没有扩展应用则创建并保存,有扩展应用，则返回深度最大的扩展应用
		if (dynamicObjectMap.isEmpty()) {
			//原应用类型为扩展类型的，查询是否已存在扩展应用，有的话选择最末级扩展应用，没有则创建一个扩展应用
			QFilter idFilter = new QFilter("id", "=", extBizAppId);
			QFilter filters1[] = {idFilter, isvFilter};
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", filters1);
			// Type 2 marks an extension app, the same value written to the new app below.
			if (dynamicObject != null && "2".equals(dynamicObject.get("type"))) {
				return getLastExtAppId(extBizAppId, isv);
			}

			//生成一个默认扩展应用,相关参数获取扩展应用的
			DynamicObject parentApp = BusinessDataServiceHelper.loadSingleFromCache(extBizAppId, "bos_devportal_bizapp");
			// The loaded app row is reused as the new app: its id, number and lineage fields are
			// overwritten before saving.
			String parentId = parentApp.getString("id");
			extBizAppId = ID.genStringId();
			String extBizAppNumber = getAppPDExtNumber(parentApp.getString("number"));
			parentApp.set("parentid", parentId);
			// masterid points to the root app: kept when set, otherwise the parent itself.
			parentApp.set("masterid", StringUtils.isBlank(parentApp.get("masterid")) ?
					parentId : parentApp.get("masterid"));
			String prefixValue = "";
			if (StringUtils.isNotBlank(parentApp.get("inheritpath"))) {
				prefixValue = parentApp.get("inheritpath") + ",";
			}
			// The inheritance path grows by the parent id, e.g. a parent b whose path is a gives
			// a,b.
			parentApp.set("inheritpath", prefixValue + parentId);
			parentApp.set("type", "2");
			parentApp.set("id", extBizAppId);
			parentApp.set("number", extBizAppNumber);
			parentApp.set("type", "2");
			//生成扩展应用
			AppMetadata appMetadata = AppMetaServiceHelper.getAppMetadata(parentApp);
			AppWriter appWrite = new AppWriter();
			Map<String, Object> result = appWrite.save(appMetadata);
			// A failed save aborts with the writer's message.
			if (!"true".equalsIgnoreCase(result.get("success").toString())) {
				log.warn("Failed to query or generate the default extended application.Application={}", extBizAppId);
				throw new KDBizException(result.get("message") + "");
			}
			// Clears the cached app data of all users after the new app is created.
			PermissionServiceHelper.clearAllUserAppCache();
		} else {
			//如果有扩展应用则返回已存在深度最大的扩展应用
			String inheritPaths[] = new String[]{};
			for (DynamicObject dyn : dynamicObjectMap.values()) {
				// Depth is the count of comma-separated ids, e.g. a,b (2) beats a (1); on equal
				// depth the first one seen in map order wins.
				if (dyn.getString("inheritpath").split(",").length > inheritPaths.length) {
					extBizAppId = dyn.getString("id");
					inheritPaths = dyn.getString("inheritpath").split(",");
				}
			}
		}
		return extBizAppId;
	}

	//根据原操作扩展应用ID向下找到最新扩展应用ID
	private String getLastExtAppId(String appId, String isv) {
		// Follows parentid links among the ISV's apps until no child is found and returns the last
		// id reached.
		QFilter parentIdFilter = new QFilter("parentid", "=", appId);
		QFilter isvFilter = new QFilter("isv", "=", isv);
		QFilter filters[] = {parentIdFilter, isvFilter};
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", filters);
		if (dynamicObject != null) {
			appId = getLastExtAppId(dynamicObject.getString("id"), isv);
		}
		return appId;
	}

	private String getAppPDExtNumber(String number) {
		// Builds an app number from number plus _pdext via autoIsvNumber, capped at 25 characters.
		// On a clash the last character is replaced by 1, then 2, up to 9; after 10 failed checks
		// it throws. E.g. abc_pdext, abc_pdex1, abc_pdex2.
		number = DevportalUtil.autoIsvNumber(number + "_pdext");
		if (number.length() > 25) {
			number = number.substring(0, 25);
		}
		int index = 1;

		while (true) {
			QFilter qFilter = new QFilter("number", "=", number);
			boolean exists =
					QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter[]{qFilter});
			if (!exists) {
				return number;
			}

			if (index >= 10) {
				log.error("Attempt 10 Failed to generate encoding, cancel the attempt");
				throw new KDBizException(ResManager.loadKDString("生成默认编码失败，详情请检查日志。", "MyBizObjExtList_12", SYSTEM_TYPE, new Object[0]));
			}
			number = number.substring(0, number.length() - 1) + index++;
		}
	}

	private String getDefaultExtNumber(String number, MetaDataUtil metaDataUtil) {
		// Same numbering as getAppPDExtNumber for the form number, checked with
		// metaDataUtil.checkNumber and with each attempt logged.
		number = number + "_pdext";
		if (number.length() > 25) {
			number = number.substring(0, 25);
		}
		int index = 1;
		while (true) {
			boolean exists = metaDataUtil.checkNumber(number);
			if (!exists) {
				log.info("第{}次尝试自动生成唯一编码成功,number={},", index, number);
				return number;
			}
			log.info("第{}次尝试自动生成唯一编码失败,number={},", index, number);
			if (index >= 10) {
				log.warn("Attempt 10 Failed to generate encoding, cancel the attempt");
				throw new KDBizException(ResManager.loadKDString("生成默认编码失败，详情请检查日志。", "MyBizObjExtList_12", SYSTEM_TYPE, new Object[0]));
			}
			number = number.substring(0, number.length() - 1) + index++;
		}
	}

	/**
	 * 插入导入导出管理数据
	 */
	private void saveImportExt(DynamicObject data, String parentId, String fid, Boolean isLayout, String extBizAppId) {
		// Inserts the bos_bizextmeta record for the new form fid with status 0, its parent form
		// and the cloud of the original form's app; bizapp and masterid get that app's masterid,
		// or its own id when it has none.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(EXT_ENTITY_NAME);
		String bizappid = data.getString("bizappid");
		DynamicObject appObj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp",
				new QFilter[]{new QFilter("id", "=", bizappid)});
		if (appObj == null) {
			// A missing app aborts the caller's transaction.
			log.warn("Get application object cloud information exception.Application id:{}", bizappid);
			throw new KDBizException(ResManager.loadKDString("获取应用对应云信息异常。", "MyBizObjExtList_14", SYSTEM_TYPE, new Object[0]));
		}
		String cloudId = appObj.getString("bizcloud.id");

		dynamicObject.set(Key_ID, fid);
		dynamicObject.set("status", "0");
		dynamicObject.set(Key_number, data.getString("number"));
		dynamicObject.set("bizcloud", cloudId);
		dynamicObject.set(Key_bizapp, StringUtils.isBlank(appObj.getString("masterid")) ? bizappid : appObj.getString("masterid"));
		dynamicObject.set("masterid", StringUtils.isBlank(appObj.getString("masterid")) ? bizappid : appObj.getString("masterid"));
		dynamicObject.set(Key_parentid, parentId);
		dynamicObject.set(Key_modeltype, data.getString("modeltype"));
		dynamicObject.set("createdate", new Date());
		dynamicObject.set(Key_modifier, RequestContext.get().getCurrUserId());
		dynamicObject.set("creator", RequestContext.get().getCurrUserId());
		dynamicObject.set(Key_modifydate, new Date());
		SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
	}

	private BillModel getLastExtId(String number) {
		// Collects the chain of forms for a number: the master form and every form whose fmasterid
		// is it, ordered by finheritpath. Each row overwrites the model, so the last row in that
		// order is returned; with no rows the model comes back with unset fields.
		String masterId = MetadataDao.getIdByNumber(number, MetaCategory.Form);

		String sql = "select a.fid,a.fnumber,b.fbizunitid,a.fentityid from t_meta_formdesign a \n"
				+ " left join t_meta_bizunitrelform b  on a.fid=b.fformid \n"
				+ " where (a.fmasterid  =? or a.fid = ?) order by a.finheritpath ";
		// Both placeholders take the master id.
		SqlParameter[] parameter = new SqlParameter[]{new SqlParameter("masterid", 12, masterId), new SqlParameter("masterid", 12, masterId)};
		BillModel billModel = new BillModel();
		return DB.query(DBRoute.meta, sql, parameter, rs -> {
			while (rs.next()) {

				billModel.setFid(rs.getString("fid"));
				billModel.setNumber(rs.getString("fnumber"));
				billModel.setUnitId(rs.getString("fbizunitid"));
				billModel.setEntityId(rs.getString("fentityid"));

			}
			return billModel;
		});
	}

	public Boolean isNotExist() {

		// True when the current ISV has a blank id.
		String currentIsv = ISVService.getISVInfo().getId();
		return StringUtils.isBlank(currentIsv);
	}

	public void refreshSelectedNodeData() {
		// Reloads cards for the cached node without rebuilding the tree.
		String currNodeId = getPageCache().get(CacheId_CurrNode);
		refreshView(currNodeId, "", "");
	}

	protected void markTargetCard(String fId) {
		// Selects the card whose fid equals fId; -1 is passed on when no row matches.
		if(StringUtils.isNotBlank(fId)) {
			getPageCache().get(CacheId_CurrView);
			EntryGrid grid = (EntryGrid)this.getControl( Key_EntryEntity );
			int rowIndex = findRowById(Key_EntryEntity, fId);

			grid.selectRows(rowIndex, true);
		}
	}
	
	public void sortOrderChangeToDefault() {
		// Writes default only when another order is selected.
		String orderby = (String) this.getModel().getValue("orderbyfield");
		if(!"default".equals(orderby)) {
			this.getModel().setValue("orderbyfield", "default");
		}
	}
}
