/*
 * Shows the SVN history of a form's two metadata files and acts on the rows a user selects. On
 * creation it builds the file names from the form number and reads each file's log through an
 * entry handler. It opens one PageOneSvnLog child tab per file, carrying that log. The toolbar
 * actions read the selected rows of whichever tab is current. Two actions open a modal diff form,
 * against head or between two chosen revisions. Update fetches the chosen revision's content,
 * deploys it as metadata, rebuilds the runtime metadata and returns a console message to the
 * parent before closing.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.hosting.SvnOperationUtil;
import kd.bos.devportal.common.hosting.SVNCommonUtil;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class PageSvnLog extends AbstractFormPlugin implements UploadListener {
	private static final Log logger = LogFactory.getLog(PageSvnLog.class);
	private static final String SVNPATH = "svnpath";
	private static final String TABAP = "tabap";
	private static final String FILENAME = "filename";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String USERNAME = "username";
	/**
	 * Key of the custom parameter that holds the encoded SVN password.
	 */
	private static final String P = "password";
	private static final String ENTRYENTITY = "entryentity";
	private static final String VERSION = "version";

	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = getView().getFormShowParameter();
		// "id" is the form metadata id; its number names the tracked files, e.g. number abc gives
		// abc.dym and abc.zh_CN.dymx.
		String formId = (String) parameter.getCustomParam("id");
		String svnPath = (String) parameter.getCustomParam(SVNPATH);

		String formNumber = MetadataDao.getNumberById(formId);
		JSONArray list = new JSONArray();
		list.add(formNumber + ".dym");
		list.add(formNumber + ".zh_CN.dymx");
		// 获取服务器目录下的文件信息
		for (int i = 0; i < list.size(); i++) {
			String fileName = list.get(i).toString();

			List<JSONObject> svnlogs = getSvnLog(svnPath, fileName);

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(
					ShowType.NewTabPage);
			formShowParameter.getOpenStyle().setTargetKey(TABAP);
			formShowParameter.setCustomParam(FILENAME, fileName);
			formShowParameter
					.setCaption(String.format(
							ResManager.loadKDString("%s文件", "PageSvnLog_0",
									BOS_DEVPORTAL_PLUGIN), fileName
									.substring(fileName.indexOf('.') + 1,
											fileName.length())));
			formShowParameter.setFormId("bos_devp_pagesvnlog_one");
			formShowParameter.setCustomParam("svnlogs", svnlogs);
			getView().showForm(formShowParameter);
		}
		Tab tab = getView().getControl(TABAP);
		tab.activeTab("");
	}

	private List<JSONObject> getSvnLog(String svnPath, String fileName) {
		final List<JSONObject> svnlogs = new ArrayList<JSONObject>();
		// Files live under svnPath/metadata/. Here svnPath comes from the opener's "svnpath"
		// parameter, whereas updateToVersion and CompareTwoVersions look the path up by the form's
		// app.
		String svnFilePath = svnPath + "/metadata/" + fileName;
		String userName = (String) getView().getFormShowParameter()
				.getCustomParam(USERNAME);
		String passWord = (String) getView().getFormShowParameter()
				.getCustomParam(P);
		// The password arrives encoded; if decoding throws, the error is logged and the undecoded
		// value is used.
		try {
			passWord = Encrypters.decode(passWord);
		} catch (Exception e) {
			logger.error(e);
		}

		boolean fileIsExist = SvnOperationUtil.isExitsFile(svnFilePath,
				userName, passWord);
		// A file that is not in the repository yields an empty list, so its tab gets no rows.
		if (!fileIsExist) {
			return svnlogs;
		}
		// Dates are formatted in the user's time zone with the pattern PageOneSvnLog parses back
		// into a Date.
		final DateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dtf.setTimeZone(KDDateUtils.getUserTimeZone());
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath,
				userName, passWord);
		// doLog calls the handler once per log entry, and each call appends a JSON object with
		// version, author, date and message to svnlogs. svnlogs and dtf are final so the anonymous
		// class can capture them.
		ISVNLogEntryHandler iSvnLogEntryHandler = new ISVNLogEntryHandler() {

			public void handleLogEntry(SVNLogEntry logEntry) {
				JSONObject svnlog = new JSONObject();
				// 版本号
				svnlog.put(VERSION, logEntry.getRevision());
				// 提交人
				String author = logEntry.getAuthor();
				svnlog.put("author", author);
				// 提交日期
				String date = dtf.format(logEntry.getDate());
				svnlog.put("date", date);
				// 提交信息
				String message = logEntry.getMessage();
				svnlog.put("message", message);
				svnlogs.add(svnlog);
			}

		};
		SVNCommonUtil.doLog(clientManager, userName, passWord, svnFilePath,
				new String[] {}, iSvnLogEntryHandler);
		return svnlogs;
	}

	public void itemClick(ItemClickEvent evt)
	{
		String key = evt.getItemKey();
		// The toolbar item keys map to the four actions; any other key does nothing.
		switch (key) {
		case "comparetosvn":
			compareToSvn();
			break;
		case "comparetovertions":
			compareToVersions();
			break;
		case "updatetoversion":
			updateToVersion();
			break;
		case "exit":
			exit();
			break;
		default:
			break;
		}
	}

	/**
	 * @Description:关闭
	 * @return :void
	 */
	private void exit()
	{
		getView().close();
	}

	/**
	 * @Description:更新到指定版本
	 * @return :void
	 */
	private void updateToVersion() {
		// 当前tab
		Tab tab = getView().getControl(TABAP);
		// Each action works on the grid of the tab that is current, so it acts on that tab's file
		// only.
		String currentTab = tab.getCurrentTab();
		IFormView currentView = getView().getView(currentTab);
		EntryGrid entryentity = currentView.getControl(ENTRYENTITY);
		int[] selectedRows = entryentity.getEntryState().getSelectedRows();
		// Exactly one row must be selected; zero or several rows show a message and stop.
		if (selectedRows.length == 0) {
			getView().showMessage(
					ResManager.loadKDString("请先选中一条记录。", "PageSvnLog_1",
							BOS_DEVPORTAL_PLUGIN));
			return;
		} else if (selectedRows.length > 1) {
			getView().showMessage(
					ResManager.loadKDString("与svn比较，只能选中一条记录。",
							"PageSvnLog_2", BOS_DEVPORTAL_PLUGIN));
			return;
		}
		// 版本
		String version = currentView.getModel()
				.getValue(VERSION, selectedRows[0]).toString();
		// 文件名称
		String fileName = currentView.getModel()
				.getValue(FILENAME, selectedRows[0]).toString();
		String formId = (String) getView().getFormShowParameter()
				.getCustomParam("id");
		// 页面所属应用的id
		String bizAppId = MetadataDao.getAppIdByFormId(formId);
		// app对应的svn信息
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
		String svnPath = svnMsg.getString(SVNPATH);
		String scriptSvnPath = svnPath + "/metadata/" + fileName;
		// 返回的文件信息
		OutputStream output = new ByteArrayOutputStream();
		String userName = (String) getView().getFormShowParameter()
				.getCustomParam(USERNAME);
		String passWord = (String) getView().getFormShowParameter()
				.getCustomParam(P);
		try {
			passWord = Encrypters.decode(passWord);
		} catch (Exception e) {
			logger.error(e);
		}
		// 用svn的校验拿到指定版本的文件内容
		SVNClientManager clientManager = SVNCommonUtil.authSvn(scriptSvnPath,
				userName, passWord);
		// The file at the parsed revision is written into the in-memory stream and then decoded as
		// UTF-8 to get the metadata content.
		SVNCommonUtil.doGetFileContent(clientManager,
				SVNRevision.parse(version), scriptSvnPath, output);
		byte[] byteArr = ((ByteArrayOutputStream) output).toByteArray();
		String content = new String(byteArr, StandardCharsets.UTF_8);

		JSONObject conSoleData = new JSONObject();
		// This timestamp is formatted without setTimeZone, so it uses the JVM default zone, unlike
		// the user-zone log dates.
		conSoleData.put("date",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		String conSoleString = "";
		
		//成功更新
		updatePageContent(formId,content);
		getView().showMessage(String.format(
				ResManager.loadKDString("已成功更新到版本：%s。", "PageSvnLog_3",
						BOS_DEVPORTAL_PLUGIN), version));
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				"bos_formmeta", "name", new QFilter[] { new QFilter("id", "=", formId) });
		// The console text stays empty if the form record or its name is missing; otherwise it
		// names the page and version. The parent then receives date and output, and the dialog
		// closes.
		if(null!=dynamicObject)
		{
			ILocaleString name = dynamicObject.getLocaleString("name");
			if(null!=name)
				conSoleString = String.format(ResManager.
					loadKDString("页面 %1$s 已成功更新至版本 %2$s",
						"PageSvnLog_4", BOS_DEVPORTAL_PLUGIN), name,version);
		}
		conSoleData.put("output", conSoleString);
		getView().returnDataToParent(conSoleData);
		getView().close();
	}

	private boolean updatePageContent(String formId, String content){
		// The unit and app the form belongs to are read from bos_devportal_unitrelform and handed
		// to deployMetadata with the content.
		QFilter qFormId = new QFilter("form", "=", formId);
		// 元数据所属的单元和应用
		DynamicObject pageRelInfo = QueryServiceHelper.queryOne(
				"bos_devportal_unitrelform", "bizunit,bizapp",
				new QFilter[] { qFormId });
		String bizUnitId = pageRelInfo.getString("bizunit");
		String bizAppId = pageRelInfo.getString("bizapp");
		MetadataDao.deployMetadata(content, bizUnitId, bizAppId);

		DynamicObject obj = BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta", "id,type,masterid");
		// For a type "2" record with a non-blank masterid, the runtime metadata of the master form
		// is rebuilt instead; e.g. type "2" with masterid M rebuilds M, any other record rebuilds
		// formId.
		if(obj!=null && obj.getString("type").equals("2") && StringUtils.isNotBlank(obj.getString("masterid"))){
			formId = obj.getString("masterid");
		}
		MetadataDao.rebuildRuntimeMetaById(formId);
		return true;
	}

	/**
	 * @Description:svn版本差异比较
	 * @return :void
	 */
	private void compareToVersions() {
		Tab tab = getView().getControl(TABAP);
		// 当前tab
		String currentTab = tab.getCurrentTab();
		IFormView currentView = getView().getView(currentTab);
		EntryGrid entryentity = currentView.getControl(ENTRYENTITY);
		int[] selectedRows = entryentity.getEntryState().getSelectedRows();
		// Exactly two rows must be selected; none or any other count shows a message and stops.
		if (selectedRows.length == 0) {
			getView().showMessage(
					ResManager.loadKDString("请先选中两条记录。", "PageSvnLog_6",
							BOS_DEVPORTAL_PLUGIN));
			return;
		} else if (selectedRows.length != 2) {
			getView().showMessage(
					ResManager.loadKDString("两版本比较，只能选中两条记录。",
							"PageSvnLog_7", BOS_DEVPORTAL_PLUGIN));
			return;
		}
		// 新版本号
		String newVersion = currentView.getModel()
				.getValue(VERSION, selectedRows[0]).toString();
		// 旧版本号
		String oldVersion = currentView.getModel()
				.getValue(VERSION, selectedRows[1]).toString();
		// 文件名称
		String fileName = currentView.getModel()
				.getValue(FILENAME, selectedRows[0]).toString();
		// true is passed as "compare" to the diff form; compareToSvn passes false.
		CompareTwoVersions(newVersion, oldVersion, fileName, true);
	}

	/**
	 * @Description:svn差异比较
	 * @return :void
	 */
	private void compareToSvn() {
		Tab tab = getView().getControl(TABAP);
		// 当前tab
		String currentTab = tab.getCurrentTab();
		IFormView currentView = getView().getView(currentTab);
		EntryGrid entryentity = currentView.getControl(ENTRYENTITY);
		int[] selectedRows = entryentity.getEntryState().getSelectedRows();
		if (selectedRows.length == 0) {
			getView().showMessage(
					ResManager.loadKDString("请先选中一条记录。", "PageSvnLog_1",
							BOS_DEVPORTAL_PLUGIN));
			return;
		} else if (selectedRows.length > 1) {
			getView().showMessage(
					ResManager.loadKDString("与svn比较，只能选中一条记录。",
							"PageSvnLog_2", BOS_DEVPORTAL_PLUGIN));
			return;
		}

		// 旧版本号
		String oldVersion = currentView.getModel()
				.getValue(VERSION, selectedRows[0]).toString();
		// 文件名称
		String fileName = currentView.getModel()
				.getValue(FILENAME, selectedRows[0]).toString();
		// "head" fills the new-version slot, so the selected revision is compared with the
		// repository head.
		CompareTwoVersions("head", oldVersion, fileName, false);
	}

	/**
	 * @Description: 两版本差比较
	 * @param :@param newVersion
	 * @param :@param oldVersion
	 * @param :@param fileName
	 * @param :@param isShowButtons
	 * @return :void
	 */
	private void CompareTwoVersions(String newVersion, String oldVersion,
			String fileName, boolean isShowButtons) {
		// 获取当前父页面的id
		String formId = (String) getView().getFormShowParameter()
				.getCustomParam("id");
		// 页面所属应用的id
		String bizAppId = MetadataDao.getAppIdByFormId(formId);
		// app对应的svn信息
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
		// Opens bos_devp_svndiff as a 1200 by 760 modal with type "page", form id, file name, the
		// app's svn path, both versions and the compare flag.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_svndiff");
		parameter
				.setCaption(String.format(
						ResManager.loadKDString("svn差异比较(%s)", "PageSvnLog_8",
								BOS_DEVPORTAL_PLUGIN), fileName));
		parameter.setCustomParam("type", "page");
		parameter.setCustomParam("id", formId);
		parameter.setCustomParam(FILENAME, fileName);
		// The app's SVN info must contain svnpath, or toString on the missing value throws.
		parameter.setCustomParam(SVNPATH, svnMsg.get(SVNPATH).toString());
		parameter.setCustomParam("oldversion", oldVersion);
		parameter.setCustomParam("newversion", newVersion);
		parameter.setCustomParam("compare", isShowButtons);

		OpenStyle style = new OpenStyle();
		StyleCss cssStyle = new StyleCss();
		cssStyle.setHeight("760");
		cssStyle.setWidth("1200");
		style.setInlineStyleCss(cssStyle);
		style.setShowType(ShowType.Modal);
		parameter.setOpenStyle(style);

		getView().showForm(parameter);
	}
}
