// Stand-in for the platform's FormMetadata: a form's design metadata, its layout under a root.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private FormAp rootAp;

    public FormAp getRootAp() {
        return rootAp;
    }

    public void setRootAp(FormAp rootAp) {
        this.rootAp = rootAp;
    }
}
