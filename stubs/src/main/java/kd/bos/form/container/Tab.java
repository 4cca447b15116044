// Stand-in for the platform's Tab: a tab container; each form shown into it is a page keyed by the form's page id.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private final List<String> pages = new ArrayList<>();
    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    /** Activates a page; a blank key changes nothing. */
    public void activeTab(String key) {
        if (key != null && !key.isEmpty()) {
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

    @Override
    public String state() {
        return "tab pages " + pages + ", current " + currentTab;
    }
    private String activeTab;
}
