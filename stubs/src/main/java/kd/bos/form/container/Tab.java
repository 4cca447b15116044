// Stand-in for the platform's Tab: a tab container; its pages are those its layout lists and each form shown into it
// (keyed by the form's page id); the one shown is the first until another is chosen.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

public class Tab extends Container {
    private final List<String> pages = new ArrayList<>();
    private String currentTab;

    public String getCurrentTab() {
        return currentTab != null || getItems().isEmpty() ? currentTab : getItems().get(0).getKey();
    }

    /** Activates a page; a blank key changes nothing. The browser then tells the tab-select listeners of the change. */
    public void activeTab(String key) {
        if (key != null && !key.isEmpty()) {
            if (!key.equals(getCurrentTab()) && !selectListeners.isEmpty()) {
                kd.bos.stub.Host.current().later(() -> clickTab(key));
            }
            currentTab = key;
        }
    }

    /** A form is shown into this tab: it becomes a page, and the active one. */
    public void addPage(String pageId) {
        pages.add(pageId);
        currentTab = pageId;
    }

    /** The key of the i-th page. */
    public String page(int index) {
        return pages.get(index);
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
    }

    @Override
    public String state() {
        return "tab pages " + pages + ", current " + getCurrentTab();
    }

    private final List<kd.bos.form.control.events.TabSelectListener> selectListeners = new ArrayList<>();

    public void addTabSelectListener(kd.bos.form.control.events.TabSelectListener listener) {
        selectListeners.add(listener);
    }

    /** The user selects a tab page: it becomes the current one and the listeners hear of it. */
    public void clickTab(String key) {
        currentTab = key;
        for (kd.bos.form.control.events.TabSelectListener listener : selectListeners) {
            listener.tabSelected(new kd.bos.form.control.events.TabSelectEvent(this, key));
        }
    }
}
