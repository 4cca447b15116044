// Stand-in for the platform's Tab: its pages and the one shown (the first until another is chosen).
package kd.bos.form.container;

public class Tab extends Container {
    private String currentTab;

    public String getCurrentTab() {
        return currentTab != null || getItems().isEmpty() ? currentTab : getItems().get(0).getKey();
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
    }

    @Override
    public String state() {
        return "current " + getCurrentTab();
    }
}
