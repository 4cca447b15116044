/*
 * Serves the list page of light-extension business objects and adds two actions to it: refreshing
 * the list, and importing forms as new extensions. Refresh first checks a light-extension
 * permission for the page's app. It then resets the sort order and reloads the form using the id
 * from the current grid row. Import can come from the "gotoimportobj" button or the "importobj"
 * operation. Either one opens a filtered form-metadata list with the "importConfirm" callback, and
 * when that list closes the callback hands the selection to saveSelectData.
 */
package kd.bos.devportal.bizobjext.imports;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.devportal.bizobjext.MyBizObjExtList;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BizObjImportPlugin extends MyBizObjExtList implements BizObjImportPluginConstant {
	
	@Override
	public void registerListener(EventObject event){
		// Toolbar item clicks are registered, but itemClick is empty, so toolbar operations take
		// effect through beforeDoOperation.
		this.addItemClickListeners("toolbarap");
		this.addClickListeners("refreshbutton","gotoimportobj");
	}

	@Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only a close coming from the import list is handled; any other callback id is ignored.
        if("importConfirm".equals(actionId)){
        	saveSelectData(event);
        }
    }
	
    public void itemClick(ItemClickEvent evt) {

    }
    
    @Override
    public void click(EventObject evt) {
        String clickKey = ((Control) evt.getSource()).getKey();
        if ("refreshbutton".equals(clickKey)) {
			// The check uses the app id from the page's show parameter. If it fails, an error
			// notification is shown and nothing is reloaded or reset.
			boolean permission = DesignerDataUtil.isLightExtOperationPermission(
					this.getView().getFormShowParameter().getCheckRightAppId(), "4730fc9f000003ae");
			if (!permission) {
				this.getView().showErrorNotification(ResManager.loadKDString("无“轻扩展”的“导入”权限，请联系管理员。", "MyBizObjExtListOperatePlugin_14",
						"bos-devportal-plugin", new Object[0]));
				return;
			}
        	 
			// The id in the current grid row is passed to reloadForm below.
			int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        	String fid = (String)this.getModel().getValue("fid", index);
        	String orderby = (String)this.getModel().getValue("orderbyfield");
    		// The sort field is set back to "default" before reloading, and only when it holds
    		// some other value.
    		if(!"default".equals(orderby)) {
    			this.getModel().setValue("orderbyfield", "default");
    		}
			super.reloadForm(fid);
        }else if("gotoimportobj".equalsIgnoreCase(clickKey)){
        	 gotoImportView();
        }
        
    }
    
	private void gotoImportView() {
		
		// If isNotExist reports true, a tip is shown and no dialog opens.
		if(isNotExist()) {
			this.getView().showTipNotification(ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。","BizObjImportPlugin_0","bos-devportal-plugin",new Object[0]));
			return;
		}
		
		super.sortOrderChangeToDefault();
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_bizobj_formmeta", false);
		ListFilterParameter qFilter = new ListFilterParameter();
		// The conditions are joined with AND: model type is bill or base form, type is "0", the
		// number is not one of the three listed system forms, and isextended is "1".
		QFilter modelTypeFilter = new QFilter("modeltype","in",new Object[]{"BillFormModel","BaseFormModel"});
		qFilter.setFilter(modelTypeFilter);
		QFilter typeFilter = new QFilter("type","=","0");
		qFilter.setFilter(qFilter.getFilter().and(typeFilter));
		QFilter formFilter = new QFilter("number","not in",new Object[] {"bos_user","bos_adminorg","bos_org"});
		qFilter.setFilter(qFilter.getFilter().and(formFilter));
		QFilter extFilter = new QFilter("isextended","=","1");
		qFilter.setFilter(qFilter.getFilter().and(extFilter));
		List<String> numbers = this.selectImportedFormNumber();
		// Already imported form numbers are excluded, but this filter is added only when at least
		// one exists.
		if(numbers.size() > 0) {
			QFilter numberFilter = new QFilter("number","not in",numbers.toArray());
			qFilter.setFilter(qFilter.getFilter().and(numberFilter));
		}
		showParameter.setListFilterParameter(qFilter);
        // This callback id is the one closedCallBack checks before saving the selection.
        showParameter.setCloseCallBack(new CloseCallBack(this, "importConfirm")); 
        this.getView().showForm(showParameter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
        // The "importobj" operation opens the same dialog as the toolbar button.
        if (args.getSource() instanceof Donothing) {
            Donothing op = (Donothing) args.getSource();
            String key = op.getOperateKey();
            switch (key) {
            	case "importobj":
            		gotoImportView();
                    break;
            }
        }
	}
}
