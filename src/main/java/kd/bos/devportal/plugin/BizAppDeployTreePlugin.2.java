package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 按应用部署
 */
public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {
    private static final Log logger =LogFactory.getLog(BizAppDeployTreePlugin.class);
    /**
     * 构造树的左侧树节点
     */
    private List<TreeNode> getLeftTreeNodes(List<String> appIds) {
        List<TreeNode> treeNodeList = new ArrayList<>(appIds.size());
        StringBuilder detailErrorMsg = new StringBuilder();
        StringBuilder detailErrorLogInfo = new StringBuilder();
        for (String bizAppId : appIds) {
            // 业务应用元数据
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            // Stays empty unless the application has an industry whose name can be loaded. The
            // root and app node texts then omit the industry.
            String industryName = "";
            if (StringUtils.isNotBlank(appMeta.getIndustryId())) {
                long bizappIndustryId = appMeta.getIndustryId();
                DynamicObject industryObject = BusinessDataServiceHelper.loadSingleFromCache(bizappIndustryId, "bos_devp_industry", "name");
                if (StringUtils.isNotBlank(industryObject)) {
                    industryName = BusinessDataServiceHelper.loadSingleFromCache(bizappIndustryId, "bos_devp_industry").getLocaleString("name").getLocaleValue();
                }
            }

            JSONArray firNodesArr = AppPackageUtil.getFirNodes();// 一级节点
            String firNodeText = String.format(ResManager.loadKDString("【%s】元数据", "BizAppDeployTreePlugin_7",
                    "bos-devportal-plugin", new Object[0]), appMeta.getName().getLocaleValue());
            // When an industry is known, the root text shows the name with the industry in
            // brackets instead of the plain form.
            if (StringUtils.isNotBlank(industryName)) {
                firNodeText = String.format(ResManager.loadKDString("【%1$s(%2$s)】元数据", "BizAppDeployTreePlugin_8",
                        "bos-devportal-plugin", new Object[0]), appMeta.getName().getLocaleValue(), industryName);
            }
            TreeNode appNode = new TreeNode("rootnode", bizAppId, firNodeText);
            treeNodeList.add(appNode);
            // 先查这个业务应用下的各类节点如脚本、页面是否存在，存在则创建一级菜单
            for (Object firNodeObj : firNodesArr) {
                JSONObject firNode = (JSONObject) firNodeObj;
                // 一级节点
                String firNodeName = firNode.getString("name");
                // The first-level id is suffixed with the application id, so the same kind of node
                // under several applications stays unique. For example, "script" under application
                // A1 becomes "script#A1".
                String firNodeId = firNode.getString("id") + "#" + bizAppId;// 一级节点Id和应用Id组合，防止如脚本有4个应用都创建脚本一级节点，脚本一级节点id有重复
                String firNumber = firNode.getString("number");
                // 云信息
                if ("cloudnum".equals(firNumber)) {
                    String bizCloudId = appMeta.getBizCloudID();
                    // Assumes the cloud record loads. Its name becomes the second-level text under
                    // the cloud node.
                    DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "baseapp,name");
                    String cloudName = cloudObject.getLocaleString("name").getLocaleValue();
                    TreeNode cloudFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(cloudFirMenu);
                    // The cloud node id combines application and cloud ids with the "#cld" suffix.
                    // For example, "A1#C1#cld".
                    String cloudNodeId = bizAppId + "#" + bizCloudId + "#cld";
                    TreeNode cloudSecMenu = new TreeNode(firNodeId, cloudNodeId, cloudName);
                    cloudFirMenu.addChild(cloudSecMenu);
                }
                // 应用模型信息
                if ("appnum".equals(firNumber)) {
                    TreeNode appFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(appFirMenu);
                    // 二级菜单
                    if (isExtApp(appMeta)) {
                        String appName = appMeta.getName().toString();
                        String bizAppNodeId = bizAppId + "#" + "app";
                        String appNodeText = appName;
                        if (StringUtils.isNotBlank(industryName)) {
                            appNodeText = appName + "（" + industryName + "）";
                        }
                        TreeNode appSecMenu = new TreeNode(firNodeId, bizAppNodeId, appNodeText);
                        appFirMenu.addChild(appSecMenu);
                    } else {
                        // 三级菜单
                        String menuNodeId = bizAppId + "#" + "app_menu";
                        String menuText = ResManager.loadKDString("菜单", "BizAppDeployTreePlugin_40", "bos-devportal-plugin", new Object[0]);
                        TreeNode appMenu = new TreeNode(firNodeId, menuNodeId, menuText);
                        List<AppMenuElement> appMenus = appMeta.getAppMenus();
                        List<TreeNode> menus = new ArrayList<>(appMenus.size());
                        for (AppMenuElement menu : appMenus) {
                            String menuId = String.format("%1$s#%2$s#menu", menuNodeId, menu.getId());
                            String menuName = menu.getName().getLocaleValue();
                            menus.add(new TreeNode(menuNodeId, menuId, menuName));
                        }
                        // The page cache key is overwritten for every non-extension application,
                        // so after the loop it holds the menu count of the last such application.
                        this.getPageCache().put("menuSize", String.valueOf(menus.size()));
                        appMenu.addChildren(menus);
                        // 三级功能分组
                        String fpNodeId = bizAppId + "#" + "app_fp";
                        String fpText = ResManager.loadKDString("功能分组", "BizAppDeployTreePlugin_41", "bos-devportal-plugin", new Object[0]);
                        TreeNode appFunctionPacket = new TreeNode(firNodeId, fpNodeId, fpText);
                        List<AppFunctionPacketElement> appFunctionPackets = appMeta.getAppFunctionPackets();
                        List<TreeNode> functionPackets = new ArrayList<>(appFunctionPackets.size());
                        for (AppFunctionPacketElement fp : appFunctionPackets) {
                            String fpId = String.format("%1$s#%2$s#fp", fpNodeId, fp.getId());
                            String fpName = fp.getName().getLocaleValue();
                            functionPackets.add(new TreeNode(fpNodeId, fpId, fpName));
                        }
                        // Same as menuSize: after the loop this holds the function group count of
                        // the last non-extension application.
                        this.getPageCache().put("fpSize", String.valueOf(functionPackets.size()));
                        appFunctionPacket.addChildren(functionPackets);
                        // 添加子节点
                        appFirMenu.addChild(appMenu);
                        appFirMenu.addChild(appFunctionPacket);
                    }
                }
                // 应用下的页面
                if ("pagenum".equals(firNumber)) {
                    QFilter appFilter = new QFilter("bizapp", "=", bizAppId);// 应用
                    QFilter[] pageFilters = new QFilter[]{appFilter};
                    // No page node is created for an application with no unit-form relations.
                    // continue moves on to the next first-level kind.
                    boolean pageExist = QueryServiceHelper.exists("bos_devportal_unitrelform", pageFilters);// 先判断此应用是否存在页面
                    if (!pageExist) {
                        continue;
                    }
                    TreeNode pageFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(pageFirMenu);

                    //首先查询单据和unit的筛选，再查询单据信息
                    List<String> formIds = new ArrayList<>();
                    List<String> formAndUnitIds=new ArrayList<>(10);
                    Map<Object, DynamicObject> unitreForms = BusinessDataServiceHelper.loadFromCache("bos_devportal_unitrelform", "bizunit,form", pageFilters);

                    unitreForms.forEach((unitreKey, unitreVal) -> {
                        String formId = unitreVal.getString("form");
                        String bizUnitId=unitreVal.getString("bizunit");
                        formIds.add(formId);
                        // Form id and unit id are joined with "≌" so the pair can be split back
                        // into exactly two parts at the length check below.
                        String formAndUnitID=formId+"≌"+bizUnitId;
                        formAndUnitIds.add(formAndUnitID);
                    });
                    QFilter[] metaFilters=new QFilter[]{new QFilter("id", "in", formIds)};
                    Map<Object, DynamicObject> fromMetaResult = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,name,number", metaFilters);
                    //bos_formmeta没有分组数据，为了显示单据分组，就有了这个信息
                    List<String> formInfos = new ArrayList<>();
                    // Each form metadata record is matched against every unit relation. A form
                    // related to two units therefore yields two entries, one under each unit.
                    fromMetaResult.forEach((metaKey, metaValue) -> {
                        formAndUnitIds.forEach(form->{
                            String[] formAndUnitInfo=form.split("≌");
                            if(formAndUnitInfo.length==2){
                                String formId=formAndUnitInfo[0];
                                if(formId.equals(metaKey)){
                                    String unitId=formAndUnitInfo[1];
                                    String formName=metaValue.getLocaleString("name").toString();
                                    String formNum=metaValue.getString("number");
                                    // The layout is unit≌form≌name≌number, for example
                                    // "U1≌F1≌Order≌BO001". The split indexes 0 to 3 below depend
                                    // on this order.
                                    String formInfo=unitId+"≌"+formId+"≌"+formName+"≌"+formNum;
                                    formInfos.add(formInfo);
                                }
                            }
                        });
                    });
                    //首先根据层次model获取分组信息，然后再把单据添加进去
                    // 二级节点
                    List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                    for (AppFunctionPacketElement functionElement : functionElements) {
                        String nodeId = functionElement.getId();
                        String text = functionElement.getName().getDefaultItem();
                        boolean unitFlag = true;// 分组节点是否尚未创建
                        TreeNode pageSecMenu = new TreeNode();
                        for (String formInfo : formInfos) {
                            String bizUnitId=formInfo.split("≌")[0];
                            String bizFormId=formInfo.split("≌")[1];
                            String bizFormName=formInfo.split("≌")[2];
                            String bizFormNum=formInfo.split("≌")[3];

                            //采用加载元数据的方式获取单据名字
                            if (bizFormName == null || bizFormName.equals("null")) {
                                AbstractMetadata abstractMetadata = MetadataDao.readMeta(bizFormId, MetaCategory.Form);
                                if (abstractMetadata instanceof FormMetadata) {
                                    FormMetadata metadata = (FormMetadata) abstractMetadata;
                                    bizFormName = metadata.getName().getLocaleValue();
                                }
                            }

                            if (bizUnitId.equals(nodeId)) {
                                // A group node is created lazily, on the first form of that group.
                                // Function groups with no forms get no node.
                                if (unitFlag) {
                                    pageSecMenu = new TreeNode(firNodeId, nodeId + "#secpage", text);
                                    pageFirMenu.addChild(pageSecMenu);
                                    unitFlag = false;
                                }
                                String pageNodeParentId = nodeId + "#secpage";// 例如12345#secpage （父节点Id和secpage组合，确保唯一性）
                                String pageNodeId = bizFormId + "_page";//例如 12345_page （单据Id和page组合，确保唯一性）
                                // The application id prefix keeps page ids distinct across
                                // applications. For example, "A1#12345_page".
                                TreeNode pageThiMenu = new TreeNode(pageNodeParentId, bizAppId + "#" + pageNodeId, bizFormName + "-" + bizFormNum);
                                pageSecMenu.addChild(pageThiMenu);
                            }
                        }
                    }
                }
                // 应用下的脚本
                else if ("scriptnum".equals(firNumber)) {
                    QFilter appFilter = new QFilter("bizappid", "=", bizAppId);// 应用
                    // The same filters feed both the existence check and the load, so a script
                    // type excluded here never reaches the tree.
                    QFilter scriptTypeFilter = new QFilter("cbox_script_type", "!=", "14");
                    QFilter[] scriptFiltersExist = new QFilter[]{appFilter, scriptTypeFilter};
                    boolean scriptExist = QueryServiceHelper.exists("ide_pluginscript", scriptFiltersExist);// 先判断此应用是否存在脚本单据
                    // No script node is created when the application has no matching scripts.
                    if (!scriptExist) {
                        continue;
                    }

                    String scriptFields = "id, txt_scriptnumber, txt_scriptname, bizunitid";
                    String scriptOrderBy = "txt_scriptnumber";
                    Map<Object, DynamicObject> scriptInfos = BusinessDataServiceHelper.loadFromCache("ide_pluginscript",
                            scriptFields, scriptFiltersExist, scriptOrderBy);

                    // The first-level script node is attached before any group is known, so it
                    // exists even if every script falls under a removed group.
                    TreeNode scriptFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(scriptFirMenu);

                    // 二级节点
                    List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                    // map好区分子节点是哪个
                    Map<String, String> functionElementMap = new HashMap<>(functionElements.size());
                    for (AppFunctionPacketElement functionElement : functionElements) {
                        String nodeID = functionElement.getId();
                        String text = functionElement.getName().getDefaultItem();
                        functionElementMap.put(nodeID, text);
                    }

                    // 脚本处理
                    boolean noUnit = true;// 是否有无分组
                    TreeNode noUnitNode = null;// 无分组下的节点
                    List<String> unitIds = new ArrayList<>();// 存放已经存在的分组
                    for (Map.Entry<Object, DynamicObject> entry : scriptInfos.entrySet()) {
                        DynamicObject scriptInfo = entry.getValue();
                        // 没有归属分组的脚本放在一个无分组节点下面
                        String nodeID = scriptInfo.getString("bizunitid");
                        // The first script of a group creates the group node. The group id is
                        // recorded even when the group text is blank, so later scripts of that
                        // group take the next branch.
                        if (StringUtils.isNotBlank(nodeID) && !unitIds.contains(nodeID)) {
                            // 有不同分组id
                            unitIds.add(nodeID);
                            String text = functionElementMap.get(nodeID);
                            if (StringUtils.isBlank(text)) {
                                continue;// 分组已删除，直接不写，前端也获取不到分组
                            }
                            TreeNode scriptSecMenu = new TreeNode(firNodeId, nodeID + "#secscript", text);
                            scriptFirMenu.addChild(scriptSecMenu);
                            String bizScriptId = scriptInfo.getString("id");
                            String bizScriptName = scriptInfo.getString("txt_scriptname");// 脚本名称
                            String bizScriptNum = scriptInfo.getString("txt_scriptnumber");// 脚本编码
                            String scriptNodeParentId = nodeID + "#secscript";// 例如12345#secscript （父节点Id和secscript组合，确保唯一性）
                            String scriptNodeId = bizScriptId + "_script";//例如 12345_script （脚本Id和script组合，确保唯一性）
                            TreeNode scriptThiMenu = new TreeNode(scriptNodeParentId, bizAppId + "#" + scriptNodeId, bizScriptName + "-" + bizScriptNum);
                            scriptSecMenu.addChild(scriptThiMenu);
                        } else if (StringUtils.isNotBlank(nodeID) && unitIds.contains(nodeID)) {
                            // 分组已存在
                            String bizScriptId = scriptInfo.getString("id");
                            String bizScriptName = scriptInfo.getString("txt_scriptname");// 脚本名称
                            String bizScriptNum = scriptInfo.getString("txt_scriptnumber");// 脚本编码
                            String scriptNodeParentId = nodeID + "#secscript";// 例如12345#secscript （父节点Id和secscript组合，确保唯一性）
                            String scriptNodeId = bizScriptId + "_script";//例如 12345_script （脚本Id和script组合，确保唯一性）
                            TreeNode treeNode = scriptFirMenu.getTreeNode(scriptNodeParentId, 2);// 分组二级节点里面加子节点，把原有节点树查出来添加
                            // 已删除的分组没有创建节点
                            if (treeNode != null) {
                                treeNode.addChild(new TreeNode(scriptNodeParentId, bizAppId + "#" + scriptNodeId, bizScriptName + "-" + bizScriptNum));
                            }
                        } else if (StringUtils.isBlank(nodeID)) {
                            // 表示没有分组
                            if (noUnit) {
                                noUnitNode = new TreeNode(firNodeId, "noUnitNode#secscript", ResManager.loadKDString("无分组", "BizAppDeployTreePlugin_44", "bos-devportal-plugin", new Object[0]));
                                noUnit = false;
                            }
                            if (noUnitNode != null) {
                                String bizScriptId = scriptInfo.getString("id");
                                String bizScriptName = scriptInfo.getString("txt_scriptname");// 脚本名称
                                String bizScriptNum = scriptInfo.getString("txt_scriptnumber");// 脚本编码
                                String scriptNodeId = bizScriptId + "_script";//例如 12345_script （脚本Id和script组合，确保唯一性）
                                TreeNode scriptThiMenu = new TreeNode("noUnitId#secscript", bizAppId + "#" + scriptNodeId, bizScriptName + "-" + bizScriptNum);
                                noUnitNode.addChild(scriptThiMenu);
                            }
                        }
                    }
                    if (noUnitNode != null) {
                        scriptFirMenu.addChild(noUnitNode);
                    }
                }
                // 自定义控件
                else if ("schemanum".equals(firNumber)) {
                    // Starts from an empty list, so a failed lookup adds no custom control node
                    // for this application.
                    List<Map<String, Object>> customSource = Collections.emptyList();
                    try {
                        customSource = BizAppServiceHelp.getCustomerCtlResourcesByAppId(bizAppId);
                    } catch (Exception exception) {
                        // "；" is added only when earlier messages exist, so the joined message
                        // never starts with a separator.
                        if (StringUtils.isNotBlank(detailErrorMsg)){
                            detailErrorMsg.append("；");
                            detailErrorMsg.append(ResManager.loadKDString("自定义控件方案获取失败，失败原因：获取自定义控件方案信息接口【BizAppServiceHelp.getCustomerCtlResourcesByAppId】出错",
                                    "BizAppDeployTreePlugin_14",
                                    "bos-devportal-plugin",
                                    new Object[0]));
                        }else {
                            detailErrorMsg.append(ResManager.loadKDString("自定义控件方案获取失败，失败原因：应用自定义控件方案信息接口【BizAppServiceHelp.getCustomerCtlResourcesByAppId】出错",
                                    "BizAppDeployTreePlugin_15",
                                    "bos-devportal-plugin",
                                    new Object[0]));
                        }
                        String tempInfo = String.format(ResManager.loadKDString("自定义控件方案获取失败，失败原因：获取自定义控件方案信息接口【BizAppServiceHelp.getCustomerCtlResourcesByAppId】出错，错误详情：%s",
                                "BizAppDeployTreePlugin_16",
                                "bos-devportal-plugin",
                                new Object[0]),
                                exception.getMessage());
                        detailErrorLogInfo.append(tempInfo);
                        detailErrorLogInfo.append(System.lineSeparator());
                        logger.error("BizAppServiceHelp.getCustomerCtlResourcesByAppId出错，错误原因："+exception.getMessage());

                    }
                    if (customSource != null && customSource.size() > 0) {
                        //BizAppServiceHelp.getCustomerCtlResourcesByAppId 返回自定义控件列表，每一项包含fileInfo、isvId、schemaName、schemaId、moduleId
                        boolean flag = true;
                        // 方案名称#方案ID -> 文件信息JSON#module#领域标识
                        Map<String, String> customInfoMap = new HashMap<>();

                        // Only schemas whose isvId equals the current ISV id are offered for
                        // deployment.
                        String countISV = ISVService.getISVInfo().getId();
                        TreeNode customSourceFirMenu = new TreeNode();
                        for (Map<String, Object> customMap : customSource) {
                            List<Map<String, Object>> attInfoFromFileServer = (List<Map<String, Object>>) customMap.get("fileInfo");
                            // A schema without file info is skipped and does not create the
                            // first-level node.
                            if (attInfoFromFileServer == null || attInfoFromFileServer.size() <= 0) {
                                continue;
                            }
                            String isvId = (String) customMap.get("isvId");
                            if ("kingdee".equals(isvId)) {// 平台预置的方案不返回部署
                                continue;
                            }
                            if (!countISV.equals(isvId)){//非当前ISV的方案不返回部署
                                continue;
                            }
                            // The first-level node is attached only when the first qualifying
                            // schema is found. When none qualifies, customInfoMap stays empty and
                            // nothing is added.
                            if (flag) {
                                customSourceFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                                appNode.addChild(customSourceFirMenu);
                                flag = false;
                            }
                            String schemaName = (String) customMap.get("schemaName");
                            String schemaId = (String) customMap.get("schemaId");
                            String moduleId = (String) customMap.get("moduleId");

                            // 若领域标识未设置，暂时不做支持部署，应该去设置
                            if (!StringUtils.isEmpty(moduleId)) {
                                // The file info is serialized as JSON so it can travel inside the
                                // node id built below.
                                String custom = JSON.toJSONString(attInfoFromFileServer,true);
                                String schemaValue = custom + "#module#" + moduleId;
                                // The key is name#id and the value is json#module#moduleId. The
                                // splits below take the parts back by position, so a "#" inside
                                // schemaName shifts them.
                                String schemaKey = schemaName + "#" + schemaId;

                                customInfoMap.put(schemaKey, schemaValue);
                            }else {
                                String customMsg=String.format(ResManager.loadKDString("自定义控件【%s】的领域标识不存在，请确认是否需要升级自定义控件。",
                                        "BizAppDeployTreePlugin_17",
                                        "bos-devportal-plugin",
                                        new Object[0]),schemaName);
                                if (StringUtils.isNotBlank(detailErrorMsg)){
                                    detailErrorMsg.append('；');
                                    detailErrorMsg.append(customMsg);
                                }else{
                                    detailErrorMsg.append(customMsg);
                                }
                                detailErrorLogInfo.append(customMsg);
                                detailErrorLogInfo.append(System.lineSeparator());
                                // The first schema without a module id ends the loop. Schemas
                                // after it in the list are not added, but those collected before
                                // it still are.
                                break;
                            }

                        }
                        for (Map.Entry<String, String> entry : customInfoMap.entrySet()) {
                            String schemaInfo = entry.getKey();
                            String schemaName = schemaInfo.split("#")[0];
                            String schemaId = schemaInfo.split("#")[1];
                            String entryValue = entry.getValue();
                            String custom = entryValue.split("#module#")[0];
                            String moduleId = entryValue.split("#module#")[1];
                            // The id layout is
                            // schemaId#schemasec#isv#schemasec#moduleId#schemasec#json. For
                            // example, "S1#schemasec#I1#schemasec#M1#schemasec#[...]". The file
                            // info JSON is the last segment.
                            String schemaNodeId = schemaId + "#" + "schemasec" + "#" + countISV + "#" + "schemasec" + "#" + moduleId + "#" + "schemasec" + "#" + custom;
                            String schemaNodeText = schemaName + "-" + schemaId;
                            TreeNode secMenu = new TreeNode(firNodeId, schemaNodeId, schemaNodeText);
                            customSourceFirMenu.addChild(secMenu);
                        }
                    }
                }

            }
        }
        // 若详细错误信息有值，则在树的地方弹出提示 同时添加内容到pagecache中
        if (StringUtils.isNotBlank(detailErrorLogInfo)){
            // The detailed text is kept in the page cache for later display. Only the short
            // summary is shown in the message.
            this.addValToPageCache("detailerrorinfo", detailErrorLogInfo.toString());
        }
        // Shown once for all applications together, after the tree has been built.
        if (StringUtils.isNotBlank(detailErrorMsg)){
            this.getView().showMessage(
                    ResManager.loadKDString("应用元数据不完整。",
                            "BizAppDeployTreePlugin_21",
                            "bos-devportal-plugin",
                            new Object[0]),
                    detailErrorMsg.toString(), MessageTypes.Default);
        }
        return treeNodeList;
    }

}
