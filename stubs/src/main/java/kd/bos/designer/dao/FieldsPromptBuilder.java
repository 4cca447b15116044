// Stand-in for the platform's FieldsPromptBuilder: describes, as JSON for a prompt, the fields of the business page
// open under the page id ("" when no such page is open).
package kd.bos.designer.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

public class FieldsPromptBuilder {
    public static String getDescWithJson(String pageId) {
        IFormView page = pageId == null ? null : SessionManager.getCurrent().getView(pageId);
        if (page == null) {
            return "";
        }
        JSONObject desc = new JSONObject(true);
        desc.put("form", page.getFormShowParameter().getFormId());
        desc.put("fields", page.getModel().getDataEntity().values().keySet());
        return desc.toJSONString();
    }
}
