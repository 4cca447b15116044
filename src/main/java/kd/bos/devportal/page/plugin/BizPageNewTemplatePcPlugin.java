/*
 * Drives a two-step wizard that creates a new page from a template. Step one shows the templates
 * for the requested model type as a tree under one of two tabs. Step two collects the new page's
 * name and number, then builds or copies the page. renderTplTree gets the list from loadTemplate
 * (hardcoded entries or metadata queries, chosen by model type and active tab), caches the
 * serialized tree in the page cache under "root" and selects the first node through nodeClick;
 * nodeClick and getModelTypeOfFocusNode read that cached tree back, so the tree must be rendered
 * before either runs, and beforeClosed removes it. nextStep stores the focused node id under
 * "treeNodeId", which finish reads to tell a blank page from a template, while pagetype,
 * modeltype, bizappid and bizunitid come from the form's custom show parameters.
 */
package kd.bos.devportal.page.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.config.EnvConfigurationUtil;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.pureplatform.PurePlatformBlackList;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Handles clicks on the four wizard buttons, node clicks on both template trees and tab switches
 * on the tab that holds them; registerListener wires all three listener kinds to this instance.
 */
public class BizPageNewTemplatePcPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener, TabSelectListener {

    private static final String BTN_LAST1 = "btnlast1";
    private static final String BTN_LAST2 = "btnlast2";
    private static final String BTN_NEXT = "btnnext";
    private static final String BTNOK = "btnok";
    private static final String TPLTREE = "tpltree";
    private static final String BIZTPLTREE = "biztpltree";
    private static final String TREETAB = "treetab";
    private static final String TPLTAB = "tpltab";
    private static final String BIZTPLTAB = "biztpltab";
    private static final String NUMBER = "number";
    private static final String PAGETYPE = "pagetype";
    private static final String MOBILE = "mobile";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BIZAPPID = "bizappid";
    private static final String KEY_FLOCALEID = ":FLOCALEID";
    private static final String ZH_CN = "zh_CN";
    private static final String KEY_FISTEMPLATE = ":FISTEMPLATE";
    private static final String MODELTYPE = "modeltype";
    private static final String KEY_SHOWBLANKPAGE = "showBlankPage";
    private static final String KEY_BOS_FLEXTPL = "bos_flextpl";
    /**
     * Preview image paths keyed by template number plus "_large" (step-one preview) or "_small"
     * (step-two summary). The static initializer fills it once and every instance shares it; a
     * missing key makes the caller fall back to a default image.
     */
    private static Map<String, String> templateImageMap = new HashMap<>(20);

    static {
        // Runs once when the class loads, so the image map is filled before any form event reads
        // it.
        loadTemplateImage();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Button keys are registered in lower case; click lowercases the incoming key so it
        // matches these constants in its switch.
        this.addClickListeners(BTN_LAST1, BTN_LAST2, BTN_NEXT, BTNOK);
        // Both trees get this plugin as their node-click listener, since either one can be
        // showing, depending on the selected tab.
        TreeView tpltree = this.getView().getControl(TPLTREE);
        tpltree.addTreeNodeClickListener(this);
        TreeView biztpltree = this.getView().getControl(BIZTPLTREE);
        biztpltree.addTreeNodeClickListener(this);
        Tab tab = this.getControl(TREETAB);
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the first tree as soon as the form's data exists; with no current tab,
        // loadTemplate switches to the standard template tab first.
        renderTplTree();
    }

    public void tabSelected(TabSelectEvent e) {
        // Each switch to either tab reloads the templates and rebuilds that tab's tree. When
        // templates are found, the new tree replaces the cached root.
        if (TPLTAB.equals(e.getTabKey()) || BIZTPLTAB.equals(e.getTabKey())) {
            renderTplTree();
        }
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids are template numbers or blankPage, as set by renderTplTree.
        Object nodeId = evt.getNodeId();
        nodeClick(nodeId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Only edits to the number field are handled; every other property change passes through
        // untouched.
        if (NUMBER.equals(property)) {
            // Takes the new value of the first change in the set, runs it through
            // DevportalUtil.autoIsvNumber and writes the result back.
            String number = (String) e.getChangeSet()[0].getNewValue();
            number = DevportalUtil.autoIsvNumber(number);
            // The write-back is bracketed by beginInit and endInit, so it goes in as
            // initialization of the value rather than as an ordinary edit of the number field.
            this.getModel().beginInit();
            this.getModel().setValue(NUMBER, number);
            this.getModel().endInit();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Keys are compared in lower case, so a control key in any case reaches its handler; keys
        // outside the four buttons are ignored.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case BTN_LAST1:
                lastStep1();
                break;
            case BTN_LAST2:
                lastStep2();
                break;
            case BTN_NEXT:
                nextStep();
                break;
            case BTNOK:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Drops the serialized tree that renderTplTree cached, since it is only read while the
        // wizard is open.
        getPageCache().remove("root");
    }

    /**
     * Reacts to a node selection by filling the page type's template number field, then the
     * description text and the large preview image. Called both from tree clicks and from
     * renderTplTree right after the tree is cached; it needs pagetype in the custom params and a
     * tree cached under "root".
     */
    private void nodeClick(Object nodeId) {
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String pageType = configInfo.get(PAGETYPE).toString();
        // The tree is read back from the JSON that renderTplTree stored, so this lookup sees the
        // same nodes that were rendered.
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get("root"), TreeNode.class);
        if (nodeId != null) {
            TreeNode treeNode = root.getTreeNode(nodeId.toString(), 3);
            // For a PC page, the template number goes into tempnumpc, which finish later reads to
            // find the template form. A blank page clears the field and hides it with its label,
            // because there is no template number to show.
            if ("pc".equals(pageType)) {
                this.getView().setVisible(Boolean.TRUE, "pcinfo");
                if ("blankPage".equals(nodeId)) {
                    this.getModel().setValue("tempnumpc", "");
                    this.getView().setVisible(Boolean.FALSE, "labelap", "tempnumpc");
                } else {
                    this.getModel().setValue("tempnumpc", treeNode.getId());
                    this.getView().setVisible(Boolean.TRUE, "labelap", "tempnumpc");
                }
            } else if (MOBILE.equals(pageType)) {
                this.getView().setVisible(Boolean.TRUE, "mobinfo");
                if ("blankPage".equals(nodeId)) {
                    this.getModel().setValue("tempnummob", "");
                    this.getView().setVisible(Boolean.FALSE, "labelap1", "tempnummob");
                } else {
                    this.getModel().setValue("tempnummob", treeNode.getId());
                    this.getView().setVisible(Boolean.TRUE, "labelap1", "tempnummob");
                }
            }
        }
        // Descriptions of ordinary templates are keyed by template number. Every model type shares
        // the blankPage id, though, so the blank page key is prefixed with the focused node's
        // model type. For example, blankPage in a BillFormModel tree gives
        // BillFormModel_blankPage, while bos_billtpl stays bos_billtpl.
        String templateKey = (String) nodeId;
        if (nodeId != null && "blankPage".equals(nodeId)) {
            String modelType = getModelTypeOfFocusNode();
            templateKey = modelType + "_" + nodeId;
        }
        // The description map is rebuilt on every click. A key with no entry, or a blank entry,
        // shows the generic description text instead. Mobile pages write textareafield1; every
        // other page type writes textareafield.
        Map<String, String> templateDesMap = loadTemplateDescription();
        String templateDescription = templateDesMap.get(templateKey);
        if (StringUtils.isNotBlank(templateDescription)) {
            if (MOBILE.equals(pageType)) {
                this.getModel().setValue("textareafield1", templateDescription);
            } else {
                this.getModel().setValue("textareafield", templateDescription);
            }
        } else {
            if (MOBILE.equals(pageType)) {
                this.getModel().setValue("textareafield1", ResManager.loadKDString("说明文案，模板内容说明", "BizPageNewTemplatePcPlugin_31", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else {
                this.getModel().setValue("textareafield", ResManager.loadKDString("说明文案，模板内容说明", "BizPageNewTemplatePcPlugin_31", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            }
        }
        // Large previews are keyed by node id plus _large. For example, bos_billtpl looks up
        // bos_billtpl_large and finds an image, while blankPage looks up blankPage_large, finds
        // nothing and gets the 500x280 default picture.
        String imageKey = nodeId + "_large";
        String imageUrl = templateImageMap.get(imageKey);
        IImage imageap3 = this.getControl("imageap3");
        if (StringUtils.isNotBlank(imageUrl)) {
            imageap3.setUrl(imageUrl);
        } else {
            imageap3.setUrl("/images/pc/emotion/no_template_500_280.png");
        }
    }

    /**
     * Back button of step one: there is no earlier step, so it closes the wizard.
     */
    private void lastStep1() {
        this.getView().close();
    }

    /**
     * Back button of step two: undoes nextStep's visibility switch by hiding the step-two buttons
     * and info panel and showing the step-one buttons and tree panel again. Values entered on step
     * two stay in the model.
     */
    private void lastStep2() {
        this.getView().setVisible(Boolean.FALSE, BTNOK);
        this.getView().setVisible(Boolean.FALSE, BTN_LAST2);
        this.getView().setVisible(Boolean.FALSE, "info");
        this.getView().setVisible(Boolean.TRUE, BTN_LAST1);
        this.getView().setVisible(Boolean.TRUE, BTN_NEXT);
        this.getView().setVisible(Boolean.TRUE, "flexpanelap10");
    }

    /**
     * Moves from template selection to the details step, provided a node is focused in the current
     * tab's tree.
     */
    private void nextStep() {
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String pageType = configInfo.get(PAGETYPE).toString();
        Tab treeTab = this.getControl(TREETAB);
        String currentTabKey = treeTab.getCurrentTab();
        TreeView tree = null;
        // Any tab key other than the standard template tab is treated as the business template
        // tab, the same rule renderTplTree and getModelTypeOfFocusNode use.
        if (TPLTAB.equals(currentTabKey)) {
            tree = this.getView().getControl(TPLTREE);
        } else {
            tree = this.getView().getControl(BIZTPLTREE);
        }
        Map<String, Object> focusNodeNodeInfo = tree.getTreeState().getFocusNode();
        // With nothing focused, the click does nothing and the wizard stays on step one.
        if (focusNodeNodeInfo == null || focusNodeNodeInfo.isEmpty()) {
            return;
        }
        String id = (String) focusNodeNodeInfo.get("id");
        // finish reads this id to choose between the blank page path and the template path, so it
        // has to be stored here before step two can be completed.
        getPageCache().put("treeNodeId", id);
        String name = focusNodeNodeInfo.get("text").toString();
        // The node's display text becomes the step-two title.
        this.getModel().setValue("title1", name);
        // Same lookup rule as the large preview, but with the _small suffix and a 320x180 default
        // image.
        String imageKey = id + "_small";
        String imageUrl = templateImageMap.get(imageKey);
        IImage imageap23 = this.getControl("imageap23");
        if (StringUtils.isNotBlank(imageUrl)) {
            imageap23.setUrl(imageUrl);
        } else {
            imageap23.setUrl("/images/pc/emotion/no_template_320_180.png");
        }
        // Step-one controls are hidden and step-two controls shown; lastStep2 performs the exact
        // reverse set of switches.
        this.getView().setVisible(Boolean.FALSE, BTN_LAST1);
        this.getView().setVisible(Boolean.FALSE, BTN_NEXT);
        this.getView().setVisible(Boolean.FALSE, "flexpanelap10");
        this.getView().setVisible(Boolean.TRUE, BTN_LAST2);
        this.getView().setVisible(Boolean.TRUE, "info");
        this.getView().setVisible(Boolean.TRUE, BTNOK);
        // Mobile pages built from a real template show the two create-mode radios that finish
        // reads through radiogroupfield; with blankPage selected, their visibility is left
        // unchanged.
        if (MOBILE.equals(pageType)) {
            if (id == null || !"blankPage".equals(id)) {
                this.getView().setVisible(Boolean.TRUE, "copyradio", "inheriaradio");
            }
        }
    }

    /**
     * Loads the templates for the model type in the custom params and builds a tree under a hidden
     * root. It shows the tree in the current tab, caches it and selects the first node. With no
     * templates, it shows the empty-state panel and disables Next.
     */
    private void renderTplTree() {
        // The empty-state panel is hidden up front and shown again only in the no-template branch.
        this.getView().setVisible(Boolean.FALSE, "nodata");

        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String modelType = configInfo.get(MODELTYPE).toString();
        String pageType = configInfo.get(PAGETYPE).toString();
        // Mobile pages default radiogroupfield to 2, which finish treats as creating the page
        // through copyMobleForm.
        if (MOBILE.equals(pageType)) {
            this.getModel().setValue("radiogroupfield", "2");
        }

        // The hidden root uses the model type as its id and an empty parent id. Every template
        // becomes a direct child, so the tree has a single level under the root.
        TreeNode root = new TreeNode("", modelType, ResManager.loadKDString("隐藏的根节点", "BizPageNewTemplatePcPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        root.setIsOpened(true);
        JSONArray templateArray = loadTemplate(modelType);
        if (templateArray.size() > 0) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap14");
            this.getView().setEnable(Boolean.TRUE, BTN_NEXT);
            for (int i = 0; i < templateArray.size(); i++) {
                JSONObject template = templateArray.getJSONObject(i);
                // Each child uses the template number as its id, which nodeClick writes into the
                // template number field. It stores the template's model type in longNumber for
                // getModelTypeOfFocusNode.
                TreeNode node = new TreeNode(root.getId(), template.getString("number"), template.getString("name"));
                node.setLongNumber(template.getString(MODELTYPE));
                // For report models, bos_rpttpl is placed first so it becomes the focused default.
                // All other templates keep the order loadTemplate returned, with any blank page
                // entry last.
                if (modelType.equals("ReportFormModel") && "bos_rpttpl".equals(template.getString("number"))) {
                    root.addChild(0, node);
                } else {
                    root.addChild(node);
                }
            }
            // The tab is read after loadTemplate, which activates the standard tab when none was
            // current, so the first render lands on the standard tree.
            Tab treeTab = this.getControl(TREETAB);
            String currentTabKey = treeTab.getCurrentTab();
            TreeView tree = null;
            if (TPLTAB.equals(currentTabKey)) {
                tree = this.getView().getControl(TPLTREE);
            } else {
                tree = this.getView().getControl(BIZTPLTREE);
            }
            tree.addNode(root);
            // A first child is present here because the template list was not empty.
            TreeNode firstnode = (TreeNode) root.getChildren().get(0);
            tree.focusNode(firstnode);
            // The tree is cached before nodeClick runs, because nodeClick and
            // getModelTypeOfFocusNode deserialize it from the page cache. Focusing the node
            // beforehand lets getModelTypeOfFocusNode find it for the blank page case.
            getPageCache().put("root", SerializationUtils.toJsonString(root));
            nodeClick(firstnode.getId());
        } else {
            // Without templates, both info panels are hidden and Next is disabled, so step two
            // cannot be entered; the cached root is left as it was.
            this.getView().setVisible(Boolean.TRUE, "nodata");
            this.getView().setVisible(Boolean.FALSE, "pcinfo");
            this.getView().setVisible(Boolean.FALSE, "mobinfo");
            this.getView().setEnable(Boolean.FALSE, BTN_NEXT);
        }
    }

    /**
     * Returns JSON objects with number, name and modeltype for the given model type and the
     * current tab. Widget models get one fixed card template on the standard tab and a metadata
     * query on the business tab; other models query metadata on both tabs. The standard tab may
     * also get a blank page entry appended at the end.
     */
    private JSONArray loadTemplate(String modelType) {
        Tab treeTab = this.getControl(TREETAB);
        String currentTab = treeTab.getCurrentTab();
        // The tab is activated here and currentTab is set to match, so the first load uses the
        // standard template tab.
        if (currentTab == null) {
            treeTab.activeTab(TPLTAB);
            currentTab = TPLTAB;
        }
        JSONArray templateArray = new JSONArray();
        if ("WidgetFormModel".equals(modelType)) {
            if (TPLTAB.equals(currentTab)) {
                // The widget standard tab offers only the card template, built in code rather than
                // read from metadata.
                JSONObject template = new JSONObject();
                template.put("number", "bos_card_template_new");
                template.put("name", ResManager.loadKDString("卡片模板", "BizPageNewTemplatePcPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                template.put(MODELTYPE, modelType);
                templateArray.add(template);
            } else if (BIZTPLTAB.equals(currentTab)) {
                // Business templates are searched across every app in the current app's cloud, so
                // the app's metadata is loaded to find its cloud id.
                Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
                String bizAppId = configInfo.get(BIZAPPID).toString();
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                StringBuilder rt = new StringBuilder();
                List<SqlParameter> paramList = new ArrayList<>();
                String bizCloudId = appMetadata.getBizCloudID();
                JSONArray bizAppObjects = DevportalUtil.getAppsInCloud(bizCloudId);
                // One placeholder is added for each other app of the cloud, then the current app's
                // own id is bound last, so the in-list always has at least one entry. For example,
                // a cloud holding apps A and B with B current makes rt ?,? bound to A and then B.
                if (bizAppObjects.size() > 0) {
                    for (int i = 0; i < bizAppObjects.size(); i++) {
                        JSONObject appInfo = (JSONObject) bizAppObjects.get(i);
                        String appId = (String) appInfo.get("id");
                        if (!bizAppId.equals(appId)) {
                            rt.append("?,");
                            paramList.add(new SqlParameter(":FBIZAPPID", java.sql.Types.VARCHAR, appId));
                        }
                    }
                }
                rt.append('?');
                paramList.add(new SqlParameter(":FBIZAPPID", java.sql.Types.VARCHAR, bizAppId));

                // Parameters are bound by position, so this list must follow the order of the ?
                // marks in the SQL below: app ids, inherit path pattern, locale, template flag,
                // excluded type.
                paramList.add(new SqlParameter(":FINHERITPATH", java.sql.Types.VARCHAR, "%/910EZ6ZX680%"));
                // Names come from the localized table in the current user's locale, so a template
                // without a row in that locale is not returned.
                paramList.add(new SqlParameter(KEY_FLOCALEID, java.sql.Types.VARCHAR, Lang.get().getLocale().toString()));
                paramList.add(new SqlParameter(KEY_FISTEMPLATE, java.sql.Types.CHAR, "1"));
                paramList.add(new SqlParameter(":ftype", java.sql.Types.CHAR, "2"));
                SqlParameter[] params = paramList.toArray(new SqlParameter[0]);
                String selectSql = String.format("select a.fnumber,b.fname, c.fisinherit from t_meta_entitydesign a, t_meta_entitydesign_l b,t_meta_formdesign c where a.fbizappid in (%s) and a.finheritpath like ? and b.flocaleid=? and a.fistemplate=? and a.ftype!=? and a.fnumber=b.fnumber and a.fnumber = c.fnumber order by a.fnumber asc", rt);
                // The handler adds to templateArray from the enclosing method and returns null, so
                // the value DB.query returns goes unused. Rows whose form design has fisinherit
                // false are skipped.
                DB.query(DBRoute.meta, selectSql, params,
                        new ResultSetHandler<JSONArray>() {
                            @Override
                            public JSONArray handle(ResultSet rs) throws KDException {
                                try {
                                    while (rs.next()) {
                                        boolean isInherit = rs.getBoolean("fisInherit");
                                        if (!isInherit) {
                                            continue;
                                        }
                                        JSONObject template = new JSONObject();
                                        template.put("number", rs.getString(1));
                                        template.put("name", rs.getString(2));
                                        template.put(MODELTYPE, modelType);
                                        templateArray.add(template);
                                    }
                                } catch (SQLException e) {
                                    // SQL errors are rethrown as a KDException with the SQL error
                                    // code, carrying the driver's message.
                                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("error:%s", e
                                            .getMessage())});
                                }
                                return null;
                            }
                        });
            }
        } else {
            // Standard templates are read from the app with the fixed master id and from every app
            // whose masterId points to it.
            if (TPLTAB.equals(currentTab)) {
                SqlParameter[] params = new SqlParameter[3];
                QFilter filter = new QFilter("masterId", "=", "0a1f79d7000024ac");
                Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id", new QFilter[]{filter});
                StringBuilder ids = new StringBuilder();
                // Ids are written into the SQL as quoted literals, each followed by a comma, with
                // the fixed id itself closing the list. For example, two loaded apps x and y give
                // 'x','y' followed by the quoted fixed id.
                for (Object id : appMap.keySet()) {
                    ids.append('\'').append((String) id).append("',");
                }
                ids.append("'0a1f79d7000024ac'");
                // Exactly three ? marks follow the in-list, bound in order: template flag, model
                // type pattern, locale.
                params[0] = new SqlParameter(KEY_FISTEMPLATE, java.sql.Types.CHAR, "1");
                // The model type is matched with LIKE and wildcards on both sides, so any model
                // type containing it matches; the handler therefore stores each row's own model
                // type rather than the requested one.
                params[1] = new SqlParameter(":FMODELTYPE", java.sql.Types.VARCHAR, "%" + modelType + "%");
                params[2] = new SqlParameter(KEY_FLOCALEID, java.sql.Types.VARCHAR, Lang.get().getLocale().toString());
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("select a.fnumber,");
                sqlBuilder.append("b.fname,");
                sqlBuilder.append("a.fmodeltype from t_meta_entitydesign a,");
                sqlBuilder.append("t_meta_entitydesign_l b");
                sqlBuilder.append(" where a.ftype != '2'");
                sqlBuilder.append(" and a.fbizappid in");
                sqlBuilder.append('(').append(ids).append(')');
                sqlBuilder.append(" and a.fistemplate=?");
                sqlBuilder.append(" and a.fmodeltype like ?");
                // BillFormModel is contained in LogBillFormModel, so this condition keeps log bill
                // templates out of the bill template list.
                if ("BillFormModel".equals(modelType)) {
                    sqlBuilder.append("and a.fmodeltype != 'LogBillFormModel'");
                }
                sqlBuilder.append(" and b.flocaleid=?");
                sqlBuilder.append(" and a.fnumber=b.fnumber");
                sqlBuilder.append(" order by a.fnumber asc");
                DB.query(DBRoute.meta, sqlBuilder.toString(), params,
                        new ResultSetHandler<JSONArray>() {
                            @Override
                            public JSONArray handle(ResultSet rs) throws KDException {
                                try {
                                    while (rs.next()) {
                                        String number = rs.getString(1);
                                        // This query does not list bos_flextpl; on a pure
                                        // platform, templates on the mobile template blacklist are
                                        // dropped as well. A row with a blank number is kept.
                                        if (StringUtils.isNotBlank(number) && ("bos_flextpl".equals(number) || isExclusion(number))) {
                                            continue;
                                        }
                                        JSONObject template = new JSONObject();
                                        template.put("number", number);
                                        template.put("name", rs.getString(2));
                                        template.put(MODELTYPE, rs.getString(3));
                                        templateArray.add(template);
                                    }
                                } catch (SQLException e) {
                                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e
                                            .getMessage())});
                                }
                                return null;
                            }
                        });
            } else if (BIZTPLTAB.equals(currentTab)) {

                // Same cloud-wide search as the widget business tab, but it filters by the model
                // type pattern instead of the inherit path and checks the excluded type on the
                // form design table.
                Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
                String bizAppId = configInfo.get(BIZAPPID).toString();
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                StringBuilder rt = new StringBuilder();
                List<SqlParameter> paramList = new ArrayList<>();
                String bizCloudId = appMetadata.getBizCloudID();
                JSONArray bizAppObjects = DevportalUtil.getAppsInCloud(bizCloudId);
                if (bizAppObjects.size() > 0) {
                    for (int i = 0; i < bizAppObjects.size(); i++) {
                        JSONObject appInfo = (JSONObject) bizAppObjects.get(i);
                        String appId = (String) appInfo.get("id");
                        if (!bizAppId.equals(appId)) {
                            rt.append("?,");
                            paramList.add(new SqlParameter(":FBIZAPPID", java.sql.Types.VARCHAR, appId));
                        }
                    }
                }
                rt.append('?');
                paramList.add(new SqlParameter(":FBIZAPPID", java.sql.Types.VARCHAR, bizAppId));

                // Binding order: app ids, template flag, model type pattern, locale, excluded
                // type, matching the ? marks of the SQL below.
                paramList.add(new SqlParameter(":FISTEMPLATE", java.sql.Types.CHAR, "1"));
                paramList.add(new SqlParameter(":FMODELTYPE", java.sql.Types.VARCHAR, "%" + modelType + "%"));
                paramList.add(new SqlParameter(KEY_FLOCALEID, java.sql.Types.VARCHAR, Lang.get().getLocale().toString()));
                paramList.add(new SqlParameter(":ftype", java.sql.Types.CHAR, "2"));
                SqlParameter[] params = paramList.toArray(new SqlParameter[0]);
                String selectSql = String.format("select a.fnumber,b.fname,a.fmodeltype,c.fisinherit from t_meta_entitydesign a,t_meta_entitydesign_l b, t_meta_formdesign c where a.fbizappid in (%s) and a.fistemplate=? and a.fmodeltype like ? and b.flocaleid=? and c.ftype!=? and a.fnumber=b.fnumber and a.fnumber = c.fnumber order by a.fnumber asc", rt);
                DB.query(DBRoute.meta, selectSql, params,
                        new ResultSetHandler<JSONArray>() {
                            @Override
                            public JSONArray handle(ResultSet rs) throws KDException {
                                try {
                                    // As in the widget query, only rows whose form design has
                                    // fisinherit set are kept, and the model type comes from the
                                    // row.
                                    while (rs.next()) {
                                        boolean isInherit = rs.getBoolean("fisInherit");
                                        if (!isInherit) {
                                            continue;
                                        }
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("number", rs.getString(1));
                                        jsonObject.put("name", rs.getString(2));
                                        jsonObject.put(MODELTYPE, rs.getString(3));
                                        templateArray.add(jsonObject);
                                    }
                                } catch (SQLException e) {
                                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e
                                            .getMessage())});
                                }
                                return null;
                            }
                        });
            }
        }
        // The blank page choice is added on the standard tab only, and not for report or log bill
        // models. The showBlankPage param can turn it off and counts as on when absent.
        if (TPLTAB.equals(currentTab) && !"ReportFormModel".equals(modelType) && !"LogBillFormModel".equals(modelType)) {
            Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
            // A present value is cast to Boolean, so the caller has to pass a Boolean rather than
            // a string.
            boolean showBlankPage = configInfo.get(KEY_SHOWBLANKPAGE) == null ? Boolean.TRUE : (Boolean) configInfo.get(KEY_SHOWBLANKPAGE);
            if (showBlankPage) {
                JSONObject template = new JSONObject();
                template.put("number", "blankPage");
                template.put("name", ResManager.loadKDString("空白页面", "BizPageNewTemplatePcPlugin_38", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                template.put(MODELTYPE, modelType);
                templateArray.add(template);
            }
        }
        return templateArray;
    }

    /**
     * Validates the step-two input and creates the page. The blank page path calls buildNewPage
     * without a parent; the template path looks up the template form, then builds with parentId
     * set or, for mobile create mode 2, copies the form. On success, the result goes back to the
     * parent form and the wizard closes; otherwise it stays open.
     */
    private void finish() {
        // Creation is refused while the environment reports a deployment in progress, before any
        // input is checked.
        if (EnvTypeHelper.isDeploying()) {
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MainPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(msg);
            return;
        }
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String bizAppId = configInfo.get(BIZAPPID).toString();
        String bizUnitId = configInfo.get("bizunitid").toString();
        // The model type comes from the focused tree node, so for standard templates it is the
        // template row's own model type, which may differ from the modeltype custom param.
        String modelType = getModelTypeOfFocusNode();
        String pageType = configInfo.get(PAGETYPE).toString();
        ILocaleString name = (ILocaleString) this.getModel().getValue("name");
        String number = (String) this.getModel().getValue(NUMBER);
        // Both blank gives one combined message; otherwise name and number are checked separately,
        // name first.
        if (StringUtils.isBlank(name) && StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码和名称不能为空。", "BizPageNewTemplatePcPlugin_32", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        if (StringUtils.isBlank(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "BizPageNewTemplatePcPlugin_33", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        if (StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "BizPageNewTemplatePcPlugin_34", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        // Numbers ending in _mob are rejected, with a message saying the suffix could clash with
        // system keywords.
        if (number.endsWith("_mob")) {
            this.getView().showTipNotification(ResManager.loadKDString("表单标识不能用“_mob”做为后缀，避免与系统关键字冲突。", "BizPageNewTemplatePcPlugin_37", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        // Any page type other than pc reads the mobile template number field.
        String compentTitle = "pc".equals(pageType) ? "tempnumpc" : "tempnummob";
        String templateNumber = (String) this.getModel().getValue(compentTitle);
        Map<String, Object> map = new HashMap<>();
        map.put("modelType", modelType);
        map.put("id", number);
        map.put("name", name);
        map.put(BIZAPPID, bizAppId);
        map.put("bizunitid", bizUnitId);
        // This map is the input for buildNewPage: id holds the new page's number and name its
        // localized name.
        map.put("enableGlobalExtLimits", true);
        // The node id saved by nextStep picks the path. For blankPage, the wizard closes only when
        // buildNewPage returns a message whose isvcheckresult is blank; either way the method ends
        // here.
        String treeNodeId = getPageCache().get("treeNodeId");
        if (StringUtils.isNotBlank(treeNodeId) && "blankPage".equals(treeNodeId)) {
            Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
            if (StringUtils.isNotBlank(message) && StringUtils.isBlank(message.get("isvcheckresult"))) {
                this.getView().returnDataToParent(message);
                this.getView().close();
            }
            return;
        }
        // The template number chosen on step one is resolved to its form metadata; a missing
        // template stops with a tip and the wizard stays open.
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", templateNumber)};
        DynamicObject templateFormObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id, number, type", filters);
        if (templateFormObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("模板表单不存在，请联系管理员查看。", "BizPageNewTemplatePcPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String templateFormId = templateFormObject.getString("id");
        map.put("parentId", templateFormId);
        // A template form of type 2 passes devType 2 on to buildNewPage.
        if ("2".equals(templateFormObject.get("type").toString())) {
            map.put("devType", "2");
        }

        // Mobile pages branch on radiogroupfield: 1 builds a page with the template as parentId, 2
        // copies the template form under the new number and name, and any other value asks the
        // user to choose a mode.
        String createModeRadio = (String) this.getModel().getValue("radiogroupfield");
        if (MOBILE.equals(pageType)) {
            if ("1".equals(createModeRadio)) {
                Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
                if (StringUtils.isBlank(message.get("isvcheckresult"))) {
                    this.getView().returnDataToParent(message);
                    this.getView().close();
                }
            } else if ("2".equals(createModeRadio)) {
                // The copy gets a new LocaleString built from the entered name's locale values.
                LocaleString formName = new LocaleString(name.getLocaleValue());
                Map<String, Object> message = DevportalUtil.copyMobleForm(templateFormId, bizAppId, bizUnitId, number, formName);
                // A non-blank checkresult is shown as a tip and keeps the wizard open; otherwise
                // the returned message goes to the parent and the wizard closes.
                if (StringUtils.isNotBlank(message)) {
                    if (StringUtils.isNotBlank(message.get("checkresult"))) {
                        String checkResult = (String) message.get("checkresult");
                        this.getView().showTipNotification(checkResult);
                        return;
                    } else {
                        this.getView().returnDataToParent(message);
                        this.getView().close();
                    }
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择创建方式。", "BizPageNewTemplatePcPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            }
        } else {
            // PC and other non-mobile page types always build from the template with parentId set;
            // the wizard closes unless isvcheckresult is filled.
            Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
            if (StringUtils.isBlank(message.get("isvcheckresult"))) {
                this.getView().returnDataToParent(message);
                this.getView().close();
            }
        }
    }

    /**
     * Returns the longNumber of the node focused in the current tab's tree, which renderTplTree
     * sets to the template's model type; for the blank page entry, that is the requested model
     * type. Needs the cached root and a focused node that exists in it.
     */
    private String getModelTypeOfFocusNode() {
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get("root"), TreeNode.class);
        Tab treeTab = this.getControl(TREETAB);
        String currentTabKey = treeTab.getCurrentTab();
        TreeView tree = null;
        if (TPLTAB.equals(currentTabKey)) {
            tree = this.getView().getControl(TPLTREE);
        } else {
            tree = this.getView().getControl(BIZTPLTREE);
        }
        String focusNodeNodeId = tree.getTreeState().getFocusNodeId();
        TreeNode node = root.getTreeNode(focusNodeNodeId, 3);
        return node.getLongNumber();
    }

    /**
     * Builds a fresh map of localized template descriptions on each call, so the texts come out in
     * the current language. Keys are template numbers, except blank pages, which use the model
     * type followed by _blankPage to match the key nodeClick builds.
     */
    private Map<String, String> loadTemplateDescription() {
        Map<String, String> templateDesMap = new HashMap<>(28);
        // 动态表单
        templateDesMap.put("DynamicFormModel_blankPage", ResManager.loadKDString("空白的动态表单页面，无预置内容，功能大多使用插件实现，适用于完全自定义的页面开发。", "BizPageNewTemplatePcPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_dialogtpl", ResManager.loadKDString("内容弹窗以弹出窗的形式跟用户进行页面交互，适用于有聚合信息需要更加直观的查看或录入的情况。弹窗可以包含各种UI元素，例如字段、表格、图像和图表。\n本模板宽度780、高度430，带【确定】、【取消】按钮。", "BizPageNewTemplatePcPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_dialogtpl_middle", ResManager.loadKDString("内容弹窗以弹出窗的形式跟用户进行页面交互，适用于有聚合信息需要更加直观的查看或录入的情况。弹窗可以包含各种UI元素，例如字段、表格、图像和图表。\n本模板宽度460、高度430，带【确定】、【取消】按钮。", "BizPageNewTemplatePcPlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_portal_apphome_grid", ResManager.loadKDString("应用首页页面，预置标准菜单与首页布局，预置栅格布局，可快速自定义卡片式首页，页面布局能自适应不同的屏幕尺寸。\n备注：创建应用时会自动生成一个应用首页页面。", "BizPageNewTemplatePcPlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_portal_gridcontainer", ResManager.loadKDString("预置栅格容器的动态表单页面，可快速自定义卡片式页面，页面布局能自适应不同的屏幕尺寸，常用于卡片式的页面设计。", "BizPageNewTemplatePcPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_wizardtpl", ResManager.loadKDString("预置步骤条的动态表单页面。当用户需要分步处理大量复杂的录入进程时，需要呈现明确的步骤关系，就需要使用向导式录入。", "BizPageNewTemplatePcPlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        // 单据
        templateDesMap.put("BillFormModel_blankPage", ResManager.loadKDString("空白页面无预置字段，自带表单、列表、移动表单、移动列表框架逻辑。适用于字段、操作完全自定义的单据页面开发。", "BizPageNewTemplatePcPlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_billorgtpl", ResManager.loadKDString("继承自单据模板，已预置组织字段，同时将其设置为主业务组织，支持按组织隔离数据。\n典型页面：采购订单、财务应收单。", "BizPageNewTemplatePcPlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_billtpl", ResManager.loadKDString("预置单据常用操作、常用字段、标准单据布局、标准列表。", "BizPageNewTemplatePcPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        // 基础资料
        templateDesMap.put("BaseFormModel_blankPage", ResManager.loadKDString("基础资料空白页面无预置字段，数据能作为企业的基础资料被其他表单引用。", "BizPageNewTemplatePcPlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_basegrouporgtpl", ResManager.loadKDString("继承自基础资料模板，增加分组字段，组别之间存在上下级关系，预置左树右表型列表，支持按组织进行基础资料管控，分组需要绑定关联的基础资料。\n典型页面：物料、客户、供应商。", "BizPageNewTemplatePcPlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_basegrouptpl", ResManager.loadKDString("继承自基础资料模板，增加分组字段，组别之间存在上下级关系，预置左树右表型列表，无需按组织隔离，分组需要绑定关联的基础资料。\n典型页面：汇率、计量单位。", "BizPageNewTemplatePcPlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_baseorgtpl", ResManager.loadKDString("继承自基础资料模板，预置多个组织字段，支持按组织进行基础资料管控。\n典型页面：凭证类型、业务组。", "BizPageNewTemplatePcPlugin_16", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_basetpl", ResManager.loadKDString("最基础的基础资料模板，数据间无任何关系，无需按组织隔离，不需要做分组管理。\n典型页面：币种、国家地区、税率、结算方式。", "BizPageNewTemplatePcPlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_basetreeorgtpl", ResManager.loadKDString("继承自基础资料模板，数据间存在上下级关系，预置左树右表型列表，支持按组织进行基础资料管控。\n典型页面：费用项目、资金用途。", "BizPageNewTemplatePcPlugin_18", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_basetreetpl", ResManager.loadKDString("继承自基础资料模板，数据间存在上下级关系，预置左树右表型列表，无需按组织隔离。\n典型页面：行政组织、业务单元。", "BizPageNewTemplatePcPlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        // 报表
        templateDesMap.put("ReportFormModel_blankPage", ResManager.loadKDString("该模板是平台最基础的报表模板，预置平铺型过滤控件，在打开/预览页面的时需点击“查询”按钮才会加载数据，适用用户查询范围较多变，需要用户手动设置查询维度的报表。\n典型页面：科目余额表、核算维度余额表、辅助总账、物料收发明细表、即时库存查询。", "BizPageNewTemplatePcPlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_commfilterrpttpl", ResManager.loadKDString("继承于报表模板，预置通用过滤控件（支持常用条件和方案查询），在打开/预览页面的时会自动加载数据，适用于用户查询范围较固定，不需要用户频繁修改查询维度的报表。\n典型页面：借还款查询、发票查询、核算维度与科目组合表。", "BizPageNewTemplatePcPlugin_21", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_grouprpttpl", ResManager.loadKDString("继承于报表模板，预置左树右表型列表视图，适用于有层级关系的报表。\n典型页面：辅助总账。", "BizPageNewTemplatePcPlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_rptqingtpl", ResManager.loadKDString("继承于报表模板，预置轻分析控件，适用于图形化的数据分析报表。\n典型页面：多维数据分析表。", "BizPageNewTemplatePcPlugin_23", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_rpttpl", ResManager.loadKDString("该模板是平台最基础的报表模板，预置平铺型过滤控件，在打开/预览页面的时需点击“查询”按钮才会加载数据，适用用户查询范围较多变，需要用户手动设置查询维度的报表。\n典型页面：科目余额表、物料收发明细表、即时库存查询。", "BizPageNewTemplatePcPlugin_24", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        // 移动表单
        templateDesMap.put("MobileFormModel_blankPage", ResManager.loadKDString("移动版的动态表单，无实体表，功能大多使用插件实现，空白页面无预置布局。", "BizPageNewTemplatePcPlugin_25", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_mobiletpl", ResManager.loadKDString("移动版的动态表单，无实体表，功能大多使用插件实现。\n预置常用字段：单据类型、信息选择、修改日期等。\n预置常用操作：提交。", "BizPageNewTemplatePcPlugin_26", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_personalinfotpl", ResManager.loadKDString("移动版的动态表单，无实体表，功能大多使用插件实现。\n预置常用字段：姓名、籍贯、生日、证件号码、联系方式、联系地址、部门、职位等。\n预置常用操作：提交。", "BizPageNewTemplatePcPlugin_27", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_reimbursetpl", ResManager.loadKDString("移动版的动态表单，无实体表，功能大多使用插件实现。\n预置常用字段：费用项目、差旅费类型、金额、发票类型、税率、税额、费用承担部门等。\n预置常用操作：提交。", "BizPageNewTemplatePcPlugin_28", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("MobUserGuideFormModel_blankPage", ResManager.loadKDString("移动版的一种特殊的动态表单，设置用户首次进入某个移动单据时，引导其学习使用。", "BizPageNewTemplatePcPlugin_29", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        //日志表单
        templateDesMap.put("bos_logbilltpl", ResManager.loadKDString("日志表单模板内置常用的日志字段，包括操作人，操作名称，操作描述和操作时间；并自带表单、列表框架逻辑。适用于常用日志的快速开发，以及个性化日志表单/列表的自定义字段添加。", "BizPageNewTemplatePcPlugin_35", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("LogBillFormModel_blankPage", ResManager.loadKDString("空白日志表单无预置字段，自带表单、列表框架逻辑。适用于字段、操作完全自定义的日志页面开发。", "BizPageNewTemplatePcPlugin_36", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        //知识库
        templateDesMap.put("bos_kmtpl", ResManager.loadKDString("基础的知识库模板，无需按组织隔离，无需按分组管理。", "BizPageNewTemplatePcPlugin_50", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_kmorgtpl", ResManager.loadKDString("继承自知识库模板，预置组织字段，支持按组织进行知识库管控。", "BizPageNewTemplatePcPlugin_51", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_kmgrouptpl", ResManager.loadKDString("继承自知识库模板，增加分组字段，组别之前存在上下级关系，预置左树右表型列表，无需按组织隔离，分组需要绑定关联的基础资料。", "BizPageNewTemplatePcPlugin_52", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("bos_kmgrouporgtpl", ResManager.loadKDString("继承自知识库模板，增加分组字段，组别之间存在上下级关系，预置左树右表型列表，支持按组织进行知识库管控，分组需要绑定关联的基础资料。", "BizPageNewTemplatePcPlugin_53", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        templateDesMap.put("KMModel_blankPage", ResManager.loadKDString("无预置字段，适用于字段、操作完全自定义的知识库页面开发。", "BizPageNewTemplatePcPlugin_54", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        return templateDesMap;
    }

    /**
     * Only the two bill templates have preview images; every other template shows the default
     * pictures.
     */
    private static void loadTemplateImage() {
        templateImageMap.put("bos_billtpl_large", "/images/pc/other/bos_jcl_480_26.png");
        templateImageMap.put("bos_billtpl_small", "/images/pc/other/bos_jcs_350_194.png");
        templateImageMap.put("bos_billorgtpl_large", "/images/pc/other/bos_zzl_480_266.png");
        templateImageMap.put("bos_billorgtpl_small", "/images/pc/other/bos_zzs_350_194.png");
    }

    /**
     * True only on a pure platform environment when the number is on the mobile template
     * blacklist; the standard-tab query uses it to hide such templates.
     */
    private boolean isExclusion(String number) {
        if (EnvConfigurationUtil.isPurePlatform() && PurePlatformBlackList.getMobileTplBlackList().contains(number)) {
            return true;
        }
        return false;
    }
}
