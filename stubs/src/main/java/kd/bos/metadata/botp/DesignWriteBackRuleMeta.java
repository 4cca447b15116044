// Stand-in for the platform's DesignWriteBackRuleMeta: a write-back rule's stored design-metadata row.
package kd.bos.metadata.botp;

import kd.bos.metadata.DesignMeta;

public class DesignWriteBackRuleMeta extends DesignMeta {
    private String bizappId;

    public String getBizappId() {
        return bizappId;
    }
}
