// Stand-in for the platform's BillFormAp: a bill's layout, with its mobile form.
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {
    private FormMetadata mobMeta;

    public FormMetadata getMobMeta() {
        return mobMeta;
    }

    public void setMobMeta(FormMetadata mobMeta) {
        this.mobMeta = mobMeta;
    }
}
