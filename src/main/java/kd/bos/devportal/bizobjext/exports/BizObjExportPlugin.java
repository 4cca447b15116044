/*
 * Runs a dialog that picks business object extensions from a tree with cloud, app and object
 * levels, then exports them as a downloadable install package. The left tree comes from a JSON
 * node list in the parent view's page cache. Only apps that have extension records in status '3'
 * are kept. Both trees are stored as serialized JSON under the page cache keys "leftRoot" and
 * "rightRoot", and adding, removing, searching and committing all read the trees back from those
 * strings. On commit, the chosen objects are regrouped by their owning app. Each app's metadata
 * and forms are exported into a per-request folder under the JVM temp directory, zipped and
 * hashed, and the zips are packed into one archive that is uploaded to the temp file cache and
 * opened as a URL. metaConfirmToExport must run before the per-app packaging loop, because it
 * fills selectAppFileInfoMap, which that loop reads.
 */
package kd.bos.devportal.bizobjext.exports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Registers itself as the Enter listener of both search boxes, so one search method serves the
 * left and right trees and tells them apart by the control key.
 */
public class BizObjExportPlugin extends AbstractFormPlugin implements BizObjExportPluginConstant, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(BizObjExportPlugin.class);
    /**
     * Key under which the parent view's page cache holds the JSON array of cloud nodes used to
     * seed the left tree.
     */
    private static final String CacheId_TreeNodes = "nodes";
    private static final String Key_LeftSearch = "leftsearchap";
    private static final String Key_RightSearch = "rightsearchap";
    /**
     * Used both as the flag key in metaConfirmToExport's result map and as the value returned to
     * the parent view after a successful export.
     */
    private static final String SUCCESS_MSG = "success";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys must match the lowercase cases in click, because click lowercases the
        // control key before switching on it.
        addClickListeners("btn_addnode", "btn_delnode","commit");
        Search leftTreeSearch = this.getControl(Key_LeftSearch);
        leftTreeSearch.addEnterListener(this);
        Search rightTreeSearch = this.getControl(Key_RightSearch);
        rightTreeSearch.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The left root stays hidden, so the clouds appear as the top level. initLeftTree has
        // already cached the full tree under "leftRoot" by the time it is returned.
        TreeNode leftRoot = initLeftTree();
        TreeView leftTree = getView().getControl("treeviewapsource");
        leftTree.addNode(leftRoot);
        leftTree.setRootVisible(false);

        // The right tree starts as a bare root whose id is "rootnode". delNode strips that id from
        // the checked ids so the hidden root is never deleted. Nothing is cached for the right
        // tree until a node is added.
        TreeNode rightRoot = new TreeNode("", "rootnode", ResManager.loadKDString("已选元模型", "BizObjExportPlugin_0", "bos-devportal-plugin"));
        rightRoot.setIsOpened(true);
        TreeView rightTree = getView().getControl("treeviewselect");
        rightTree.addNode(rightRoot);
        rightTree.setRootVisible(false);
    }

    private TreeNode initLeftTree() {
        // Reads the node list from the parent view's cache, not this form's, so the parent must
        // put it under "nodes" before opening this dialog.
        String treeJson = getView().getParentView().getPageCache().get(CacheId_TreeNodes);
        List<TreeNode> clouds = JSON.parseArray(treeJson, TreeNode.class);

        // Built with an empty parent id and the id "rootnode". Each cloud's parent id is set to
        // "rootnode" below, and saveTreeNode stops climbing when it reaches a node whose parent id
        // is empty.
        TreeNode leftRoot = new TreeNode("", "rootnode", ResManager.loadKDString("源数据", "BizObjExportPlugin_1", "bos-devportal-plugin"));
        leftRoot.setIsOpened(true);

        List<TreeNode> exportLeftTree = new ArrayList<>();
        for (TreeNode cloudNode : clouds) {
            cloudNode.setParentid(leftRoot.getId());
            // cloud下面的应用
            List<TreeNode> appNodes = new ArrayList<>();
            // The cloud's own child list is edited in place, so changes to each app node show up
            // directly in the tree that is returned.
            appNodes = cloudNode.getChildren();
            List<String> removeAppNodeId = new ArrayList<>();
            for (TreeNode appNode : appNodes) {
                // The id is passed with its prefix, and getBillListByAppId strips it. Apps with no
                // extension rows get an empty list and are removed below.
                List<Map<String, String>> billList = getBillListByAppId(appNode.getId());
                if (billList.size() > 0) {
                    // Drops the first four characters, for example "app_abc" becomes "abc". Bill
                    // nodes then carry the bare id as their parent id, and buildRightTreeNode
                    // matches on that bare id.
                    String appId = appNode.getId().substring(4);
                    appNode.setId(appId);
                    List<TreeNode> billNodes = new ArrayList<>(billList.size());
                    for (Map<String, String> bill : billList) {
                        TreeNode billNode = new TreeNode();
                        // The form number goes into longNumber, and the owning app id (fbizappid)
                        // goes into longText. confirmToExport later groups bills by longText,
                        // which can differ from the app node they are listed under.
                        billNode.setId(bill.get("fid"));
                        billNode.setText(bill.get("fname"));
                        billNode.setParentid(appNode.getId());
                        billNode.setLongNumber(bill.get("fnumber"));
                        billNode.setLongText(bill.get("fbizappid"));
                        billNodes.add(billNode);
                    }
                    appNode.setChildren(billNodes);
                } else {
                    // Ids are collected here and removed after the loop, because deleting from the
                    // child list while iterating over it would break the iteration. These app
                    // nodes keep their original prefixed id.
                    removeAppNodeId.add(appNode.getId());
                }
            }
            for (String appNodeId : removeAppNodeId) {
                cloudNode.deleteChildNode(appNodeId);
            }
            // A cloud is kept only if at least one of its apps still has objects, so empty clouds
            // never reach the left tree.
            if (cloudNode.getChildren() != null && cloudNode.getChildren().size() > 0) {
                exportLeftTree.add(cloudNode);
            }
        }
        leftRoot.addChildren(exportLeftTree);
        String leftTreeNodesValue = SerializationUtils.toJsonString(leftRoot);
        // This unfiltered copy is what search reloads each time and what buildRightTreeNode uses
        // to find ancestors and owning app ids.
        getPageCache().put("leftRoot", leftTreeNodesValue);
        return leftRoot;
    }

    @Override
    public void click(EventObject evt) {
        // Lowercasing with a fixed English locale keeps the match independent of the server's
        // default locale, for example the Turkish dotless i.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key) {
            case "btn_addnode":
                addNode();
                break;
            case "btn_delnode":
                delNode();
                break;
            case "commit":
                commitExportData();
                break;
            default:
                break;
        }
    }

    private void commitExportData() {

        // The committed selection is the cached right tree, not the control's state. A blank cache
        // means nothing has been added, or delNode has emptied it.
        String rightNodeCache = getPageCache().get("rightRoot");
        TreeNode rightRoot = null;
        if (StringUtils.isNotBlank(rightNodeCache)) {
            rightRoot = SerializationUtils.fromJsonString(rightNodeCache, TreeNode.class);
            try {
                confirmToExport(rightRoot);
            } catch (Exception e) {
                // Any exception from the export is logged and shown as a notification rather than
                // rethrown. The view is then closed whether or not the export succeeded.
                logger.error(e);
                getView().showErrorNotification(e.getMessage());
            }
        } else {
            getView().showErrorNotification(ResManager.loadKDString("右树无数据请选择数据在提交。", "BizObjExportPlugin_2", "bos-devportal-plugin"));
        }
        getView().close();
    }

    private void delNode() {
        TreeView selectTree = getView().getControl("treeviewselect");
        // Only checked nodes are removed. An empty selection only shows a tip and leaves both the
        // cache and the control untouched.
        List<String> ids = selectTree.getTreeState().getCheckedNodeIds();
        if (ids.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要移除的数据。", "BizObjExportPlugin_3", "bos-devportal-plugin"));
            return;
        }

        // The hidden root may be checked along with its children, and it must not be deleted
        // itself.
        ids.remove("rootnode");
        String rightNodeCache = getPageCache().get("rightRoot");
        if (StringUtils.isNotBlank(rightNodeCache)) {
            TreeNode selectNode = SerializationUtils.fromJsonString(rightNodeCache, TreeNode.class);
            // Each checked id is removed from the cached copy of the right tree before the control
            // is updated, so the cache and the control stay in step.
            ids.forEach(id -> {
                selectNode.deleteChildNode(id);
            });
            if (!CollectionUtils.isEmpty(selectNode.getChildren())) {
                rightNodeCache = SerializationUtils.toJsonString(selectNode);
                getPageCache().put("rightRoot", rightNodeCache);
            } else {
                // When the last child is gone, the cache is set to an empty string rather than an
                // empty root, so commit and search treat the right tree as having no data.
                getPageCache().put("rightRoot", "");
            }
        }
        selectTree.deleteNodes(ids);
        // The root may still be checked after its children were removed, so it is unchecked to
        // leave the control in a clean state.
        selectTree.uncheckNode("rootnode");
    }

    private TreeNode buildRightTreeNode() {
        TreeView leftTree = getView().getControl("treeviewapsource");
        // Each selected node arrives as a map with "id", "parentid" and "text", and only those
        // three values are copied into the right tree.
        List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
        String rightNodeCache = getPageCache().get("rightRoot");
        String leftRootCache = getPageCache().get("leftRoot");

        // Without the cached left tree, no ancestors or owning app ids can be found. A fresh root
        // is returned and the "rightRoot" cache is left unchanged.
        if (StringUtils.isBlank(leftRootCache)) {
            getView().showErrorNotification(ResManager.loadKDString("请检查数据是否正确。", "BizObjExportPlugin_4", "bos-devportal-plugin"));
            return new TreeNode("", "rootnode", ResManager.loadKDString("已选元模型", "BizObjExportPlugin_0", "bos-devportal-plugin"));
        }

        TreeNode leftRoot = SerializationUtils.fromJsonString(leftRootCache, TreeNode.class);

        if (null != leftRoot
                && !CollectionUtils.isEmpty(leftRoot.getChildren())) {
            TreeNode rightRoot;
            // An existing selection is reused, so repeated adds build up in the same right tree.
            if (StringUtils.isNotBlank(rightNodeCache)) {
                rightRoot = SerializationUtils.fromJsonString(rightNodeCache, TreeNode.class);
            } else {
                rightRoot = new TreeNode("", "rootnode", ResManager.loadKDString("已选业务对象", "BizObjExportPlugin_5", "bos-devportal-plugin"));
            }
            for (Map<String, Object> selectNode : selectNodes) {
                String parentId = (String) selectNode.get("parentid");
                String id = (String) selectNode.get("id");
                String text = (String) selectNode.get("text");
                // A node already present in the right tree is skipped, so adding the same object
                // twice does not duplicate it.
                TreeNode treeNode = rightRoot.getTreeNode(id);
                if (null != treeNode) {
                    continue;
                }
                TreeNode curNode = new TreeNode(parentId, id, text);
                TreeNode leftRootAppNode = new TreeNode();
                boolean isBillNode = false;
                // Cloud ids start with "cloud_", and app nodes have a cloud as parent, so a node
                // is treated as a business object only when neither its id nor its parent id has
                // that prefix. For example, a node with id "x1" under parent "abc" counts as a
                // business object.
                if (!curNode.getId().startsWith("cloud_") && !curNode.getParentid().startsWith("cloud_")) {
                    // Finds the left-tree app that owns the selected object. The break only leaves
                    // the inner loop, and if no app matches, leftRootAppNode stays an empty node
                    // with no children.
                    for (TreeNode cloudNode : leftRoot.getChildren()) {
                        List<TreeNode> appNodeList = cloudNode.getChildren();
                        for (TreeNode appNode : appNodeList) {
                            if (appNode.getId().equalsIgnoreCase(curNode.getParentid())) {
                                leftRootAppNode = appNode;
                                break;
                            }
                        }
                    }
                    isBillNode = true;
                    saveTreeNode(leftRoot, rightRoot, curNode, leftRootAppNode, isBillNode);
                } else {
                    saveTreeNode(leftRoot, rightRoot, curNode, leftRootAppNode, isBillNode);
                }
            }
            String rightNode = SerializationUtils.toJsonString(rightRoot);
            // The merged tree is written back to the cache before it is returned, so later adds,
            // removes, searches and the commit all see it.
            getPageCache().put("rightRoot", rightNode);
            return rightRoot;
        } else {
            getView().showErrorNotification(ResManager.loadKDString("请检查数据是否正确。", "BizObjExportPlugin_4", "bos-devportal-plugin"));
            return new TreeNode("", "rootnode", ResManager.loadKDString("已选元模型", "BizObjExportPlugin_0", "bos-devportal-plugin"));
        }
    }

    /**
     * Attaches curNode under its parent in the right tree, creating copies of any missing
     * ancestors taken from the left tree.
     */
    private void saveTreeNode(TreeNode leftRoot, TreeNode rightRoot, TreeNode curNode, TreeNode leftRootAppNode,
                              boolean isBillNode) {
        // 业务对象节点
        if (isBillNode) {
            // The selected-node map has no owning app id, so it is copied from the matching
            // left-tree object into curNode's longText for use at export time.
            List<TreeNode> billNodeList = leftRootAppNode.getChildren();
            for (TreeNode billNode : billNodeList) {
                if (billNode.getId().equalsIgnoreCase(curNode.getId())) {
                    curNode.setLongText(billNode.getLongText());
                    break;
                }
            }
        }
        String parentId = curNode.getParentid();
        TreeNode parentNode = rightRoot.getTreeNode(parentId);
        // For example, if object B sits under app A and A is not yet in the right tree, a copy of
        // A is made from the left tree with B as its child, and that copy is attached by
        // recursing. The climb continues until some ancestor is found in the right tree.
        if (null == parentNode) {
            parentNode = leftRoot.getTreeNode(parentId);
            String parentid = parentNode.getParentid();
            // When the left-tree ancestor has an empty parent id, as the left root does, the
            // recursion stops and nothing is attached.
            if (!"".equalsIgnoreCase(parentid)) {
                TreeNode treeNode = new TreeNode(parentid, parentNode.getId(), parentNode.getText());
                treeNode.addChild(curNode);
                saveTreeNode(leftRoot, rightRoot, treeNode, leftRootAppNode, isBillNode);
            }
            return;
        }
        parentNode.addChild(curNode);

    }

    private void addNode() {
        TreeView rightTree = getView().getControl("treeviewselect");
        TreeView leftTree = getView().getControl("treeviewapsource");
        // The guard uses checked ids, while buildRightTreeNode reads the selected nodes, so both
        // kinds of tree state are involved in one add.
        List<String> leftSelectIds = leftTree.getTreeState().getCheckedNodeIds();
        if (leftSelectIds.isEmpty()) {
            return;
        }
        TreeNode selectedNode = buildRightTreeNode();
        selectedNode.setIsOpened(true);
        // The whole right tree is redrawn from the merged root instead of inserting single nodes,
        // which keeps the control identical to the cache.
        rightTree.deleteAllNodes();
        rightTree.addNode(selectedNode);
        rightTree.updateNode(selectedNode);
        // The newly added node is only revealed when exactly one node was checked. With several
        // checked nodes the tree is just redrawn.
        if (leftSelectIds.size() == 1) {
            List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
            Map<String, Object> selectNodeInfo = selectNodes.get(0);
            String nodeId = (String)selectNodeInfo.get("id");
            String parentNodeId = (String)selectNodeInfo.get("parentid");
            boolean isParent = (boolean)selectNodeInfo.get("isParent");
            if (isParent) {//单选中云或应用节点,用展开
                rightTree.showNode(nodeId);
                rightTree.expand(nodeId);
            } else {//单选中业务对象节点，用父节点展开
                rightTree.showNode(parentNodeId);
                rightTree.expand(parentNodeId);
            }
        }
    }

    private List<Map<String, String>> getBillListByAppId(String nodeId) {
        if (StringUtils.isNotBlank(nodeId)) {
            // Strips a leading "cloud_" (six characters) or "app_" (four characters). For example,
            // "app_abc" becomes "abc", while an id with neither prefix is used as is.
            if (nodeId.contains("cloud_")) {
                nodeId  = nodeId.substring(6);
            } else if (nodeId.contains("app_")) {
                nodeId  = nodeId.substring(4);
            }
        }
        Map<String, Object> billList = new HashMap<>();
        SqlBuilder sql = new SqlBuilder();
        // Lists distinct forms with their names in the current language that have an extension
        // record in status '3' for the app, ordered by form number.
        sql.append("select distinct t1.fid,t1.fbizappid,t2.fnumber,t2.fname from t_meta_formdesign t1 inner join t_meta_formdesign_l t2 on t1.FID = t2.FID ")
                .append("and t2.FLocaleId = ?", Lang.get())
                .append("inner join t_meta_bizobj_ext t3 on t1.FID = t3.FID and t3.fstatus = '3' ")
                .append("where t3.FappId = ?",nodeId);
        sql.append("order by t2.fnumber ");
        // The callback builds a map with a "keyset" of fid to fid and a "result" list of rows.
        // Only "result" is read here.
        billList = (Map<String, Object>) DB.query(DBRoute.meta, sql, rs -> {
            Map<String, Object> ret = new HashMap<>(2);
            Map<String, String> keyset = new HashMap(16);
            List<Map<String, String>> result1 = new ArrayList<>(16);
            while (rs.next()) {
                keyset.put(rs.getString("fid"), rs.getString("fid"));
                // Each row holds the four selected columns as strings under their column names,
                // which initLeftTree reads back by those same keys.
                Map<String, String> row = new HashMap<>();
                row.put("fid", rs.getString("fid"));
                row.put("fname",rs.getString("fname"));
                row.put("fnumber", rs.getString("fnumber"));
                row.put("fbizappid", rs.getString("fbizappid"));
                result1.add(row);
            }
            ret.put("keyset", keyset);
            ret.put("result", result1);
            return ret;
        });
        List<Map<String, String>> result = new ArrayList<>();
        result = (List<Map<String, String>>) billList.get("result");

        // An app with no matching rows gives an empty list, which initLeftTree uses to drop that
        // app.
        return result;
    }

    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String KEY_MD5 = "md5";
    private static final String KEY_SHA256 = "sha256";
    protected static final String BIZAPPID = "bizappid";
    /**
     * Root of all export working folders, under the JVM temp directory. getDMPath and getZipPath
     * nest per-package and per-request folders below it.
     */
    private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator + "DEVPORTALDOWNLOAD";
    protected static final String DATAMODEL = "datamodel";
    protected static final String MAIN = "main";
    protected static final String PREINSDATA = "preinsdata";
    protected static final String KEY_RESOURCETYPE_JAR = "jar";
    /**
     * Maps an owning app id to a map from file name to SQL script list. It is filled by
     * metaConfirmToExport through updateFileDirInfo, and the per-app loop in confirmToExport reads
     * it afterwards.
     */
    private Map<String, Map<String, List<Map<String, String>>>> selectAppFileInfoMap= new HashMap<>();

    private void confirmToExport(TreeNode rightRoot) {
        // Rebuilds the selection keyed by the owning app id from each object's longText, because
        // the app node an object is listed under may not be the app that owns it.
        List<TreeNode> rightCloudNodes = rightRoot.getChildren();
        Set<String> allSelectAppIdSet = new HashSet<>(10);
        Map<String, TreeNode> allAppNodesMap = new HashMap<>(16);
        for (TreeNode cloudNode: rightCloudNodes) {
            if (cloudNode.getChildren() != null &&
                    cloudNode.getChildren().size() > 0) {
                List<TreeNode> rightAppNodes = cloudNode.getChildren();
                for (TreeNode appNode: rightAppNodes) {
                    List<TreeNode> billNodes = appNode.getChildren();
                    Set<String> groupedAppIds = new HashSet<>(10);
                    for (TreeNode billNode: billNodes) {
                        String actualityAppId = billNode.getLongText();
                        // Each owning app is grouped once per app node. The inner loop already
                        // collects every bill of this app node that has the same owning app id,
                        // and bills from other app nodes are added to the same group.
                        if (!groupedAppIds.add(actualityAppId)) continue;
                        allSelectAppIdSet.add(actualityAppId);
                        // If another app node already made a group for this owner, its objects are
                        // copied first and this node's objects are appended after them.
                        TreeNode actAppNode = allAppNodesMap.get(actualityAppId);
                        List<TreeNode> actbillNodes = new ArrayList<>();
                        if (actAppNode == null) {
                            actAppNode = new TreeNode();
                            actAppNode.setId(actualityAppId);
                        } else {
                            actbillNodes.addAll(actAppNode.getChildren());
                        }
                        for (TreeNode billNodeInfo: billNodes) {
                            if (billNodeInfo.getLongText().equalsIgnoreCase(actualityAppId)) {
                                actbillNodes.add(billNodeInfo);
                            }
                        }
                        actAppNode.setChildren(actbillNodes);
                        allAppNodesMap.put(actualityAppId,actAppNode);
                    }
                }
            }
        }
        // The default app is whichever id the HashSet returns first, and it decides the outer
        // package name and the working folder. An empty set makes next() throw
        // NoSuchElementException, which commitExportData catches and shows.
        String defaultAppId = (String) allSelectAppIdSet.iterator().next();
        AppMetadata defaultAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(
                defaultAppId, false);
        String defaultAppNum = defaultAppMeta.getNumber().toLowerCase();
        DynamicObject defaultCloudObject = BizCloudServiceHelp.getBizCloudByAppID(defaultAppId);
        String defaultCloudNum = defaultCloudObject.getString("number").toLowerCase();
        // Package names follow the pattern "<cloud number>-<app number>-dm" in lower case, for
        // example cloud "abc" and app "xyz" give "abc-xyz-dm".
        String defaultAppPackageName = String.format("%1$s-%2$s-dm", defaultCloudNum, defaultAppNum);
        // Each request gets its own folder, LOCALPATH/<package name>/<SHA-256 hex of the trace
        // id>, so concurrent exports of the same package do not share files.
        String defaultZipPath = getZipPath(defaultAppId);
        // Writes the metadata for every owning app and fills selectAppFileInfoMap. On the first
        // failure, its message is shown and nothing is packaged.
        Map<String, Object> resultMap = metaConfirmToExport(allAppNodesMap, defaultZipPath);
        if (!Boolean.parseBoolean(resultMap.get(SUCCESS_MSG).toString())) {
            getView().showErrorNotification(resultMap.get("message").toString());
            return;
        }
        // Both digest maps hold a single group "dm", which maps each app zip's file name to its
        // hash. getEncodeVal fills them and createKdpkgsXML reads them.
        Map<String, Map<String, String>> md5Map = new HashMap<>(16);
        Map<String, Map<String, String>> shaMap = new HashMap<>(16);
        List<String> appZipNames = new ArrayList<>();
        Map<String, String> appMD5Map = new HashMap<>();
        Map<String, String> appSHAMap = new HashMap<>();
        md5Map.put("dm", appMD5Map);
        shaMap.put("dm", appSHAMap);
        for (String selectAppId: allSelectAppIdSet) {
            try {
                AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(
                        selectAppId, false);
                String selectAppNum = selectAppMeta.getNumber().toLowerCase();
                String selectAppVersion = DevportalUtil.getAppVerion(selectAppNum);
                // Each app works in defaultZipPath/<app number>. The data model lives in its
                // "datamodel" subfolder, and the metadata goes in datamodel/<app version>/main.
                String deployDataExpPath = getDeployDataExportPath(defaultZipPath, selectAppNum);
                String datamodelPath = getDataModelPath(defaultZipPath, selectAppNum);
                String mainPath = getMainPath(defaultZipPath, selectAppVersion, selectAppNum);
                File deployDataExpFile;
                try {
                    deployDataExpFile = new File(deployDataExpPath).getCanonicalFile();
                    if (!deployDataExpFile.exists()) deployDataExpFile.mkdirs();
                } catch (IOException e) {
                    String errMsg = String.format(ResManager.loadKDString("安装包创建失败。失败原因：%s",
                            "BizObjExportPlugin_7", "bos-devportal-plugin"), e.getMessage());
                    logger.error(errMsg);
                    getView().showErrorNotification(errMsg);
                    return;
                }
                logger.info(String.format(ResManager.loadKDString("已选应用(%1$s)成功创建文件夹: %2$s",
                        "BizObjExportPlugin_11", "bos-devportal-plugin"), selectAppNum, deployDataExpPath));
                // Each file name recorded for this app during the metadata export gets an app XML
                // in the main folder, built from its SQL script list.
                Map<String, List<Map<String, String>>> funcAppMap = selectAppFileInfoMap.get(selectAppId);
                for (Map.Entry<String, List<Map<String, String>>> entry: funcAppMap.entrySet()) {
                    List<Map<String, String>> sqlScriptList = entry.getValue();
                    String funcAppFile = entry.getKey();
                    AppPackageUtil.createAppXML(funcAppFile, sqlScriptList, mainPath, false);
                }
                Set<String> funcAppFileNameSet = funcAppMap.keySet();
                //生成datamodelxml
                AppPackageUtil.createDataModelXML(selectAppId, funcAppFileNameSet, datamodelPath);
                DynamicObject selectCloudObject = BizCloudServiceHelp.getBizCloudByAppID(selectAppId);
                String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
                String appPackageName = String.format("%1$s-%2$s-dm", selectCloudNum, selectAppNum);
                appZipNames.add(appPackageName);
                List<String> fileList = new ArrayList<>();
                // Every file under the data model folder is listed by its path after "datamodel".
                // For example, ".../datamodel/v1/main/a.xml" with a "/" separator becomes
                // "/v1/main/a.xml".
                List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
                StringBuilder appRelPathBuilder = new StringBuilder();
                appSourceList.forEach(appSource -> {
                    int datamodelIndex = appSource.indexOf(DATAMODEL);
                    String appRelPath = appSource.substring(datamodelIndex + DATAMODEL.length());
                    // filelist.txt is left out of its own listing, and createLogInfo then replaces
                    // it with the collected paths, one per line.
                    if (!appRelPath.endsWith("filelist.txt")) {
                        appRelPathBuilder.append(appRelPath);
                        appRelPathBuilder.append(System.lineSeparator());
                    }
                });
                String appInfoPath = String.format("%1$s%2$s%3$s", datamodelPath, File.separator, "filelist.txt");
                createLogInfo(appRelPathBuilder.toString(), appInfoPath);
                // The whole per-app folder is zipped into defaultZipPath/dm/<package name>.zip,
                // which is the path hashed on the next lines.
                zipDMFile(deployDataExpPath, appPackageName, defaultZipPath);
                String dmPath = String.format("%1$s%2$s%3$s%4$s%5$s.zip", defaultZipPath, File.separator,
                        "dm" , File.separator, appPackageName);
                getEncodeVal(dmPath, appMD5Map, appSHAMap);
                // Once zipped and hashed, the unzipped per-app folder is removed, so only the dm
                // zips remain for the outer archive.
                if (deployDataExpFile.exists()) {
                    AppUtils.deleteKd(deployDataExpFile);
                }
            } catch (Exception e) {
                // Any failure while packaging an app shows the full stack trace and stops the
                // export. The working folder is not removed on this path.
                getView().showErrorNotification(ExceptionUtils.getExceptionStackTraceMessage(e));
                return;
            }
        }
        InputStream zipInput = null;
        try {
            String pkVersion = "5.0.028";
            String pkgDesc = ResManager.loadKDString("压缩包指定", "BizObjExportPlugin_12", "bos-devportal-plugin");
            // The package descriptor lists every app zip name together with its MD5 and SHA-256
            // from the "dm" group, and it uses a fixed package version string.
            AppPackageUtil.createKdpkgsXML(defaultAppId, pkVersion, pkgDesc, appZipNames, null, defaultZipPath, md5Map, shaMap);
            //压缩安装包
            DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
            String tempPath = defaultZipPath + File.separator + defaultAppPackageName + ".zip";
            String downloadPath = FileUtils.cleanString(tempPath);
            String filePath = FileUtils.cleanString(DevportalUtil.checkFilePath(downloadPath));
            Path dowloadFilePath = Paths.get(filePath);
            File downloadFile = new File(downloadPath);
            if (downloadFile.exists()) {
                try (InputStream input = Files.newInputStream(dowloadFilePath)) {
                    // Only used to log the size. The bytes read are divided by 1024 and rounded
                    // half up to one decimal, for example 1536 bytes is logged as "1.5kb". Errors
                    // here are only logged.
                    byte[] b = new byte[input.available()];
                    int len = input.read(b);
                    BigDecimal zipBigDecimal = new BigDecimal(len);
                    BigDecimal kbBigDecimal = new BigDecimal(1024);
                    BigDecimal kb = zipBigDecimal.divide(kbBigDecimal);
                    logger.info(String.format(ResManager.loadKDString("安装包zip文件大小为：%s",
                            "BizObjExportPlugin_10", "bos-devportal-plugin"), kb.setScale(1, BigDecimal.ROUND_HALF_UP) + "kb"));
                } catch (Exception exception) {
                    logger.error("generate patch error: {}", exception.getMessage());
                }
            }
            // A second stream is opened for the upload, because the one used for the size log is
            // closed by its try-with-resources.
            zipInput = Files.newInputStream(dowloadFilePath);
            String zipName = ResManager.loadKDString("导出扩展对象", "BizObjExportPlugin_13", "bos-devportal-plugin");
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String dataFormat = sdf.format(date);
            // The download name is the localized label, a dash and a yyyyMMddHHmmss timestamp,
            // followed by ".zip".
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + "-" + dataFormat + ".zip", zipInput, 5000);
            logger.info(url);
            getView().openUrl(url);
        } catch (IOException e) {
            getView().showErrorNotification(e.getMessage());
            return;
        } finally {
            try {
                if (zipInput != null) {
                    zipInput.close();
                }
                // Always removes the per-request working folder. The shared per-package folder is
                // deleted only when it is left empty, since other requests may still have folders
                // in it.
                String filePath = FileUtils.cleanString(defaultZipPath);
                File zipFile = new File(filePath).getCanonicalFile();
                if (zipFile.exists()) {
                    AppUtils.deleteKd(zipFile);
                    String appNumberStr = LOCALPATH + File.separator + defaultAppPackageName;
                    File appNumberPath = new File(FileUtils.cleanString(appNumberStr));
                    if(appNumberPath.listFiles().length == 0){
                        boolean deleteFlag = appNumberPath.delete();
                        logger.info(appNumberPath + "delete:" + deleteFlag);
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        // Only reached when no IOException occurred, because the catch above returns after the
        // finally block runs.
        getView().returnDataToParent(SUCCESS_MSG);
        getView().close();
    }

    private String getappPackageName(String appId) {
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        String appNum = appMeta.getNumber().toLowerCase();
        DynamicObject cldObj = BizCloudServiceHelp.getBizCloudByAppID(appId);
        String cloudNum = cldObj.getString("number").toLowerCase();
        return String.format("%1$s-%2$s-dm", cloudNum, appNum);
    }

    /**
     * Returns LOCALPATH/<package name>, the shared folder that getZipPath nests the per-request
     * folder under and that confirmToExport removes when it is empty.
     */
    private String getDMPath(String appId) {
        String appPackageName = getappPackageName(appId);
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", LOCALPATH, File.separator, appPackageName));
    }

    private String getZipPath(String appId) {
        String dmPath = getDMPath(appId);

        String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), StandardCharsets.UTF_8).toString();
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", dmPath, File.separator, traceIdHash));
    }

    /**
     * Exports the app metadata and the existing forms of each owning app into
     * datamodel/<version>/main/<app number>. The result map holds the flag under SUCCESS_MSG and,
     * on failure, the error text under "message".
     */
    private Map<String, Object> metaConfirmToExport(Map<String, TreeNode> allAppNodesMap, String defaultZipPath) {
        Map<String, Object> resultMap =new HashMap<>();
        resultMap.put(SUCCESS_MSG, true);
        for (Map.Entry<String, TreeNode> nodeEntry: allAppNodesMap.entrySet()) {
            String selectAppId = nodeEntry.getKey();
            TreeNode appNode = nodeEntry.getValue();
            List<String> pageIds = new ArrayList<>();
            if (appNode.getChildren() != null && appNode.getChildren().size() > 0) {
                List<TreeNode> formNodes = appNode.getChildren();
                for (TreeNode formNode: formNodes) {
                    String pageId = formNode.getId();
                    pageIds.add(pageId);
                }
            }
            AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(
                    selectAppId, false);
            String selectAppNum = selectAppMeta.getNumber().toLowerCase();
            String selectAppVersion = DevportalUtil.getAppVerion(selectAppNum);
            DynamicObject selectCldObj = BizCloudServiceHelp.getBizCloudByAppID(selectAppId);
            selectCldObj.getPkValue().toString();
            String mainPath = getMainPath(defaultZipPath, selectAppVersion, selectAppNum);
            String appPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", mainPath, File.separator, selectAppNum));
            try {
                File appFile = new File(appPath).getCanonicalFile();
                if (!appFile.exists()) {
                    appFile.mkdirs();
                }
                // Records the app number as the file name with an empty SQL list, so the packaging
                // loop creates one app XML per app.
                updateFileDirInfo(selectAppId, selectAppNum, new ArrayList<>());
                DevportalUtil.expAppMetadata(selectAppId, appPath, "EXPORT_APP");
                if (!pageIds.isEmpty()) {
                    for (String pageId: pageIds) {
                        // Forms that no longer exist in bos_formmeta are skipped quietly instead
                        // of failing the export.
                        if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
                            DevportalUtil.expFormMetadata(pageId, appPath, "EXPORT_PAGE");
                        }
                    }
                }
            } catch (Exception e) {
                // The loop stops at the first failing app. Folders already written for earlier
                // apps stay on disk until the caller cleans up.
                resultMap.put(SUCCESS_MSG, false);
                resultMap.put("message", e.getMessage());
                return resultMap;
            }
        }
        return resultMap;
    }

    private String getDeployDataExportPath(String defaultZipPath, String selectAppNum) {
        // A blank path falls back to the working folder of the app passed in the form's "bizappid"
        // custom parameter.
        if (StringUtils.isBlank(defaultZipPath)) {
            String defaultAppId = (String) getView().getFormShowParameter().getCustomParam(BIZAPPID);
            defaultZipPath = getZipPath(defaultAppId);
        }
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", defaultZipPath, File.separator, selectAppNum));
    }

    private String getDataModelPath(String defaultZipPath, String selectAppNum) {
        String exportPath = getDeployDataExportPath(defaultZipPath, selectAppNum);
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", exportPath, File.separator, DATAMODEL));
    }

    private String getMainPath(String defaultZipPath, String appVer, String selectAppNum) {
        String datamodelPath = getDataModelPath(defaultZipPath, selectAppNum);
        return  FileUtils.cleanString(String.format("%1$s%2$s%3$s%4$s%5$s", datamodelPath, File.separator, appVer, File.separator, MAIN));
    }

    /**
     * The first list given for a file name is stored in the map as is, and later lists for the
     * same name are appended to it. An unknown app id gets a new inner map.
     */
    private void updateFileDirInfo(String selectAppId, String funcAppFileName, List<Map<String, String>> sqlList) {
        Map<String, List<Map<String, String>>> funcAppInfoMap = selectAppFileInfoMap.get(selectAppId);
        if (funcAppInfoMap == null) {
            funcAppInfoMap = new HashMap<>();
            funcAppInfoMap.put(funcAppFileName, sqlList);
            selectAppFileInfoMap.put(selectAppId, funcAppInfoMap);
        } else {
            List<Map<String, String>> sqlScriptlist = funcAppInfoMap.get(funcAppFileName);
            if (sqlScriptlist == null) {
                funcAppInfoMap.put(funcAppFileName, sqlList);
            } else {
                sqlScriptlist.addAll(sqlList);
            }
        }
    }

    private void getEncodeVal(String fileFullPathStr, Map<String, String> fileMD5Map, Map<String, String> fileSHAMap) {
        fileFullPathStr = FileUtils.cleanString(fileFullPathStr);
        Path fileFullPath = Paths.get(fileFullPathStr);
        Map<String,String> fileEncodeMap = encodeFile(fileFullPath);

        String md5Val = fileEncodeMap.get(KEY_MD5);
        String shaVal = fileEncodeMap.get(KEY_SHA256);

        // Separators are turned into "/" so the last-segment cut also works for backslash paths,
        // for example ".../dm/abc-xyz-dm.zip" gives the key "abc-xyz-dm.zip".
        fileFullPathStr = fileFullPathStr.replace(File.separator, "/");
        String fileName = fileFullPathStr.substring(fileFullPathStr.lastIndexOf("/") + 1);
        fileMD5Map.put(fileName, md5Val);
        fileSHAMap.put(fileName,shaVal);
    }

    /**
     * Reads the whole file into memory and computes both digests from the same bytes. On any read
     * error the error is logged and both values stay empty instead of an exception being thrown.
     */
    private Map<String, String> encodeFile(Path filePath) {
        Map<String, String> encodeMap = new HashMap<>(2);
        String md5Val = "";
        String shaVal = "";
        try (InputStream inputStream = Files.newInputStream(filePath);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len;
            //向buffer中写入
            while ((len = inputStream.read(buffer)) > -1) {
                //向output中写入
                byteArrayOutputStream.write(buffer, 0, len);
            }
            //将output刷新
            byteArrayOutputStream.flush();
            //根据output生成md5和sha256
            md5Val = DigestUtils.md5Hex(byteArrayOutputStream.toByteArray());
            shaVal = DigestUtils.sha256Hex(byteArrayOutputStream.toByteArray());
        } catch (Exception exception) {
            logger.error(exception);
        }
        encodeMap.put(KEY_MD5, md5Val);
        encodeMap.put(KEY_SHA256, shaVal);
        return encodeMap;
    }

    /**
     * Replaces the file at packagePath with the given text written as UTF-8. If the new file
     * cannot be created, nothing is written, and I/O errors are logged rather than thrown.
     */
    public void createLogInfo(String detailErrorInfo, String packagePath) {

        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        checkPackagePath = FileUtils.cleanString(checkPackagePath);
        File packageFile = new File(FileUtils.cleanString(packagePath));
        OutputStream fos = null;
        try {
            // The existing file is deleted first so that createNewFile can succeed and the new
            // text is not mixed with old content.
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
        } catch (IOException iex) {
            logger.error("createLogInfo error: {}" , iex.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    logger.error("createLogInfo error: {}", e.getMessage());
                }
            }
       }
    }

    /**
     * Zips sourcePath into dmFileExpPath/dm/<package name>.zip and creates the dm folder when it
     * is missing. An IOException is rethrown unchecked, so the packaging loop's catch reports it.
     */
    private void zipDMFile(String sourcePath, String appPackageName, String dmFileExpPath) {
        JSONArray files = new JSONArray();
        File f = new File(sourcePath);
        if(f.exists()){
            files.add(sourcePath);
        }
        File dmFile = new File(String.format("%1$s%2$s%3$s",dmFileExpPath, File.separator,"dm"));
        if(!dmFile.exists()){
            dmFile.mkdirs();
        }
        String zipFilePath = dmFileExpPath + File.separator +"dm"+File.separator + appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search) e.getSource();
        String searchText = e.getText();
        if (StringUtils.equals(Key_LeftSearch, search.getKey())) {

            // The search always starts from the unfiltered cached tree and the cache is not
            // updated, so each search starts fresh and a blank text restores the full tree.
            String leftTreeNodesValue = getPageCache().get("leftRoot");

            TreeNode leftRoot = null;
            List<TreeNode> clouds = new ArrayList<>();
            if (StringUtils.isNotBlank(leftTreeNodesValue)) {
                leftRoot = SerializationUtils.fromJsonString(leftTreeNodesValue, TreeNode.class);
                clouds = leftRoot.getChildren();
            }

            if (StringUtils.isNotBlank(searchText)) {
                searchTree(searchText, clouds);
            }

            TreeView leftTree = getView().getControl("treeviewapsource");
            leftTree.deleteAllNodes();
            leftTree.addNode(leftRoot);
            leftTree.setRootVisible(false);
            leftTree.focusNode(leftRoot);
        } else if (StringUtils.equals(Key_RightSearch, search.getKey())) {
            String rightTreeNodesCacheValue = getPageCache().get("rightRoot");
            // With no cached selection, an empty node is shown in place of the right tree.
            TreeNode rightRoot = new TreeNode();
            List<TreeNode> clouds = new ArrayList<>();
            if (StringUtils.isNotBlank(rightTreeNodesCacheValue)) {
                rightRoot = SerializationUtils.fromJsonString(rightTreeNodesCacheValue, TreeNode.class);
                clouds = rightRoot.getChildren();
            }

            if (StringUtils.isNotBlank(searchText)) {
                searchTree(searchText, clouds);

            }
            TreeView rightTree = getView().getControl("treeviewselect");
            rightTree.deleteAllNodes();
            rightRoot.setIsOpened(true);
            rightTree.addNode(rightRoot);
            rightTree.setRootVisible(false);
            rightTree.focusNode(rightRoot);
            rightTree.updateNode(rightRoot);
        }
    }

    /**
     * Keeps a cloud whole when its text contains the search text, and an app whole when its text
     * does. Otherwise only the matching objects are kept, an app is dropped when none of its
     * objects match, and a cloud is dropped when all of its apps are dropped. Matching is
     * case-sensitive.
     */
    private static void searchTree(String searchText,List<TreeNode> clouds){

        List<TreeNode> removCloudNode = new ArrayList<>();
        for (TreeNode cloudNode : clouds) {
            if (cloudNode.getText().contains(searchText)) {
                continue;
            }
            List<TreeNode> appNodes = new ArrayList<>();
            appNodes = cloudNode.getChildren();
            List<String> removeAppNodeId = new ArrayList<>();
            for (TreeNode appNode : appNodes) {
                if (appNode.getText().contains(searchText)) {
                    continue;
                }
                List<TreeNode> billNodes = new ArrayList<>();
                billNodes = appNode.getChildren();
                List<String> removeBillId = new ArrayList<>();
                for (TreeNode bill : billNodes) {
                    if (!bill.getText().contains(searchText)) {
                        removeBillId.add(bill.getId());
                    }
                }
                // An app with no objects also passes this check, since both counts are zero, so it
                // is removed unless its own text matched.
                if (removeBillId.size() == billNodes.size()) {
                    removeAppNodeId.add(appNode.getId());
                } else {
                    for (String billID : removeBillId) {
                        appNode.deleteChildNode(billID);
                    }
                }
            }
            if (removeAppNodeId.size() == appNodes.size()) {
                removCloudNode.add(cloudNode);
            } else {
                for (String appID : removeAppNodeId) {
                    cloudNode.deleteChildNode(appID);
                }
            }
        }
        // Clouds are removed from the given list only after the loop, so the list is not changed
        // while it is being iterated.
        for (TreeNode cloudNode : removCloudNode) {
            clouds.remove(cloudNode);
        }
    }
}
