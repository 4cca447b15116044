// Stand-in for the platform's TabPage: one page of a tab.
package kd.bos.form.container;

public class TabPage extends Container {
}
