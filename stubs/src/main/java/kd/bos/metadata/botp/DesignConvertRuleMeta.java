// Stand-in for the platform's DesignConvertRuleMeta: a conversion rule's stored design-metadata row.
package kd.bos.metadata.botp;

import kd.bos.metadata.DesignMeta;

public class DesignConvertRuleMeta extends DesignMeta {
    private String bizappId;

    public String getBizappId() {
        return bizappId;
    }
}
