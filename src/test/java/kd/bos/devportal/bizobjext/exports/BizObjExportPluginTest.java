package kd.bos.devportal.bizobjext.exports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.stub.Host;

class BizObjExportPluginTest {
    private final Host host = new Host();

    @BeforeEach
    void publishTwoExtensions() {
        host.run("user 1 admin admin");
        host.run("isv dev");
        host.run("data bos_devportal_bizcloud {\"id\":\"c1\",\"number\":\"scm\",\"name\":\"Supply\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"a1\",\"number\":\"sal\",\"name\":\"Sales\",\"bizcloud\":\"c1\",\"type\":\"0\"}");
        host.run("data bos_formmeta {\"id\":\"f1\",\"number\":\"sal_order\",\"name\":\"Order\",\"modeltype\":\"BillFormModel\",\"bizappid\":\"a1\",\"basedatafield\":\"f1\"}");
        host.run("data bos_formmeta {\"id\":\"f2\",\"number\":\"sal_quote\",\"name\":\"Quote\",\"modeltype\":\"BillFormModel\",\"bizappid\":\"a1\",\"basedatafield\":\"f2\"}");
        host.run("data bos_formmeta {\"id\":\"f3\",\"number\":\"sal_return\",\"name\":\"Return\",\"modeltype\":\"BillFormModel\",\"bizappid\":\"a1\",\"basedatafield\":\"f3\"}");
        host.run("open bos_devp_bizobjextlist");
        for (String form : new String[] {"f1", "f2", "f3"}) {
            host.run("click gotoimportobj");
            host.run("return [\"" + form + "\"]");
        }
        for (int row = 0; row < 2; row++) {
            host.run("row entryentity " + row);
            host.run("click publishbutton");
            host.run("return {\"btnok\":\"ok\"}");
        }
    }

    private String billId(String number) {
        return host.store().find("bos_formmeta", null, null).stream()
                .filter(f -> number.equals(f.getString("number"))).findFirst().get().getString("id");
    }

    @Test
    void exportsChosenPublishedExtensionsAsPackage() throws IOException {
        host.run("op exportobj");
        String trees = host.run("show");
        assertTrue(trees.contains("cloud_c1 \"Supply\"\n        a1 \"Sales\"\n          " + billId("sal_order_pdext") + " \"Order\"\n          "
                + billId("sal_quote_pdext") + " \"Quote\"\n  treeviewselect"), trees);

        host.run("check treeviewapsource " + billId("sal_order_pdext") + "," + billId("sal_quote_pdext"));
        host.run("click btn_addnode");
        host.run("check treeviewselect " + billId("sal_quote_pdext"));
        host.run("click btn_delnode");
        host.run("search leftsearchap Quo");
        String[] shown = host.run("show").split("treeviewselect: ");
        assertTrue(shown[0].contains(billId("sal_quote_pdext") + " \"Quote\"") && !shown[0].contains("Order"), shown[0]);
        assertTrue(shown[1].contains("a1 \"Sales\"\n          " + billId("sal_order_pdext") + " \"Order\"") && !shown[1].contains("Quote"), shown[1]);

        String out = host.run("click commit");
        assertTrue(out.contains("returned to parent: \"success\""), out);
        Matcher url = Pattern.compile("url opened: (\\S+)").matcher(out);
        assertTrue(url.find(), out);
        List<String> entries = new ArrayList<>();
        byte[] dmZip = null;
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                entries.add(entry.getName());
                if (entry.getName().startsWith("dm/")) {
                    dmZip = zip.readAllBytes();
                }
            }
        }
        assertEquals(List.of("kdpkgs.xml", "dm/scm-dev_sal_pdext-dm.zip"), entries);
        assertEquals(List.of("dev_sal_pdext/datamodel/filelist.txt", "dev_sal_pdext/datamodel/datamodel.xml",
                "dev_sal_pdext/datamodel/1.0/main/dev_sal_pdext/metadata/sal_order_pdext.dym",
                "dev_sal_pdext/datamodel/1.0/main/dev_sal_pdext/metadata/dev_sal_pdext.app",
                "dev_sal_pdext/datamodel/1.0/main/dev_sal_pdext/dev_sal_pdext.xml"), names(new ByteArrayInputStream(dmZip)));
    }

    private static List<String> names(InputStream in) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void aLoneBillKeepsItsOwningAppAndAnEmptyChoiceIsRefused() {
        host.run("op exportobj");
        assertEquals("error: 右树无数据请选择数据在提交。\nform closed: bos_bizobj_export\n", host.run("click commit"));

        host.run("op exportobj");
        host.run("check treeviewapsource " + billId("sal_quote_pdext"));
        host.run("click btn_addnode");
        assertTrue(host.run("click commit").contains("returned to parent: \"success\""));
    }
}
