// Stand-in for the platform's FormMetadata: a form's design metadata, its layout under a root.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata extends AbstractMetadata {
    private FormAp rootAp;

    public FormAp getRootAp() {
        return rootAp;
    }

    public void setRootAp(FormAp rootAp) {
        this.rootAp = rootAp;
    }
    private LocaleString name;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
    private String id;
    private String number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
