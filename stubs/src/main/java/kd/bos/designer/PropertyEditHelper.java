// Stand-in for the platform's PropertyEditHelper: the stand-in has no form designer. A form the runner opens with the
// custom param `designerName` (blank for the main designer) stands for one opened from a designer; its parent, or the
// form itself when it has none, stands for the designer's view.
package kd.bos.designer;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

public class PropertyEditHelper {
    public String getSubDesignerName(IFormView view) {
        Object name = view.getFormShowParameter().getCustomParam("designerName");
        return StringUtils.isBlank(name) ? null : name.toString();
    }

    public IFormView getDesignFormView(IFormView view) {
        if (!view.getFormShowParameter().getCustomParams().containsKey("designerName")) {
            return null;
        }
        return view.getParentView() == null ? view : view.getParentView();
    }

    public String getBizAppId(IFormView view) {
        return null;
    }
}
