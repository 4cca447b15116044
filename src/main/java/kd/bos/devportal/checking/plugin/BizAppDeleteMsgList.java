/*
 * Builds a report grid of failed deletions from the "deletemsg" custom parameter when a new page
 * is created. That parameter holds three arrays: unit tests, pages and scripts. The grid is
 * cleared, and one row is created per element of all three arrays. Rows are filled in this order:
 * unit tests, then pages, then scripts. Each row gets a localized type label and a message with
 * the element put into its placeholder.
 */
package kd.bos.devportal.checking.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 应用删除报告列表
 */
public class BizAppDeleteMsgList extends AbstractFormPlugin {

	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	@Override
	public void afterCreateNewData(EventObject evt) {
		renderListTable();
	}

	/**
	 * 初始化表格数据
	 */
	private void renderListTable() {

		// 接收表单参数
		JSONObject deleteMsg = (JSONObject) getView().getFormShowParameter().getCustomParam("deletemsg");

		// 初始化表格数据
		getModel().deleteEntryData("entryentity");

		// 构造行序列
		JSONArray unittestMsg = deleteMsg.getJSONArray("unittest");
		// All three arrays are read with no null checks, so the parameter must contain every key.
		JSONArray pageMsg = deleteMsg.getJSONArray("page");
		JSONArray scriptMsg = deleteMsg.getJSONArray("script");
		// 批量建立表格行
		getModel().batchCreateNewEntryRow("entryentity", pageMsg.size() + unittestMsg.size() + scriptMsg.size());

		// 当前行号
		int size = 0;

		// 填写单元测试行
		if (!unittestMsg.isEmpty()) {
			// The row counter size carries across all three loops. For example, 2 unit tests, 1
			// page and 1 script fill rows 0–1, 2 and 3.
			for (int i = 0; i < unittestMsg.size(); i++) {
				getModel().setValue("type",
						ResManager.loadKDString("单元测试", "BizAppDeleteMsgList_0", BOS_DEVPORTAL_PLUGIN, new Object[0]),
						size);
				getModel().setValue("msg",
						String.format(
								ResManager.loadKDString("单元测试%1$s删除失败。", "BizAppDeleteMsgList_1",
										BOS_DEVPORTAL_PLUGIN, new Object[0]),
								unittestMsg.get(i)),
						size);
				size++;
			}
		}

		// 填写页面行
		if (!pageMsg.isEmpty()) {
			for (int i = 0; i < pageMsg.size(); i++) {
				getModel().setValue("type",
						ResManager.loadKDString("表单", "BizAppDeleteMsgList_2", BOS_DEVPORTAL_PLUGIN, new Object[0]),
						size);
				getModel().setValue("msg",
						String.format(
								ResManager.loadKDString("表单“%1$s”删除失败。", "BizAppDeleteMsgList_3",
										BOS_DEVPORTAL_PLUGIN, new Object[0]),
								pageMsg.get(i)),
						size);
				size++;
			}
		}

		// 填写脚本行
		if (!scriptMsg.isEmpty()) {
			for (int i = 0; i < scriptMsg.size(); i++) {
				getModel().setValue("type",
						ResManager.loadKDString("脚本", "BizAppDeleteMsgList_4", BOS_DEVPORTAL_PLUGIN, new Object[0]),
						size);
				getModel().setValue("msg", String.format(
						ResManager.loadKDString("脚本%1$s删除失败。", "BizAppDeleteMsgList_5", BOS_DEVPORTAL_PLUGIN, new Object[0]),
						scriptMsg.get(i)), size);
				size++;
			}
		}

	}

}
