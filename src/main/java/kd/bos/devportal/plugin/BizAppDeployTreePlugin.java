/*
 * Runs a step-by-step deployment page for business apps and ends in one downloadable zip. The left
 * tree shows the metadata of the current app and of any apps added later. The user copies checked
 * nodes into a right tree, uploads SQL and resource files into two entry grids, and then confirms
 * the export. Tree node ids pack the app id, group id and object id together with '#' and suffix
 * markers (#cld, #app, #menu, #fp, _page, _script, #secpage, #secscript, schemasec), and the
 * export code parses them back out. State passes between events through the page cache:
 * leftappids, leftroot, selecttreenodes, selectappids, one JSON subtree per selected app id,
 * schemaarray#<appId>, appsequenceinfo and detailerrorinfo. confirmToExport writes everything
 * under a per-request folder below LOCALPATH, zips each app into dm/<cloud>-<app>-dm.zip with MD5
 * and SHA-256 digests, adds kdpkgs.xml or appInfo.xml, stores the outer zip in the temp file
 * cache, opens its URL and deletes the folder.
 */
package kd.bos.devportal.plugin;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.DBVersion;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Collections;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.MessageTypes;
import kd.bos.isv.ISVService;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import java.util.LinkedHashMap;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipOutputStream;
import java.util.stream.Collectors;
import kd.bos.cache.CacheFactory;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.FileUtils;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyPair;
import java.util.Base64;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.UrlUtil;
import kd.bos.servicehelper.ControlSchemaServiceHelper;
import org.apache.commons.codec.digest.DigestUtils;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.ExceptionUtils;
import java.sql.ResultSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.upgrade.factory.ConfDeployServiceFactory;
import kd.bos.devportal.upgrade.service.ConfDeployService;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployMetadataBinder;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.devportal.DesignAppMetaL;

/**
 * 按应用部署
 * Deploy-tree page plugin. It reacts to tree node clicks and uploads, and builds deployment
 * packages into a per-request folder under LOCALPATH.
 * 业务云部署监听
 */
public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {
    private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);
    private static final String SOURCE_NAME = "name";
    private static final String SOURCE_ID = "id";
    private static final String SOURCE_NUMBER = "number";
    private static final String APP_NUM = "appnum";
    private static final String PAGE_ID = "pagemeta#firmenu";
    private static final String PAGE_NUM = "pagenum";
    private static final String SCRIPT_ID = "scriptmeta#firmenu";
    private static final String SCRIPT_NUM = "scriptnum";
    private static final String BILLTYPE_NUM = "billtypenum";
    private static final String CODERULE_NUM = "coderulenum";
    private static final String CLOUD_NUM = "cloudnum";
    private static final String SCHEMA_NUM = "schemanum";
    private static final String WORKBENCH_ID = "workbench#firmenu";
    private static final String WORKBENCH_NUM = "workbenchnum";
    private static final String URL_NAME = "urlname";
    private static final String URL = "url";
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    private static final String PARENTID = "parentid";
    private static final String SECPAGE = "#secpage";
    private static final String SECSCRIPT = "#secscript";
    private static final String PAGE = "_page";
    private static final String SCRIPT = "_script";
    private static final String DATAMODEL = "datamodel";
    private static final String PREINSDATA = "preinsdata";
    private static final String SUCCESS_MSG = "success";
    private static final String ROOTNODE = "rootnode";
    private static final String BOS_DEVP_INDUSTRY = "bos_devp_industry";
    private static final String BIZAPP = "bizapp";
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final String MODELCONSTANT = "#module#";
    private static final String SCHEMASECCONSTANT = "#schemasec#";
    private static final String SELECTTREENODES = "selecttreenodes";
    private static final String SCHEMAARRAY = "schemaarray";

    private static final String RESOURCE = "resource";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    private static final String ZIP_PATH = "zippath";

    private static final String KEY_MD5 = "md5";
    private static final String KEY_SHA256 = "sha256";

    public static final String ORITENENTISV = "kingdee";
    /**
     * Root of every export work folder: the JVM temp directory plus one fixed folder name. Each
     * package is built in LOCALPATH/<cloud>-<app>-dm/<sha256 of the request trace id>. That
     * per-request folder is deleted after upload, and the <cloud>-<app>-dm folder is deleted too
     * once it is empty.
     */
    private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator + "KINGDEEDOWNLOAD";
    /**
     * Same name that createCheckSumFile writes inline. The file holds the encrypted checksum table
     * together with the public key needed to read it.
     */
    private static final String CHECK_SUM = "check_sum.json";


    /**
     * Registers this plugin for node clicks on both trees, for every button key that click()
     * dispatches, and for item clicks on the two upload toolbars that itemClick() handles. A key
     * added to click() or itemClick() must also be listed here, or its event never reaches this
     * class.
     */
    @Override
    public void registerListener(EventObject e) {
        //树表添加点击事件
        TreeView tree = this.getView().getControl("treeviewap");
        tree.addTreeNodeClickListener(this);
        TreeView selectTree = this.getView().getControl("treeviewselect");
        selectTree.addTreeNodeClickListener(this);
        String[] btnarr = new String[]{"addappmeta", "addapplabel", "appseqbutton", "appseqinfo", "btn_addnode", "btn_delnode", "nextstep"
                , "metaconfirm", "beforestep", "nextsource", "attachmentconfirm", "beforesql",
                "nextinfo", "sourceconfirm", "beforesource", "infoconfirm"};
        addClickListeners(btnarr);
        String[] toolbararr = {"sqltoolbarap", "sourcetoolbarap"};
        addItemClickListeners(toolbararr);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The current app id comes from the custom parameter bizappid. It seeds leftappids, the
        // list that the upload dialog receives as selectable apps and that addAppMeta uses to hide
        // apps already on the left.
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        List<String> leftAppIds = new ArrayList<String>();
        leftAppIds.add(bizAppId);
        //首次加载动态缓存应用列表
        this.getPageCache().put("leftappids", SerializationUtils.toJsonString(leftAppIds));
        TreeNode leftRoot = renderNewTreeRoot("left");
        // leftroot is serialized before any child is attached, so the cached copy is an empty
        // root. closedCallBack later rebuilds the whole left tree by attaching freshly generated
        // app nodes to this snapshot.
        this.getPageCache().put("leftroot", SerializationUtils.toJsonString(leftRoot));
        List<String> appIds = new ArrayList<>();
        appIds.add(bizAppId);
        List<TreeNode> nodeList = getLeftTreeNodes(appIds);
        TreeView leftTree = this.getView().getControl("treeviewap");
        leftRoot.addChildren(nodeList);
        leftTree.addNode(leftRoot);
        // 侧边树
        TreeNode rightRoot = renderNewTreeRoot("right");
        TreeView rightTree = this.getView().getControl("treeviewselect");
        rightTree.addNode(rightRoot);
        // The default package name is a localized resource string. The product name below is set
        // only in OEM environments.
        getModel().setValue("packagename", ResManager.loadKDString("金蝶云苍穹(二开)",
                "AppPackageUtil_8", BOS_DEVPORTAL_PLUGIN));
        //设置版本号
        setPKVersion();
        hideProductName();
    }


    /**
     * 非OEM环境隐藏产品名称字段，OEM环境设置其默认值
     */
    private void hideProductName() {
        // In an OEM environment every language variant of the default product name is copied into
        // a plain map, so the multilingual field productname receives all of them at once.
        // checkField later insists on a value for the current language.
        boolean isOEMEnv = DevVerifyServiceHelper.isOEMEnv();
        if (!isOEMEnv) {
            this.getView().setVisible(false, "productname");
        } else {
            Map<String, String> defValue = new HashMap<>(1);
            LocaleString productNameDefValue = ResManager.getLocaleString("金蝶云苍穹OEM版（二开）",
                    "BizAppDeployTreePlugin_46", BOS_DEVPORTAL_PLUGIN);
            for (Map.Entry<String, String> entry : productNameDefValue.entrySet()) {
                defValue.put(entry.getKey(), entry.getValue());
            }
            this.getModel().setValue("productname", defValue);
        }
    }

    /**
     * 设置包版本号
     */
    private void setPKVersion() {
        // 获取当前DB版本
        String DBversion = DBVersion.getVer();
        // 数据缓存
        this.getView().getPageCache().put("dbVersion", DBversion);
        // 获取DB版本号
        String[] DBversionInfo = DBversion.split("\\.");
        // DBVersion.getVer() must have at least two dot-separated parts. Index 0 is the major
        // part, shown in the field caption, and index 1 the second part. The raw string is cached
        // as dbVersion so that checkPkVer validates against the same value.
        String firVersion = DBversionInfo[0];
        String thrVersion = DBversionInfo[1];
        TextEdit edit = (TextEdit) this.getControl("pkversion");
        edit.setCaption(new LocaleString(String.format(
                ResManager.loadKDString("安装包产品版本号（参考格式%s.0.001）", "BizAppDeployTreePlugin_42",
                        BOS_DEVPORTAL_PLUGIN), firVersion)));
        // 获取上次打包版本号
        String productVersion = AppPackageUtil.getDevPorductVersion();
        // 拆解上次打包版本号
        String[] oldVersion = productVersion.split("\\.");
        // 若大版本号变化时，版本号重置为当前DB版本并从001开始
        if (!firVersion.equals(oldVersion[0])) {
            oldVersion[0] = firVersion;
            oldVersion[1] = thrVersion;
            oldVersion[2] = "001";
        } else if (firVersion.equals(oldVersion[0]) && !thrVersion.equals(oldVersion[1])) {
            oldVersion[1] = thrVersion;
        }
        // Worked cases: DB 5.0.x with last version 4.3.012 gives 5.0.001. DB 5.0.x with last
        // 5.2.007 changes only the middle part and gives 5.0.007. DB 5.0.x with last 5.0.007
        // leaves 5.0.007 as it is, because nothing is incremented here.
        String newVersion = String.join(".", oldVersion);
        getModel().setValue("pkversion", newVersion);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only patchchecked is handled. The version field is editable only while a patch package
        // is requested, which matches checkPkVer validating pkversion only in that case.
        String propertyName = e.getProperty().getName();
        if ("patchchecked".equals(propertyName)) {
            boolean patchFlag = (boolean) getModel().getValue("patchchecked");
            if (patchFlag) {
                this.getView().setEnable(true, "pkversion");
            } else {
                this.getView().setEnable(false, "pkversion");
            }
        }
    }



    /**
     * 渲染新增根节点
     */
    private TreeNode renderNewTreeRoot(String type) {
        // Both trees give their root the id rootnode. App nodes use that id as their parent id,
        // and deleteNode strips it from the id list before deleting. Any type other than left or
        // right gives an empty caption.
        String name = ResManager.loadKDString("应用元数据", "BizAppDeployTreePlugin_5", BOS_DEVPORTAL_PLUGIN);
        String text = "";
        if ("left".equals(type)) {
            text = name;
        } else if ("right".equals(type)) {
            text = String.format(ResManager.loadKDString("已选%s",
                    "BizAppDeployTreePlugin_6", BOS_DEVPORTAL_PLUGIN), name);
        }
        TreeNode root = new TreeNode("", ROOTNODE, text);
        // root的下级默认显示
        root.setIsOpened(true);
        return root;
    }

    /**
     * 构造树的左侧树节点
     */
    private List<TreeNode> getLeftTreeNodes(List<String> appIds) {
        // Builds one app node per id. Each app node gets first-level children chosen by the number
        // field of each entry that AppPackageUtil.getFirNodes returns. Problems with custom
        // control schemes go into two buffers: a short one for the message box and a detailed one
        // stored as detailerrorinfo, which the export writes to errorInfo.txt.
        List<TreeNode> treeNodeList = new ArrayList<>(appIds.size());
        StringBuilder detailErrorMsg = new StringBuilder();
        StringBuilder detailErrorLogInfo = new StringBuilder();
        for (String bizAppId : appIds) {
            // 业务应用元数据
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            String industryName = "";
            // The industry record is loaded twice. The first load reads only the name field to see
            // whether the record exists; the second reads the full record to get its localized
            // name. That name is added to the app node caption and to the extension app leaf.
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
            if (StringUtils.isNotBlank(industryName)) {
                firNodeText = String.format(ResManager.loadKDString("【%1$s(%2$s)】元数据", "BizAppDeployTreePlugin_8",
                        "bos-devportal-plugin", new Object[0]), appMeta.getName().getLocaleValue(), industryName);
            }
            // The app node id is the bare app id with parent rootnode. getRightNodesList uses the
            // same id for the app node on the right, and the export uses it as the page cache key
            // of that app's subtree.
            TreeNode appNode = new TreeNode("rootnode", bizAppId, firNodeText);
            treeNodeList.add(appNode);
            // 先查这个业务应用下的各类节点如脚本、页面是否存在，存在则创建一级菜单
            for (Object firNodeObj : firNodesArr) {
                JSONObject firNode = (JSONObject) firNodeObj;
                // 一级节点
                String firNodeName = firNode.getString("name");
                String firNodeId = firNode.getString("id") + "#" + bizAppId;// 一级节点Id和应用Id组合，防止如脚本有4个应用都创建脚本一级节点，脚本一级节点id有重复
                String firNumber = firNode.getString("number");
                // 云信息
                if ("cloudnum".equals(firNumber)) {
                    // The cloud leaf id is <appId>#<cloudId>#cld. The export only checks the #cld
                    // suffix, then resolves the cloud id from the app again rather than from the
                    // id.
                    String bizCloudId = appMeta.getBizCloudID();
                    DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "baseapp,name");
                    String cloudName = cloudObject.getLocaleString("name").getLocaleValue();
                    TreeNode cloudFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(cloudFirMenu);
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
                        // menuSize and fpSize are overwritten for every non-extension app, so
                        // after the loop they describe the last such app that was built.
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
                        this.getPageCache().put("fpSize", String.valueOf(functionPackets.size()));
                        appFunctionPacket.addChildren(functionPackets);
                        // 添加子节点
                        appFirMenu.addChild(appMenu);
                        appFirMenu.addChild(appFunctionPacket);
                    }
                }
                // 应用下的页面
                if ("pagenum".equals(firNumber)) {
                    // Pages are found through the unit-to-form relation records of the app. If
                    // there are none, no page node is created and continue skips the rest of this
                    // first-level entry.
                    QFilter appFilter = new QFilter("bizapp", "=", bizAppId);// 应用
                    QFilter[] pageFilters = new QFilter[]{appFilter};
                    boolean pageExist = QueryServiceHelper.exists("bos_devportal_unitrelform", pageFilters);// 先判断此应用是否存在页面
                    if (!pageExist) {
                        continue;
                    }
                    TreeNode pageFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(pageFirMenu);

                    //首先查询单据和unit的筛选，再查询单据信息
                    List<String> formIds = new ArrayList<>();
                    // Each relation is kept as form≌unit so the unit can be matched again after
                    // the form names are loaded. The character ≌ is only a separator between the
                    // parts.
                    List<String> formAndUnitIds=new ArrayList<>(10);
                    Map<Object, DynamicObject> unitreForms = BusinessDataServiceHelper.loadFromCache("bos_devportal_unitrelform", "bizunit,form", pageFilters);

                    unitreForms.forEach((unitreKey, unitreVal) -> {
                        String formId = unitreVal.getString("form");
                        String bizUnitId=unitreVal.getString("bizunit");
                        formIds.add(formId);
                        String formAndUnitID=formId+"≌"+bizUnitId;
                        formAndUnitIds.add(formAndUnitID);
                    });
                    QFilter[] metaFilters=new QFilter[]{new QFilter("id", "in", formIds)};
                    Map<Object, DynamicObject> fromMetaResult = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,name,number", metaFilters);
                    //bos_formmeta没有分组数据，为了显示单据分组，就有了这个信息
                    List<String> formInfos = new ArrayList<>();
                    // Joins each loaded form with every relation that names it, producing
                    // unit≌form≌name≌number strings. A form linked to two units yields two
                    // strings. A relation whose form is not in bos_formmeta produces nothing.
                    fromMetaResult.forEach((metaKey, metaValue) -> {
                        formAndUnitIds.forEach(form->{
                            String[] formAndUnitInfo=form.split("≌");
                            if(formAndUnitInfo.length==2){
                                String formId=formAndUnitInfo[0];
                                if(formId.equals(metaKey)){
                                    String unitId=formAndUnitInfo[1];
                                    String formName=metaValue.getLocaleString("name").toString();
                                    String formNum=metaValue.getString("number");
                                    String formInfo=unitId+"≌"+formId+"≌"+formName+"≌"+formNum;
                                    formInfos.add(formInfo);
                                }
                            }
                        });
                    });
                    //首先根据层次model获取分组信息，然后再把单据添加进去
                    // 二级节点
                    List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                    // Creates one second-level node per function group that owns at least one
                    // form. unitFlag makes the node appear only on the first matching form. Forms
                    // whose unit matches no group never appear, although the first-level page node
                    // stays.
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
                                if (unitFlag) {
                                    pageSecMenu = new TreeNode(firNodeId, nodeId + "#secpage", text);
                                    pageFirMenu.addChild(pageSecMenu);
                                    unitFlag = false;
                                }
                                String pageNodeParentId = nodeId + "#secpage";// 例如12345#secpage （父节点Id和secpage组合，确保唯一性）
                                String pageNodeId = bizFormId + "_page";//例如 12345_page （单据Id和page组合，确保唯一性）
                                // The leaf id is <appId>#<formId>_page under parent
                                // <groupId>#secpage. The export takes part 1 after splitting on
                                // '#' and cuts it at _page. Example: app A1 with form F9 gives
                                // A1#F9_page, from which the export recovers F9.
                                TreeNode pageThiMenu = new TreeNode(pageNodeParentId, bizAppId + "#" + pageNodeId, bizFormName + "-" + bizFormNum);
                                pageSecMenu.addChild(pageThiMenu);
                            }
                        }
                    }
                }
                // 应用下的脚本
                else if ("scriptnum".equals(firNumber)) {
                    QFilter appFilter = new QFilter("bizappid", "=", bizAppId);// 应用
                    // Scripts of cbox_script_type 14 are excluded from both the existence check
                    // and the load. The rest arrive ordered by script number, which fixes the leaf
                    // order inside each group.
                    QFilter scriptTypeFilter = new QFilter("cbox_script_type", "!=", "14");
                    QFilter[] scriptFiltersExist = new QFilter[]{appFilter, scriptTypeFilter};
                    boolean scriptExist = QueryServiceHelper.exists("ide_pluginscript", scriptFiltersExist);// 先判断此应用是否存在脚本单据
                    if (!scriptExist) {
                        continue;
                    }

                    String scriptFields = "id, txt_scriptnumber, txt_scriptname, bizunitid";
                    String scriptOrderBy = "txt_scriptnumber";
                    Map<Object, DynamicObject> scriptInfos = BusinessDataServiceHelper.loadFromCache("ide_pluginscript",
                            scriptFields, scriptFiltersExist, scriptOrderBy);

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
                    // Each script is placed by its bizunitid. The first script of a group creates
                    // the group node, later scripts of that group look the node up, and scripts
                    // with a blank group all go under one shared no-group node.
                    for (Map.Entry<Object, DynamicObject> entry : scriptInfos.entrySet()) {
                        DynamicObject scriptInfo = entry.getValue();
                        // 没有归属分组的脚本放在一个无分组节点下面
                        String nodeID = scriptInfo.getString("bizunitid");
                        if (StringUtils.isNotBlank(nodeID) && !unitIds.contains(nodeID)) {
                            // 有不同分组id
                            unitIds.add(nodeID);
                            // The group id is recorded before the group's existence is checked.
                            // For a deleted group, this script is skipped, and later scripts of
                            // the same group find no node below and are skipped too.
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
                            // Looks up the group node that an earlier script of the same group
                            // created under this first-level node. A null result means the group
                            // was skipped above because it no longer exists.
                            TreeNode treeNode = scriptFirMenu.getTreeNode(scriptNodeParentId, 2);// 分组二级节点里面加子节点，把原有节点树查出来添加
                            // 已删除的分组没有创建节点
                            if (treeNode != null) {
                                treeNode.addChild(new TreeNode(scriptNodeParentId, bizAppId + "#" + scriptNodeId, bizScriptName + "-" + bizScriptNum));
                            }
                        } else if (StringUtils.isBlank(nodeID)) {
                            // 表示没有分组
                            if (noUnit) {
                                // Leaves under this node carry noUnitId#secscript as their parent
                                // id. chooseNode matches exactly the prefix noUnitId when it
                                // rebuilds the group on the right, so both literals must stay as
                                // they are.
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
                        // The no-group node is attached after the loop, so it always comes after
                        // every named group.
                        scriptFirMenu.addChild(noUnitNode);
                    }
                }
                // 自定义控件
                else if ("schemanum".equals(firNumber)) {
                    // A failure of the control-scheme service is not fatal: the scheme node is
                    // simply left out. A short note goes into the message buffer, joined with a
                    // full-width semicolon after any earlier note, and the exception text goes
                    // into the detail buffer and the log.
                    List<Map<String, Object>> customSource = Collections.emptyList();
                    try {
                        customSource = BizAppServiceHelp.getCustomerCtlResourcesByAppId(bizAppId);
                    } catch (Exception exception) {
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

                        // Only schemes of the current ISV are offered. Each is compared with this
                        // id below.
                        String countISV = ISVService.getISVInfo().getId();
                        TreeNode customSourceFirMenu = new TreeNode();
                        // A scheme is kept only when it has files, its ISV is not the reserved
                        // platform ISV, and its ISV equals the current one. The first scheme that
                        // is kept creates the first-level node.
                        for (Map<String, Object> customMap : customSource) {
                            List<Map<String, Object>> attInfoFromFileServer = (List<Map<String, Object>>) customMap.get("fileInfo");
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
                                // The file list is stored as pretty-printed JSON inside the node
                                // id, so the export can fetch each file's URL without calling the
                                // service again.
                                String custom = JSON.toJSONString(attInfoFromFileServer,true);
                                String schemaValue = custom + "#module#" + moduleId;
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
            this.addValToPageCache("detailerrorinfo", detailErrorLogInfo.toString());
        }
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


    @Override
    public void click(EventObject evt) {
        // Keys are lower-cased before matching, and every handler reads the current app from the
        // bizappid parameter. The three confirm keys of the middle steps share one handler; only
        // infoconfirm starts the package export.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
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
        // Needs selectappids, which getRightNodesList fills when nodes are added on the right. The
        // sequence dialog returns app id to number pairs, which closedCallBack handles under
        // appsequencecallback.
        String selectAppIds = getPageCache().get("selectappids");
        if (StringUtils.isBlank(selectAppIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。", "BizAppDeployTreePlugin_36", "bos-devportal-plugin",new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_installseq");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("selectappids", selectAppIds);
        final CloseCallBack callBack = new CloseCallBack(this, "appsequencecallback");
        parameter.setCloseCallBack(callBack);

        this.getView().showForm(parameter);
    }


    /**
     * Three dialogs report here: the app picker (addappcallback), the upload form (uploadcallback)
     * and the install-sequence form (appsequencecallback). Each branch runs only when data came
     * back, so a cancelled dialog changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // 增加应用元数据
        if ("addappcallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
            ListSelectedRowCollection rt = (ListSelectedRowCollection) evt.getReturnData();
            if (StringUtils.isNotBlank(rt)) {
                final Object[] primaryKeyValues = rt.getPrimaryKeyValues();
                // appidsvalue holds every app shown on the left after an add. On the first add it
                // is empty, so the list is seeded with the current app and, when that app has an
                // inherit path, its comma-separated ancestor ids are recorded.
                String appIdsValue = getPageCache().get("appidsvalue");
                List<String> appIdsList = new ArrayList<>();
                Map<String, List<String>> extAppIdMap = new HashMap<>();
                if (StringUtils.isNotBlank(appIdsValue)) {
                    appIdsList = (List<String>) SerializationUtils.fromJsonString(appIdsValue, List.class);
                }
                if (appIdsList.isEmpty()) {
                    String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappid");
                    appIdsList.add(bizAppId);
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId);
                    String inheritAppIds = appMetadata.getInheritPath();
                    if (StringUtils.isNotBlank(inheritAppIds)) {
                        extAppIdMap.put(bizAppId, Arrays.asList(inheritAppIds.split(",")));
                    }
                }
                String sourceISV = ISVService.getISVInfo().getId();
                StringBuilder appNames = new StringBuilder();
                // A picked app is added only if it is new, belongs to the current ISV and that ISV
                // is not the reserved platform one. Rejected apps are collected as 【name】 entries
                // separated by ' , ' for one warning at the end. The inherit path is recorded for
                // every picked app, accepted or not.
                for (Object primaryKeyValue : primaryKeyValues) {
                    String addAppId = (String) primaryKeyValue;
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(addAppId);
                    String appName = appMetadata.getAppElement().getName().getLocaleValue();
                    String appISV = appMetadata.getIsv();
                    String inheritAppIds = appMetadata.getInheritPath();
                    if (StringUtils.isNotBlank(inheritAppIds)) {
                        extAppIdMap.put(addAppId, Arrays.asList(inheritAppIds.split(",")));
                    }
                    if (!appIdsList.contains(addAppId)) {
                        if (sourceISV.equals(appISV) && !("kingdee".equalsIgnoreCase(appISV))) {
                            appIdsList.add(addAppId);
                            final String leftAppIds = getPageCache().get("leftappids");
                            List<String> leftAppList = (List<String>) SerializationUtils.fromJsonString(leftAppIds, List.class);
                            if (!leftAppList.contains(addAppId)) {
                                leftAppList.add(addAppId);
                                getPageCache().put("leftappids", SerializationUtils.toJsonString(leftAppList));
                            }
                        } else {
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

                appIdsValue = SerializationUtils.toJsonString(appIdsList);
                getPageCache().put("appidsvalue", appIdsValue);
                // The left tree is rebuilt from scratch: every app node is regenerated, attached
                // to the empty cached root and pushed to the control, replacing what it showed
                // before.
                List<TreeNode> nodeList = getLeftTreeNodes(appIdsList);
                TreeNode leftRoot = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("leftroot"), TreeNode.class);
                leftRoot.addChildren(nodeList);
                TreeView leftTree = getView().getControl("treeviewap");
                leftTree.addNode(leftRoot);
                leftTree.updateNode(leftRoot);
                // Apps whose inherit path names another app still in the list are dropped, but
                // only from the configuration tree. Example: list [A, B] where B inherits A leaves
                // [A]. The left tree built above keeps both apps.
                Iterator<String> iterator = appIdsList.iterator();
                while (iterator.hasNext()) {
                    String appId = iterator.next();
                    List<String> inheritAppIds = extAppIdMap.get(appId);
                    if (inheritAppIds != null && !inheritAppIds.isEmpty()) {
                        for (String inheritAppId : inheritAppIds) {
                            if (appIdsList.contains(appId) && appIdsList.contains(inheritAppId)) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
                // The nodes from createConfLeftTreeNodes go under a new root that copies the
                // parent id, id and text of the cached one. The result is cached again as
                // confleftroot and replaces the content of the conftree control.
                List<TreeNode> confLeftTreeNodeList = createConfLeftTreeNodes(appIdsList);
                TreeNode confLeftRootNodeCache = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("confleftroot"), TreeNode.class);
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
            Map<String, Object> returnInfo = (Map<String, Object>) evt.getReturnData();
            JSONArray urlArr = (JSONArray) returnInfo.get("urlinfo");
            String belongAppId = (String) returnInfo.get("belongappid");
            String sourceType = (String) returnInfo.get("sourcetype");
            String dataBase = (String) returnInfo.get("database");
            String belongAppName = AppMetaServiceHelper.loadAppMetadataFromCacheById(belongAppId, false).getName().getLocaleValue();
            //检查上传类型，SQL上传
            if (StringUtils.equalsIgnoreCase("dbschema", sourceType) || StringUtils.equalsIgnoreCase("preinsdata", sourceType)) {
                // Rows are appended after the existing ones. With 2 rows already present and 3
                // uploaded files, rows 2, 3 and 4 are filled. Each urlinfo element maps a file
                // name to its URL; an element holding several pairs writes them all into the same
                // row, so the last pair wins.
                int sqlRowCount = this.getModel().getEntryRowCount("sqlentryentity");
                this.getModel().batchCreateNewEntryRow("sqlentryentity", urlArr.size());
                for (int i = 0; i < urlArr.size(); i++) {
                    JSONObject urlInfo = (JSONObject) urlArr.get(i);
                    int limit = i + sqlRowCount;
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
                // Same appending rule for static and jar files, which go to the resource grid. The
                // resource export later reads sourcename, resourceappid, resourcetype and
                // sourceurl from these rows.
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
            // The sequence form returns app id mapped to app number. The ids replace selectappids.
            // The numbers become appsequenceinfo, which the export writes into appInfo.xml when no
            // patch package is built. Both lists follow the map's iteration order.
            List<String> appIdList = new ArrayList<>(returnInfo.size());
            List<String> appNumList = new ArrayList<>(returnInfo.size());
            for (Map.Entry<String, String> entry : returnInfo.entrySet()) {
                String bizAppId = entry.getKey();
                String bizAppNmber = entry.getValue();
                appIdList.add(bizAppId);
                appNumList.add(bizAppNmber);
            }
            getPageCache().put("selectappids", SerializationUtils.toJsonString(appIdList));
            getPageCache().put("appsequenceinfo", SerializationUtils.toJsonString(appNumList));
        }
    }

    /**
     *  执行上传附件操作
     *  */
    public void itemClick(ItemClickEvent e) {
        // Maps each toolbar item to the file type passed to the upload form. The same type string
        // comes back as sourcetype and decides which grid receives the rows.
        String key = e.getItemKey();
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
        // Uploads are tied to the apps on the left tree, so the form receives leftappids as its
        // selectable apps. Without that cache entry, a tip is shown and nothing opens.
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
        
        // The picker hides the current app and every app already on the left. It shows only apps
        // of the current ISV, excluding the reserved platform ISV. closedCallBack checks the same
        // ISV rule again on what comes back.
        final ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_devportal_app_layout", false);
        listShowParameter.setCaption(ResManager.loadKDString("应用选择", "BizAppDeployTreePlugin_28", "bos-devportal-plugin",new Object[0]));
        listShowParameter.setFormId("bos_devp_apptreelistf7");
        listShowParameter.setCustomParam("runtime", Boolean.FALSE);
                            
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
        // Each back button key activates the tab of the previous step; any other key leaves the
        // tab unchanged.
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
        // Each next button key activates the tab of the following step; any other key leaves the
        // tab unchanged.
        final Tab tab = this.getView().getControl("tabpanel");
        if ("nextstep".equals(key)) {
            tab.activeTab("uploadtab");
        } else if ("nextsource".equals(key)) {
            tab.activeTab("sourceupload");
        } else if ("nextinfo".equals(key)) {
            tab.activeTab("packageinfo");
        }
    }

    /**
     * Removes the nodes checked on the right tree from every place that records a selection: the
     * selecttreenodes list, each cached app subtree and selectappids. An app whose own node is
     * checked is dropped together with its cached subtree.
     */
    private void deleteNode(String bizAppId) {
        final TreeView tree = this.getView().getControl("treeviewap");
        final TreeView selectTree = this.getView().getControl("treeviewselect");
        List<String> ids = selectTree.getTreeState().getCheckedNodeIds();
        final List<Map<String, Object>> selectRightNodes = selectTree.getTreeState().getSelectedNodes();
        if (ids.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的元数据。", "BizAppDeployTreePlugin_29", "bos-devportal-plugin",new Object[0]));
        }
        final String selectTreeNodes = getPageCache().get("selecttreenodes");
        if (StringUtils.isNotBlank(selectTreeNodes)) {
            List<Map<String, Object>> selectTreeNodeList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(selectTreeNodes, List.class);
            // Removal compares node maps by equality, so a cached entry is removed only when the
            // tree state reports an identical map for it.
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
                    String selectAppNode = getPageCache().get(selectAppId);
                    if (StringUtils.isNotBlank(selectAppNode)) {
                        TreeNode selectAppTreeNode = (TreeNode) SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
                        // Every checked id is removed from every cached app subtree, because the
                        // checked ids are not grouped by app. The subtree is cached again even
                        // when nothing in it changed.
                        for (String selectTreeNodeId : ids) {
                            selectAppTreeNode.deleteChildNode(selectTreeNodeId);
                        }
                        getPageCache().put(selectAppId, SerializationUtils.toJsonString(selectAppTreeNode));
                        if (ids.contains(selectAppId)) {
                            listIterator.remove();
                            getPageCache().remove(selectAppId);
                        }
                    }
                }
            }
        }
        getPageCache().put("selectappids", SerializationUtils.toJsonString(selectAppList));
        // rootnode is taken out of the id list so the right root itself survives. The same ids are
        // then unchecked on the left so they can be picked again.
        ids.remove("rootnode");
        selectTree.deleteNodes(ids);
        selectTree.uncheckNode("rootnode");
        tree.uncheckNodes(ids);
    }

    /**
     * Counts checked menu and group leaves. If there are any, it warns once per page session,
     * through the isFirst cache flag, that exporting an app's menus and groups overwrites them on
     * the target. The right tree then receives app nodes that getRightNodesList rebuilds from
     * everything selected so far.
     */
    private void addNode(String bizAppId) {
        TreeView rightTree = this.getView().getControl("treeviewselect");
        TreeView leftTree = this.getView().getControl("treeviewap");
        List<String> leftSelectIds = leftTree.getTreeState().getCheckedNodeIds();
        if (leftSelectIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要制作的元数据。", "BizAppDeployTreePlugin_30", "bos-devportal-plugin",new Object[0]));
            return;
        }
        int leftAppSize = 0;
        for (String leftNode : leftSelectIds) {
            if (leftNode.endsWith("#menu") || leftNode.endsWith("#fp")) {
                leftAppSize++;
            }
        }
        final boolean isFirst = getPageCache().get("isFirst") == null;
        if (isFirst && leftAppSize > 0) {
            getPageCache().put("isFirst", "false");
            this.getView().showTipNotification(ResManager.loadKDString("请注意，导出应用（包括菜单与分组）会在导入或发布后完全覆盖到对应环境中。", "BizAppDeployTreePlugin_43", "bos-devportal-plugin",new Object[0]));
        }
        List<TreeNode> deployappList = getRightNodesList();
        if (deployappList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要制作的数据。", "BizAppDeployTreePlugin_31", "bos-devportal-plugin",new Object[0]));
            return;
        }
        rightTree.addNodes(deployappList);
        rightTree.updateNodes(deployappList);

        // With exactly one checked node, the right tree reveals and expands that node if it has
        // children, or its parent otherwise, so the user sees where it landed. The first entry of
        // the selected-node state is the one used.
        if (leftSelectIds.size() == 1) {
            List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
            Map<String, Object> selectNodeInfo = selectNodes.get(0);
            String nodeId = (String) selectNodeInfo.get("id");
            String parentNodeId = (String) selectNodeInfo.get("parentid");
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
	
	/**
	 * Merges the left tree's selected nodes into the cached selecttreenodes list without
	 * duplicates. It sorts them by id suffix into cloud, app, page, script and scheme lists and
	 * derives the ids of the affected apps. For each app it builds a fresh right-hand subtree and
	 * caches its JSON under the app id, the key that deleteNode and the export read. Apps left
	 * without children are dropped.
	 */
	private List<TreeNode> getRightNodesList() {
		List<Map<String, Object>> cloudMenu = new ArrayList<>();
		List<Map<String, Object>> appMenu = new ArrayList<>();
		List<Map<String, Object>> pageMenu = new ArrayList<>();
		List<Map<String, Object>> scriptMenu = new ArrayList<>();
		List<Map<String, Object>> schemaMenu = new ArrayList<>();

		TreeView leftTree = (TreeView) getView().getControl("treeviewap");
		List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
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
			// The order of the tests matters: scheme ids contain schemasec anywhere, and menu or
			// group ids end in #menu or #fp. The byte argument and the key (node id or parent id)
			// are passed to AppPackageUtil.pushSourceToCollection exactly as given.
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

			// Selecting a first-level node adds its app. Ids shaped like PAGE_ID plus '#' and the
			// app id contain the configured first-level id, and part 2 after splitting on '#' is
			// the app id.
			JSONArray firNodesArr = AppPackageUtil.getFirNodes();

			for (Object firNodeObj : firNodesArr) {
				JSONObject firNode = (JSONObject) firNodeObj;
				String firNodeId = firNode.getString("id");
				if (bizId.contains(firNodeId)) {
					String bizAppId = bizId.split("#")[2];
					if (!selectAppIdList.contains(bizAppId)) {
						selectAppIdList.add(bizAppId);
					}
				}
			}
			// A selected group node has the first-level node as its parent, so part 2 of the
			// parent id is the app id. The two workbench prefixes are handled the same way.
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
			if (StringUtils.isNotBlank(industryName)) {
				firNodeText = String.format(ResManager.loadKDString("【%1$s(%2$s)】已选元数据", "BizAppDeployTreePlugin_33",
						"bos-devportal-plugin"), appMeta.getName().getLocaleValue(), industryName);
			}

			TreeNode appNode = new TreeNode("rootnode", bizAppId, firNodeText);
			addNodeList.add(appNode);
			// Cloud entries belong to this app when their parent id, the first-level id ending in
			// #<appId>, contains the app id. Each one gets its own first-level node using that
			// parent id.
			cloudMenu.forEach(cloudInfo -> {
				String cloudParentID = (String) cloudInfo.get("parentid");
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
			// Like the cloud entries, menu and group entries belong to the app their parent id names.
			List<Map<String, Object>> appInfos = appMenu.stream()
					.filter(appInfo -> ((String) appInfo.get("parentid")).indexOf(bizAppId) != -1).collect(Collectors.toList());
			// Menu and group leaves are regrouped under a new <appId>#app node with app_menu and
			// app_fp children, reusing the leaves' own ids. The right side therefore keeps the ids
			// the export parses.
			if (!appInfos.isEmpty()) {
				String appFirId = bizAppId + "#app";
				TreeNode appFirMenu = new TreeNode(bizAppId, appFirId, ResManager
						.loadKDString("应用信息(包括菜单、功能分组)", "BizAppDeployTreePlugin_0", "bos-devportal-plugin"));
				appNode.addChild(appFirMenu);
				List<TreeNode> menus = new ArrayList();
				List<TreeNode> functionPackets = new ArrayList();
				for (Map<String, Object> appInfo : appInfos) {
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
			// Pages and scripts go through chooseNode with the same first-level ids the left tree
			// uses, so group and leaf ids stay consistent across both trees.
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
						schemaId = secText.split("-")[1];
						schemaArray.add(schemaId);
						this.getPageCache().put("schemaarray#" + bizAppId, schemaArray.toString());
						TreeNode secNode = new TreeNode(secParentId, secId, secText);
						firNode.addChild(secNode);
					}

				}
			}
			// When getChildren reports null, the app node is removed from the result and its
			// subtree is not cached.
			List<TreeNode> appChildNodes = appNode.getChildren();
			if (appChildNodes == null) {
				addNodeList.remove(appNode);
			} else {
				treeNodeMap.put(bizAppId, SerializationUtils.toJsonString(appNode));
			}
		}

		// selectappids is overwritten with every app derived on this pass. Because the pass covers
		// the whole cached selection, earlier apps are included again.
		this.getPageCache().put("selectappids", SerializationUtils.toJsonString(selectAppIdList));
		if (!treeNodeMap.isEmpty()) {
			// Each app subtree is stored under its own app id as the page cache key, all in one
			// bulk put.
			this.getPageCache().put((Map) treeNodeMap);
		}
		return addNodeList;
	}
	/**
	 * Rebuilds the page or script branch of one app on the right. The distinct group ids come from
	 * the parents of leaves whose id contains the app id. Each is cut at secNum to get the
	 * function group id, matched against the app's function groups except those of type 1, and
	 * given a second-level node named after the group. The first-level node is created once, on
	 * the first match.
	 */
	private void chooseNode(List<Map<String, Object>> tirMenu, String bizAppId, TreeNode appNode, String firMenuName,
							String firMenuId, String secNum) {
		List<String> tirParentIds = new ArrayList();
		for (int i = 0; i < tirMenu.size(); i++) {
			Map<String, Object> tirMap = (Map<String, Object>) tirMenu.get(i);
			String sourceId = (String) tirMap.get("id");
			String tirParentId = (String) tirMap.get("parentid");
			if (!tirParentIds.contains(tirParentId) && sourceId.contains(bizAppId))
				tirParentIds.add(tirParentId);
		}
		boolean sourceFlag = true; // 一级节点标识
		String unitId = "";
		TreeNode firMetaMenu = new TreeNode();
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		List<AppFunctionPacketElement> functionPacketElements = appMeta.getAppFunctionPackets();
		for (String sectId : tirParentIds) {
			// Example: parent id 12345#secpage with secNum #secpage gives group id 12345. For
			// script leaves without a group it gives noUnitId, which the branch below handles.
			unitId = sectId.substring(0, sectId.indexOf(secNum));
			for (AppFunctionPacketElement functionElement : functionPacketElements) {
				String funcType = functionElement.getType();
				if ("1".equals(funcType)) {
					continue;
				}
				String functionId = functionElement.getId();
				if (unitId.equals(functionId)) {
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
						// Leaves are matched by exact parent id and by the part of their id before
						// the first '#', which is the app id the left tree put there.
						if (sectId.equals(tirParentId) && sourceAppId.equals(bizAppId)) {
							TreeNode thiMetaMenu = new TreeNode(tirParentId, tirId, tirText);
							secMetaMenu.addChild(thiMetaMenu);
						}
					});
				}
			}
			// The no-group branch builds its second-level node from the leaf parent id itself, so
			// it is not affected by the function group filter above.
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



	/**
	 * 导出所选应用的数据模型层zip包，并打开下载链接
	 */
	@Deprecated
	private void confirm(String defaultAppId) {
		// Exports every selected app into <zip>/datamodel/<version of the default
		// app>/main/<appNum>. It zips each app into dm, hashes the zips, adds kdpkgs.xml or
		// appInfo.xml and errorInfo.txt, uploads the result and deletes the folder. On success it
		// returns success to the parent and closes the page.
		String selectAppIds = this.getPageCache().get("selectappids");
		if (StringUtils.isBlank(selectAppIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。", "BizAppDeployTreePlugin_36", "bos-devportal-plugin", new Object[0]));
			return;
		}
		List<String> selectAppList = (List<String>)SerializationUtils.fromJsonString(selectAppIds, List.class);
		if (selectAppList == null || selectAppList.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。", "BizAppDeployTreePlugin_36", "bos-devportal-plugin", new Object[0]));
			return;
		}
		boolean patchChecked = ((Boolean)getModel().getValue("patchchecked")).booleanValue();
		if (patchChecked) {
			String DBversion = DBVersion.getVer();
			String[] DBversionInfo = DBversion.split("\\.");
			String FirVersion = DBversionInfo[0];
			String thiVersion = DBversionInfo[1];
			String pkVersion = (String)getModel().getValue("pkversion");
			if (!StringUtils.isNotBlank(pkVersion)) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写补丁安装包的版本号。", "BizAppDeployTreePlugin_38", "bos-devportal-plugin", new Object[0]));
				return;
			}
			// With a single-digit DB part each bracket class matches exactly that digit. Example:
			// DB 5.0.x builds [5]\.[0]\.[0-9]{1,5}, which accepts 5.0.001 and rejects 5.1.001 or
			// 5.0.123456.
			boolean versionFlag = pkVersion.matches("[" + FirVersion + "]\\." + "[" + thiVersion + "]\\.[0-9]{1,5}");
			if (!versionFlag) {
				this.getView().showTipNotification(ResManager.loadKDString("请确保版本号前两位与当前苍穹版本号前两位保持一致。", "BizAppDeployTreePlugin_37", "bos-devportal-plugin", new Object[0]));
				return;
			}
		}
		boolean appFlag = false;
		boolean cloudFlag = false;
		List<String> appZipNames = new ArrayList<>();
		List<String> btIdList;
		List<String> crIdList;
		List<Long> wkBenchList;
		InputStream zipInput = null;
		Map<String, String> appMD5Map = new HashMap<>();
		Map<String, String> appSHAMap = new HashMap<>();
		int sqlRowCount = getModel().getEntryRowCount("sqlentryentity");
		List<String> customSchemaList = new ArrayList<>();
		String detailErrorInfo = this.getPageCache().get("detailerrorinfo");
		List<String> appNumberList = new ArrayList<>();
		if (selectAppList != null && selectAppList.size() > 0) {
			AppMetadata defaultAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(defaultAppId, false);
			String defaultAppNum = defaultAppMeta.getNumber().toLowerCase();
			String defaultCloudId = defaultAppMeta.getBizCloudID();
			String defaultAppVersion = DevportalUtil.getAppVerion(defaultAppNum);
			DynamicObject defaultCloudObject = BusinessDataServiceHelper.loadSingleFromCache(defaultCloudId, "bos_devportal_bizcloud", "number,baseapp");
			String defaultCloudNum = defaultCloudObject.getString("number").toLowerCase();
			String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-dm";
			String defaultDMPath = LOCALPATH + File.separator + defaultAppPackageName;
			// The request trace id, hashed with SHA-256 into a 64-character hex folder name, keeps
			// concurrent exports of the same app apart under LOCALPATH.
			String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), Charsets.UTF_8).toString();
			//将traceId以sha256加密作为下载目录
			String defaultZipPath = defaultDMPath + File.separator + traceIdHash;
			// zippath is read back by the deprecated zipDMFile, which zips the whole folder at
			// that path.
			this.getPageCache().put("zippath", defaultZipPath);
			String defaultAppPath = FileUtils.cleanString(defaultZipPath + File.separator + "datamodel"
					+ File.separator + defaultAppVersion + File.separator + "main");
			try {
				File defaultAppFile = (new File(defaultAppPath)).getCanonicalFile();
				defaultAppFile.mkdirs();
			} catch (Exception e) {
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("安装包创建失败。失败原因%s",
								"BizAppDeployTreePlugin_39",
								"bos-devportal-plugin", new Object[0]),
						e.getMessage()));
				return;
			}
			for (String selectAppId : selectAppList) {
				JSONArray dbschemaMsg = new JSONArray();
				JSONArray preinsdataMsg = new JSONArray();
				// Fills the two arrays with this app's schema and pre-insert SQL rows taken from
				// the SQL grid, given the grid's row count.
				AppPackageUtil.putSqlIntoApp(sqlRowCount, selectAppId, dbschemaMsg, preinsdataMsg, getModel());
				List<String> pageIds = new ArrayList<>();
				List<String> scriptIds = new ArrayList<>();
				appFlag = false;
				cloudFlag = false;
				btIdList = new ArrayList<>();
				crIdList = new ArrayList<>();
				wkBenchList = new ArrayList<>();
				List<String> treeNodeList = new ArrayList<>();
				String selectAppNode = this.getPageCache().get(selectAppId);
				if (StringUtils.isNotBlank(selectAppNode)) {
					TreeNode selectAppTreeNode = (TreeNode) SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
					AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList);
				}
				// Ids ending in cr or bt yield the code rule or bill type id found before #cr or
				// #bt. Ids ending in bench yield a workbench id, read as a long from part 0.
				for (String id : treeNodeList) {
					if (id.endsWith("_page")) {
						String pageSource = id.split("#")[1];
						int pageIndex = pageSource.indexOf("_page");
						String pageId = pageSource.substring(0, pageIndex);
						pageIds.add(pageId);
					} else if (id.endsWith("_script")) {
						String scriptSource = id.split("#")[1];
						int scriptIndex = scriptSource.indexOf("_script");
						String scriptId = scriptSource.substring(0, scriptIndex);
						scriptIds.add(scriptId);
					} else if (id.endsWith("#cld")) {
						cloudFlag = true;
					} else if (id.endsWith("#app")) {
						appFlag = true;
					} else if (id.endsWith("cr")) {
						crIdList.add(id.split("#cr")[0]);
					} else if (id.endsWith("bt")) {
						btIdList.add(id.split("#bt")[0]);
					} else if (id.contains("schemasec")) {
						customSchemaList.add(id);
					} else if (id.endsWith("bench")) {
						String wkBenchId = id.split("#")[0];
						wkBenchList.add(Long.valueOf(wkBenchId));
					}
				}
				AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
				if (selectAppMeta == null)
					continue;
				String selectAppNum = selectAppMeta.getNumber().toLowerCase();
				appNumberList.add(selectAppNum);
				String selectCloudId = selectAppMeta.getBizCloudID();
				DynamicObject selectCloudObject = BusinessDataServiceHelper.loadSingleFromCache(selectCloudId, "bos_devportal_bizcloud", "number");
				String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
				String selectAppPath = FileUtils.cleanString(defaultAppPath + File.separator + selectAppNum);
				// selectapppath must be set before exportSource and exportCustomSchemaSql run,
				// since both read it from the page cache. It is removed once this app's XML files
				// are written.
				this.getPageCache().put("selectapppath", selectAppPath);
				String appPackageName = selectCloudNum + "-" + selectAppNum + "-dm";
				try {
					File selectAppFile = (new File(selectAppPath)).getCanonicalFile();
					if (!selectAppFile.exists()) {
						selectAppFile.mkdirs();
					}
					if (cloudFlag) {
						DevportalUtil.expCloudMetadata(selectCloudId, selectAppPath, "EXPORT_CLOUD");
					}
					if (appFlag) {
						DevportalUtil.expAppMetadata(selectAppId, selectAppPath, "EXPORT_APP");
					}
					if (!pageIds.isEmpty()) {
						for (String pageId : pageIds) {
							if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
								DevportalUtil.expFormMetadata(pageId, selectAppPath, "EXPORT_PAGE");
							}
						}
					}
					if (!scriptIds.isEmpty()) {
						for (String scriptId : scriptIds) {
							DevportalUtil.expScriptMeta(scriptId, selectAppPath);
						}
					}
					if (dbschemaMsg != null && dbschemaMsg.size() > 0) {
						for (int i = 0; i < dbschemaMsg.size(); i++) {
							JSONObject urlObj = (JSONObject)dbschemaMsg.get(i);
							String urlName = urlObj.getString("urlname");
							String url = urlObj.getString("url");
							AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, "dbschema");
						}
					}
					if (preinsdataMsg != null && preinsdataMsg.size() > 0) {
						for (int i = 0; i < preinsdataMsg.size(); i++) {
							JSONObject urlObj = (JSONObject)preinsdataMsg.get(i);
							String urlName = urlObj.getString("urlname");
							String url = urlObj.getString("url");
							AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, "preinsdata");
						}
					}
					List<String> sqlNameList = new ArrayList<>();
					if (!crIdList.isEmpty()) {
						List<CoderuleFile> coderuleFileList = CodeRuleServiceHelper.exportCodeRuleByCoderuleID(crIdList);
						if (!coderuleFileList.isEmpty()) {
							for (CoderuleFile coderuleFile : coderuleFileList) {
								sqlNameList.add(coderuleFile.getFileName() + ".sql");
								exportSource(coderuleFile);
							}
						}
					}
					if (!btIdList.isEmpty()) {
						List<BillTypeFile> billtypeExportFileList = BillTypeServiceHelper.exportBillTypeByIds(btIdList);
						if (!billtypeExportFileList.isEmpty()) {
							for (BillTypeFile billtypeFile : billtypeExportFileList) {
								sqlNameList.add(billtypeFile.getFileName() + ".sql");
								exportSource(billtypeFile);
							}
						}
					}
					JSONArray schemaArray = JSONArray.parseArray(this.getPageCache().get("schemaarray#" + selectAppId));
					if (schemaArray != null && schemaArray.size() > 0) {
						for (Object scheamIdObj : schemaArray) {
							String schemaId = (String)scheamIdObj;
							sqlNameList.add(schemaId + ".sql");
							exportCustomSchemaSql(schemaId);
						}
					}
					boolean hasXmlFlag = false;
					if (!wkBenchList.isEmpty()) {
						hasXmlFlag = AppPackageUtil.exportPageScheme(wkBenchList, selectAppPath, sqlNameList);
					}
					// datamodel.xml is written at the package root using the default app's
					// version, and the app XML goes into the app folder, listing its SQL files and
					// whether a workbench XML exists.
					AppPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum, defaultAppVersion, defaultZipPath);
					AppPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg, sqlNameList, hasXmlFlag);
					this.getPageCache().remove("selectapppath");
					List<String> fileList = new ArrayList<>();
					String datamodelPath = defaultZipPath + File.separator + "datamodel";
					// filelist.txt lists every file under datamodel by the part of its path after
					// the word datamodel, excluding itself. Example:
					// <zip>/datamodel/1.0/main/a/x.dym is listed as /1.0/main/a/x.dym, using the
					// platform's separator.
					List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
					StringBuilder appRelPathBuilder = new StringBuilder();
					appSourceList.forEach(appSource -> {
						int datamodelIndex = appSource.indexOf("datamodel");
						String appRelPath = appSource.substring(datamodelIndex + "datamodel".length());
						if (!appRelPath.endsWith("filelist.txt")) {
							appRelPathBuilder.append(appRelPath);
							appRelPathBuilder.append(System.lineSeparator());
						}
					});
					String appInfoPath = datamodelPath + File.separator + "filelist.txt";
					createLogInfo(appRelPathBuilder.toString(), appInfoPath);
					zipDMFile(appPackageName);
					appZipNames.add(appPackageName);
					//单个安装包的md5
					String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
					Path zipPath = Paths.get(FileUtils.cleanString(DevportalUtil.checkFilePath(dmPath)));
					// The digests are keyed by package name. kdpkgs.xml receives them through
					// md5Vals and shaVals when a patch package is built.
					Map<String, String> encodeMap = encodeFile(zipPath);
					String dmMD5Val = encodeMap.get("md5");
					appMD5Map.put(appPackageName, dmMD5Val);
					String dmSHAVal = encodeMap.get("sha256");
					appSHAMap.put(appPackageName, dmSHAVal);
					if (selectAppFile.exists()) {
						AppUtils.deleteKd(selectAppFile);
					}
				} catch (Exception e) {
					// The first failing app stops the export with its message, so later apps are
					// not built and nothing is uploaded.
					this.getView().showErrorNotification(e.getMessage());
					return;
				}
			}
			try {
				Map<String, String> jarMD5Map = new HashMap<>(16);
				Map<String, String> jarSHAMap = new HashMap<>(16);
				JSONArray jarMsg = new JSONArray();
				JSONArray staticSourceMsg = new JSONArray();
				AppPackageUtil.getJarAndStaticResource(jarMsg, staticSourceMsg, getModel());
				// Each uploaded jar is copied to <zip>/jar. Its MD5 entry is stored as
				// <appNumber>-<md5>, keyed by file name, while its SHA-256 entry stays bare.
				for (int i = 0; i < jarMsg.size(); i++) {
					JSONObject urlObj = (JSONObject)jarMsg.get(i);
					String urlName = urlObj.getString("urlname");
					String url = urlObj.getString("url");
					String sourceAppId = urlObj.getString("sourceappid");
					AppPackageUtil.exportJarOrStaticSource(defaultZipPath, urlName, url, "jar");
					String jarStr = defaultZipPath + File.separator + "jar" + File.separator + urlName;
					String checkJarStr = FileUtils.cleanString(DevportalUtil.checkFilePath(jarStr));
					Path jarPath = Paths.get(checkJarStr);
					Map<String, String> jarEncodeMap = encodeFile(jarPath);
					String appNum = AppMetaServiceHelper.loadAppMetadataFromCacheById(sourceAppId, false).getNumber();
					String jarMD5Val = jarEncodeMap.get("md5");
					String jarValue = appNum + "-" + jarMD5Val;
					jarMD5Map.put(urlName, jarValue);
					String jarSHAVal = jarEncodeMap.get("sha256");
					jarSHAMap.put(urlName, jarSHAVal);
				}
				Map<String, String> staticSourceMD5Map = new HashMap<>();
				Map<String, String> staticSourceSHAMap = new HashMap<>();
				// Static files go to <zip>/resource/uploadsource and keep bare MD5 and SHA-256
				// digests keyed by file name.
				if (staticSourceMsg != null && staticSourceMsg.size() > 0) {
					for (int i = 0; i < staticSourceMsg.size(); i++) {
						JSONObject urlObj = (JSONObject)staticSourceMsg.get(i);
						String urlName = urlObj.getString("urlname");
						String url = urlObj.getString("url");
						AppPackageUtil.exportJarOrStaticSource(defaultZipPath, urlName, url, "resource" + File.separator + "uploadsource");
						String staticStr = defaultZipPath + File.separator + "resource" + File.separator + "uploadsource" + File.separator + urlName;
						String checkStaticStr = FileUtils.cleanString(DevportalUtil.checkFilePath(staticStr));
						Path staticPath = Paths.get(checkStaticStr);
						Map<String, String> staticEncodeMap = encodeFile(staticPath);
						String staticMD5Val = staticEncodeMap.get("md5");
						staticSourceMD5Map.put(urlName, staticMD5Val);
						String staticSHAVal = staticEncodeMap.get("sha256");
						staticSourceSHAMap.put(urlName, staticSHAVal);
					}
				}
				List<String> schema = new ArrayList<>();
				if (customSchemaList != null && customSchemaList.size() > 0) {
					for (String customSchema : customSchemaList) {
						// The parts follow the scheme node id layout: 0 is the scheme id, 1 the
						// ISV, 2 the module id and 3 the JSON file list with a url per file.
						String[] customSchemaInfos = customSchema.split("#schemasec#");
						String schemaId = customSchemaInfos[0];
						String isvId = customSchemaInfos[1];
						String moduleId = customSchemaInfos[2];
						schema.add(schemaId);
						String sourceInfo = customSchemaInfos[3];
						List<Map<String, Object>> customSourceList = (List<Map<String, Object>>)SerializationUtils.fromJsonString(sourceInfo, List.class);
						for (int j = 0; j < customSourceList.size(); j++) {
							Map<String, Object> customSource = customSourceList.get(j);
							String sourceUrl = (String)customSource.get("url");
							String schemaPath = defaultZipPath + File.separator + "schemasource"
									+ File.separator + schemaId
									+ File.separator + "webapp"
									+ File.separator + "isv"
									+ File.separator + isvId
									+ File.separator + moduleId
									+ File.separator + schemaId;
							AppPackageUtil.exportCustomResource(sourceUrl, schemaPath, defaultZipPath, schemaId);
						}
					}
				}
				JSONArray customFiles = new JSONArray();
				if (!schema.isEmpty()) {
					String checkFilePath = FileUtils.cleanString(defaultZipPath + File.separator
							+ "resource" + File.separator + "custom");
					File resourceFile = new File(checkFilePath);
					if (!resourceFile.exists()) {
						resourceFile.mkdirs();
					}
					String customResourcePath = FileUtils.cleanString(defaultZipPath
							+ File.separator + "schemasource");
					File customResourceFile = new File(customResourcePath);
					if (customResourceFile.exists()) {
						customFiles.add(customResourcePath);
					}
				}
				List<String> customStaticList = new ArrayList<>(schema.size());
				Map<String, String> customMD5Map = new HashMap<>(schema.size());
				Map<String, String> customSHAMap = new HashMap<>(schema.size());
				// Each scheme gets <zip>/resource/custom/<schemaId>.zip, built from the
				// schemasource folder with the scheme id passed to DevportalUtil.zipFile. Its
				// digests are keyed by the zip name.
				for (String schemaId : schema) {
					String customZip = FileUtils.cleanString(defaultZipPath + File.separator + "resource"
							+ File.separator + "custom"
							+ File.separator + schemaId + ".zip");
					Path customZipPath = Paths.get(DevportalUtil.checkFilePath(customZip));
					try(ZipOutputStream customZipOut = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
						DevportalUtil.zipFile(customFiles, customZipOut, schemaId);
						customStaticList.add(schemaId + ".zip");
					}
					Map<String, String> customEncodeMap = encodeFile(customZipPath);
					String customMD5Val = customEncodeMap.get("md5");
					String schemaKey = schemaId + ".zip";
					customMD5Map.put(schemaKey, customMD5Val);
					String customSHAVal = customEncodeMap.get("sha256");
					customSHAMap.put(schemaKey, customSHAVal);
				}
				if (!customMD5Map.isEmpty()) {
					// Scheme MD5 values are also put into the page cache, one key per
					// <schemaId>.zip.
					this.getPageCache().put(customMD5Map);
				}
				if (patchChecked) {
					Control descriptionControl = this.getControl("pacckdescription");
					Control nameControl = this.getControl("packagename");
					Map<String, Map<String, String>> md5Vals = new HashMap<>(16);
					md5Vals.put("dm", appMD5Map);
					md5Vals.put("jar", jarMD5Map);
					md5Vals.put("staticResource", staticSourceMD5Map);
					Map<String, Map<String, String>> shaVals = new HashMap<>(16);
					shaVals.put("dm", appSHAMap);
					shaVals.put("jar", jarSHAMap);
					shaVals.put("staticResource", staticSourceSHAMap);
					shaVals.put("customstatic", customSHAMap);
					AppPackageUtil.createKdpkgsXML(appZipNames, md5Vals, shaVals, defaultZipPath, customStaticList, this.getView(), this.getPageCache(), this.getModel(),
							descriptionControl, nameControl);
				} else {
					// Without a patch package, appInfo.xml lists the install order. That is the
					// sequence chosen in the sequence dialog if there was one, otherwise the
					// numbers of the apps in export order.
					String appSequenceInfo = this.getPageCache().get("appsequenceinfo");
					if (StringUtils.isNotBlank(appSequenceInfo)) {
						appNumberList = (List<String>)SerializationUtils.fromJsonString(appSequenceInfo, List.class);
					}
					if (appNumberList != null && appNumberList.size() > 0) {
						String packagePath = defaultZipPath + File.separator + "appInfo.xml";
						AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
					}
				}
				if (StringUtils.isNotBlank(detailErrorInfo)) {
					String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
					createLogInfo(detailErrorInfo, packagePath);
				}
				DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
				String downloadPath = FileUtils.cleanString(defaultZipPath + File.separator + defaultAppPackageName + ".zip");
				String filePath = FileUtils.cleanString(DevportalUtil.checkFilePath(downloadPath));
				Path dowloadFilePath = Paths.get(filePath);
				File downloadFile = new File(downloadPath);
				if (downloadFile.exists()) {
					try (InputStream input = Files.newInputStream(dowloadFilePath)){
						// Logs the zip size in KB with one decimal, rounded half up (mode 4).
						// Example: 1500 bytes read give 1.46484375, logged as 1.5kb. Dividing by
						// 1024 always terminates, so divide needs no scale.
						byte[] b = new byte[input.available()];
						int len = input.read(b);
						BigDecimal zipBigDecimal = new BigDecimal(len);
						BigDecimal kbBigDecimal = new BigDecimal(1024);
						BigDecimal kb = zipBigDecimal.divide(kbBigDecimal);
						logger.info("安装包zip文件大小为：" + kb.setScale(1, 4) + "kb");
					} catch (Exception exception) {
						AppUtils.addLog("bos_devportal_bizapp", "io", exception.getMessage());
					}
				}
				zipInput = Files.newInputStream(dowloadFilePath);
				String zipName = defaultCloudNum + "-" + defaultAppNum;
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String dataFormat = sdf.format(date);
				// The download name is <cloud>-<app>-<yyyyMMddHHmmss>.zip, and 5000 is passed to
				// the temp file cache as its timeout. The returned URL is registered for
				// permission checks before it opens.
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + "-" + dataFormat + ".zip", zipInput, 5000);
				logger.info(url);
				this.saveTempAttPermInfo(url);
				this.getView().openUrl(url);
			} catch (FileNotFoundException e) {
				this.getView().showErrorNotification(e.getMessage());
				return;
			} catch (IOException e) {
				this.getView().showErrorNotification(e.getMessage());
				return;
			} finally {
				// Cleanup runs even after a failure: the page cache keys of this export are
				// removed and the work folder is deleted. The <cloud>-<app>-dm parent is removed
				// only when no other request's folder is left in it.
				selectAppList.forEach(appId -> this.getPageCache().remove("schemaarray#" + appId));
				this.getPageCache().remove("selecttreenodes");
				this.getPageCache().remove("leftroot");
				this.getPageCache().remove("detailerrorinfo");
				this.getPageCache().remove("appidsvalue");
				this.getPageCache().remove("selectappids");
				this.getPageCache().remove("zippath");
				try {
					if (zipInput != null)
						zipInput.close();
					String filePath = FileUtils.cleanString(defaultZipPath);
					File zipFile = (new File(filePath)).getCanonicalFile();
					if (zipFile.exists()) {
						AppUtils.deleteKd(zipFile);
						String appNumberStr = LOCALPATH + File.separator + defaultAppPackageName;
						File appNumberPath = new File(FileUtils.cleanString(appNumberStr));
						if (appNumberPath.listFiles().length == 0) {
							boolean deleteFlag = appNumberPath.delete();
							logger.info(appNumberPath + "delete:" + deleteFlag);
						}
					}
				} catch(Exception ioExp) {
					AppUtils.addLog("bos_devportal_bizapp", "io", ioExp.getMessage());
				}
			}
		}
		// Reached also after an upload failure inside the try, since that path returns only for
		// FileNotFoundException or IOException.
		this.getView().returnDataToParent("success");
		this.getView().close();
	}

    private void saveTempAttPermInfo(String url) {
        // Runs only when checkTempAttUrlPerm is true, given either as a String or as a Boolean. It
        // records the entity number and app id for the temp file id, read from the URL's id
        // parameter, under TempFileCheckId:<id>, and keeps the entry for 2*60*60 = 7200.
        Object checkSign = this.getView().getFormShowParameter().getCustomParam("checkTempAttUrlPerm");
        if (checkSign == null) {
            return;
        }
        boolean check = false;
        if (checkSign instanceof String) {
            check = Boolean.parseBoolean((String)checkSign);
        } else {
            check = (Boolean)checkSign;
        }
        if (!check) {
            return;
        }

        String entityNum = (String)this.getView().getFormShowParameter().getCustomParam("attDownloadRight_entityNum");
        String appid = (String)this.getView().getFormShowParameter().getCustomParam("attDownloadRight_appId");
        String tempFileId = UrlUtil.getParam(url, "id");
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",new DistributeCacheHAPolicy(true, true));
        Map<String, Object> refEntitiyMap = new HashMap<>(2);
        refEntitiyMap.put("entityNum", entityNum);
        refEntitiyMap.put("appId", appid);
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 2*60*60);
    }
    @Deprecated
    public void zipDMFile(String appPackageName){
        // Zips the whole folder at zippath into zippath/dm/<appPackageName>.zip; dm is created
        // inside that folder first. An IOException is rethrown unchecked, which the caller's catch
        // turns into an error notification.
        String zipPath = this.getPageCache().get("zippath");
        JSONArray files = new JSONArray();
        File file = new File(zipPath);
        if (file.exists()) {
            files.add(zipPath);
        }
        File dmFile = new File(zipPath + File.separator+"dm");
        if(!dmFile.exists()){
            dmFile.mkdirs();
        }
        String zipFilePath = zipPath + File.separator +"dm"+ File.separator+ appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath));) {
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }
    }
    private void zipDMFile(String sourcePath, String appPackageName, String dmFileExpPath){
        // Zips the app folder <zip>/<appNum> into <zip>/dm/<appPackageName>.zip. A missing source
        // folder gives an empty file list. An IOException is rethrown unchecked and caught by
        // confirmToExport's per-app handler.
        JSONArray files = new JSONArray();
        File file = new File(sourcePath);
        if (file.exists()) {
            files.add(sourcePath);
        }
        File dmFile = new File(String.format("%1$s%2$s%3$s", dmFileExpPath,File.separator,"dm"));
        if(!dmFile.exists()){
            dmFile.mkdirs();
        }
        String zipFilePath = dmFileExpPath+ File.separator +"dm"+ File.separator+ appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath));) {
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }
    }
    public void exportCustomSchemaSql( String schemaId){
        // Requires selectapppath in the page cache. Writes the scheme's insert SQL, as UTF-8, to
        // <app>/preinsdata/<schemaId>.sql. An existing file is left as it is, and a write failure
        // becomes a KDBizException.
        String apppath = this.getPageCache().get("selectapppath");
        String insertSql = ControlSchemaServiceHelper.getInsertSql(schemaId);
        String prePath = apppath + File.separator+"preinsdata";
        String schemaFilePath = prePath + File.separator + schemaId + ".sql";
        File preFile = new File(prePath);
        if (!preFile.exists()){
            preFile.mkdirs();
        }
        File schemaFile = new File(schemaFilePath);
        if (!schemaFile.exists()){
            Path customZipPath = Paths.get(DevportalUtil.checkFilePath(schemaFilePath));
            try (OutputStreamWriter outputSteramWriter = new OutputStreamWriter(Files.newOutputStream(customZipPath),UTF8)){
                outputSteramWriter.write(insertSql);
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }
    @Deprecated
    public void exportSource(Object objectFile) {
        String apppath = this.getPageCache().get("selectapppath");
        String fileName = "";
        List<String> dataList = Collections.emptyList();
        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        String filePath = apppath + File.separator +"preinsdata" +File.separator+ fileName +".sql";
        File file = new File(filePath);
        File coderuleAboveFile = file.getParentFile();
        if (!coderuleAboveFile.exists()){
            coderuleAboveFile.mkdirs();
        }
        if (!file.exists()) {
            try {
                boolean fileCreate = file.createNewFile();
                if (fileCreate) {
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(filePath));
                    try (OutputStream outputStream = Files.newOutputStream(customZipPath);
                            OutputStreamWriter writer = new OutputStreamWriter(outputStream, UTF8);){
                        for (String data : dataList) {
                            writer.write(data + System.lineSeparator() );
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }
        }

    }
    public void createLogInfo(String detailErrorInfo, String packagePath) {
        // Writes any text; it is used for both filelist.txt and errorInfo.txt. An existing file is
        // deleted first so the content is replaced. I/O errors are only logged, so the package is
        // built without the file.
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        checkPackagePath = FileUtils.cleanString(checkPackagePath);
        File packageFile = new File(FileUtils.cleanString(packagePath));
        OutputStream fos = null;
        try {
            if (packageFile.exists()) {
                boolean packageDelete = packageFile.delete();
                logger.debug(packageFile + "delete:" + packageDelete);
            }
            boolean packageCreate = packageFile.createNewFile();
            if (packageCreate) {
                Path customZipPath = Paths.get(checkPackagePath);
                 fos = Files.newOutputStream(customZipPath);
                 fos.write(detailErrorInfo.getBytes(UTF8));
            }
        } catch (IOException e) {
            logger.error("createLogInfo error: {}", e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exception) {
                    logger.error("createLogInfo error: {}", exception.getMessage());
                }
            }
        }
    }

    /**
     * 用新生成的私钥加密文件校验信息，并与公钥一起写入 check_sum.json
     */
    private void createCheckSumFile(String defaultZipPath, Map<String, Object> checkSumHash) {
        try {
            // A new RSA key pair is generated per package. The JSON of checkSumHash, as
            // confirmToExport built it, is encrypted with the private key, and the public key is
            // Base64-encoded beside it. Any failure, including the inner IOException already
            // wrapped, ends as a KDBizException carrying the message.
            KeyPair keyPair = RSAEncrypterUtil.genKeyPair();
            String filesContent = RSAEncrypterUtil.encrypt(SerializationUtils.toJsonString(checkSumHash), keyPair.getPrivate());
            Map<String, String> checkSumJson = new HashMap<>(2);
            String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
            checkSumJson.put("public_key", publicKey);
            checkSumJson.put("files", filesContent);
            String fileFullPath = defaultZipPath + File.separator + "check_sum.json";
            fileFullPath = DevportalUtil.checkFilePath(fileFullPath);
            fileFullPath = FileUtils.cleanString(fileFullPath);
            Path filePath = Paths.get(fileFullPath);
            // The writer uses the platform default charset, because no charset is passed here.
            try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(filePath))) {
                writer.write(SerializationUtils.toJsonString(checkSumJson));
            } catch (IOException e) {
                logger.error("createCheckSum error: {}", e.getMessage());
                throw new KDBizException(ResManager.loadKDString("生成check_sum.json文件异常",
                        "BizAppDeployTreePlugin_47",  "bos-devportal-plugin"));
            }
        } catch (Exception e) {
            logger.error("checkSumFile：生成文件异常", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * @param filePath  : 全文件路径
     * @return hashMap：   md5 与 sha256 摘要
     * 计算单个文件的摘要
     */
    private Map<String, String> encodeFile(Path filePath) {
        // Reads the whole file into memory in 1 KB chunks and returns lowercase hex MD5 and
        // SHA-256 under md5 and sha256. On any read error it logs and returns empty strings for
        // both, so callers record an empty digest instead of failing.
        Map<String, String> encodeMap = new HashMap<>(2);
        String md5Val = "";
        String shaVal = "";
        try (InputStream inputStream = Files.newInputStream(filePath);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) > -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.flush();
            md5Val = DigestUtils.md5Hex(byteArrayOutputStream.toByteArray());
            shaVal = DigestUtils.sha256Hex(byteArrayOutputStream.toByteArray());
        } catch (Exception exception) {
            logger.error(exception);
        }
        encodeMap.put("md5", md5Val);
        encodeMap.put("sha256", shaVal);
        return encodeMap;
    }


    /**
     * Maps app id to (main-file name to list of SQL info maps). updateFileDirInfo fills it during
     * the metadata, configuration and SQL exports, and confirmToExport reads it to write each
     * app's main XML. This class only adds to it.
     */
    private Map<String, Map<String, List<Map<String, String>>>> selectAppFileInfoMap = new HashMap<>();

    /**
     * Validates the version and product name, then runs four exporters that share defaultZipPath:
     * metadata, configuration data, SQL rows and resource files. It builds one dm zip per affected
     * app and adds kdpkgs.xml (plus check_sum.json on OEM) or appInfo.xml, then errorInfo.txt.
     * Finally it uploads the outer zip, opens its URL and deletes the work folder.
     */
    private void confirmToExport(String defaultAppId) {

        boolean patchChecked = (boolean) this.getModel().getValue("patchchecked");

        if (!checkPkVer(patchChecked)) {
            return;
        }

        if (!checkField()) {
            return;
        }

        List<String> appNumberList = new ArrayList<>();

        AppMetadata defaultAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(defaultAppId, false);
        String defaultAppNum = defaultAppMeta.getNumber().toLowerCase();

        DynamicObject defaultCloudObject = BizCloudServiceHelp.getBizCloudByAppID(defaultAppId);
        String defaultCloudNum = defaultCloudObject.getString("number").toLowerCase();

        String defaultAppPackageName = String.format("%1$s-%2$s-dm", defaultCloudNum, defaultAppNum);

        // The folder is LOCALPATH/<cloud>-<app>-dm/<sha256 of trace id> for the default app. Every
        // app of this export writes below it.
        String defaultZipPath = getZipPath(defaultAppId);
        Set<String> allSelectAppIdSet = new HashSet<>();

        List<String> selectAppList = getSelectAppIds("selectappids");
        if (selectAppList != null && !selectAppList.isEmpty()) {
            // A metadata failure stops the whole export. Failures in configuration data and SQL
            // export only mark their result and reach the user through detailerrorinfo, which
            // becomes errorInfo.txt.
            Map<String, Object> resultMap = metaConfirmToExport(selectAppList, defaultZipPath);
            if (!Boolean.parseBoolean(resultMap.get("success").toString())) {
                this.getView().showErrorNotification(resultMap.get("message").toString());
                return;
            }
            allSelectAppIdSet.addAll(selectAppList);
        }

        Map<String, Boolean> hasXmlMap = null;
        List<String> confSelectAppList = getSelectAppIds("confselectappids");
        if (confSelectAppList != null && !confSelectAppList.isEmpty()) {
            Map<String, Object> resultMap = confConfirmToExport(confSelectAppList, defaultZipPath);
            allSelectAppIdSet.addAll(confSelectAppList);
            // The hasxmlflag map tells, per app, whether the first configuration entity was
            // exported as XML. The main XML receives that flag.
            Object hasXmlFlagObj = resultMap.get("hasxmlflag");
            if (hasXmlFlagObj != null) {
                hasXmlMap = (Map<String, Boolean>) hasXmlFlagObj;
            }
        }

        DynamicObjectCollection sqlEntryColl = this.getModel().getEntryEntity("sqlentryentity");
        if (sqlEntryColl != null && !sqlEntryColl.isEmpty()) {
            Map<String, Object> resultMap = sqlConfirmToExport(sqlEntryColl, defaultZipPath);
            // The apps of the SQL rows join the package only when every row exported. Their
            // main-file entries were recorded in either case.
            if (Boolean.parseBoolean(resultMap.get("success").toString())) {
                allSelectAppIdSet.addAll((Set<String>) resultMap.get("sqlapp"));
            }
        }

        //计算checkSum需计算的 包的文件名称及哈希值(Key：文件名称，value：哈希值)
        Map<String, Map<String, String>> md5Map = new HashMap<>();
        Map<String, Map<String, String>> shaMap = new HashMap<>();
        Map<String, Object> checkSumHash = new HashMap<>();

        DynamicObjectCollection resourceEntryColl = this.getModel().getEntryEntity("sourceentryentity");
        Set<String> jarAppNumSet = null;
        if (resourceEntryColl != null && !resourceEntryColl.isEmpty()) {
            // The resource exporter adds its jar and staticResource maps to md5Map and shaMap and
            // its entries to checkSumHash. It returns the numbers of the apps that own jars, which
            // kdpkgs.xml receives.
            Map<String, Object> resultMap = resourceConfirmToExport(resourceEntryColl, defaultZipPath, md5Map, shaMap, checkSumHash);
            if (Boolean.parseBoolean(resultMap.get("success").toString())) {
                jarAppNumSet = (Set<String>) resultMap.get("jarappnum");
            }
        }

        // An export with no selected app, no configuration data, no successful SQL apps and no
        // resource rows is refused.
        if (allSelectAppIdSet.isEmpty() && resourceEntryColl.isEmpty()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请至少选择一项进行导出。", "BizAppDeployTreePlugin_4", "bos-devportal-plugin"));
            return;
        }

        //存储所有选择应用包的名称
        List<String> appZipNames = new ArrayList<>();

        //存储元数据的包的文件名称及哈希值(Key：文件名称，value：哈希值)
        Map<String, String> appMD5Map = new HashMap<>();
        Map<String, String> appSHAMap = new HashMap<>();
        md5Map.put("dm", appMD5Map);
        shaMap.put("dm", appSHAMap);

        // Each app in the union gets <zip>/<appNum> with datamodel/<its own version>/main. It is
        // zipped to <zip>/dm/<cloud>-<app>-dm.zip, hashed and recorded for the checksum, and then
        // its folder is deleted so only the zip remains. Set order is not fixed, so the order of
        // appZipNames is not fixed either.
        for (String selectAppId : allSelectAppIdSet) {
            try {
                AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);

                String selectAppNum = selectAppMeta.getNumber().toLowerCase();

                String selectAppVersion = DevportalUtil.getAppVerion(selectAppNum);

                appNumberList.add(selectAppNum);

                String deployDataExpPath = getDeployDataExportPath(defaultZipPath, selectAppNum);
                String datamodelPath = getDataModelPath(defaultZipPath, selectAppNum);
                String mainPath = getMainPath(defaultZipPath, selectAppVersion, selectAppNum);

                File deployDataExpFile;
                try {
                    deployDataExpFile = new File(deployDataExpPath).getCanonicalFile();
                    if (!deployDataExpFile.exists()) {
                        //创建文件夹
                        deployDataExpFile.mkdirs();
                    }
                } catch (IOException e) {
                    String errMsg = String.format(
                            ResManager.loadKDString("安装包创建失败，失败原因：%s。", "BizAppDeployTreePlugin_9", "bos-devportal-plugin"),
                            e.getMessage());
                    logger.error(errMsg);
                    this.getView().showErrorNotification(errMsg);
                    return;
                }
                logger.debug(String.format("已选应用(%1$s)成功创建文件夹: %2$s", selectAppNum, deployDataExpPath));

                // Each main-file entry recorded for the app produces one main XML carrying its SQL
                // list. An app with no entry still gets datamodel.xml, with an empty name set.
                Map<String, List<Map<String, String>>> funcAppMap = selectAppFileInfoMap.getOrDefault(selectAppId, new HashMap<>());

                // 获取功能数据包名称及其下包含的文件的信息
                Set<String> funcAppFileNameSet = funcAppMap.keySet();
                if (!funcAppFileNameSet.isEmpty()) {
                    for (Map.Entry<String, List<Map<String, String>>> entry : funcAppMap.entrySet()) {
                        List<Map<String, String>> sqlScriptList = entry.getValue();
                        boolean hasXmlFlag = hasXmlMap == null ? false
                                : hasXmlMap.get(selectAppId) == null ? false : hasXmlMap.get(selectAppId);
                        // 将找到的全部sql脚本插入到mainxml文件
                        AppPackageUtil.createAppXML(entry.getKey(), sqlScriptList, mainPath, hasXmlFlag);
                    }
                }

                //生成datamodel.xml文件
                AppPackageUtil.createDataModelXML(selectAppId, funcAppFileNameSet, datamodelPath);

                DynamicObject selectCloudObject = BizCloudServiceHelp.getBizCloudByAppID(selectAppId);

                String selectCloudNum = selectCloudObject.getString("number").toLowerCase();

                String appPackageName = String.format("%1$s-%2$s-dm", selectCloudNum, selectAppNum);

                //添加选择应用包名称
                appZipNames.add(appPackageName);

                // 存储指定文件夹下的所有文件
                List<String> fileList = new ArrayList<>();
                List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);

                StringBuilder appRelPathBuilder = new StringBuilder();
                appSourceList.forEach(appSource -> {
                    int datamodelIndex = appSource.indexOf("datamodel");
                    String appRelPath = appSource.substring(datamodelIndex + "datamodel".length());
                    if (!appRelPath.endsWith("filelist.txt")) {
                        appRelPathBuilder.append(appRelPath);
                        appRelPathBuilder.append(System.lineSeparator());
                    }
                });

                String appInfoPath = String.format("%1$s%2$s%3$s", datamodelPath, File.separator, "filelist.txt");
                createLogInfo(appRelPathBuilder.toString(), appInfoPath);

                // 打包选择应用
                zipDMFile(deployDataExpPath, appPackageName, defaultZipPath);

                String dmPath = String.format("%1$s%2$s%3$s%4$s%5$s.zip", defaultZipPath, File.separator, "dm",
                        File.separator, appPackageName);
                // A null app id means the dm zip digests get no app-number prefix. The checksum
                // entry below is keyed dm/<name>.zip.
                getEncodeVal(null, dmPath, appMD5Map, appSHAMap);

                String resourceFileName = appPackageName + ".zip";
                getHashForCheckSum(checkSumHash, "dm", "dm", resourceFileName, appSHAMap);

                if (deployDataExpFile.exists()) {
                    AppUtils.deleteKd(deployDataExpFile);
                }
            } catch (Exception e) {
                this.getView().showErrorNotification(ExceptionUtils.getExceptionStackTraceMessage(e));
                return;
            }
        }

        String detailErrorInfo = getPageCache().get("detailerrorinfo");
        InputStream zipInput = null;
        try {
            // kdpkgs.xml gets the version, the localized description, the dm zips, the jar-owning
            // app numbers and both digest tables. On OEM, check_sum.json must cover kdpkgs.xml, so
            // it is written after it and its SHA-256 is added to checkSumHash under the file name.
            if (patchChecked) {
                String pkVersion = (String) this.getModel().getValue("pkversion");
                Object localeValueObj = this.getModel().getValue("pacckdescription");
                String pkgDesc = localeValueObj == null ? "" : ((OrmLocaleValue) localeValueObj).getLocaleValue();
                AppPackageUtil.createKdpkgsXML(defaultAppId, pkVersion, pkgDesc, appZipNames, jarAppNumSet, defaultZipPath, md5Map, shaMap,getView());
                if (DevVerifyServiceHelper.isOEMEnv()) {
                    String filename = "kdpkgs.xml";
                    String fileFullPath =  defaultZipPath + File.separator + filename;
                    Map<String, String> kdpkgShaMap = new HashMap<>(4);
                    getEncodeVal(null, fileFullPath, new HashMap<>(), kdpkgShaMap);
                    checkSumHash.put(filename, kdpkgShaMap.get(filename));
                    createCheckSumFile(defaultZipPath, checkSumHash);
                }
            } else {
                String appSequenceInfo = getPageCache().get("appsequenceinfo");
                if (StringUtils.isNotBlank(appSequenceInfo)) {
                    appNumberList = (List<String>) SerializationUtils.fromJsonString(appSequenceInfo, List.class);
                }
                if (appNumberList != null && appNumberList.size() > 0) {
                    String packagePath = defaultZipPath + File.separator + "appInfo.xml";
                    AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
                }
            }

            if (StringUtils.isNotBlank(detailErrorInfo)) {
                String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
                createLogInfo(detailErrorInfo, packagePath);
            }

            DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);

            String downloadPath = FileUtils.cleanString(defaultZipPath + File.separator + defaultAppPackageName + ".zip");
            String filePath = FileUtils.cleanString(DevportalUtil.checkFilePath(downloadPath));
            Path dowloadFilePath = Paths.get(filePath);

            File downloadFile = new File(downloadPath);
            if (downloadFile.exists()) {
                try (InputStream input = Files.newInputStream(dowloadFilePath)) {
                    byte[] b = new byte[input.available()];
                    int len = input.read(b);
                    BigDecimal zipBigDecimal = new BigDecimal(len);
                    BigDecimal kbBigDecimal = new BigDecimal(1024);
                    BigDecimal kb = zipBigDecimal.divide(kbBigDecimal);
                    logger.debug(String.format("安装包zip文件大小为：%s", kb.setScale(1, BigDecimal.ROUND_HALF_UP) + "kb"));
                } catch (Exception exception) {
                    logger.error(exception);
                }
            }
            zipInput = Files.newInputStream(dowloadFilePath);
            String zipName = defaultCloudNum + "-" + defaultAppNum;
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String dataFormat = sdf.format(date);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + "-" + dataFormat + ".zip", zipInput, 5000);
            logger.debug(url);
            saveTempAttPermInfo(url);
            getView().openUrl(url);
        } catch (IOException e) {
            this.getView().showErrorNotification(e.getMessage());
            return;
        } finally {
            // Cleanup runs in all cases: every selection and configuration key of this page is
            // removed, so the next export starts from an empty selection. The work folder is then
            // deleted, and its parent too when empty.
            selectAppList.forEach(appId -> getPageCache().remove("schemaarray#" + appId));
            clearValInPageCache("selecttreenodes", "leftroot", "detailerrorinfo", "appidsvalue",
                    "selectappids", "confselectappids", "confleftroot", "confrightroot", "confrootnode",
                    "conflefttreeselectnodes");
            try {
                if (zipInput != null) {
                    zipInput.close();
                }

                String filePath = FileUtils.cleanString(defaultZipPath);
                File zipFile = new File(filePath).getCanonicalFile();
                if (zipFile.exists()) {
                    AppUtils.deleteKd(zipFile);
                    String appNumberStr = LOCALPATH + File.separator + defaultAppPackageName;
                    File appNumberPath = new File(FileUtils.cleanString(appNumberStr));
                    if (appNumberPath.listFiles().length == 0) {
                        boolean deleteFlag = appNumberPath.delete();
                        logger.debug(appNumberPath + "delete:" + deleteFlag);
                    }
                }
            } catch (Exception ioExp) {
                logger.error(ioExp);
            }
        }
        // The parent receives success and this page closes. This is not reached when an
        // IOException was shown or an app folder failed.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    /**
     * Uses the DB version cached by setPKVersion and falls back to a fresh read. Example: DB 5.0.x
     * builds [5]\.[0]\.[0-9]{1,5}, which accepts 5.0.001 and rejects 5.1.001 or 5.0.123456. An
     * empty version is rejected with its own tip.
     */
    private boolean checkPkVer(boolean patchChecked) {
        boolean checkFlag = true;
        if (patchChecked) {
            String dbVersion = this.getView().getPageCache().get("dbVersion");
            if (StringUtils.isBlank(dbVersion)) {
                dbVersion = DBVersion.getVer();
            }
            String[] DBversionInfo = dbVersion.split("\\.");
            String FirVersion = DBversionInfo[0];
            String thiVersion = DBversionInfo[1];
            String pkVersion = (String) this.getModel().getValue("pkversion");
            if (StringUtils.isNotBlank(pkVersion)) {
                boolean versionFlag = pkVersion.matches("[" + FirVersion + "]\\.[" + thiVersion + "]\\.[0-9]{1,5}");
                if (!versionFlag) {
                    this.getView().showTipNotification(ResManager.loadKDString("请确保版本号前两位与当前苍穹版本号前两位保持一致。",
                            "BizAppDeployTreePlugin_37", "bos-devportal-plugin"));
                    checkFlag = false;
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写补丁安装包的版本号。", "BizAppDeployTreePlugin_38", "bos-devportal-plugin"));
                checkFlag = false;
            }
        }

        return checkFlag;
    }

    /**
     * Only OEM environments need productname, and only in the current language. Elsewhere the
     * field is hidden and always passes.
     */
    private boolean checkField() {
        boolean isOEMEnv = DevVerifyServiceHelper.isOEMEnv();
        if (isOEMEnv) {
            OrmLocaleValue localeProductName = (OrmLocaleValue)this.getModel().getValue("productname");
            if (localeProductName == null || StringUtils.isBlank(localeProductName.getLocaleValue())) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请输入当前环境语言的安装包名称。", "BizAppDeployTreePlugin_45", "bos-devportal-plugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Exports each selected app's chosen metadata into
     * <zip>/<appNum>/datamodel/<ver>/main/<appNum>: cloud, app file with locale files, pages,
     * scripts and scheme SQL. The ids come from the app subtree cached under the app id. The first
     * failing app returns success false with its message, and the remaining apps are not exported.
     */
    private Map<String, Object> metaConfirmToExport(List<String> selectAppList, String defaultZipPath){
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);
        for (String selectAppId : selectAppList) {
            List<String> pageIds = new ArrayList<>();
            List<String> scriptIds = new ArrayList<>();
            List<String> appMetadataIds = new ArrayList<>();
            boolean appFlag = false;
            boolean cloudFlag = false;

            List<String> treeNodeList = new ArrayList<>();
            String selectAppNode = this.getPageCache().get(selectAppId);
            if (StringUtils.isNotBlank(selectAppNode)) {
                TreeNode selectAppTreeNode = (TreeNode) SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);

                AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList); // 获取树中所有树节点的id值
            }
            for (String id : treeNodeList) {
                if (id.endsWith("_page")) {
                    String pageSource = id.split("#")[1];
                    String pageId = pageSource.substring(0, pageSource.indexOf("_page"));
                    pageIds.add(pageId);
                } else if (id.endsWith("_script")) {
                    String scriptSource = id.split("#")[1];
                    String scriptId = scriptSource.substring(0, scriptSource.indexOf("_script"));
                    scriptIds.add(scriptId);
                } else if (id.endsWith("#cld")) {
                    cloudFlag = true;
                } else if (id.endsWith("#menu") || id.endsWith("#fp")) {
                    appFlag = true;
                    String appSource;
                    // Menu ids whose element id itself contains #hpce span parts 2 and 3, which
                    // are joined back with '#'. Otherwise part 2 alone is the menu or group id.
                    if (id.contains("#hpce")) {
                        appSource = String.join("#", id.split("#")[2], id.split("#")[3]);
                    } else {
                        appSource = id.split("#")[2];
                    }
                    appMetadataIds.add(appSource);
                } else if (id.endsWith("#app")) {
                    appFlag = true;
                }
            }

            AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);

            String selectAppNum = selectAppMeta.getNumber().toLowerCase();

            String selectAppVersion = DevportalUtil.getAppVerion(selectAppNum);

            DynamicObject selectCldObj = BizCloudServiceHelp.getBizCloudByAppID(selectAppId);

            String selectCloudId = selectCldObj.getPkValue().toString();

            String mainPath = getMainPath(defaultZipPath, selectAppVersion, selectAppNum);
            String appPath = FileUtils.cleanString(
                    String.format("%1$s%2$s%3$s", mainPath, File.separator, selectAppNum));
            try {
                File appFile = new File(appPath).getCanonicalFile();
                if (!appFile.exists()) {
                    // 创建文件夹
                    appFile.mkdirs();
                }

                // Registers the app's main-file entry with an empty SQL list, so even an app
                // without SQL gets a main XML and a datamodel.xml entry.
                updateFileDirInfo(selectAppId, selectAppNum, new ArrayList<>());

                if (cloudFlag) {
                    DevportalUtil.expCloudMetadata(selectCloudId, appPath, "EXPORT_CLOUD");
                }

                // 导出应用下的所有元数据
                if (appFlag) {
                    // The first deploy file is the .app file and the rest are per-locale .appx
                    // files. zh_CN is always written. Other locales are written only for apps
                    // whose ISV is not the reserved platform ISV.
                    List<DeployFile> list = getAppDeployFile(selectAppId, appMetadataIds, selectAppMeta);
                    if (list.size() > 0) {
                        String appIsv = AppMetaServiceHelper.getIsvByAppId(selectAppId);
                        String dymMeta = list.get(0).getFileContent();
                        String dymFileName = list.get(0).getFileName();
                        saveMetaFile(dymMeta, dymFileName, appPath);
                        for (int i = 1; i < list.size(); i++) {
                            String dymLangFileName = list.get(i).getFileName();
                            String dymLangMeta = list.get(i).getFileContent();
                            //只需导出zh_CN的语言包，其余语言包导出使用导出自定义
                            if (dymLangFileName.endsWith("zh_CN.appx")){
                                saveMetaFile(dymLangMeta, dymLangFileName, appPath);
                            } else {
                                //其他开发商的应用导出应用下的所有语言包
                                if (!"kingdee".equals(appIsv)) {
                                    saveMetaFile(dymLangMeta, dymLangFileName, appPath);
                                }
                            }
                        }
                    }
                }

                // 导出页面
                if (!pageIds.isEmpty()) {
                    for (String pageId : pageIds) {
                        // A page whose form record no longer exists is skipped without error.
                        if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
                            DevportalUtil.expFormMetadata(pageId, appPath, "EXPORT_PAGE");
                        }
                    }
                }

                // 导出服务扩展脚本
                if (!scriptIds.isEmpty()) {
                    for (String scriptId : scriptIds) {
                        DevportalUtil.expScriptMeta(scriptId, appPath);
                    }
                }

                // The app's own schemas; their SQL goes to the app's folder, which
                // exportCustomSchemaSql reads from the page cache.
                this.getPageCache().put("selectapppath", appPath);
                JSONArray schemaArray = JSONArray.parseArray(this.getPageCache().get("schemaarray#" + selectAppId));
                if (schemaArray != null && !schemaArray.isEmpty()) {
                    for (Object scheamIdObj : schemaArray) {
                        String schemaId = (String) scheamIdObj;
                        String schemaSqlName = String.format("%s.sql", schemaId);

                        // 导出自定义schema脚本
                        exportCustomSchemaSql(schemaId);

                        // Each scheme SQL is registered as a preinsdata KSQL file on the DB route
                        // of ide_controlschema, under the app's main-file entry.
                        MainEntityType type = MetadataServiceHelper.getDataEntityType("ide_controlschema");

                        List<Map<String, String>> sqlList = new ArrayList<>();
                        sqlList.add(getSqlInfo(schemaSqlName, "preinsdata", "KSQL", type.getDBRouteKey()));

                        updateFileDirInfo(selectAppId, selectAppNum, sqlList);
                    }
                }
            } catch (Exception e) {
                // The message of the first failure is returned as is. Files already written for
                // earlier apps stay in the folder until the final cleanup.
                resultMap.put("success", false);
                resultMap.put("message", e.getMessage());
                return resultMap;
            }
        }
        return resultMap;
    }
	
	
	
	/**
	 * Reads the app's design record. Unless the app is an extension app, it replaces the record's
	 * data XML with a serialization trimmed to the chosen menus and groups. It then loads the
	 * locale rows and turns both into deploy files.
	 */
	private List<DeployFile> getAppDeployFile(String bizAppId, List<String> appMetadataIds, AppMetadata selectAppMeta) {
		DesignAppMeta designMeta = (DesignAppMeta) BusinessDataReader.read(bizAppId,
				OrmUtils.getDataEntityType(DesignAppMeta.class), false);
		serializeMetadata(designMeta, selectAppMeta, appMetadataIds);
		List<Object> designAppMetaLs = getAppLocale(OrmUtils.getDataEntityType(DesignAppMetaL.class), bizAppId);
		return getAppDeployFile(designMeta, designAppMetaLs);
	}
	
	private void serializeMetadata(AbstractDesignMeta designMeta, AppMetadata appMetadata,List<String> appMetadataIds) {
		if (isExtApp(appMetadata)) {
			return;
		}

		// The menu and group lists of appMetadata are filtered in place to the ids in
		// appMetadataIds. Example: menus M1, M2 and M3 with only M2 checked keep M2. An empty id
		// list removes them all.
		List<AppMenuElement> appMenus = appMetadata.getAppMenus();
		Iterator<AppMenuElement> menuIterator = appMenus.iterator();
		while (menuIterator.hasNext()) {
			AppMenuElement menu = menuIterator.next();
			if (!appMetadataIds.contains(menu.getId())) {
				menuIterator.remove();
			}
		}
		appMetadata.setAppMenus(appMenus);
		
		List<AppFunctionPacketElement> appFunctionPackets = appMetadata.getAppFunctionPackets();
		Iterator<AppFunctionPacketElement> fpIterator = appFunctionPackets.iterator();
		while (fpIterator.hasNext()) {
			AppFunctionPacketElement fp = fpIterator.next();
			if (!appMetadataIds.contains(fp.getId())) {
				fpIterator.remove();
			}
		}
		appMetadata.setAppFunctionPackets(appFunctionPackets);

		// Serializes with the deploy binder in zh_CN, indented with new lines. When the app has a
		// parent id, the parent's metadata is passed to the serializer as well.
		DcxmlSerializer serializer = new DcxmlSerializer(new DeployMetadataBinder());
		serializer.getBinder().setLCId("zh_CN");
		serializer.setIndent(true);
		serializer.setNewlines(true);

		AppMetadata parent = null;
		if (StringUtils.isNotBlank(appMetadata.getParentId())) {
			parent = AppMetaServiceHelper.loadAppMetadataFromCacheById(appMetadata.getParentId(), false);
		}
		String fileContent = serializer.serializeToString(appMetadata, parent);
		designMeta.setDataXml(fileContent);
	}
	
	/**
	 * True when devType is not 0 and masterId is set and differs from the app's own id. Example:
	 * devType 2 with master X and id Y is an extension app; masterId equal to id is not.
	 */
	private boolean isExtApp(AppMetadata appMetadata) {
		if (!"0".equals(appMetadata.getDevType()) && !StringUtils.isBlank(appMetadata.getMasterId())
				&& !StringUtils.equals(appMetadata.getMasterId(), appMetadata.getId())) {
			return true;
		}
		return false;
	}
	
	/*
	 * Loads the multilingual rows of the app design metadata.
	 */
	private static List<Object> getAppLocale(final IDataEntityType designerMetaType, String id) {
		String tableName = designerMetaType.getAlias();
		String sql = String
				.format("select FPKID,FID,FLOCALEID,FNAME,FDESCRIPTION,FDATA from %s where FId=? ", tableName);
		// The id is bound as a VARCHAR parameter, and the table name comes from the entity type's
		// alias. Each row becomes a new instance of that type whose simple properties are filled
		// from the columns named by their aliases; String properties are read with getString.
		SqlParameter[] params = { new SqlParameter(":FId", java.sql.Types.VARCHAR, id) };
		ResultSetHandler<List<Object>> action = new ResultSetHandler<List<Object>>() {
			@Override
			public List<Object> handle(ResultSet rs) throws Exception {
				List<Object> objs = new ArrayList<>(10);
				while (rs.next()) {
					Object obj = designerMetaType.createInstance();
					for (ISimpleProperty property : designerMetaType.getProperties().getSimpleProperties(true)) {
						if (property.getPropertyType() == String.class)
							property.setValue(obj, rs.getString(property.getAlias()));
						else
							property.setValue(obj, rs.getObject(property.getAlias()));
					}
					objs.add(obj);
				}
				return objs;
			}
		};
		return DB.query(DBRoute.meta, sql, params, action);
	}
	
	/*
	 * Builds the .app file and one .appx file per locale.
	 */
	private static List<DeployFile> getAppDeployFile(DesignAppMeta designMeta, List<Object> designAppMetaLs) {
		// A null design record gives no files, and getAppDeployFile's caller then writes nothing.
		if (designMeta == null) {
			return new ArrayList<>(0);
		}
		String id = designMeta.getId();
		List<DeployFile> files = new ArrayList<>(10);
		DeployAppMetadata deploy = new DeployAppMetadata();
		deploy.setMultilanguage(false);
		deploy.getDesignMetas().add(designMeta);
		String masterId;
		// For devType 2 the master id comes from the record. Otherwise the app is its own master,
		// and every file of this app carries that id.
		if ("2".equals(designMeta.getDevType())) {
			masterId = designMeta.getMasterId();
		} else {
			masterId = id;
		}
		deploy.setMasterId(masterId);
		deploy.setId(id);
		deploy.setVersion(designMeta.getVersion());
		// The first file is always <number>.app in lower case. metaConfirmToExport writes it
		// unconditionally, which relies on this position.
		files.add(deploy.toDeployFile(designMeta.getNumber().toLowerCase() + ".app"));
		Map<String, AbstractDesignMeta> designEntityMetaLMap = new HashMap<>();
		for (Object fm : designAppMetaLs) {
			DesignMetaL fmL = (DesignMetaL) fm;
			deploy = new DeployAppMetadata();
			deploy.setMasterId(masterId);
			deploy.setId(id);
			deploy.setVersion(designMeta.getVersion());
			deploy.getDesignMetas().add(fmL);
			AbstractDesignMeta emL = designEntityMetaLMap.get(fmL.getId() + "." + fmL.getLocaleId());
			if (emL != null)
				deploy.getDesignMetas().add(emL);
			// One <number>.<locale>.appx file per locale row, in the order the query returned the
			// rows.
			files.add(deploy.toDeployFile(designMeta.getNumber().toLowerCase() + "." + fmL.getLocaleId() + ".appx"));
		}
		return files;
	}

	private static void saveMetaFile(String dymMeta, String dymFileName, String exportPath) {

		// The directory is the part of the full path before the file name, obtained by splitting
		// on the name. It is created before the UTF-8 write, and a write failure becomes a
		// KDBizException.
		String fullPath = AppUtils.getMetaXmlPath(dymFileName, exportPath);

		String[] abovePath = fullPath.split(dymFileName);
		File fileAbovePath = new File(FileUtils.cleanString(abovePath[0]));
		if (!fileAbovePath.exists()) {
			fileAbovePath.mkdirs();
		}

		Path customZipPath = Paths.get(DevportalUtil.checkFilePath(FileUtils.cleanString(fullPath)));
		try(OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(customZipPath), StandardCharsets.UTF_8)) {
			writer.write(dymMeta);
		} catch (IOException e) {
			logger.error(e);
			throw new KDBizException(e.getMessage());
		}
	}
	
	
	/**
	 * For each configuration app, reads the right-tree subtree cached under conf#<appId>. It sorts
	 * its leaf ids into id lists per entity number and exports each non-empty list through the
	 * deploy service chosen for that entity. Failures are recorded per entity; the loop continues
	 * and the combined result carries success, messages and the hasxmlflag map.
	 */
	private Map<String, Object> confConfirmToExport(List<String> confSelectAppList, String defaultZipPath){
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", true);
		for (String confSelectAppId : confSelectAppList) {
			
			List<String> portalSchemaIdList = new ArrayList<String>();		
			List<String> codeRuleIdList = new ArrayList<String>();
			List<String> permItemIdList = new ArrayList<String>();
			List<String> scheduleIdList = new ArrayList<String>();
			List<String> billTypeIdList = new ArrayList<String>();
			List<String> portalSchGrpIdList = new ArrayList<String>();
			
			String confRightTreeAppNodeStr = getPageCache().get(String.format("conf#%s", confSelectAppId));
			
			if(StringUtils.isNotBlank(confRightTreeAppNodeStr)){
				TreeNode confRightTreeAppNode = SerializationUtils.fromJsonString(confRightTreeAppNodeStr, TreeNode.class);
				
				List<String> confRightTreeNodeIdList = getAllLeafNodes(confRightTreeAppNode);
				
				// sort the selected leaf node ids by the entity they belong to
				for(String nodeId: confRightTreeNodeIdList){
					
					// Leaf ids embed #<entity>#<dataId>, and the part after that marker is the
					// data id. For the first entity one more '#' precedes the id. Example:
					// x#<entity>#y#123 gives y#123, then 123.
					if(nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(0))){
						String[] idArr = nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(0)));
						String portalSchemaId = idArr[1].split("#")[1];
						portalSchemaIdList.add(portalSchemaId);
					}else if(nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(1))){
						codeRuleIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(1)))[1]);
					}else if(nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(2))){
						permItemIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(2)))[1]);
					}else if(nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(3))){
						scheduleIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(3)))[1]);
					}else if(nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(4))){
						billTypeIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(4)))[1]);
					}
					
					if(nodeId.contains(EXPORTEDENTITYDATA.get(0))){
						portalSchGrpIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATA.get(0)))[1]);
					}
				}
			}
			
			AppMetadata confSelectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(confSelectAppId, false);
			String confSelectAppNum = confSelectAppMeta.getNumber().toLowerCase();
			
			String confSelectAppVersion = DevportalUtil.getAppVerion(confSelectAppNum);
			// Configuration files go into the app's main folder: first, second and fifth entities
			// at its root, the third under preinsdata and the fourth under metadata.
			String mainPath = getMainPath(defaultZipPath, confSelectAppVersion, confSelectAppNum);
			String funcAppPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", mainPath, File.separator, confSelectAppNum));

			Map<String, Object> retMap = null;
			List<String> allFuncEntityNumList = new ArrayList<>();
			allFuncEntityNumList.addAll(EXPORTEDENTITYDATAUNDERAPP);
			allFuncEntityNumList.addAll(EXPORTEDENTITYDATA);
			ConfDeployService confDeployService = null;
			List<String> dataIdList = null;
			String expFileName = null;
			String exportPath = null;
			// paramArr starts as {3} and is passed to every export. The schedule entity replaces
			// its element with the isoverride checkbox value.
			Object[] paramArr = { 3 };
			String entityName = null;
			for (String entityNum : allFuncEntityNumList) {
				
				// file name: EntityNumber_AppNumber_TimeStamp.sql
				expFileName = String.format("%1$s_%2$s_%3$s.sql",entityNum , confSelectAppNum, System.currentTimeMillis());	
				
				if(StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(0))){
					confDeployService = ConfDeployServiceFactory.getService("PortalSchemaDataDeployService");
					dataIdList = portalSchemaIdList;
					exportPath = funcAppPath;
					entityName = ResManager.loadKDString("\u5e94\u7528\u5de5\u4f5c\u53f0", "BizAppDeployTreePlugin_10", "bos-devportal-plugin");
				}else if(StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(1))){
					confDeployService = ConfDeployServiceFactory.getService("CodeRuleDataDeployService");
					dataIdList = codeRuleIdList;
					exportPath = funcAppPath;
					entityName = ResManager.loadKDString("\u7f16\u7801\u89c4\u5219", "BizAppDeployTreePlugin_11", "bos-devportal-plugin");
				}else if(StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(2))){
					confDeployService = ConfDeployServiceFactory.getService("PermItemDataDeployService");
					dataIdList = permItemIdList;
					exportPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", funcAppPath, File.separator, "preinsdata"));
					entityName = ResManager.loadKDString("\u6743\u9650\u9879", "BizAppDeployTreePlugin_12",
							"bos-devportal-plugin");
				}else if (StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(3))) {
					confDeployService = ConfDeployServiceFactory.getService("ScheduleDataDeployService");
					dataIdList = scheduleIdList;
					exportPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", funcAppPath, File.separator, "metadata"));
					paramArr[0] =Boolean.parseBoolean(this.getModel().getValue("isoverride").toString());
					entityName = ResManager.loadKDString("\u540e\u53f0\u8c03\u5ea6\u4efb\u52a1", "BizAppDeployTreePlugin_13",
							"bos-devportal-plugin");
				}else if(StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(4))){
					confDeployService = ConfDeployServiceFactory.getService("BillTypeDataDeployService");
					dataIdList = billTypeIdList;
					exportPath = funcAppPath;
					entityName = ResManager.loadKDString("\u5355\u636e\u7c7b\u578b", "BizAppDeployTreePlugin_18",
							"bos-devportal-plugin");
				}
				
				if(StringUtils.equalsIgnoreCase(entityNum, "")){
					confDeployService = ConfDeployServiceFactory.getService("PortalScheGrpDataDeployService");
					dataIdList = portalSchGrpIdList;
					exportPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", funcAppPath, File.separator, "preinsdata"));
					entityName = ResManager.loadKDString("\u9996\u9875\u65b9\u6848\u7528\u6237\u7ec4\u5206\u7ec4", "BizAppDeployTreePlugin_19",
							"bos-devportal-plugin");
				}
				
				try {
					// nothing to export for this entity
					if (confDeployService == null || dataIdList == null || dataIdList.isEmpty()) {
						continue;
					}
					retMap = expDeployDatas(confDeployService, confSelectAppId,entityNum, dataIdList, expFileName, exportPath, paramArr);
					updateResultMap(resultMap, Boolean.parseBoolean(retMap.get("success").toString()), retMap.get("message"));
					updateResultMap(resultMap, retMap.get("hasxmlflag"));
				} catch (Exception e) {
					String confSelectAppName = confSelectAppMeta.getName().getLocaleValue();
					String errMsg = String.format(
							ResManager.loadKDString("\u5e94\u7528\u3010%1$s\u3011\u5bfc\u51fa\u3010%2$s\u3011\u6570\u636e\u65f6\u51fa\u73b0\u9519\u8bef", "BizAppDeployTreePlugin_20",
									"bos-devportal-plugin"),
							confSelectAppName, entityName);
					
					// keep the stack trace in the page cache for the detail view
					addValToPageCache("detailerrorinfo",
							String.format(ResManager.loadKDString("%1$s\uff0c\u8be6\u60c5\u5982\u4e0b: %2$s", "BizAppDeployTreePlugin_23",
									"bos-devportal-plugin"), 
									errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
					updateResultMap(resultMap, false, errMsg);
					logger.error(errMsg);
				} finally {
					// The service is reset after every entity, so an entity number that matches no
					// branch finds null and is skipped. A service from the previous entity is
					// never reused.
					confDeployService = null;
				}
			}
		}
		
		return resultMap;
	}
	
	/**
	 * Depth-first, children in order. A node counts as a leaf when isLeaf says so or when it has
	 * no children, so an empty group node returns its own id too.
	 */
	private List<String> getAllLeafNodes(TreeNode treeNode){
		List<String> leafNodeList = new ArrayList<String>();
		String treeNodeId = treeNode.getId();
		boolean isLeaf = treeNode.isLeaf();
		if(isLeaf){
			leafNodeList.add(treeNodeId);
		}else{
			List<TreeNode> childTreeNodeList = treeNode.getChildren();
			if(childTreeNodeList != null && !childTreeNodeList.isEmpty()){
				for(TreeNode childTreeNode: childTreeNodeList){
					leafNodeList.addAll(getAllLeafNodes(childTreeNode));
				}
			}else{
				leafNodeList.add(treeNodeId);
			}
		}
		return leafNodeList;
	}


	/**
	 * Creates the export folder and lets the service write the data files. It records the
	 * resulting SQL files under the app's main-file entry unless the data went out as XML. The
	 * app's number is registered even when no SQL file is recorded.
	 */
	private Map<String, Object> expDeployDatas(ConfDeployService service, String selectAppId, String entityNum, List<String> dataIdList, String expFileName, 
			String exportPath, Object ... params) throws IOException{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("success", true);
		
		// Separators are normalized to '/' before the folder is created, and the service receives
		// that form of the path.
		exportPath = exportPath.replace(File.separator, "/");
		File exportFile = new File(exportPath).getCanonicalFile();
		if(!exportFile.exists()){
			exportFile.mkdirs();
		}
		logger.debug(String.format("\u6210\u529f\u521b\u5efa\u6587\u4ef6\u5bfc\u51fa\u76ee\u5f55:%s", exportPath));
		
		// On success the service reports sqlfilename as a JSON list and, for the first entity,
		// hasxmlflag. On failure its text comes under the key massage, which is read as spelled.
		Map<String, Object> retMap = service.exportDeployDatas(entityNum, dataIdList, expFileName, exportPath, params);
		
		List<Map<String, String>> sqlList = null;
		if(Boolean.parseBoolean(retMap.get("success").toString())){
			
			if (StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(3))) {
				
			}else{
				String expSqlFileListStr = retMap.get("sqlfilename").toString();
				
				if (StringUtils.isNotBlank(expSqlFileListStr)) {
					List<String> expSqlFileNameList = SerializationUtils.fromJsonString(expSqlFileListStr, List.class);
					boolean hasXmlFlag = false;
					
					if(StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(0))){
						hasXmlFlag = Boolean.parseBoolean(retMap.get("hasxmlflag").toString());
						Map<String, Boolean> hasXmlMap = new HashMap<String, Boolean>();
						hasXmlMap.put(selectAppId, hasXmlFlag);
						resultMap.put("hasxmlflag", hasXmlMap);
					}
					
					// sql files are only recorded when the data was not exported as xml
					if(!hasXmlFlag){
						sqlList = recordSqlFileInfo(entityNum, expSqlFileNameList);
					}
				}
			}
		}else{
			resultMap.put("success", false);
			resultMap.put("message", retMap.get("massage"));
			logger.debug(retMap.get("massage").toString());
		}
		
		if(StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATA.get(0))){
		
		}
		
		if(sqlList == null){
			sqlList = new ArrayList<>();
		}
		// The main-file key here is the app number as stored, and the SQL list is appended to any
		// list already recorded under that key.
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
		String appFileName = appMeta.getNumber();
		updateFileDirInfo(selectAppId, appFileName, sqlList);
		
		return resultMap;
	}
	
	private List<Map<String, String>> recordSqlFileInfo(String entityNum, List<String> sqlFileList){
		// Returns null for an empty or null list, and the caller replaces null with an empty list.
		// Each file becomes a preinsdata KSQL entry on the DB route of the entity's data type.
		List<Map<String, String>> sqlList = null;
		if (sqlFileList != null && !sqlFileList.isEmpty()) {
			sqlList = new ArrayList<>(sqlFileList.size());

			for (String expSqlName : sqlFileList) {
				MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNum);
				sqlList.add(getSqlInfo(expSqlName, "preinsdata", "KSQL", type.getDBRouteKey()));
			}	
		}
		return sqlList;
	}
	
	private void updateFileDirInfo(String selectAppId, String funcAppFileName, List<Map<String, String>> sqlList){
		// Example: a first call (A, a1, [s1]) stores [s1]; a second call (A, a1, [s2]) appends,
		// giving [s1, s2]. The list object from the first call is the one kept and grown.
		Map<String, List<Map<String, String>>> funcAppInfoMap = selectAppFileInfoMap.get(selectAppId);
			
		if(funcAppInfoMap == null){
			funcAppInfoMap = new HashMap<>();
			funcAppInfoMap.put(funcAppFileName, sqlList);
			selectAppFileInfoMap.put(selectAppId, funcAppInfoMap);
		}else{
			List<Map<String, String>> sqlScriptlist = funcAppInfoMap.get(funcAppFileName);
			if(sqlScriptlist == null){
				funcAppInfoMap.put(funcAppFileName, sqlList);
			}else{
				sqlScriptlist.addAll(sqlList);
			}
		}
	}
	



    private void updateResultMap(Map<String, Object> resultMap, boolean newSucVal, Object newErrMsg) {
        // success only moves from true to false, and messages accumulate joined by the line
        // separator. Example: failures with messages A then B leave success false and message A,
        // line break, B. While no message exists, the new one is stored as is.
        boolean oldSuccess = Boolean.parseBoolean(resultMap.get("success").toString());

        Object oldErrMsgObj = resultMap.get("message");
        oldSuccess = oldSuccess ? newSucVal : oldSuccess;
        newErrMsg = oldErrMsgObj == null ? newErrMsg : StringUtils.join(new Object[]{oldErrMsgObj, System.lineSeparator(), newErrMsg});

        resultMap.put("success", oldSuccess);
        resultMap.put("message", newErrMsg);
    }

    /**
     * Merges the app-to-flag map into the result, so a later export for the same app overwrites
     * its flag.
     */
    private void updateResultMap(Map<String, Object> resultMap, Object newHasXmlMap) {
        Object oldHasXmlObj = resultMap.get("hasxmlflag");

        Map<String, Boolean> oldHasXmlMap;

        if (oldHasXmlObj != null) {
            oldHasXmlMap = (Map) oldHasXmlObj;
        } else {
            oldHasXmlMap = new HashMap<>();
        }

        if (newHasXmlMap != null) {
            oldHasXmlMap.putAll((Map) newHasXmlMap);
        }

        resultMap.put("hasxmlflag", oldHasXmlMap);
    }

    private Map<String, Object> sqlConfirmToExport(DynamicObjectCollection sqlEntryColl, String defaultZipPath) {

        // Each SQL row's file is fetched into main/<appNum>/<sqlfiletype> of its app. The row's
        // SQL info is recorded even when the fetch fails, while the failure marks the result and
        // goes into detailerrorinfo.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);

        Set<String> sqlAppSet = new HashSet<>();

        for (DynamicObject entry : sqlEntryColl) {

            String sqlFileName = entry.getString("sqlname");
            DynamicObject sqlAppObj = entry.getDynamicObject("sqlapp");
            String sqlAppId = sqlAppObj.getPkValue().toString();
            sqlAppSet.add(sqlAppId);

            String sqlFileType = entry.getString("sqlfiletype");

            String dbType = entry.getString("dbtype");
            String url = entry.getString("urlpath");

            AppMetadata sqlAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(sqlAppId, false);
            String sqlAppNum = sqlAppMeta.getNumber();
            // The DB route recorded for each SQL file is the one set on the owning app.
            String dbRouteKey = sqlAppMeta.getAppElement().getDbRoute();

            String sqlAppVersion = DevportalUtil.getAppVerion(sqlAppNum);
            String mainPath = getMainPath(defaultZipPath, sqlAppVersion, sqlAppNum);
            String sqlExpPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s%4$s%5$s", mainPath, File.separator, sqlAppNum, File.separator, sqlFileType));
            sqlExpPath = sqlExpPath.replace(File.separator, "/");

            logger.debug(String.format("开始在应用(%1$s)下导出sql文件(%2$s), 路径: %3$s", sqlAppNum, sqlFileName, sqlExpPath));

            try {

                File sqlExpFile = new File(sqlExpPath).getCanonicalFile();
                if (!sqlExpFile.exists()) sqlExpFile.mkdirs();
                AppPackageUtil.expSql(url, sqlExpPath, sqlFileName);

            } catch (Exception e) {

                String errMsg = String.format(ResManager.loadKDString("应用【%1$s】导出文件【%2$s】时出现错误", "BizAppDeployTreePlugin_24", "bos-devportal-plugin", new Object[0]), sqlAppMeta.getName().getLocaleValue(), sqlFileName);
                addValToPageCache("detailerrorinfo", String.format(ResManager.loadKDString("%1$s，详情如下: %2$s", "BizAppDeployTreePlugin_23", "bos-devportal-plugin", new Object[0]),
                        errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
                updateResultMap(resultMap, false, errMsg);
                logger.error(errMsg);

            }

            List<Map<String, String>> sqlList = new ArrayList<>();
            sqlList.add(getSqlInfo(sqlFileName, sqlFileType, dbType, dbRouteKey));
            updateFileDirInfo(sqlAppId, sqlAppNum, sqlList);
        }

        resultMap.put("sqlapp", sqlAppSet);
        return resultMap;

    }

    private Map<String, Object> resourceConfirmToExport(DynamicObjectCollection resourceEntryColl,
                                                        String defaultZipPath, Map<String, Map<String, String>> md5Map, Map<String, Map<String, String>> shaMap,
                                                        Map<String, Object> checkSumHash) {

        // Copies each resource row to the package: jars to <zip>/jar, static files to
        // <zip>/resource/uploadsource. It hashes each file into the maps registered in md5Map and
        // shaMap and adds SHA-256 entries to checkSumHash under jar or webapp. Failures are
        // recorded and the loop continues.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);


        Map<String, String> jarMD5Map = new HashMap<>();
        Map<String, String> jarSHAMap = new HashMap<>();

        Map<String, String> staticSourceMD5Map = new HashMap<>();
        Map<String, String> staticSourceSHAMap = new HashMap<>();

        md5Map.put("jar", jarMD5Map);
        md5Map.put("staticResource", staticSourceMD5Map);

        shaMap.put("jar", jarSHAMap);
        shaMap.put("staticResource", staticSourceSHAMap);

        Set<String> jarAppNumSet = new HashSet<>();

        for (DynamicObject entry : resourceEntryColl) {

            String resourceFileName = entry.getString("sourcename");

            DynamicObject resourceAppObj = entry.getDynamicObject("resourceappid");
            String resourceAppId = resourceAppObj.getPkValue().toString();

            String resourceType = entry.getString("resourcetype");
            // The jar-owning app number is recorded before the copy, so a jar that fails to export
            // still counts.
            if (StringUtils.equalsIgnoreCase("jar", resourceType)) {
                jarAppNumSet.add(resourceAppObj.getString("number"));
            }
            String resourceUrl = entry.getString("sourceurl");
            try {

                String relativePath = "";

                if (StringUtils.equalsIgnoreCase("jar", resourceType)) {

                    relativePath = resourceType;
                    expRepource(resourceFileName, resourceUrl, resourceAppId, defaultZipPath, relativePath, jarMD5Map, jarSHAMap);
                    getHashForCheckSum(checkSumHash, "jar", relativePath, resourceFileName, jarSHAMap);

                } else if (StringUtils.equalsIgnoreCase("static", resourceType)) {

                    relativePath = String.format("%1$s%2$s%3$s", "resource", File.separator, "uploadsource");
                    expRepource(resourceFileName, resourceUrl, resourceAppId, defaultZipPath, relativePath, staticSourceMD5Map, staticSourceSHAMap);
                    getHashForCheckSum(checkSumHash, "webapp", relativePath, resourceFileName, staticSourceSHAMap);
                }

            } catch (Exception e) {
                String appName = resourceAppObj.getLocaleString("name").getLocaleValue();
                String errMsg = String.format(ResManager.loadKDString("应用【%1$s】导出【%2$s】数据时出现错误",
                        "BizAppDeployTreePlugin_20", "bos-devportal-plugin", new Object[0]), appName, resourceFileName);
                addValToPageCache("detailerrorinfo", String.format(ResManager.loadKDString("%1$s，详情如下: %2$s", "BizAppDeployTreePlugin_23", "bos-devportal-plugin", new Object[0]),
                        errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
                updateResultMap(resultMap, false, errMsg);
                logger.error(errMsg);
            }

        }

        resultMap.put("jarappnum", jarAppNumSet);

        return resultMap;
    }

    private void getHashForCheckSum(Map<String, Object> checkSumHash, String hashType, String relativePath, String resourceFileName, Map<String, String> resourceShaMap) {
        // Example: type jar, path jar, file a.jar stores checkSumHash[jar][jar/a.jar] as the
        // SHA-256 of a.jar, with the platform's separator in the key.
        Map<String, String> jarShaHash = (Map<String, String>) checkSumHash.get(hashType);
        if (jarShaHash == null) {
            jarShaHash = new HashMap<>(8);
            checkSumHash.put(hashType, jarShaHash);
        }

        String fileRelativePath = relativePath + File.separator + resourceFileName;
        jarShaHash.put(fileRelativePath, resourceShaMap.get(resourceFileName));
    }

    private void expRepource(String resourceName, String resourceUrl, String resourceAppId, String expRootPath, String relativePath, Map<String, String> resourceMD5Map, Map<String, String> resourceSHAMap) {

        // The file is written to <root>/<relativePath>/<name> and then hashed. The app id lets jar
        // MD5 values carry the app number.
        AppPackageUtil.exportJarOrStaticSource(expRootPath, resourceName, resourceUrl, relativePath);
        String resourceFullPathStr = String.format("%1$s%2$s%3$s%4$s%5$s", expRootPath, File.separator, relativePath, File.separator, resourceName);
        getEncodeVal(resourceAppId, resourceFullPathStr, resourceMD5Map, resourceSHAMap);

    }

    private void getEncodeVal(String appId, String fileFullPathStr, Map<String, String> fileMD5Map, Map<String, String> fileSHAMap) {

        // Both maps are required; a null map means nothing is computed.
        if (fileMD5Map == null || fileSHAMap == null) return;

        fileFullPathStr = FileUtils.cleanString(fileFullPathStr);
        Path fileFullPath = Paths.get(fileFullPathStr);
        Map<String, String> fileEncodeMap = encodeFile(fileFullPath);

        String md5Val = fileEncodeMap.get("md5");
        String shaVal = fileEncodeMap.get("sha256");

        // Example: app number demo and path …/jar/a.jar store key a.jar with MD5 demo-<hex>. The
        // test looks for jar anywhere in the full path, and the SHA-256 value stays bare.
        if (appId != null && fileFullPathStr.contains("jar")) {
            String appNum = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false).getNumber().toLowerCase();
            md5Val = String.format("%1$s%2$s%3$s", appNum, "-", md5Val);
        }

        fileFullPathStr = fileFullPathStr.replace(File.separator, "/");
        String fileName = fileFullPathStr.substring(fileFullPathStr.lastIndexOf("/") + 1);

        fileMD5Map.put(fileName, md5Val);
        fileSHAMap.put(fileName, shaVal);
    }

    private Map<String, String> getSqlInfo(String sqlFileName, String sqlFileType, String dbType, String dbroute) {
        // One SQL entry of a main XML: file name, file type folder, database type and DB route
        // key.
        Map<String, String> sqlMap = new HashMap<>();

        sqlMap.put("sqlfilename", sqlFileName);
        sqlMap.put("sqlfiletype", sqlFileType);
        sqlMap.put("dbtype", dbType);

        sqlMap.put("dbroute", dbroute);

        return sqlMap;
    }

    /**
     * 按规则获取业务云应用部署成压缩包的包名
     * 例如：业务云编码为bc001,应用编码为test001，包名为bc001-test001-dm
     */
    private String getappPackageName(String appId) {
        // Used by getDMPath to name the app-level folder below LOCALPATH.
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        String appNum = appMeta.getNumber().toLowerCase();

        DynamicObject cldObj = BizCloudServiceHelp.getBizCloudByAppID(appId);
        String cloudNum = cldObj.getString("number").toLowerCase();

        return String.format("%1$s-%2$s-dm", cloudNum, appNum);
    }

    /**
     * Example: cloud bc001 and app test001 give LOCALPATH/bc001-test001-dm.
     */
    private String getDMPath(String appId) {
        String appPackageName = getappPackageName(appId);
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", LOCALPATH, File.separator, appPackageName));
    }

    /**
     * The trace id hash makes a separate folder per request below the app-level folder.
     */
    private String getZipPath(String appId) {
        String dmPath = getDMPath(appId);
        String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), StandardCharsets.UTF_8).toString();
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", dmPath, File.separator, traceIdHash));
    }

    /**
     * A blank root falls back to the zip path of the page's own app from bizappid.
     */
    private String getDeployDataExportPath(String defaultZipPath, String selectAppNum) {
        if (StringUtils.isBlank(defaultZipPath)) {
            String defaultAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");
            defaultZipPath = getZipPath(defaultAppId);
        }

        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", defaultZipPath, File.separator, selectAppNum));
    }

    /**
     * Example: root <zip> and app test001 give <zip>/test001/datamodel.
     */
    private String getDataModelPath(String defaultZipPath, String selectAppNum) {
        String exportPath = getDeployDataExportPath(defaultZipPath, selectAppNum);
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", exportPath, File.separator, "datamodel"));
    }

    /**
     * Example: root <zip>, version 1.0 and app test001 give <zip>/test001/datamodel/1.0/main.
     */
    private String getMainPath(String defaultZipPath, String appVer, String selectAppNum) {
        String datamodelPath = getDataModelPath(defaultZipPath, selectAppNum);
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s%4$s%5$s", datamodelPath, File.separator, appVer, File.separator, "main"));
    }


}
