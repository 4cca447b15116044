/*
 * Restricts the application-permission list and guards its add, modify and delete operations.
 * setFilter shows only rows created by the current user, and also rows flagged admin when the
 * dev_governance_mode parameter is "centred" or blank. beforeShowBill sets the caption of the bill
 * being opened from its status. beforeDoOperation cancels the three keys in permItem when
 * DevportalVerify.isApart() is false and PermissionVerify denies permission. afterDoOperation
 * writes an operation log after each successful delete.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class DevPermissionListPlugin extends AbstractListPlugin{
	
	/**
	 * Operation keys that beforeDoOperation checks; it is static, filled once by the static block
	 * and shared by every instance.
	 */
	private static List<String> permItem = new ArrayList<>(3);
	public PermissionVerify verify = new PermissionVerify();
	private final static String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private final static String ADDNEW = "ADDNEW";
	private final static String EDIT = "EDIT";
	private final static String DELETE = "delete";
    static {
    	permItem.add("new");
    	permItem.add("modify");
    	permItem.add("delete");
    }
	
    @Override
    public void setFilter(SetFilterEvent e) {
    	Object mode = DevportalVerify.getParameter("dev_governance_mode");
    	// With no governance-mode parameter, no custom filter is set at all.
    	if(mode==null)return;
    	String devMode = (String)mode;
    	List<QFilter> filters = new ArrayList<QFilter>(1);
    	long userId = RequestContext.get().getCurrUserId();
    	// Matches the creator's masterid against the current user's id.
    	QFilter qFilter = new QFilter("creater.masterid", "=", userId);
    	// Example: mode "centred" or blank gives admin = true OR creator = user; any other mode
    	// gives the creator match alone.
    	if (StringUtils.equals("centred", devMode) || StringUtils.isBlank(devMode)) {
    		QFilter qFilter2 = new QFilter("admin", "=", true);
    		QFilter filter =qFilter2.or(qFilter);
			filters.add(filter);
		} else {
			filters.add(qFilter);
		}
    	e.setCustomQFilters(filters);
	}
  
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The status enum's name is compared with "ADDNEW" and "EDIT"; any other status keeps the
        // default caption.
        String status = e.getParameter().getStatus().name();
        if(ADDNEW.equals(status)) {
        	e.getParameter().setCaption(ResManager.loadKDString("新增应用权限","DevPermissionListPlugin_1",BOS_DEVPORTAL_PLUGIN,new Object[0]));
        } else if(EDIT.equals(status)) {
        	e.getParameter().setCaption(ResManager.loadKDString("修改应用权限","DevPermissionListPlugin_2",BOS_DEVPORTAL_PLUGIN,new Object[0]));
        }
    }
	
    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if(permItem.contains(operateKey)) {
			// When isApart() returns true, the permission check is skipped and the operation goes
			// ahead.
			if(DevportalVerify.isApart()) {
				return;
			}
			boolean permission = verify.hasPermission();
			if(!permission) {
				this.getView().showTipNotification(ResManager.loadKDString("没有操作权限，请联系管理员","DevPermissionListPlugin_0",BOS_DEVPORTAL_PLUGIN,new Object[0]));
				args.setCancel(true);
			}
		}
 	}
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    	String operateKey = args.getOperateKey();
	    // DELETE is the lowercase key "delete"; only a successful result writes the log entry.
	    if(DELETE.equals(operateKey)) {        	
			if(args.getOperationResult().isSuccess()) {
				MultiLangEnumBridge opName = new MultiLangEnumBridge("删除","BizAppListPlugin_35",BOS_DEVPORTAL_PLUGIN);
		    	MultiLangEnumBridge opDescription = new MultiLangEnumBridge("删除应用权限","DevPermissionPlugin_6",BOS_DEVPORTAL_PLUGIN);
		    	AppUtils.addOpLog("bos_app_isolation", operateKey,"bos_app_isolation", "1",opName,opDescription,new String[0]);
			}
		}
    }
}
