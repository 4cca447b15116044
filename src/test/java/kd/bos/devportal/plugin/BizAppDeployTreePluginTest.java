/*
 * Drives the application deployment page through a scripted `Host` and checks its trees, model
 * values and page cache. The `@BeforeEach` seed adds a user, the ISV `isv1` and a database
 * version. It also adds a cloud, an industry, app `A1` with one menu and two function packets, a
 * form linked to packet `U1`, three plugin scripts and two control schemas. Each test then opens
 * `bos_devp_appdeploy` for `A1` and feeds commands (`check`, `click`, `item`, `return`) through
 * `host.run`. The tests assert on the text those commands print and on the resulting view state.
 * Helpers read controls and cache only from the view that is open at the time they are called, so
 * `open()` must run before any of them.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.stub.Host;

class BizAppDeployTreePluginTest {
    /**
     * Under JUnit's default per-method lifecycle each test gets a fresh `Host`, so data seeded or
     * changed by one test never reaches another.
     */
    private final Host host = new Host();

    @BeforeEach
    void seedApp() {
        // `S1` and `S3` both sit in `U1`, but only `S1` is expected under `U1#secscript`, so
        // scripts of type 14 are left out. `S2` has an empty unit and is expected under
        // `noUnitNode`. `SC2` belongs to `isv2`, not the current ISV `isv1`, and is expected to be
        // dropped.
        for (String line : new String[] {
                "user 7 alice", "isv isv1", "prop dbversion 5.0.012",
                "data bos_devportal_bizcloud {\"id\":\"C1\",\"number\":\"cld1\",\"name\":\"Cloud One\"}",
                "data bos_devp_industry {\"id\":5,\"name\":\"Retail\"}",
                "meta app {\"id\":\"A1\",\"number\":\"app1\",\"name\":\"App One\",\"bizCloudID\":\"C1\",\"devType\":\"0\",\"isv\":\"isv1\","
                        + "\"industryId\":5,\"appElement\":{\"id\":\"A1\",\"number\":\"app1\",\"name\":\"App One\"},"
                        + "\"appMenus\":[{\"id\":\"M1\",\"name\":\"Orders menu\"}],"
                        + "\"appFunctionPackets\":[{\"id\":\"U1\",\"name\":\"Sales\"},{\"id\":\"U2\",\"name\":\"Stock\"}]}",
                "data bos_formmeta {\"id\":\"F1\",\"number\":\"sal_order\",\"name\":\"Order\"}",
                "data bos_devportal_unitrelform {\"id\":1,\"bizapp\":\"A1\",\"bizunit\":\"U1\",\"form\":\"F1\"}",
                "data ide_pluginscript {\"id\":\"S1\",\"bizappid\":\"A1\",\"txt_scriptnumber\":\"s1\",\"txt_scriptname\":\"Grouped\",\"bizunitid\":\"U1\",\"cbox_script_type\":\"1\"}",
                "data ide_pluginscript {\"id\":\"S2\",\"bizappid\":\"A1\",\"txt_scriptnumber\":\"s2\",\"txt_scriptname\":\"Free\",\"bizunitid\":\"\",\"cbox_script_type\":\"1\"}",
                "data ide_pluginscript {\"id\":\"S3\",\"bizappid\":\"A1\",\"txt_scriptnumber\":\"s3\",\"txt_scriptname\":\"Kind 14\",\"bizunitid\":\"U1\",\"cbox_script_type\":\"14\"}",
                "data ide_controlschema {\"id\":\"SC1\",\"name\":\"Chart\",\"isv\":\"isv1\",\"moduleid\":\"m1\",\"bizapp\":\"A1\",\"fileinfo\":[{\"id\":\"1\",\"url\":\"u1\"}]}",
                "data ide_controlschema {\"id\":\"SC2\",\"name\":\"Foreign\",\"isv\":\"isv2\",\"moduleid\":\"m2\",\"bizapp\":\"A1\",\"fileinfo\":[{\"id\":\"2\",\"url\":\"u2\"}]}"}) {
            host.run(line);
        }
    }

    /**
     * Passes `A1` as the `bizappid` custom parameter. The page builds its left tree for that app
     * when it opens.
     */
    private void open() {
        host.run("open bos_devp_appdeploy {\"bizappid\":\"A1\"}");
    }

    private TreeView tree(String key) {
        return host.view().getControl(key);
    }

    /**
     * Returns an empty list both when the node is missing and when it has no children. A test that
     * needs to tell these apart must first assert the node exists.
     */
    private List<String> childIds(String treeKey, String nodeId) {
        TreeNode node = tree(treeKey).findNode(nodeId);
        return node == null || node.getChildren() == null ? List.of()
                : node.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    /**
     * Reads a raw string from the open view's page cache, so JSON values are compared as exact
     * text.
     */
    private String cache(String key) {
        return host.view().getPageCache().get(key);
    }

    @Test
    void opensWithTheAppsMetadataTreePackageNameAndVersion() {
        open();
        // The app node gets five first-level menus in this fixed order: cloud, app, pages,
        // scripts, schemas.
        assertEquals(List.of("cloudmeta#firmenu#A1", "appmeta#firmenu#A1", "pagemeta#firmenu#A1", "scriptmeta#firmenu#A1",
                "schemameta#firmenu#A1"), childIds("treeviewap", "A1"));
        // The node text joins the app name with the industry name found through `industryId` 5.
        assertEquals("【App One(Retail)】元数据", tree("treeviewap").findNode("A1").getText());
        assertEquals(List.of("A1#C1#cld"), childIds("treeviewap", "cloudmeta#firmenu#A1"));
        assertEquals(List.of("A1#app_menu#M1#menu"), childIds("treeviewap", "A1#app_menu"));
        assertEquals(List.of("A1#app_fp#U1#fp", "A1#app_fp#U2#fp"), childIds("treeviewap", "A1#app_fp"));
        // A page node id is app id plus form id plus `_page`. It is placed under unit `U1` because
        // of the seeded `unitrelform` row.
        assertEquals(List.of("A1#F1_page"), childIds("treeviewap", "U1#secpage"));
        assertEquals(List.of("A1#S1_script"), childIds("treeviewap", "U1#secscript"));
        assertEquals(List.of("A1#S2_script"), childIds("treeviewap", "noUnitNode#secscript"));
        List<String> schemas = childIds("treeviewap", "schemameta#firmenu#A1");
        assertEquals(1, schemas.size());
        // Only the prefix up to the module id is fixed by the seed, so the test checks the prefix
        // rather than the whole id.
        assertTrue(schemas.get(0).startsWith("SC1#schemasec#isv1#schemasec#m1#schemasec#"), schemas.toString());
        assertEquals("金蝶云苍穹(二开)", host.view().getModel().getValue("packagename"));
        // The version is taken from the seeded `dbversion` property.
        assertEquals("5.0.012", host.view().getModel().getValue("pkversion"));
        assertTrue(host.run("show").contains("hidden: [productname]"));
    }

    @Test
    void patchCheckedMakesTheVersionEditable() {
        open();
        host.run("set patchchecked true");
        assertTrue(host.view().isEnabled("pkversion"));
        host.run("set patchchecked false");
        assertFalse(host.view().isEnabled("pkversion"));
    }

    @Test
    void addsCheckedNodesToTheRightTreeAndRemovesThem() {
        open();
        // Clicking add with nothing checked only shows a tip and adds nothing.
        assertEquals("tip: 请选择需要制作的元数据。\n", host.run("click btn_addnode"));
        host.run("check treeviewap A1#C1#cld,A1#app_menu#M1#menu,U1#secpage,A1#F1_page,noUnitNode#secscript,A1#S2_script");
        assertTrue(host.run("click btn_addnode").contains("tip: 请注意，导出应用"));
        // In the right tree the app menu collapses into one `A1#app` node, and no schema menu
        // appears because no schema was checked.
        assertEquals(List.of("cloudmeta#firmenu#A1", "A1#app", "pagemeta#firmenu#A1", "scriptmeta#firmenu#A1"), childIds("treeviewselect", "A1"));
        assertEquals(List.of("A1#F1_page"), childIds("treeviewselect", "U1#secpage"));
        // The unit-less script group is renamed from `noUnitNode` to `noUnitId` in the right tree.
        assertEquals(List.of("A1#S2_script"), childIds("treeviewselect", "noUnitId#secscript"));
        // The cache holds the chosen app ids as a JSON array, and under each app id the ids of the
        // nodes selected for it.
        assertEquals("[\"A1\"]", cache("selectappids"));
        assertTrue(cache("A1").contains("A1#F1_page"));

        host.run("check treeviewselect A1#F1_page");
        host.run("click btn_delnode");
        assertNull(tree("treeviewselect").findNode("A1#F1_page"));
        // Removing a node also drops it from the app's cache entry, keeping tree and cache in
        // step.
        assertFalse(cache("A1").contains("A1#F1_page"));
        host.run("check treeviewselect A1");
        host.run("click btn_delnode");
        assertNull(tree("treeviewselect").findNode("A1"));
        // Removing the app's root node empties the chosen app list to `[]`.
        assertEquals("[]", cache("selectappids"));
        // `check` with no ids clears every check, so the next removal has nothing to act on.
        host.run("check treeviewselect");
        assertEquals("tip: 请选择要移除的元数据。\n", host.run("click btn_delnode"));
    }

    @Test
    void addsPickedAppsOfTheIsvAndRefusesOthers() {
        // `A2` is an extension app (`devType` 2) whose `masterId` and `inheritPath` point at `A1`.
        // `A3` belongs to `isv2`.
        host.run("meta app {\"id\":\"A2\",\"number\":\"app2\",\"name\":\"App Two\",\"bizCloudID\":\"C1\",\"devType\":\"2\",\"masterId\":\"A1\","
                + "\"inheritPath\":\"A1\",\"isv\":\"isv1\",\"appElement\":{\"id\":\"A2\",\"number\":\"app2\",\"name\":\"App Two\"}}");
        host.run("meta app {\"id\":\"A3\",\"number\":\"app3\",\"name\":\"App Three\",\"bizCloudID\":\"C1\",\"devType\":\"0\",\"isv\":\"isv2\","
                + "\"appElement\":{\"id\":\"A3\",\"number\":\"app3\",\"name\":\"App Three\"}}");
        open();
        // The app picker opens in design mode (`runtime` false).
        assertEquals("form opened: bos_devp_apptreelistf7 {\"runtime\":false}\n", host.run("click addappmeta"));
        // Simulates the picker closing with two app ids: `A3` is refused by name, while `A2` is
        // added.
        String out = host.run("return [\"A2\",\"A3\"]");
        assertTrue(out.endsWith("tip: 不允许导出非本开发商下的应用：【App Three】\n"), out);
        assertEquals(List.of("A1", "A2"), childIds("treeviewap", "rootnode"));
        // `A2` gets only cloud and app menus, because no pages, scripts or schemas were seeded for
        // it.
        assertEquals(List.of("cloudmeta#firmenu#A2", "appmeta#firmenu#A2"), childIds("treeviewap", "A2"));
        assertEquals(List.of("A2#app"), childIds("treeviewap", "appmeta#firmenu#A2"));
        assertEquals("[\"A1\",\"A2\"]", cache("leftappids"));
        // A2 inherits A1, which is chosen too: only A1 stays in the configuration tree.
        assertEquals(List.of("conf#A1"), childIds("conftree", "confrootnode"));
    }

    @Test
    void keepsTheInstallOrderReturnedByItsDialog() {
        open();
        // The install-order button needs at least one app in the right tree first.
        assertEquals("tip: 请选择需要导出的元数据。\n", host.run("click appseqbutton"));
        host.run("check treeviewap A1#C1#cld");
        host.run("click btn_addnode");
        // The chosen app ids reach the dialog as a JSON string, hence the escaped quotes.
        assertEquals("form opened: bos_devp_installseq {\"selectappids\":\"[\\\"A1\\\"]\"}\n", host.run("click appseqbutton"));
        // The dialog returns app id mapped to number. The cache keeps only the numbers, in the
        // returned order.
        host.run("return {\"A1\":\"app1\"}");
        assertEquals("[\"app1\"]", cache("appsequenceinfo"));
        assertEquals("[\"A1\"]", cache("selectappids"));
    }

    @Test
    void uploadsAddRowsToTheSqlAndResourceGrids() {
        open();
        // The toolbar item opens the upload dialog with source type `dbschema` and the current and
        // chosen app ids.
        assertTrue(host.run("item sqltoolbarap uploaddbsql").startsWith(
                "form opened: bos_devp_uploadinfo_inh {\"uploadsourcetype\":\"dbschema\",\"selectappids\":[\"A1\"],\"bizappid\":\"A1\"}"));
        // Each `urlinfo` entry becomes one SQL row in list order, so row 1 is `b.sql`. The app
        // name is looked up from `belongappid` `A1`.
        host.run("return {\"urlinfo\":[{\"a.sql\":\"url/a\"},{\"b.sql\":\"url/b\"}],\"belongappid\":\"A1\",\"sourcetype\":\"dbschema\",\"database\":\"KSQL\"}");
        host.run("item sourcetoolbarap uploadjar");
        // A `jar` source type goes to the resource grid instead of the SQL grid.
        host.run("return {\"urlinfo\":[{\"x.jar\":\"url/x\"}],\"belongappid\":\"A1\",\"sourcetype\":\"jar\",\"database\":\"\"}");
        assertEquals(2, host.view().getModel().getEntryRowCount("sqlentryentity"));
        assertEquals("b.sql", host.view().getModel().getValue("sqlname", 1));
        assertEquals("url/b", host.view().getModel().getValue("urlpath", 1));
        assertEquals("App One", host.view().getModel().getValue("sqlappname", 1));
        assertEquals("KSQL", host.view().getModel().getValue("dbtype", 1));
        assertEquals("x.jar", host.view().getModel().getValue("sourcename", 0));
        assertEquals("jar", host.view().getModel().getValue("resourcetype", 0));
    }

    @Test
    void stepButtonsMoveBetweenTabsAndConfirmNeedsAChoice() {
        open();
        host.run("click nextstep");
        assertTrue(host.run("show").contains("tabpanel: tab pages [], current uploadtab"));
        host.run("click nextinfo");
        // Going forward with `nextinfo` and back with `beforesql` lands on the upload tab again.
        host.run("click beforesql");
        assertTrue(host.run("show").contains("tabpanel: tab pages [], current uploadtab"));
        // Confirming with nothing chosen shows a tip and stays on the same tab.
        assertEquals("tip: 请至少选择一项进行导出。\n", host.run("click attachmentconfirm"));
        assertTrue(host.run("show").contains("tabpanel: tab pages [], current uploadtab"));
        host.run("check treeviewap A1#F1_page");
        host.run("click btn_addnode");
        // Once a page is in the right tree, confirming the metadata moves on to the package info
        // tab.
        host.run("click metaconfirm");
        assertTrue(host.run("show").contains("tabpanel: tab pages [], current packageinfo"));
    }

    @Test
    void configurationTreeListsEachServicesDataOfTheApp() {
        // Two portal schemes of types 1 and 3 are seeded. The `A9` code rule is not for this app.
        // Permission item `P2` is numbered `QXX0001`. The schedule refers to its app as an object.
        // The bill type points at `sal_order`, the number of entity `E1` of `A1`.
        for (String line : new String[] {
                "data portal_scheme {\"id\":101,\"name\":\"Global\",\"schemetype\":\"1\",\"bizapp\":\"A1\"}",
                "data portal_scheme {\"id\":102,\"name\":\"Mine\",\"schemetype\":\"3\",\"bizapp\":\"A1\"}",
                "data bos_coderule {\"id\":\"R1\",\"number\":\"cr1\",\"name\":\"Order no\",\"bizappid\":\"A1\"}",
                "data bos_coderule {\"id\":\"R9\",\"number\":\"cr9\",\"name\":\"Elsewhere\",\"bizappid\":\"A9\"}",
                "data perm_permitem {\"id\":\"P1\",\"number\":\"view\",\"name\":\"View\"}",
                "data perm_permitem {\"id\":\"P2\",\"number\":\"QXX0001\",\"name\":\"Hidden\"}",
                "data bos_entitymeta {\"id\":\"E1\",\"number\":\"sal_order\",\"bizapp\":\"A1\",\"permitems\":[{\"id\":\"P1\"},{\"id\":\"P2\"}]}",
                "data sch_schedule {\"id\":\"J1\",\"number\":\"nightly\",\"name\":\"Nightly\",\"bizapp\":{\"id\":\"A1\",\"number\":\"app1\"}}",
                "data bos_billtype {\"id\":\"B1\",\"number\":\"bt1\",\"name\":\"Standard\",\"billformid\":\"sal_order\"}"}) {
            host.run(line);
        }
        open();
        // One child per configuration service, in this fixed order.
        assertEquals(List.of("conf#A1#portal_scheme", "conf#A1#bos_coderule", "conf#A1#perm_permitem", "conf#A1#sch_schedule",
                "conf#A1#bos_billtype"), childIds("conftree", "conf#A1"));
        // Portal schemes are grouped by scheme type, one group node per type found.
        assertEquals(List.of("conf#A1#portal_scheme#1", "conf#A1#portal_scheme#3"), childIds("conftree", "conf#A1#portal_scheme"));
        assertEquals(List.of("conf#A1#portal_scheme#3#102"), childIds("conftree", "conf#A1#portal_scheme#3"));
        // Only `R1` appears; `R9` belongs to app `A9`.
        assertEquals(List.of("conf#A1#bos_coderule#R1"), childIds("conftree", "conf#A1#bos_coderule"));
        // Of the two items on `E1`, only `P1` is listed; `P2`, numbered `QXX0001`, is left out.
        assertEquals(List.of("conf#A1#perm_permitem#P1"), childIds("conftree", "conf#A1#perm_permitem"));
        assertEquals(List.of("conf#A1#sch_schedule#J1"), childIds("conftree", "conf#A1#sch_schedule"));
        assertEquals(List.of("conf#A1#bos_billtype#B1"), childIds("conftree", "conf#A1#bos_billtype"));
    }

    @Test
    void schemaWithoutModuleIdIsLeftOutAndTold() {
        // Seeds `SC1` again with an empty `moduleid`, and adds `SC3` with no `fileinfo`. Neither
        // is expected in the tree.
        host.run("data ide_controlschema {\"id\":\"SC1\",\"name\":\"Chart\",\"isv\":\"isv1\",\"moduleid\":\"\",\"bizapp\":\"A1\",\"fileinfo\":[{\"id\":\"1\",\"url\":\"u1\"}]}");
        host.run("data ide_controlschema {\"id\":\"SC3\",\"name\":\"NoFiles\",\"isv\":\"isv1\",\"moduleid\":\"m3\",\"bizapp\":\"A1\"}");
        // Opened directly rather than through `open()` so the message shown on opening can be
        // checked.
        String out = host.run("open bos_devp_appdeploy {\"bizappid\":\"A1\"}");
        assertTrue(out.contains("message (Default): 应用元数据不完整。 / 自定义控件【Chart】的领域标识不存在"), out);
        // The schema menu is still built even when every schema is left out.
        assertNotNull(tree("treeviewap").findNode("schemameta#firmenu#A1"));
        assertEquals(List.of(), childIds("treeviewap", "schemameta#firmenu#A1"));
        // The same error text is also kept in the page cache under `detailerrorinfo`.
        assertTrue(cache("detailerrorinfo").contains("自定义控件【Chart】的领域标识不存在"), out);
    }
}
