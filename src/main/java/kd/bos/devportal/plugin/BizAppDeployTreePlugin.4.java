package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {
	
	private List<TreeNode> getRightNodesList() {
		List<Map<String, Object>> cloudMenu = new ArrayList<>();
		List<Map<String, Object>> appMenu = new ArrayList<>();
		List<Map<String, Object>> pageMenu = new ArrayList<>();
		List<Map<String, Object>> scriptMenu = new ArrayList<>();
		List<Map<String, Object>> schemaMenu = new ArrayList<>();

		TreeView leftTree = (TreeView) getView().getControl("treeviewap");
		List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
		// The selection builds up across calls in the page cache. New tree selections are merged
		// in, entries equal to a cached one are skipped, and nothing is ever removed here.
		String selectNodesCache = getPageCache().get("selecttreenodes");
		List<Map<String, Object>> selectNodeCacheList = new ArrayList<>();
		if (StringUtils.isNotBlank(selectNodesCache)) {
			selectNodeCacheList = SerializationUtils.fromJsonString(selectNodesCache, List.class);

			for (Map<String, Object> selectNode : selectNodes) {
				if (!selectNodeCacheList.contains(selectNode)) {
					selectNodeCacheList.add(selectNode);
				}
			}
		} else {
			for (Map<String, Object> selectNode : selectNodes) {
				selectNodeCacheList.add(selectNode);
			}
		}
		String selectTreeNodesValue = SerializationUtils.toJsonString(selectNodeCacheList);
		getPageCache().put("selecttreenodes", selectTreeNodesValue);
		List<String> selectAppIdList = new ArrayList<>();
		for (Map<String, Object> selectNodeMap : selectNodeCacheList) {
			String bizId = (String) selectNodeMap.get("id");
			String bizParent = (String) selectNodeMap.get("parentid");
			// The first matching suffix wins. Cloud, schema, menu and function-packet entries are
			// grouped under their parent id, while app, page and script entries are grouped under
			// their own id.
			if (bizId.endsWith("#cld")) {
				AppPackageUtil.pushSourceToCollection(cloudMenu,selectNodeMap, bizParent, selectAppIdList, (byte) 2);
			} else if (bizId.endsWith("#app")) {
				AppPackageUtil.pushSourceToCollection(appMenu,selectNodeMap, bizId, selectAppIdList, (byte) 0);
			} else if (bizId.endsWith("_page")) {
				AppPackageUtil.pushSourceToCollection(pageMenu,selectNodeMap, bizId, selectAppIdList, (byte) 0);
			} else if (bizId.endsWith("_script")) {
				AppPackageUtil.pushSourceToCollection(scriptMenu,selectNodeMap, bizId, selectAppIdList, (byte) 0);
			} else if (bizId.indexOf("schemasec") != -1) {
				AppPackageUtil.pushSourceToCollection(schemaMenu,selectNodeMap, bizParent, selectAppIdList, (byte) 2);
			} else if (bizId.endsWith("#menu")) {
				AppPackageUtil.pushSourceToCollection(appMenu,selectNodeMap, bizParent, selectAppIdList, (byte) 0);
			} else if (bizId.endsWith("#fp")) {
				AppPackageUtil.pushSourceToCollection(appMenu,selectNodeMap, bizParent, selectAppIdList, (byte) 0);
			}

			JSONArray firNodesArr = AppPackageUtil.getFirNodes();

			for (Object firNodeObj : firNodesArr) {
				JSONObject firNode = (JSONObject) firNodeObj;
				String firNodeId = firNode.getString("id");
				if (bizId.contains(firNodeId)) {
					// Ids that contain a first-level node id follow the "<type>#firmenu#<appId>"
					// form built below, so part 2 is the app id. For example,
					// "pagemeta#firmenu#A1" gives "A1". An id with fewer than three '#' parts
					// throws here.
					String bizAppId = bizId.split("#")[2];
					if (!selectAppIdList.contains(bizAppId)) {
						selectAppIdList.add(bizAppId);
					}
				}
			}
			// These second-level and workbench menu ids do not carry the app id themselves. It is
			// taken from part 2 of the parent id instead, which must have at least three '#'
			// parts.
			if (bizId.endsWith("#secpage") || bizId.endsWith("#secscript") || bizId.startsWith("workbench#sysmenu")
					|| bizId.startsWith("workbench#permenu")) {
				String bizAppId = bizParent.split("#")[2];
				if (!selectAppIdList.contains(bizAppId)) {
					selectAppIdList.add(bizAppId);
				}
			} 
		}
		List<TreeNode> addNodeList = new ArrayList(selectAppIdList.size());
		Map<String, String> treeNodeMap = new LinkedHashMap<>();

		for (String bizAppId : selectAppIdList) {
			AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
			// Ids with no loadable app metadata are skipped, so they produce no root node.
			if (appMeta == null)
				continue;

			String industryName = "";
			if (StringUtils.isNotBlank(appMeta.getIndustryId())) {
				long bizappIndustryId = appMeta.getIndustryId();
				DynamicObject industryObject = BusinessDataServiceHelper
						.loadSingleFromCache(bizappIndustryId, "bos_devp_industry", "name");
				if (StringUtils.isNotBlank(industryObject)) {
					industryName = BusinessDataServiceHelper
							.loadSingleFromCache(bizappIndustryId, "bos_devp_industry")
							.getLocaleString("name").getLocaleValue();
				}
			}
			String firNodeText = String.format(
					ResManager.loadKDString("【%s】已选元数据", "BizAppDeployTreePlugin_32", "bos-devportal-plugin"),
					appMeta.getName().getLocaleValue());
			// When an industry name is found, the text names both the app and the industry.
			// Otherwise only the app name is shown.
			if (StringUtils.isNotBlank(industryName)) {
				firNodeText = String.format(ResManager.loadKDString("【%1$s(%2$s)】已选元数据", "BizAppDeployTreePlugin_33",
						"bos-devportal-plugin"), appMeta.getName().getLocaleValue(), industryName);
			}

			TreeNode appNode = new TreeNode("rootnode", bizAppId, firNodeText);
			addNodeList.add(appNode);
			cloudMenu.forEach(cloudInfo -> {
				String cloudParentID = (String) cloudInfo.get("parentid");
				// The match is by substring containment of the app id in the parent id, not by
				// equality.
				if (cloudParentID.indexOf(bizAppId) != -1) {
					String cloudNodeId = (String) cloudInfo.get("id");
					String cloudName = (String) cloudInfo.get("text");
					TreeNode cloudFirMenu = new TreeNode(bizAppId, cloudParentID,
							ResManager.loadKDString("业务云", "BizAppDeployTreePlugin_3", "bos-devportal-plugin"));
					appNode.addChild(cloudFirMenu);
					TreeNode cloudSecMenu = new TreeNode(cloudParentID, cloudNodeId, cloudName);
					cloudFirMenu.addChild(cloudSecMenu);
				} 
			 });         
			if (!appMenu.isEmpty()) {
				String appFirId = bizAppId + "#app";
				TreeNode appFirMenu = new TreeNode(bizAppId, appFirId, ResManager
						.loadKDString("应用信息(包括菜单、功能分组)", "BizAppDeployTreePlugin_0", "bos-devportal-plugin"));
				appNode.addChild(appFirMenu);
				List<TreeNode> menus = new ArrayList();
				List<TreeNode> functionPackets = new ArrayList();
				for (Map<String, Object> appInfo : appMenu) {
					String appParentID = (String) appInfo.get("parentid");
					String appId = (String) appInfo.get("id");
					if (appId.endsWith("#menu")) {
						String appName = (String) appInfo.get("text");
						menus.add(new TreeNode(appParentID, appId, appName));
					} else if (appId.endsWith("#fp")) {
						String appName = (String) appInfo.get("text");
						functionPackets.add(new TreeNode(appParentID, appId, appName));
					}
				}
				// The menu and function-group nodes are added only when they have children.
				if (!menus.isEmpty()) {
					String menuNodeId = bizAppId + "#app_menu";
					String menuText = ResManager.loadKDString("菜单", "BizAppDeployTreePlugin_40", "bos-devportal-plugin");
					TreeNode  appMenus = new TreeNode(appFirId, menuNodeId, menuText);
					appMenus.addChildren(menus);
					appFirMenu.addChild(appMenus);
				}
				if (!functionPackets.isEmpty()) {
					String fpNodeId = bizAppId + "#app_fp";
					String fpText = ResManager.loadKDString("功能分组", "BizAppDeployTreePlugin_41", "bos-devportal-plugin");
					TreeNode appFunctionPackets = new TreeNode(appFirId, fpNodeId, fpText);
					appFunctionPackets.addChildren(functionPackets);
					appFirMenu.addChild(appFunctionPackets);
					
				}
			}
			if (!pageMenu.isEmpty()) {
				String pageNodeId = "pagemeta" + "#firmenu" + "#" + bizAppId;
				chooseNode(pageMenu, bizAppId, appNode,
						ResManager.loadKDString("页面", "BizAppDeployTreePlugin_1", "bos-devportal-plugin"), pageNodeId,
						"#secpage");
			}
			if (!scriptMenu.isEmpty()) {
				String scriptNodeId = "scriptmeta" + "#firmenu" + "#" + bizAppId;
				chooseNode(scriptMenu, bizAppId, appNode,
						ResManager.loadKDString("脚本", "BizAppDeployTreePlugin_2", "bos-devportal-plugin"), scriptNodeId,
						"#secscript");
			}
			// 自定义控件方案
			if (schemaMenu != null && schemaMenu.size() > 0) {
				TreeNode firNode = new TreeNode();
				boolean schemaFlag = true;
				JSONArray schemaArray = new JSONArray();
				String schemaId = "";
				for (Map<String, Object> schemaInfo : schemaMenu) {
					String secParentId = (String) schemaInfo.get("parentid");
					if (secParentId.indexOf(bizAppId) != -1) {
						if (schemaFlag) {
							firNode = new TreeNode(bizAppId, secParentId, ResManager.loadKDString("自定义控件方案", "BizAppDeployTreePlugin_35", "bos-devportal-plugin"));
							appNode.addChild(firNode);
							schemaFlag = false;
						}
						String secId = (String) schemaInfo.get("id");
						String secText = (String) schemaInfo.get("text");
						// The schema id is the part after the first '-' in the node text, so
						// "x-42" gives "42". Text without a '-' throws here.
						schemaId = secText.split("-")[1];
						schemaArray.add(schemaId);
						this.getPageCache().put("schemaarray", schemaArray.toString());
						TreeNode secNode = new TreeNode(secParentId, secId, secText);
						firNode.addChild(secNode);
					}

				}
			}
			// An app node that received no child is dropped. The null check relies on getChildren
			// returning null until a child is added.
			List<TreeNode> appChildNodes = appNode.getChildren();
			if (appChildNodes == null) {
				addNodeList.remove(appNode);
			} else {
				treeNodeMap.put(bizAppId, SerializationUtils.toJsonString(appNode));
			}
		}

		// Other handlers read the selected app ids and each app's serialized subtree, keyed by app
		// id, from the page cache.
		this.getPageCache().put("selectappids", SerializationUtils.toJsonString(selectAppIdList));
		if (!treeNodeMap.isEmpty()) {
			this.getPageCache().put((Map) treeNodeMap);
		}
		return addNodeList;
	}
	private void chooseNode(List<Map<String, Object>> tirMenu, String bizAppId, TreeNode appNode, String firMenuName,
							String firMenuId, String secNum) {
		List<String> tirParentIds = new ArrayList();
		for (int i = 0; i < tirMenu.size(); i++) {
			Map<String, Object> tirMap = (Map<String, Object>) tirMenu.get(i);
			String sourceId = (String) tirMap.get("id");
			String tirParentId = (String) tirMap.get("parentid");
			// Only distinct parent ids of entries whose id contains the app id are kept. This
			// gives one second-level node per section.
			if (!tirParentIds.contains(tirParentId) && sourceId.contains(bizAppId))
				tirParentIds.add(tirParentId);
		}
		boolean sourceFlag = true; // 一级节点标识
		String unitId = "";
		TreeNode firMetaMenu = new TreeNode();
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		List<AppFunctionPacketElement> functionPacketElements = appMeta.getAppFunctionPackets();
		for (String sectId : tirParentIds) {
			// The unit id is the text before the section suffix. For example, "U9#secpage" with
			// "#secpage" gives "U9". An id without the suffix makes indexOf return -1, and
			// substring then throws.
			unitId = sectId.substring(0, sectId.indexOf(secNum));
			for (AppFunctionPacketElement functionElement : functionPacketElements) {
				String funcType = functionElement.getType();
				// Function packets of type "1" are never used as page or script groups.
				if ("1".equals(funcType)) {
					continue;
				}
				String functionId = functionElement.getId();
				if (unitId.equals(functionId)) {
					// The first-level node is created only once, on the first matching section, so
					// apps with no matching section get no empty group.
					if (sourceFlag) {
						firMetaMenu = new TreeNode(bizAppId, firMenuId, firMenuName);
						appNode.addChild(firMetaMenu);
						sourceFlag = false;
					}
					String bizUnitName = functionElement.getName().getLocaleValue();
					TreeNode secMetaMenu = new TreeNode(firMenuId, sectId, bizUnitName);
					firMetaMenu.addChild(secMetaMenu);
					tirMenu.forEach(thiMenuInfo -> {
						String tirId = (String) thiMenuInfo.get("id");
						String tirParentId = (String) thiMenuInfo.get("parentid");
						String tirText = (String) thiMenuInfo.get("text");
						String sourceAppId = tirId.split("#")[0];
						// Third-level entries must match the section exactly, and the first '#'
						// part of their id must equal the app id.
						if (sectId.equals(tirParentId) && sourceAppId.equals(bizAppId)) {
							TreeNode thiMetaMenu = new TreeNode(tirParentId, tirId, tirText);
							secMetaMenu.addChild(thiMetaMenu);
						}
					});
				}
			}
			// Sections with the "noUnitId" prefix are shown under a fixed "no group" node instead
			// of a function-packet name.
			if (unitId.equals("noUnitId")) {
				if (sourceFlag) {
					firMetaMenu = new TreeNode(bizAppId, firMenuId, firMenuName);
					appNode.addChild(firMetaMenu);
					sourceFlag = false;
				}
				TreeNode secMetaMenu = new TreeNode(firMenuId, sectId, ResManager.loadKDString("无分组", "BizAppDeployTreePlugin_44", "bos-devportal-plugin"));
				firMetaMenu.addChild(secMetaMenu);
				tirMenu.forEach(thiMenuInfo -> {
					String tirId = (String) thiMenuInfo.get("id");
					String tirParentId = (String) thiMenuInfo.get("parentid");
					String sourceAppId = tirId.split("#")[0];
					if (sectId.equals(tirParentId) && sourceAppId.equals(bizAppId)) {
						String tirText = (String) thiMenuInfo.get("text");
						TreeNode thiMetaMenu = new TreeNode(tirParentId, tirId, tirText);
						secMetaMenu.addChild(thiMetaMenu);
					}
				});
			}
		}
	}
}
