// Stand-in for the platform's ListShowParameter: opens the list of an entity's records to choose from.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private Object[] selectedRows;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
