// Stand-in for the platform's Container: a control holding others; on a form, those its layout lists under "items".
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.stub.FormView;

public class Container extends Control {
    private List<Control> items;

    public List<Control> getItems() {
        if (items == null) {
            items = new ArrayList<>();
            JSONObject layoutItems = view instanceof FormView ? ((FormView) view).layout().getJSONObject("items") : null;
            if (layoutItems != null && layoutItems.getJSONArray(key) != null) {
                for (Object itemKey : layoutItems.getJSONArray(key)) {
                    items.add(view.getControl(itemKey.toString()));
                }
            }
        }
        return items;
    }
}
