/*
 * Runs a dialog that lets the user pick an application and hands the chosen application and its
 * cloud back to the caller. On creation it shows the name of the app passed in as bizappid.
 * Clicking the app field opens an app tree list, whose close callback fills the app name, id and
 * cloud id into the model. The OK button returns those three values to the parent as a JSON object
 * and closes the dialog.
 */
package kd.bos.devportal.script.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class ChangeCloudAndAppPlugin extends AbstractFormPlugin {

	private static final String KEY_BIZAPP = "bizapp";
	
	private static final String KEY_BIZAPPID = "bizappid";
	
	private static final String KEY_BIZCLOUDID = "bizcloudid";
	
	@Override
	public void initialize() {
		super.initialize();
		// click lower-cases the control key before matching, so these lower-case keys are the ones
		// it compares against.
		this.addClickListeners(new String[]{KEY_BIZAPP, "btnok"});
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The id comes from the caller's custom params. Only the display name is set here; this
		// method does not set bizappid and bizcloudid.
		String bizAppId = (String) parameter.getCustomParam(KEY_BIZAPPID);
		
		String bizAppName = DevportalUtil.getBizAppNameById(bizAppId);
		this.getModel().setValue(KEY_BIZAPP, bizAppName);
	}
	
    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
    	if("selectapp".equals(e.getActionId())) {
    		// A null return leaves the model unchanged. When rows come back, only the first
    		// selected row is used.
    		if(e.getReturnData() != null) {
				ListSelectedRowCollection rt = (ListSelectedRowCollection) e.getReturnData();
				ListSelectedRow listSelectedRow = rt.get(0);
				String bizAppId = (String) listSelectedRow.getPrimaryKeyValue();
				// A blank key clears all three fields, so no cloud id from an earlier choice
				// remains.
				if(StringUtils.isBlank(bizAppId)) {
					this.getModel().setValue(KEY_BIZAPP, "");
					this.getModel().setValue(KEY_BIZAPPID, "");
					this.getModel().setValue(KEY_BIZCLOUDID, "");
				} else {
					String bizAppName = listSelectedRow.getName();
					this.getModel().setValue(KEY_BIZAPP, bizAppName);
					this.getModel().setValue(KEY_BIZAPPID, bizAppId);
		    		// The cloud id is read from cached app metadata. If no metadata is found, the
		    		// cloud id is cleared while the new app name and id are kept.
		    		AppMetadata meta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false);
		    		if(meta != null) {
						String bizCloudId = meta.getBizCloudID();
						this.getModel().setValue(KEY_BIZCLOUDID, bizCloudId);
					} else {
						this.getModel().setValue(KEY_BIZCLOUDID, "");	
					}
				}
    		}
    	}
    }
    
    @Override
    public void click(final EventObject evt) {
        final Control c = (Control)evt.getSource();
        final String key = c.getKey().toLowerCase();
        switch (key) {
            case KEY_BIZAPP: {
                this.chooseApp();
                break;
            }
            case "btnok": {
            	this.btnok();
                break;
            }
        }
    }

	/**
	 * 选择应用
	 */
	private void chooseApp() {
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_devportal_app_layout", false);
		if(listShowParameter != null) {
			listShowParameter.setCaption(ResManager.loadKDString("通用应用选择", "ChangeCloudAndAppPlugin_0",
					"bos-devportal-plugin", new Object[0]));
			listShowParameter.setFormId("bos_devp_apptreelistf7");
			listShowParameter.setCustomParam("runtime", Boolean.FALSE);
			// The "selectapp" action id is what closedCallBack checks to handle this list's
			// result.
			listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectapp"));
			this.getView().showForm(listShowParameter);
		}
	}

	private void btnok() {
		
		String bizCloudId = (String) this.getModel().getValue(KEY_BIZCLOUDID);
		String bizAppId = (String) this.getModel().getValue(KEY_BIZAPPID);
		String bizAppName = (String) this.getModel().getValue(KEY_BIZAPP);
		
		// When neither a cloud id nor an app id is set, the dialog closes without returning data.
		// If either is set, all three values are returned, including any that are blank.
		if(StringUtils.isBlank(bizCloudId) && StringUtils.isBlank(bizAppId)) {
			this.getView().close();
			return;
		}
		
		JSONObject ret = new JSONObject();
		ret.put(KEY_BIZCLOUDID, bizCloudId);
		ret.put(KEY_BIZAPPID, bizAppId);
		ret.put("bizappname", bizAppName);
		
		this.getView().returnDataToParent(ret);
		this.getView().close();
		
	}

}
