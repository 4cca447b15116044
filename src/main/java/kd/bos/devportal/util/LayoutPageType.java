/*
 * Page layout kinds, each with a fixed integer code (1 blank, 2 inherited page, 3 inherited list
 * only). Each also has a label that MultiLangEnumBridge loads in the current language when getType
 * is called.
 */
package kd.bos.devportal.util;

import kd.bos.service.MultiLangEnumBridge;

public enum LayoutPageType{

	Empty(1, new MultiLangEnumBridge("空白页面", "LayoutPageType_0", "bos-devportal-plugin")),
	Inherit(2, new MultiLangEnumBridge("继承页面", "LayoutPageType_1", "bos-devportal-plugin")),
	InheritListOnly(3, new MultiLangEnumBridge("继承列表", "LayoutPageType_2", "bos-devportal-plugin"));
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private int value;
    private MultiLangEnumBridge bridge;
	private LayoutPageType(int value,MultiLangEnumBridge bridge)
	{
		this.value = value;
		this.bridge = bridge;
	}

	private static String getProjectName() {
		return BOS_DEVPORTAL_PLUGIN;
	}

	public synchronized int getValue() {
		return this.value;
	}

	private synchronized void setValue(int value) {
		this.value = value;
	}

	public synchronized String getType() {
		return bridge.loadKDString();
	}

}
