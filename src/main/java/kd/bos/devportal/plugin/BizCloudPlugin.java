/*
 * Drives the edit form for a business cloud record (entity bos_devportal_bizcloud). It attaches
 * click and F7 listeners, fills defaults on new records, and limits editing when the current
 * developer fails the ISV permission check. A save click goes through beforeClick, which checks
 * required fields, rewrites the number with DevportalUtil.autoIsvNumber and then calls
 * checkNumberDup to test its format and uniqueness; any failure cancels the click. Picking an
 * image opens a picture selector whose closed callback writes the chosen URL to both the image
 * control and the image field. After a successful save the form sends a success message to its
 * parent and closes.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudPlugin extends AbstractBasePlugIn implements ClickListener {

    /**
     * Resource project name passed to ResManager.loadKDString for every localized tip in this
     * class.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * Control key of the image picker, also used as the close-callback action id so closedCallBack
     * can tell that a return came from the picture selector.
     */
    private static final String IMAGEAP = "imageap";
    private static final String BTNSAVE = "btnsave";
    private static final String SEQUENCE = "sequence";
    private static final String IMAGE = "image";

    /**
     * 实体标识
     */
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    private static final String KEY_NUMBER = "number";

    @Override
    public void registerListener(EventObject e) {
        // Registering the save button here is what sends its clicks to beforeClick for validation,
        // while image clicks are handled in click.
        this.addClickListeners(new String[]{IMAGEAP, BTNSAVE});
        initAppF7();
    }
    
    /**
     * Only in edit status, limits the baseapp F7 list by passing this cloud's primary key as
     * bizcloudids with runtime set to false, and replaces the default detail view with a modal,
     * read-only bos_devportal_app_layout form; in other statuses the field keeps its default
     * behaviour.
     */
    private void initAppF7() {
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
            String cloudId = (String) baseShowParameter.getPkId();
            // The id is wrapped in a list because it is passed as the bizcloudids custom
            // parameter, and the lambda captures it so every F7 open sends the same id.
            ArrayList<String> list = new ArrayList<>();
            list.add(cloudId);
    
            BasedataEdit appF7 = (BasedataEdit) this.getControl("baseapp");
            appF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setCustomParam("bizcloudids", list);
                showParameter.setCustomParam("runtime", Boolean.FALSE);
            });
            appF7.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                String bizAppId = (String) beforeF7ViewDetailEvent.getPkId();
                // Cancelling the event suppresses the default detail page, so only the custom
                // layout form below opens.
                beforeF7ViewDetailEvent.setCancel(true);
    
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("bos_devportal_app_layout");
                parameter.setPkId(bizAppId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();

        IDataModel model = this.getModel();

        //新建数据时，隐藏绑定应用字段，并将序号默认为当前最大序号加一
        if (OperationStatus.ADDNEW.equals(baseShowParameter.getStatus())) {
            this.getView().setVisible(false, "baseapp");
            // getMaxSeq returns 0 when no record exists, so the first record gets 1; if the
            // highest stored sequence is 7, the new record gets 8.
            int seq = this.getMaxSeq() + 1;
            model.setValue(SEQUENCE, seq);
        }

    }

    @Override
    public void afterBindData(EventObject e) {

        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();

        IDataModel model = this.getModel();

        //数据绑定完成后,如果是编辑状态,则需要按照isv字段来设置浮层是否可操作
        if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
            //非本开发商不可修改
            String isv = (String) this.getModel().getValue("isv");

            // Hiding the save button and disabling panel flexpanelap4 leaves the record viewable
            // but gives no way to submit edits from this form.
            if (!DevportalUtil.checkIsvPermission(isv)) {
                this.getView().setVisible(false, BTNSAVE);
                this.getView().setEnable(false, "flexpanelap4");
            }

            String image = (String) model.getValue(IMAGE);
            // Only a non-blank stored URL is pushed into the image control; otherwise the control
            // is left as it is.
            if (StringUtils.isNotBlank(image)) {
                IImage imageap = (IImage) this.getControl(IMAGEAP);
                imageap.setUrl(image);
            }
        } else if (OperationStatus.VIEW.equals(baseShowParameter.getStatus())) {
            // In view status only the image picker is disabled here.
            this.getView().setEnable(false, IMAGEAP);
        }
        this.getView().setVisible(false, "version");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased before matching, so a key with upper-case letters still reaches
        // the imageap case, and that lower-cased key becomes the callback action id.
        String arg = c.getKey().toLowerCase();
        switch (arg) {
            case IMAGEAP:
                this.selectImage(arg);
                break;
            default:
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
        //非本开发商,不允许更新
        if (OperationStatus.EDIT.equals(parameter.getStatus())
                && !DevportalUtil.checkIsvPermission((String) this.getModel().getValue("isv"))) {
            // Returning early means a record owned by another ISV never has its number rewritten
            // on change.
            return;
        }

        String propertyName = e.getProperty().getName();
        if (KEY_NUMBER.equals(propertyName)) {
            // Only the first change-set entry is used, and the new number is normalised with the
            // current ISV id.
            String number = (String) e.getChangeSet()[0].getNewValue();
            String isv = ISVService.getISVInfo().getId();
            number = DevportalUtil.autoIsvNumber(number, isv);

            // The write-back happens between beginInit and endInit so it counts as initialisation
            // rather than a user edit and does not trigger this handler again.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_NUMBER, number);
            this.getModel().endInit();
        }
    }


    /**
     * Only the save button is handled, with checks in this order: ISV permission, required fields,
     * number rewriting, then number format and duplicates; setting cancel on evt stops the save.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {

        Control c = (Control) evt.getSource();

        if (BTNSAVE.equalsIgnoreCase(c.getKey())) {

            BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
            //非本开发商不可修改
            String isv = (String) this.getModel().getValue("isv");

            if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
                if (!DevportalUtil.checkIsvPermission(isv)) {
                    this.getView().showTipNotification(ResManager.loadKDString("非本开发商创建不可修改",
                            "BizCloudPlugin_0", BOS_DEVPORTAL_PLUGIN));
                    evt.setCancel(true);
                    return;
                }
            }

            // Holds the message to show; a non-null value skips the name check, but the version
            // and type checks below always run and overwrite it when they fail.
            String tipNotification = null;
            //序号不能为空
            if (StringUtils.isBlank((Object) this.getModel().getValue(SEQUENCE))) {
                tipNotification = ResManager.loadKDString("序号不能为空。",
                        "BizCloudPlugin_12", BOS_DEVPORTAL_PLUGIN);
            } else if (StringUtils.isBlank((Object) this.getModel().getValue(KEY_NUMBER))) {
                tipNotification = ResManager.loadKDString("编码不能为空。",
                        "BizCloudPlugin_13", BOS_DEVPORTAL_PLUGIN);
            }
            //校验多语言字段
            if (tipNotification == null) {
                // Only the name in the current request language is required; with locale zh_CN, a
                // name filled only under en_US still fails.
                String localeId = RequestContext.get().getLang().toString();
                boolean isEmpty = true;
                // The multilingual name field is read as a map from locale id to text; a
                // whitespace-only entry counts as empty.
                Map<String, String> map = (Map<String, String>) this.getModel().getValue("name");
                if (map.get(localeId) != null && !map.get(localeId).trim().isEmpty()) {
                    isEmpty = false;
                }
                if (isEmpty) {
                    tipNotification = ResManager.loadKDString("名称不能为空。",
                            "BizCloudPlugin_14", BOS_DEVPORTAL_PLUGIN);
                }
            }

            //版本、类型判断是否为空
            if (StringUtils.isBlank((Object) this.getModel().getValue("version"))) {
                tipNotification = ResManager.loadKDString("版本不能为空。",
                        "BizCloudPlugin_15", BOS_DEVPORTAL_PLUGIN);
            } else if (StringUtils.isBlank((Object) this.getModel().getValue("type"))) {
                tipNotification = ResManager.loadKDString("类型不能为空。",
                        "BizCloudPlugin_16", BOS_DEVPORTAL_PLUGIN);
            }

            // Any collected message cancels the click before the number is changed.
            if (StringUtils.isNotEmpty(tipNotification)) {
                getView().showTipNotification(tipNotification);
                evt.setCancel(true);
                return;
            }

            // 自动加上isv
            String number = (String) this.getModel().getValue(KEY_NUMBER);
            // The ISV id used here is the one stored on the record, whereas propertyChanged uses
            // the current ISV id.
            number = DevportalUtil.autoIsvNumber(number, isv);
            this.getModel().setValue(KEY_NUMBER, number);
            // checkNumberDup reports a failure only by showing a tip and cancelling evt; it
            // returns nothing to this method.
            this.checkNumberDup(evt);

            // 添加isv信息
            this.getModel().setValue("isv", ISVService.getISVInfo().getId());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a successful save operation clears the portal app cache and ends the form here.
        if ("save".equals(afterDoOperationEventArgs.getObjectId()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            MetadataDao.cleanAllPortalAppCache();
            JSONObject object = new JSONObject();
            object.put("msg", "success");
            // The parent receives {"msg":"success"} as return data, and then this form closes.
            this.getView().returnDataToParent(object);
            this.getView().close();
        }
    }

    /**
     * 选择图片
     */
    private void selectImage(String actionId) {
        // Opens the picture selector modally; actionId comes back in closedCallBack and is how
        // that handler knows the result belongs to the image control.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_pictureselector");

        CloseCallBack ccb = new CloseCallBack(this, actionId);
        parameter.setCloseCallBack(ccb);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (IMAGEAP.equals(actionId)) {
            // The return data is a map whose value entry holds the chosen URL; a null map means
            // nothing was returned and nothing changes.
            Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
            if (ret != null) {
                IImage imageAp = (IImage) this.getControl(IMAGEAP);
                String imageUrl = (String) ret.get("value");
                if (StringUtils.isNotBlank(imageUrl)) {
                    imageAp.setUrl(imageUrl);
                    this.getModel().setValue(IMAGE, imageUrl);
                } else {
                    // A blank URL clears the stored image and shows a fixed fallback picture in
                    // the control.
                    imageAp.setUrl("images/pc/cardbackground/cloud_ pingtai.png");
                    this.getModel().setValue(IMAGE, "");
                }
            }
        }
    }

    /**
     * 获取最大序号
     */
    private int getMaxSeq() {
        String selectFields = "id,sequence";
        // Loads at most one record, with no filter, sorted by sequence descending, so it holds the
        // highest sequence across all records.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZCLOUD, selectFields, null, "sequence desc", 1);

        // Stays 0 when no record exists, which makes the next sequence 1.
        int maxIndex = 0;
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            maxIndex = dynamicObjects[0].getInt(SEQUENCE);
            return maxIndex;
        }
        return maxIndex;
    }


    /**
     * 编码字段校验.
     * 编码不能以下划线开头或结尾.
     * 编码校验规范:必须由字母、数字或下划线组成,编码长度不能超过20个字符.
     * 编码是自动加上isv标识的.
     */
    private void checkNumberDup(BeforeClickEvent evt) {
        // Checks run in order: format, leading or trailing underscore, length, then uniqueness;
        // the first failure shows a tip, cancels evt and returns.
        BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String number = (String) this.getModel().getValue(KEY_NUMBER);


        //编码必须由字母、数字或下划线组成
        String regex = "[a-z0-9A-Z_]+";
        // Pattern.matches must match the whole string, so "ab-1" fails while "ab_1" passes.
        boolean flag = Pattern.matches(regex, number);
        if (!flag) {
            this.getView().showTipNotification(ResManager.loadKDString("编码必须由字母、数字或下划线组成。",
                    "BizCloudPlugin_8", BOS_DEVPORTAL_PLUGIN), 5000);
            evt.setCancel(true);
            return;
        }

        //编码不能以下划线开头或结尾
        if (number.startsWith("_") || number.endsWith("_")) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能以下划线开头或结尾。"
                    , "BizCloudPlugin_9", BOS_DEVPORTAL_PLUGIN), 5000);
            evt.setCancel(true);
            return;
        }


        // The length is checked after beforeClick has rewritten the number with autoIsvNumber, so
        // the 20-character limit applies to the stored value.
        if (number.length() > 20) {
            this.getView().showTipNotification(ResManager.loadKDString("编码长度不能超过20个字符。"
                    , "BizCloudPlugin_10", BOS_DEVPORTAL_PLUGIN), 5000);
            evt.setCancel(true);
            return;
        }


        //编码是自动加上isv标识的.在上方已经加上isv,这里不需要判断了.
        if (OperationStatus.ADDNEW.equals(parameter.getStatus())) {
            // For a new record, any existing record with the same number counts as a duplicate.
            QFilter q = new QFilter(KEY_NUMBER, "=", number);
            QFilter[] filters = new QFilter[]{q};
            boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZCLOUD, filters);
            if (exists) {
                getView().showTipNotification(ResManager.loadKDString("业务云编码已存在。",
                        "BizCloudPlugin_11", BOS_DEVPORTAL_PLUGIN));
                evt.setCancel(true);
                return;
            }

        } else if (OperationStatus.EDIT.equals(parameter.getStatus())) {
            // When editing, the search leaves out this record's own id, so saving with an
            // unchanged number does not clash with itself.
            String id = parameter.getPkId().toString();
            QFilter q1 = new QFilter(KEY_NUMBER, "=", number);
            QFilter q2 = new QFilter("id", "!=", id);
            QFilter[] filters = new QFilter[]{q1, q2};
            boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZCLOUD, filters);
            if (exists) {
                getView().showTipNotification(ResManager.loadKDString("业务云编码已存在。",
                        "BizCloudPlugin_11", BOS_DEVPORTAL_PLUGIN));
                evt.setCancel(true);
                return;
            }
        }
    }
}
