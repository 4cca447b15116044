// Stand-in for the platform's DesignFormMetaL: a form's design row in one language (its name).
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignFormMetaL extends AbstractDesignMeta {
    private String localeId;
    private String name;

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
