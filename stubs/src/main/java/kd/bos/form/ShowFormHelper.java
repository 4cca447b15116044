// Stand-in for the platform's ShowFormHelper: the parameter that opens an entity's list (form "bos_list"; a plain list
// picker opens under the entity's number).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(billFormId);
        parameter.setBillFormId(billFormId);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }

    /**
     * This stub ignores lookUp, f7Style and multiSelect, which the platform's helper applies to
     * the list it opens.
     */
    public static ListShowParameter createShowListForm(String entityNumber, boolean lookUp, int f7Style, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
