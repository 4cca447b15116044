/*
 * Exercises the new-page wizard form bos_devp_newpagetemplate through the host's text commands. It
 * opens the wizard with a page type, model type, app and unit, then sets values, clicks buttons,
 * switches tabs and picks tree nodes. It then inspects stored bos_formmeta rows, deployed form
 * metadata and bos_devportal_unitrelform rows. Every test starts from the same seed: current ISV
 * kdtest, one app of that ISV and one of another ISV in the same cloud, and entity/form pairs that
 * differ in template flag, inheritability, owning app, model type and parent.
 */
package kd.bos.devportal.page.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

class BizPageNewTemplatePcPluginTest {
    private static final String OPEN = "open bos_devp_newpagetemplate ";
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        // app1 belongs to the current ISV kdtest and app9 to another ISV, which is what makes the
        // permission tip appear in the refusal test.
        host.run("isv kdtest");
        host.run("meta app {\"id\":\"app1\",\"number\":\"kdtest_sales\",\"bizCloudID\":\"cloud1\",\"isv\":\"kdtest\"}");
        host.run("meta app {\"id\":\"app9\",\"number\":\"other_app\",\"bizCloudID\":\"cloud1\",\"isv\":\"other\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"app1\",\"number\":\"kdtest_sales\",\"bizcloud\":\"cloud1\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"app2\",\"number\":\"kdtest_buy\",\"bizcloud\":\"cloud1\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"tplapp\",\"number\":\"bos_tpl\",\"masterId\":\"0a1f79d7000024ac\"}");
        // Of the BillFormModel forms, the platform tree in the first test shows only e1 and the
        // business-template tree only e5. e4 is not flagged as a template, and e6 is not
        // inheritable.
        template("e1", "bos_billtpl", "单据模板", "tplapp", "1", "BillFormModel", "1", null);
        template("e2", "bos_logbilltpl", "日志模板", "0a1f79d7000024ac", "1", "LogBillFormModel", "1", null);
        template("e3", "bos_flextpl", "弹性模板", "tplapp", "1", "BillFormModel", "1", null);
        template("e4", "kdtest_plain", "普通单", "tplapp", "0", "BillFormModel", "1", null);
        template("e5", "kdtest_ordertpl", "订单模板", "app2", "1", "BillFormModel", "1", null);
        template("e6", "kdtest_closedtpl", "封闭模板", "app2", "1", "BillFormModel", "0", null);
        template("m0", "bos_mobbase", "移动基础", "tplapp", "0", "MobileFormModel", "1", null);
        template("m1", "bos_mobiletpl", "移动模板", "tplapp", "1", "MobileFormModel", "1", "m0");
    }

    /** A form of the platform: its entity (marked as a template or not) and its form design (inheritable or not). */
    private void template(String id, String number, String name, String appId, String isTemplate, String modelType,
            String isInherit, String parentId) {
        // Writes the entity row and the form row under the same id and number. parentid is added
        // to the form row only when one is given, which is how m1 gets m0 as its parent.
        host.run("data bos_entitymeta {\"id\":\"" + id + "\",\"number\":\"" + number + "\",\"name\":\"" + name + "\",\"bizappid\":\""
                + appId + "\",\"istemplate\":\"" + isTemplate + "\",\"modeltype\":\"" + modelType + "\",\"type\":\"0\"}");
        host.run("data bos_formmeta {\"id\":\"" + id + "\",\"number\":\"" + number + "\",\"name\":\"" + name + "\",\"bizappid\":\""
                + appId + "\",\"modeltype\":\"" + modelType + "\",\"type\":\"0\",\"isinherit\":\"" + isInherit + "\""
                + (parentId == null ? "" : ",\"parentid\":\"" + parentId + "\"") + "}");
    }

    private void open(String pageType, String modelType, String appId) {
        // bizunitid is always unit1, which the creation tests look for in the unit relation and in
        // the returned data.
        host.run(OPEN + "{\"pagetype\":\"" + pageType + "\",\"modeltype\":\"" + modelType + "\",\"bizappid\":\"" + appId
                + "\",\"bizunitid\":\"unit1\"}");
    }

    private Object value(String key) {
        return host.view().getModel().getValue(key);
    }

    private FormView view() {
        return host.view();
    }

    private List<String> templates(String treeKey) {
        // Both trees are read under their BillFormModel node, and the child ids come back in tree
        // order. If that node is missing, getChildren throws a NullPointerException.
        TreeNode root = host.view().<TreeView>getControl(treeKey).findNode("BillFormModel");
        return root.getChildren().stream().map(TreeNode::getId).toList();
    }

    private DynamicObject page(String number) {
        // Returns the first bos_formmeta row with that number, or null when none exists, so tests
        // can assert that a page was not created.
        List<DynamicObject> found = host.store().find("bos_formmeta", new QFilter[] {new QFilter("number", "=", number)}, null);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    void listsTheTemplatesOfTheModelTypeAndShowsTheChosenOne() {
        open("pc", "BillFormModel", "app1");
        // The blank-page entry comes after the real templates, and the first template is
        // preselected into tempnumpc along with its description and image.
        assertEquals(List.of("bos_billtpl", "blankPage"), templates("tpltree"));
        assertEquals("bos_billtpl", value("tempnumpc"));
        assertEquals("预置单据常用操作、常用字段、标准单据布局、标准列表。", value("textareafield"));
        assertTrue(host.run("show").contains("imageap3: image /images/pc/other/bos_jcl_480_26.png"));

        host.run("tab treetab biztpltab");
        assertEquals(List.of("kdtest_ordertpl"), templates("biztpltree"));

        host.run("tab treetab tpltab");
        host.run("node tpltree blankPage");
        assertEquals("", value("tempnumpc"));
        assertFalse(view().isVisible("tempnumpc"));
        assertTrue(((String) value("textareafield")).startsWith("空白页面无预置字段"));
    }

    @Test
    void prefixesTheNumberWithTheIsv() {
        open("pc", "BillFormModel", "app1");
        // A number without the ISV prefix gets kdtest_ prepended, giving kdtest_mybill. One
        // already starting with kdtest_ is kept as typed, so kdtest_other does not become
        // kdtest_kdtest_other.
        host.run("set number mybill");
        assertEquals("kdtest_mybill", value("number"));
        host.run("set number kdtest_other");
        assertEquals("kdtest_other", value("number"));
    }

    @Test
    void stepsThroughTheWizard() {
        open("pc", "BillFormModel", "app1");
        // btnnext moves to the confirm step, where the chosen template's name shows in title1 and
        // btnok replaces btnnext. btnlast2 goes back a step, and btnlast1 on the first step closes
        // the form.
        host.run("click btnnext");
        assertEquals("单据模板", value("title1"));
        assertTrue(view().isVisible("btnok") && view().isVisible("info") && !view().isVisible("btnnext"));
        host.run("click btnlast2");
        assertTrue(!view().isVisible("btnok") && view().isVisible("btnnext") && view().isVisible("flexpanelap10"));
        assertTrue(host.run("click btnlast1").contains("form closed: bos_devp_newpagetemplate"));
    }

    @Test
    void okCreatesThePageFromTheTemplateInTheAppAndUnit() {
        open("pc", "BillFormModel", "app1");
        host.run("set number mybill");
        host.run("set name {\"zh_CN\":\"我的单据\"}");
        host.run("click btnnext");
        // The ok click creates the page as a child of template e1 in app1 and deploys its form
        // metadata under the new primary key. It adds one unit relation for unit1, returns app,
        // unit and page id to the parent, and closes.
        String out = host.run("click btnok");
        DynamicObject page = page("kdtest_mybill");
        assertEquals("e1", page.getString("parentid"));
        assertEquals("app1", page.getString("bizappid"));
        String formId = page.getPkValue().toString();
        DeployMetadata metadata = host.metadata().get("form", formId);
        assertEquals("kdtest_mybill", metadata.getNumber());
        assertEquals("我的单据", metadata.getName());
        assertEquals(1, host.store().find("bos_devportal_unitrelform", new QFilter[] {new QFilter("form", "=", formId),
                new QFilter("bizunit", "=", "unit1")}, null).size());
        assertTrue(out.contains("returned to parent: {\"bizappid\":\"app1\",\"bizunitid\":\"unit1\",\"bizpageid\":\"" + formId + "\""), out);
        assertTrue(out.contains("form closed"), out);

        // the same number again: the save refuses it, the dialog stays open
        open("pc", "BillFormModel", "app1");
        host.run("set number mybill");
        host.run("set name {\"zh_CN\":\"又一张\"}");
        host.run("click btnnext");
        out = host.run("click btnok");
        assertTrue(out.contains("编码“kdtest_mybill”已存在"), out);
        assertFalse(out.contains("form closed"), out);
        // Both counts stay at one, so the refused save wrote neither a second form row nor a
        // second unit relation.
        assertEquals(1, host.store().find("bos_formmeta", new QFilter[] {new QFilter("number", "=", "kdtest_mybill")}, null).size());
        assertEquals(1, host.store().find("bos_devportal_unitrelform", new QFilter[] {new QFilter("bizunit", "=", "unit1")}, null).size());
    }

    @Test
    void aBlankPageHasNoParentAndAMobileCopyInheritsWhatTheTemplateInherits() {
        open("pc", "BillFormModel", "app1");
        host.run("node tpltree blankPage");
        host.run("set number blank");
        host.run("set name {\"zh_CN\":\"空白\"}");
        host.run("click btnnext");
        host.run("click btnok");
        // A page made from the blank entry is stored without a parent.
        assertNull(page("kdtest_blank").getString("parentid"));

        open("mobile", "MobileFormModel", "app1");
        // A mobile open starts radiogroupfield at 2.
        assertEquals("2", value("radiogroupfield"));
        host.run("set number mymob");
        host.run("set name {\"zh_CN\":\"我的移动\"}");
        host.run("click btnnext");
        assertTrue(host.run("click btnok").contains("form closed"));
        DynamicObject copy = page("kdtest_mymob");
        // The mobile copy takes m0, the parent of template m1, as its own parent rather than m1
        // itself, and keeps the MobileFormModel type.
        assertEquals("m0", copy.getString("parentid"));
        assertEquals("MobileFormModel", copy.getString("modeltype"));
    }

    @Test
    void refusesWhatMayNotBeCreated() {
        open("pc", "BillFormModel", "app9");
        // Each click reports only the first failing check: empty number and name, then empty
        // number, then the _mob suffix, then the current ISV's lack of rights in app9.
        assertEquals("tip: 编码和名称不能为空。\n", host.run("click btnok"));
        host.run("set name {\"zh_CN\":\"别人的\"}");
        assertEquals("tip: 编码不能为空。\n", host.run("click btnok"));
        host.run("set number x_mob");
        assertTrue(host.run("click btnok").startsWith("tip: 表单标识不能用“_mob”做为后缀"));
        host.run("set number x");
        assertEquals("tip: 当前开发商没有该资源的开发权限。\n", host.run("click btnok"));
        host.run("prop deploying true");
        // Once the deploying flag is set, the output starts with the upgrade error instead,
        // although app9 is still off limits to this ISV.
        assertTrue(host.run("click btnok").startsWith("error: 平台正在进行系统升级"));
        // None of the refused clicks created a page, and the wizard is still the current form.
        assertNull(page("kdtest_x"));
        assertEquals("bos_devp_newpagetemplate", view().getFormShowParameter().getFormId());
    }

    @Test
    void aPurePlatformLeavesOutBlacklistedTemplatesAndNoTemplateShowsTheEmptyTip() {
        // With pure platform on and bos_mobiletpl blacklisted, and showBlankPage false, no mobile
        // template remains. The empty-data tip shows, the next button is disabled, and the shown
        // tree never names the blacklisted template.
        host.run("prop pureplatform true");
        host.run("prop mobiletplblacklist bos_mobiletpl");
        host.run(OPEN + "{\"pagetype\":\"mobile\",\"modeltype\":\"MobileFormModel\",\"bizappid\":\"app1\",\"bizunitid\":\"unit1\","
                + "\"showBlankPage\":false}");
        assertTrue(view().isVisible("nodata"));
        assertFalse(view().isEnabled("btnnext"));
        assertFalse(host.run("show").contains("bos_mobiletpl"));
    }
}
