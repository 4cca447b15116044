/*
 * Shows the Subversion history of a plugin script and lets the user compare revisions or restore
 * one. When the form opens with type "script", it looks up the script number and builds the ".ks"
 * path under the repository's metadata folder. It then collects the log entries as JSON objects,
 * sorts them newest first and fills one grid row per revision. Toolbar clicks read the selected
 * grid rows. The compare actions open a modal diff form for the chosen revisions. The restore
 * action fetches the file at one revision, deserializes it and saves its script text back onto the
 * script record.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.devportal.business.hosting.SvnOperationUtil;
import kd.bos.devportal.common.hosting.SVNCommonUtil;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SvnLog extends AbstractFormPlugin implements UploadListener{
	private static final Log logger = LogFactory.getLog(SvnLog.class);
	private static final String SVNPATH="svnpath";
	private static final String SCRIPT="script";
	private static final String IDE_PLUGINSCRIPT="ide_pluginscript";
	private static final String TXT_SCRIPTNUMBER="txt_scriptnumber";
	private static final String VERSION="version";
	private static final String ENTRYENTITY="entryentity";
	private static final String AUTHOR="author";
	private static final String MESSAGE="message";
	private static final String USERNAME="username";
	/**
	 * Key under which the password is read, both from the form's custom parameters in getSvnLog
	 * and from the session JSON in updateToVersion.
	 */
	private static final String P="password";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	/**
	 * Registers the toolbar so that its item clicks reach itemClick.
	 */
	public void registerListener(EventObject e){
		addItemClickListeners("toolbarap");
		}
	public void afterCreateNewData(EventObject e){
		FormShowParameter parameter=this.getView().getFormShowParameter();
		String id = (String)parameter.getCustomParam("id");
		String type = (String)parameter.getCustomParam("type");
		String svnPath = (String)parameter.getCustomParam("svnpath");

		// The type is matched case-insensitively. Any other type leaves the grid with no rows.
		if ("script".equalsIgnoreCase(type)) {
			showScriptSvnLog(id, svnPath);
		}	
	}

	private void showScriptSvnLog(String scriptId,String svnPath) {
		DynamicObject scriptInfo=BusinessDataServiceHelper.loadSingle(scriptId, IDE_PLUGINSCRIPT,"txt_scriptnumber,txt_scriptcontext_tag");
		String scriptNumber=scriptInfo.getString("txt_scriptnumber");
		// For example, svnPath "repo/app" and number "demo" give "repo/app/metadata/demo.ks".
		String scriptSvnPath = svnPath+"/metadata/"+scriptNumber+".ks";
		List<JSONObject> svnLogs=getSvnLog(scriptSvnPath);
		// Sorts by revision in descending order, because version2 is compared to version1. For
		// example, revisions 3, 7 and 5 become 7, 5 and 3, so grid row 0 is the newest.
		Collections.sort(svnLogs, new Comparator<JSONObject>(){
			private static final String K_Version = "version";
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				Integer version1 = o1.getIntValue(K_Version);
				Integer version2 = o2.getIntValue(K_Version);
				return version2.compareTo(version1);
			}
		});
		if (svnLogs.size()>0) {
			// All rows are created in one call, so row i matches index i of the sorted list in the
			// loop below.
			this.getModel().batchCreateNewEntryRow(ENTRYENTITY, svnLogs.size());
			for (int i = 0; i < svnLogs.size(); i++) {
				JSONObject listSvnLog = svnLogs.get(i);
				this.getModel().setValue(VERSION, listSvnLog.getString(VERSION), i);
				this.getModel().setValue(AUTHOR, listSvnLog.getString(AUTHOR), i);
				this.getModel().setValue("date", listSvnLog.getString("date"), i);
				try {
					// Parses the text back with the same pattern and user time zone that getSvnLog
					// used to format it. "date" keeps the text and "date1" gets a Date value.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					dateFormat.setTimeZone(KDDateUtils.getUserTimeZone());
					Date date=dateFormat.parse(listSvnLog.getString("date"));
					this.getModel().setValue("date1", date, i);
				} catch (ParseException e) {
					// date1 stays empty when the date text cannot be parsed
				}
				
				this.getModel().setValue(MESSAGE, listSvnLog.getString(MESSAGE), i);
			}
		}
	}
	/**
	 * Reads the credentials from the form's custom parameters. If the password cannot be decoded,
	 * the error is logged and the raw value is used. When the file is not found in the repository,
	 * an empty list is returned and the caller adds no rows.
	 */
	private List<JSONObject> getSvnLog(String scriptSvnPath) {
		final List<JSONObject> svnLogs = new ArrayList<>();
		String userName=(String)getView().getFormShowParameter().getCustomParam(USERNAME);
		String passWord=(String)getView().getFormShowParameter().getCustomParam(P);
		try {
			passWord=Encrypters.decode(passWord);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		boolean fileIsExist=SvnOperationUtil.isExitsFile(scriptSvnPath,userName,passWord);
		if (!fileIsExist) {
			return svnLogs;
		}
		// Declared final because the anonymous handler uses it. It formats each entry's date in
		// the user's time zone.
		final DateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dtf.setTimeZone(KDDateUtils.getUserTimeZone());
		SVNClientManager clientManager = SVNCommonUtil.authSvn(scriptSvnPath,userName, passWord);
		ISVNLogEntryHandler handler = new ISVNLogEntryHandler() {
			@Override
			public void handleLogEntry(SVNLogEntry logEntry) {
				JSONObject svnLog = new JSONObject();
				svnLog.put(VERSION, logEntry.getRevision());
				svnLog.put(AUTHOR, logEntry.getAuthor());
				svnLog.put("date", dtf.format(logEntry.getDate()));
				svnLog.put(MESSAGE, logEntry.getMessage());
				svnLogs.add(svnLog);
			}
		};
		SVNCommonUtil.doLog(clientManager, userName, passWord, scriptSvnPath, new String[] {}, handler);
		return svnLogs;
	}
	
	/**
	 * Sends each toolbar item key to its action. Keys that match no case are ignored.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key=evt.getItemKey();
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
	
	
	private void exit() {
		this.getView().close();
	}
	/**
	 * Restores the script to one selected revision. Exactly one grid row must be selected;
	 * otherwise a message is shown and nothing changes.
	 */
	private void updateToVersion() {
		EntryGrid entryentity=this.getView().getControl(ENTRYENTITY);
		int[] selectedRows=entryentity.getEntryState().getSelectedRows();
		if(selectedRows.length==0){
			this.getView().showMessage(ResManager.loadKDString("请先选中一条记录。", "SvnLog_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		if (selectedRows.length>1) {
			this.getView().showMessage(ResManager.loadKDString("只能选中一条记录，与SVN比较。", "SvnLog_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		String version=this.getModel().getValue(VERSION, selectedRows[0]).toString();
		String id = (String)this.getView().getFormShowParameter().getCustomParam("id");
		String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
		String fileNumber=null;
		String filetSvnPath=null;
		DynamicObject scriptInfo=new DynamicObject();
		String svnPath=null;
		if ("script".equals(type)) {
			scriptInfo = BusinessDataServiceHelper.loadSingle(id, "ide_pluginscript",
					"txt_scriptnumber,txt_scriptcontext_tag,bizappid,modifier,modifydate");
			String bizAppId=scriptInfo.getString("bizappid");
			fileNumber=scriptInfo.getString("txt_scriptnumber");
			// The repository path comes from the app's SVN settings found by bizappid, not from
			// the form's custom parameters.
			JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
			svnPath=svnMsg.getString(SVNPATH);
			filetSvnPath=svnMsg.get(SVNPATH).toString()+"/metadata/"+fileNumber+".ks";
		} 
		OutputStream output=new ByteArrayOutputStream();
		// Unlike getSvnLog, the credentials here come from a session attribute whose key is
		// derived from the SVN path and the session id. The stored password is decoded the same
		// way.
		String sessionId=(String)this.getView().getFormShowParameter().getCustomParam("sessionid");
		String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
		SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
		JSONObject userInfo=JSONObject.parseObject(sessionDao.getAttribute(sessionKey));
		String userName=userInfo.getString("username");
		String passWord=userInfo.getString(P);
		try {
			passWord=Encrypters.decode(passWord);
		} catch (Exception e) {
			logger.error(e);
		}
		SVNClientManager clientManager = SVNCommonUtil.authSvn(filetSvnPath,userName, passWord);
		// Writes the file content at the selected revision into the in-memory stream. It is then
		// decoded as UTF-8.
		SVNCommonUtil.doGetFileContent(clientManager, SVNRevision.parse(version), filetSvnPath, output);
		byte[]byteArr=((ByteArrayOutputStream)output).toByteArray();
		String content=new String(byteArr,StandardCharsets.UTF_8);
		if ("script".equals(type)) {
			DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
			serializer.setColloctionIgnorePKValue(true);
			// Primary key values in collections are ignored during deserialization. The script
			// text is taken from the "context" field of the first deployed script.
			DeployScript deployNew = (DeployScript) serializer.deserializeFromString(content, null);
			List<DynamicObject> dynamicObjects=deployNew.getScripts();
			String scriptContent=dynamicObjects.get(0).getString("context");
			scriptInfo.set("txt_scriptcontext_tag", scriptContent);
			// Marks the current user and the current time as the last modifier and modification
			// date before saving.
			scriptInfo.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
			scriptInfo.set("modifydate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			SaveServiceHelper.save(new DynamicObject[] { scriptInfo });
			// Clears the distributed cache for the script number after the save.
			MetaCacheUtils.removeDistributeCache(new String[] {fileNumber});
		} 
		this.getView().showMessage(String.format(ResManager.loadKDString("已成功更新到版本：%s。", "SvnLog_2", BOS_DEVPORTAL_PLUGIN, new Object[0]),version));
		JSONObject consoleData = new JSONObject();
		consoleData.put("date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
		consoleData.put("output", String.format(ResManager.loadKDString("脚本 %1$s.ks 成功更新至版本 %2$s", "SvnLog_3", BOS_DEVPORTAL_PLUGIN, new Object[0]),fileNumber,version));
		// Sends the time and a console line naming the script and revision to the parent form,
		// then closes this form.
		this.getView().returnDataToParent(consoleData);
		this.getView().close();
	}
	/**
	 * Needs exactly two selected rows. The row at selectedRows[0] is passed as the new revision
	 * and the other as the old one, with the diff form's compare flag set to true.
	 */
	private void compareToVersions() {
		EntryGrid entryentity=this.getView().getControl(ENTRYENTITY);
		int[] selectedRows=entryentity.getEntryState().getSelectedRows();
		if (selectedRows.length==0) {
			this.getView().showMessage(ResManager.loadKDString("请先选中两条记录。", "SvnLog_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		if (selectedRows.length!=2) {
			this.getView().showMessage(ResManager.loadKDString("比较两个版本，只能选择两条记录。", "SvnLog_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		String newVersion=this.getModel().getValue(VERSION, selectedRows[0]).toString();
		String oldVersion=this.getModel().getValue(VERSION, selectedRows[1]).toString();
		CompareTwoVersions(newVersion, oldVersion,true);		
	}
	/**
	 * Needs exactly one selected row. It compares that revision against "head" with the compare
	 * flag set to false.
	 */
	private void compareToSvn() {
		EntryGrid entryentity=this.getView().getControl(ENTRYENTITY);
		int[] selectedRows=entryentity.getEntryState().getSelectedRows();
		if(selectedRows.length==0){
			this.getView().showMessage(ResManager.loadKDString("请先选中一条记录。", "SvnLog_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		if (selectedRows.length>1) {
			this.getView().showMessage(ResManager.loadKDString("只能选中一条记录，与SVN比较。", "SvnLog_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		String oldVersion=this.getModel().getValue(VERSION, selectedRows[0]).toString();
		String newVersion="head";
		CompareTwoVersions(newVersion, oldVersion,false);
	}
	/**
	 * Looks up the app id and file name of the script, then reads the SVN path from the app's
	 * settings. It opens the "bos_devp_svndiff" form as a 1200 by 760 modal dialog, passing type,
	 * id, path, both revisions and the compare flag as custom parameters.
	 */
	private void CompareTwoVersions(String newVersion, String oldVersion,boolean isShowButtons) {
		String bizAppId=null;
		String fileName=null;
		String type=(String)this.getView().getFormShowParameter().getCustomParam("type");
		String id = (String)this.getView().getFormShowParameter().getCustomParam("id");
		if ("script".equalsIgnoreCase(type)) {
			DynamicObject scriptInfo=BusinessDataServiceHelper.loadSingle(id, "ide_pluginscript","txt_scriptnumber,txt_scriptcontext_tag,bizappid");
			bizAppId=scriptInfo.getString("bizappid");
			fileName=scriptInfo.getString("txt_scriptnumber")+".ks";
		}
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_svndiff");
		parameter.setCaption(String.format(ResManager.loadKDString("svn差异比较(%s)", "SvnLog_7", BOS_DEVPORTAL_PLUGIN, new Object[0]),fileName));
		parameter.setCustomParam("type", type);
		parameter.setCustomParam("id", id);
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
		this.getView().showForm(parameter);
	}
	
}
