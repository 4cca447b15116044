/*
 * Drives the application-permission edit form. initialize registers this plugin as the F7 listener
 * on the isolationapp field. That selector always gets the hideNoCode parameter and, for users
 * without PermissionVerify permission, is limited to the apps that DevportalVerify.getAppByUser
 * returns. New data sets the admin flag from the same permission check, and afterBindData locks
 * that flag. A save is cancelled when the account equals the creator or the current user, or when
 * isApart() is false and permission is denied. A successful save logs an add or an edit, notifies
 * the parent view, sends it the form actions and closes this form.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 应用权限设置单据插件
 */
public class DevPermissionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	/**
	 * Key of the basedata field whose F7 list beforeF7Select filters.
	 */
	private static final String ISOLATION = "isolationapp";
	private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	private static final String ADMIN = "admin";
	private final static String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	public PermissionVerify verify = new PermissionVerify();
	private final static String ADDNEW = "ADDNEW";
	private final static String EDIT = "EDIT";
	private final static String SAVE = "save";
	
	@Override
	public void initialize() {
		super.initialize();
		BasedataEdit basedataEdit = getView().getControl(ISOLATION);
		// Without this registration beforeF7Select is never called for the isolationapp field.
		basedataEdit.addBeforeF7SelectListener(this);
	} 
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// admin is disabled after every bind, so users cannot change the value that
		// afterCreateNewData derived from their permission.
		this.getView().setEnable(Boolean.FALSE, ADMIN);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// admin records whether the creating user held permission at creation time.
		if(verify.hasPermission()) {
			getModel().setValue(ADMIN, true);
		}else {
			getModel().setValue(ADMIN, false);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
		parameter.setCustomParam("hideNoCode", "true");
		// hideNoCode is set before this return, so users with permission get it too, but they see
		// the list without the app filter.
		if(verify.hasPermission() ) return;	
		long userId = RequestContext.get().getCurrUserId();
		// Users without permission can pick only the app ids returned for them.
		Set<String> apps = DevportalVerify.getAppByUser(userId);	
		QFilter qFilter = new QFilter( "id" , "in", apps );
		parameter.getListFilterParameter().setFilter(qFilter);	       
	}
	 
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if(SAVE.equals(operateKey)) {
			// The self-assignment check runs before the isApart() shortcut, so it applies in every
			// mode.
			DynamicObject account = (DynamicObject) this.getModel().getValue("account");			
			DynamicObject creater = (DynamicObject) this.getModel().getValue("creater");	
			if (account != null && creater != null) {
				Long accountId = (Long) account.get("id");
				Long createrId = (Long) creater.get("id");
				long userId = RequestContext.get().getCurrUserId();		
				// accountId is unboxed for the comparison with the primitive userId. Example:
				// account id 100 with creater id 100, or with current user 100, cancels the save.
				if ((accountId!=null && accountId.equals(createrId)) || (accountId!=null && accountId==userId)) {
					this.getView().showTipNotification(ResManager.loadKDString("不能给自己分配权限","DevPermissionPlugin_1",BOS_DEVPORTAL_PLUGIN,new Object[0]));
					args.setCancel(true);			
					return;
				}
			}
			// When isApart() is true, the permission check is skipped and the save proceeds.
			if(DevportalVerify.isApart()) {
				return;
			}
			boolean permission = verify.hasPermission();
			if(!permission) {
				this.getView().showTipNotification(ResManager.loadKDString("没有操作权限，请联系管理员","DevPermissionPlugin_0",BOS_DEVPORTAL_PLUGIN,new Object[0]));
				args.setCancel(true);
			}	
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if(SAVE.equals(args.getOperateKey())) {
			OperationResult operationResult = args.getOperationResult();
			// Only a successful save logs, notifies and closes; a failed save leaves the form
			// open.
			if(operationResult.isSuccess()) {
		    	writeLog();
		    	// The notification goes to the parent view, because this form closes right after.
		    	this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功","DevPermissionPlugin_3",BOS_DEVPORTAL_PLUGIN,new Object[0]));
		    	// Sends the parent view's pending actions to the client, including the
		    	// notification queued on the line above.
		    	this.getView().sendFormAction(this.getView().getParentView());
		    	this.getView().close();		    	
			}
		}
	}
	
	private void writeLog() {
    	// The cast requires the form to have been opened with a BillShowParameter.
    	BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
    	String formId = parameter.getFormId();
    	BillOperationStatus billStatus = parameter.getBillStatus();
    	MultiLangEnumBridge opName = null;
    	MultiLangEnumBridge opDescription = null;
    	if(billStatus==BillOperationStatus.ADDNEW) {
    		opName = new MultiLangEnumBridge("新增","BizAppListPlugin_82",BOS_DEVPORTAL_PLUGIN);
    		opDescription = new MultiLangEnumBridge("新增应用权限","DevPermissionPlugin_4",BOS_DEVPORTAL_PLUGIN);
    	}else if(billStatus==BillOperationStatus.EDIT) {
    		opName = new MultiLangEnumBridge("修改","BizAppListPlugin_83",BOS_DEVPORTAL_PLUGIN);
    		opDescription = new MultiLangEnumBridge("修改应用权限","DevPermissionPlugin_5",BOS_DEVPORTAL_PLUGIN);
    	}
    	// A bill status other than ADDNEW or EDIT writes no log.
    	if(opName==null) return;
    	// formId is used both as the entity and as the form of the log entry, with "save" as the
    	// operation key.
    	AppUtils.addOpLog(formId, SAVE, formId, "1",opName,opDescription,new String[0]);
    }
}
