// Stand-in for the platform's Tab: the tab panel and its active tab.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String activeTab;

    public void activeTab(String tabKey) {
        activeTab = tabKey;
    }

    @Override
    public String state() {
        return activeTab == null ? null : "active tab " + activeTab;
    }
}
