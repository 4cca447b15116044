// Stand-in for the platform's ItemClassField: a multi-type base-data field, with the id of the field holding its type.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class ItemClassField extends Field<Object> {
    private String typeFieldId;

    public String getTypeFieldId() {
        return typeFieldId;
    }

    public void setTypeFieldId(String typeFieldId) {
        this.typeFieldId = typeFieldId;
    }
}
