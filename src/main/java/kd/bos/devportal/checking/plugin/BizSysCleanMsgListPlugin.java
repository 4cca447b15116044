/*
 * Builds a report of data-center cleanup failures from the "cleanmsg" custom parameter when a new
 * page is created. That parameter holds app ids and form ids. The grid is rebuilt with one row per
 * id, and app rows come before form rows. For each app, child apps are loaded by parentid to
 * decide which message to show. For each form, child form-metadata records are listed as
 * dependencies. Every row's obj column shows the number looked up from the id.
 */
package kd.bos.devportal.checking.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据中心清理报告列表
 */
public class BizSysCleanMsgListPlugin extends AbstractFormPlugin {

	private static final String KEY_NUMBER = "number";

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
		JSONObject cleanMsg = (JSONObject) getView().getFormShowParameter().getCustomParam("cleanmsg");

		// 初始化表格数据
		getModel().deleteEntryData("entryentity");

		// 构造行序列
		JSONArray appArray = cleanMsg.getJSONArray("apparray");
		// The total row count is apps plus forms, and both arrays must be present.
		JSONArray formArray = cleanMsg.getJSONArray("formarray");
		// 批量建立表格行
		getModel().batchCreateNewEntryRow("entryentity", appArray.size() + formArray.size());

		// 当前行号
		int size = 0;
		String msg = null;
		// 填写应用
		if (!appArray.isEmpty()) {
			for (int i = 0; i < appArray.size(); i++) {
				String appId = appArray.getString(i);
				// Child apps are bizapp records whose parentid equals this app id; only their
				// number field is loaded.
				QFilter[] filters = { new QFilter("parentid", "=", appId) };
				// 检查是否包含应用
				DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", KEY_NUMBER, filters);
				// 表示存在子应用
				if (apps.length > 0) {
					msg = ResManager.loadKDString("因应用存在依赖，删除失败。", "BizSysCleanMsgListPlugin_0", BOS_DEVPORTAL_PLUGIN,
							new Object[0]);
					StringBuilder msgBuilder = new StringBuilder();
					msgBuilder.append(msg);
					for (DynamicObject app : apps) {
						msgBuilder.append(app.getString(KEY_NUMBER));
					}
					getModel().setValue("msg", msgBuilder.toString(), size);
				} else {
					getModel().setValue("msg", ResManager.loadKDString("应用下存在资源，无法删除。", "BizSysCleanMsgListPlugin_1",
							BOS_DEVPORTAL_PLUGIN, new Object[0]), size);
				}
				// 填写对象
				getModel().setValue("obj", MetadataDao.getAppNumberByAppId(appId), size);
				// size is shared with the form loop, so form rows continue after the last app row.
				size++;
			}
		}
		// 填写表单
		StringBuilder msgBuilder;
		if (!formArray.isEmpty()) {
			for (int i = 0; i < formArray.size(); i++) {
				String formId = formArray.getString(i);
				QFilter[] filters = { new QFilter("parentid", "=", formId) };
				DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", KEY_NUMBER, filters);
				msgBuilder = new StringBuilder();
				msgBuilder.append(ResManager.loadKDString("表单存在依赖，删除失败，请先删除依赖表单。",
						"BizSysCleanMsgListPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				// 拼接msg
				for (int j = 0; j < forms.length; j++) {
					msgBuilder.append(forms[j].getString(KEY_NUMBER));
					// 多个表单之间用逗号分隔
					if (j < forms.length - 1) {
						msgBuilder.append(',');
					}
				}
				// The StringBuilder object itself is passed as the cell value, not its toString
				// result.
				getModel().setValue("msg", msgBuilder, size);
				// 填写对象
				getModel().setValue("obj", MetadataDao.getNumberById(formId), size);
				size++;
			}
		}
	}
}
