// Stand-in for the platform's BillFormAp: a bill's layout ("type": "bill" in the stand-in's JSON), with its list, mobile
// and mobile-list layouts.
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {
    private FormMetadata listMeta;
    private FormMetadata mobMeta;
    private FormMetadata mobListMeta;

    public FormMetadata getListMeta() {
        return listMeta;
    }

    public void setListMeta(FormMetadata listMeta) {
        this.listMeta = listMeta;
    }

    public FormMetadata getMobMeta() {
        return mobMeta;
    }

    public void setMobMeta(FormMetadata mobMeta) {
        this.mobMeta = mobMeta;
    }

    public FormMetadata getMobListMeta() {
        return mobListMeta;
    }

    public void setMobListMeta(FormMetadata mobListMeta) {
        this.mobListMeta = mobListMeta;
    }
}
