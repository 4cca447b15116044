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
     * The system temp directory is read once, when the class loads. A later change to
     * java.io.tmpdir does not move this path.
     */
    private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator + "KINGDEEDOWNLOAD";
    private static final String CHECK_SUM = "check_sum.json";


    @Override
    public void registerListener(EventObject e) {
        //树表添加点击事件
        TreeView tree = this.getView().getControl("treeviewap");
        // Both trees send their node clicks to this plugin, so the click handler has to tell them
        // apart by control.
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
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        List<String> leftAppIds = new ArrayList<String>();
        leftAppIds.add(bizAppId);
        //首次加载动态缓存应用列表
        this.getPageCache().put("leftappids", SerializationUtils.toJsonString(leftAppIds));
        TreeNode leftRoot = renderNewTreeRoot("left");
        // The root is serialized before its children are attached at the next steps, so the cached
        // "leftroot" holds only the bare root node.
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
        boolean isOEMEnv = DevVerifyServiceHelper.isOEMEnv();
        if (!isOEMEnv) {
            this.getView().setVisible(false, "productname");
        } else {
            // The localized product name is copied entry by entry into a plain map, one entry per
            // language, before being set on the field.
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
        // The DB version needs at least two dot-separated parts, or these index reads throw.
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
        String newVersion = String.join(".", oldVersion);
        getModel().setValue("pkversion", newVersion);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("patchchecked".equals(propertyName)) {
            // The version field is editable only while "patchchecked" is ticked. Unticking it
            // locks the field again but keeps its value.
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
        String name = ResManager.loadKDString("应用元数据", "BizAppDeployTreePlugin_5", BOS_DEVPORTAL_PLUGIN);
        String text = "";
        // Any type other than "left" or "right" gives a root with empty text.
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

}
