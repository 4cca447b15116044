// Stand-in for the platform's BillFormAp: a bill's layout, with its list, mobile and mobile-list layouts. The stand-in's
// metadata store holds plain FormAp layouts, so these are never set.
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {
    private FormMetadata listMeta;
    private FormMetadata mobMeta;
    private FormMetadata mobListMeta;

    public FormMetadata getListMeta() {
        return listMeta;
    }

    public FormMetadata getMobMeta() {
        return mobMeta;
    }

    public FormMetadata getMobListMeta() {
        return mobListMeta;
    }
}
