/*
 * Checks the scene-code language repair. It copies each t_meta_scenecode row's name and
 * description into that scene's zh_CN row of t_meta_scenecode_l, and inserts the rows that are
 * missing. When a write fails it must leave the table as it was. Both tests seed scene s1 with a
 * stale zh_CN row and a current en_US row, and scene s2 with no language rows at all.
 */
package kd.bos.devportal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class KDEMulLangUpgradeServiceImplTest {
    private static final String CALL = "call kd.bos.devportal.util.KDEMulLangUpgradeServiceImpl afterExecuteSqlWithResult "
            + "\"1.0\" \"1\" \"meta\" \"scene.sql\"";
    private static final String ROWS = "sql SELECT fid, flocaleid, fname, fdescription FROM t_meta_scenecode_l ORDER BY fid, flocaleid";
    private final Host host = new Host();

    @BeforeEach
    void seed() {
        host.run("sql INSERT INTO t_meta_scenecode (fid, fnumber, fname, fdescription) VALUES ('s1', 'sc1', 'Scene one', 'First'), "
                + "('s2', 'sc2', 'Scene two', NULL)");
        host.run("sql INSERT INTO t_meta_scenecode_l (fpkid, fid, flocaleid, fname, fdescription) VALUES ('l1', 's1', 'zh_CN', 'stale', 'stale'), "
                + "('l2', 's1', 'en_US', 'Scene one', 'First')");
    }

    @Test
    void everySceneCodeGetsItsChineseRow() {
        // s1's stale zh_CN row is overwritten and s2 gets a new zh_CN row, while the en_US row is
        // left alone; s2's null description comes out as a single space.
        assertEquals("result: {\"log\":\"repair data begin t_meta_scenecode\\nrepair data success t_meta_scenecode\\n\"}\n", host.run(CALL));
        assertEquals("  fid=s1 | flocaleid=en_US | fname=Scene one | fdescription=First\n"
                + "  fid=s1 | flocaleid=zh_CN | fname=Scene one | fdescription=First\n"
                + "  fid=s2 | flocaleid=zh_CN | fname=Scene two | fdescription= \n", host.run(ROWS));
    }

    @Test
    void aFailedUpdateRollsBackTheRowsAlreadyInserted() {
        // The constraint rejects a zh_CN row described First, which only s1's repair writes, so
        // the call ends in an exception.
        host.run("sql ALTER TABLE t_meta_scenecode_l ADD CONSTRAINT no_first CHECK (fdescription <> 'First' OR flocaleid <> 'zh_CN')");

        assertTrue(host.run(CALL).startsWith("exception: "));
        // The expected rows show s1's stale row unchanged and no zh_CN row for s2 either.
        assertEquals("  fid=s1 | flocaleid=en_US | fname=Scene one | fdescription=First\n"
                + "  fid=s1 | flocaleid=zh_CN | fname=stale | fdescription=stale\n", host.run(ROWS));
    }
}
