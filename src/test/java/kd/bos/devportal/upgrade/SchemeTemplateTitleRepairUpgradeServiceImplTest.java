/*
 * Checks the template-title repair. It copies each template's FTITLE from T_BAS_PROGRAMTEMPLATE
 * into that template's zh_CN row of T_BAS_PROGRAMTEMPLATE_L, and adds the row where it is missing.
 * The repair logs begin and success.
 */
package kd.bos.devportal.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class SchemeTemplateTitleRepairUpgradeServiceImplTest {
    private final Host host = new Host();

    @Test
    void copiesEachTitleIntoItsChineseRow() {
        // Template 2 has no language rows, and template 3's title is blank while its zh_CN row
        // holds Stock scheme.
        host.run("sql INSERT INTO T_BAS_PROGRAMTEMPLATE (FID, FTITLE) VALUES (1, 'Sales scheme'), (2, 'Purchase scheme'), (3, ' ')");
        host.run("sql INSERT INTO T_BAS_PROGRAMTEMPLATE_L (FPKID, FID, FLOCALEID, FTITLE) VALUES ('p1', 1, 'zh_CN', 'old'), "
                + "('p2', 1, 'en_US', 'English'), ('p3', 3, 'zh_CN', 'Stock scheme')");

        String out = host.run("call kd.bos.devportal.upgrade.SchemeTemplateTitleRepairUpgradeServiceImpl afterExecuteSqlWithResult "
                + "\"1.0\" \"1\" \"sys\" \"repair.sql\"");

        assertEquals("result: {\"log\":\"repair data begin\\nrepair data success\"}\n", out);
        // Expected rows: 1's zh_CN title is overwritten and its en_US row is untouched, 2 gets a
        // new zh_CN row whose generated key the query shows as new, and 3 keeps Stock scheme, so a
        // blank title does not overwrite.
        assertEquals("  FID=1 | FLOCALEID=en_US | FTITLE=English | FPKID=p2\n"
                + "  FID=1 | FLOCALEID=zh_CN | FTITLE=Sales scheme | FPKID=p1\n"
                + "  FID=2 | FLOCALEID=zh_CN | FTITLE=Purchase scheme | FPKID=new\n"
                + "  FID=3 | FLOCALEID=zh_CN | FTITLE=Stock scheme | FPKID=p3\n",
                host.run("sql SELECT FID, FLOCALEID, FTITLE, CASE WHEN FPKID LIKE 'p%' THEN FPKID ELSE 'new' END AS FPKID "
                        + "FROM T_BAS_PROGRAMTEMPLATE_L ORDER BY FID, FLOCALEID"));
    }
}
