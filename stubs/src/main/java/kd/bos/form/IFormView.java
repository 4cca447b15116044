// Stand-in for the platform's IFormView: what a plug-in asks of its form.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    String getPageId();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void openUrl(String url);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    <T> T getService(Class<T> type);

    void sendFormAction(IFormView view);

    Object getActionResult();

    IFormView getView(String pageId);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message, Integer duration);

    void updateControlMetadata(String key, Map<String, Object> config);

    void setFormTitle(LocaleString title);

    void showLoading(LocaleString text);

    void hideLoading();

    void showSuccessNotification(String message, Integer duration);

    void updateView();
}
