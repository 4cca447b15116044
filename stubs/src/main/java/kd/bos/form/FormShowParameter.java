// Stand-in for the platform's FormShowParameter: which form to open, how, and with which custom params.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class FormShowParameter {
    private static final AtomicLong PAGE_IDS = new AtomicLong();
    private String formId;
    private String pageId = "page" + PAGE_IDS.incrementAndGet();
    private String parentFormId;
    private String caption;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String checkRightAppId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    private kd.bos.bill.OperationStatus status;
    private String rootPageId;

    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    /**
     * This stub ignores the flag and keeps nothing; the platform's FormShowParameter stores
     * whether the opened form shows its title.
     */
    public void setShowTitle(boolean showTitle) {
    }

    /**
     * This stub ignores the flag as well; the platform keeps whether the close button shows.
     */
    public void setShowClose(boolean showClose) {
    }

    public void setOpenStyle(OpenStyle style) {
        openStyle.setShowType(style.getShowType());
        openStyle.setTargetKey(style.getTargetKey());
        openStyle.setInlineStyleCss(style.inlineStyleCss());
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }
}
