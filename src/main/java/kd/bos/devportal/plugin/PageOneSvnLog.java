/*
 * Fills the entry grid of one log tab with the SVN log entries and the file name passed in by the
 * opener, one row per entry, newest revision first.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.KDDateUtils;

public class PageOneSvnLog extends AbstractFormPlugin implements
		UploadListener {
	private static final String HIDEITEM = "version";

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		@SuppressWarnings("unchecked")
		List<JSONObject> svnlogs = (List<JSONObject>) parameter
				.getCustomParam("svnlogs");
		String fileName = (String) parameter
				.getCustomParam("filename");
		showSvnLogs(svnlogs, fileName);
	}

	private void showSvnLogs(List<JSONObject> svnlogs, String fileName) {
		// 按版本高低来排序
		Collections.sort(svnlogs, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				Integer a = o1.getIntValue(HIDEITEM);
				Integer b = o2.getIntValue(HIDEITEM);
				return b.compareTo(a);
			}
		});
		// All rows are created at once so each field can then be set by index i; an empty list
		// adds no rows.
		if (svnlogs.size() > 0) {
			this.getModel().batchCreateNewEntryRow("entryentity",
					svnlogs.size());
			for (int i = 0; i < svnlogs.size(); i++) {
				JSONObject listSvnLog = svnlogs.get(i);
				// 指定版本
				this.getModel().setValue(HIDEITEM, listSvnLog.getString(HIDEITEM), i);
				// 作者
				this.getModel().setValue("author", listSvnLog.getString("author"),
						i);
				try {
					// The pattern and user time zone match the ones PageSvnLog's log handler used
					// to format the date. If parsing fails, the date cell stays empty and the rest
					// of the row is still filled.
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");

		            dateFormat.setTimeZone(KDDateUtils.getUserTimeZone());
		            
					Date date = dateFormat.parse(listSvnLog.getString("date"));
					// 日期
					this.getModel().setValue("date", date, i);
				} catch (ParseException e) {
				}
				// 日志信息
				this.getModel().setValue("message", listSvnLog.getString("message"),
						i);
				// 文件名称
				this.getModel().setValue("filename", fileName, i);
			}
		}
	}
}
