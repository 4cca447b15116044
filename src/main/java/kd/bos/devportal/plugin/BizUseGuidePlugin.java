/*
 * Form plugin for a usage-guide dialog that fills its "info" label with a localized introduction
 * when data is created. Clicking "confirm" builds a list of guide-step maps chosen by the "scene"
 * custom parameter and sends them to the client as a "showGuide" action. It then records the
 * first-login flag for that scene and the current user, and closes the view. The steps depend on
 * the scene and, for the business app list scene, also on the current ISV id.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;

public class BizUseGuidePlugin extends AbstractFormPlugin {
    /**
     * Resource project name passed to every ResManager.loadKDString call, so keys such as
     * BizUseGuidePlugin_0 resolve in this module's resource bundle.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String CARDENTRYROWAP1 = "cardentryrowap1";
    /**
     * Drop-down image shared by the last three steps of the ISV app list scene.
     */
    private static final String GUIDE_CARD_DROP_DOWN = "/images/pc/other/guide_card_drop_down.png";

    @Override
    public void initialize() {
        // Without this registration click() receives no events from the "confirm" control.
        this.addClickListeners("confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The cast assumes the form has a control keyed "info" that is a Label.
        Label info = (Label) this.getView().getControl("info");
        info.setText(ResManager.loadKDString("云端在线开发平台，软件全生命周期管理工具，零安装、零编译、零部署，通过可视化拖拽实现企业业务应用的快速标准开发。", "BizUseGuidePlugin_0", BOS_DEVPORTAL_PLUGIN));
    }

    @Override
    public void click(EventObject evt) {
        // The key is lowercased so the comparison with "confirm" ignores case.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if ("confirm".equals(key)) {
            confirm();
        }
    }


    private void confirm() {
        // The guide action is queued on the client proxy before the view is closed at the end of
        // this method.
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> guideItems = getHomepageGuideData();
        proxy.addAction("showGuide", guideItems);
        String scene = (String) this.getView().getFormShowParameter().getCustomParam("scene");
        // Long.parseLong throws NumberFormatException if the user id is not numeric, so no flag
        // update and no close happen in that case.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Only these two scenes update a flag. For any other or null scene the guide action is
        // still sent, with an empty step list, and the view still closes.
        if ("bos_devportal_bizapplist".equals(scene)) {
            DevportalUtil.updateFirstLoginFlag(userId, "bos_devportal_bizapplist");
        } else if ("bos_devp_isvapplist".equals(scene)) {
            DevportalUtil.updateFirstLoginFlag(userId, "bos_devp_isvapplist");
        }
        this.getView().close();
    }

    /**
     * Returns a map holding one entry, "guideItems", whose list order is the order in which the
     * steps are added below. An unrecognized or null scene yields an empty list.
     */
    private Map<String, Object> getHomepageGuideData() {
        // Page id passed to every step's target except the app-card step of the business scene,
        // which passes an empty string.
        String domPageId = (String) this.getView().getFormShowParameter().getCustomParam("dompageid");
        String isv = ISVService.getISVInfo().getId();
        Map<String, Object> guideItemsData = new HashMap<>();
        List<Map<String, Object>> guideItems = new ArrayList<>();
        String scene = (String) this.getView().getFormShowParameter().getCustomParam("scene");
        // The business app list scene yields three steps, or five when the ISV check below
        // matches.
        if ("bos_devportal_bizapplist".equals(scene)) {
            // 业务云-标题
            Map<String, Object> guideItemFirst = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_cloud.png"
                    , ResManager.loadKDString("业务云管理", "BizUseGuidePlugin_1", BOS_DEVPORTAL_PLUGIN)
                    , ResManager.loadKDString("此处可进行业务云切换，添加等操作", "BizUseGuidePlugin_2", BOS_DEVPORTAL_PLUGIN)
                    , "2", -41, -8, domPageId, "changeBizCloud", 3, "", 15, 0, 0, 1);
            // First step of the business scene, targeting "changeBizCloud" on the dom page.
            guideItems.add(guideItemFirst);
            // 应用卡片
            Map<String, Object> guideItemSecond = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_application.png"
                    , ResManager.loadKDString("应用卡片", "BizUseGuidePlugin_3", BOS_DEVPORTAL_PLUGIN)
                    , ResManager.loadKDString("每张卡片代表一个应用，可以查看概况及各种操作", "BizUseGuidePlugin_4", BOS_DEVPORTAL_PLUGIN)
                    , "2", -32, -6, "", "appCard", 3, "", 15, 0, 60, 1);
            // Unlike its neighbours, this step passes an empty page id for the "appCard" target.
            guideItems.add(guideItemSecond);
            // KDE脚本
            Map<String, Object> guideItemThird = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_KDE.png"
                    , ResManager.loadKDString("KDE脚本管理", "BizUseGuidePlugin_5", BOS_DEVPORTAL_PLUGIN)
                    , ResManager.loadKDString("智能型在线脚本集成开发工具", "BizUseGuidePlugin_6", BOS_DEVPORTAL_PLUGIN)
                    , "2", -120, -10, domPageId, "scriptManager", 3, "", 15, 0, 86, 1);
            guideItems.add(guideItemThird);
            // 仅对特定ISV展示菜单管理与SVN管理
            if ("kingdee".equals(isv)) {
                //菜单管理
                Map<String, Object> guideItemFourth = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_menu.png"
                        , ResManager.loadKDString("菜单管理", "BizUseGuidePlugin_7", BOS_DEVPORTAL_PLUGIN)
                        , ResManager.loadKDString("在菜单管理当中，为您的应用设置导航栏菜单", "BizUseGuidePlugin_8", BOS_DEVPORTAL_PLUGIN)
                        , "2", -120, -10, domPageId, "menuManager", 3, "", 15, 0, 86, 1);
                guideItems.add(guideItemFourth);
                //SVN管理
                Map<String, Object> guideItemFifth = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_svn.png"
                        , ResManager.loadKDString("SVN管理", "BizUseGuidePlugin_9", BOS_DEVPORTAL_PLUGIN)
                        , ResManager.loadKDString("在此通过SVN管理您的页面和代码", "BizUseGuidePlugin_10", BOS_DEVPORTAL_PLUGIN)
                        , "2", -120, -10, domPageId, "svnManager", 3, "", 15, 0, 86, 1);
                guideItems.add(guideItemFifth);
            }
        } else if ("bos_devp_isvapplist".equals(scene)) {
            // 切换视图-标题
            Map<String, Object> guideItemFirst = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_view.png"
                    , ResManager.loadKDString("切换视图", "BizUseGuidePlugin_11", BOS_DEVPORTAL_PLUGIN)
                    , ResManager.loadKDString("此处提供了不同的视图来管理您的应用", "BizUseGuidePlugin_12", BOS_DEVPORTAL_PLUGIN)
                    , "2", -41, -8, domPageId, "developviewap", 3, "", 15, 0, 0, 1);
            guideItems.add(guideItemFirst);
            // 业务云-标题
            Map<String, Object> guideItem = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_cloud.png"
                    , ResManager.loadKDString("业务云管理", "BizUseGuidePlugin_1", BOS_DEVPORTAL_PLUGIN)
                    , ResManager.loadKDString("您可以查看业务云的概要信息，也可对其进行编辑", "BizUseGuidePlugin_13", BOS_DEVPORTAL_PLUGIN)
                    , "2", -32, -6, domPageId, "cardentryrowap", 3, "", 15, 0, 20, 1);
            // Reuses resource key BizUseGuidePlugin_1 for the title but a different description
            // key than the business scene.
            guideItems.add(guideItem);
            // 应用卡片
            Map<String, Object> guideItemSecond = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_application.png"
                    , ResManager.loadKDString("应用卡片", "BizUseGuidePlugin_3", BOS_DEVPORTAL_PLUGIN)
                    , ResManager.loadKDString("每张卡片代表一个应用，可查看概况并进行各类操作。", "BizUseGuidePlugin_14", BOS_DEVPORTAL_PLUGIN)
                    , "2", -50, -10, domPageId, "cardentryrowap1", 3, "", 15, 0, 86, 1);
            guideItems.add(guideItemSecond);
            // KDE脚本
            Map<String, Object> guideItemThird = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_KDE.png"
                    , ResManager.loadKDString("KDE脚本管理", "BizUseGuidePlugin_5", BOS_DEVPORTAL_PLUGIN)
                    , ResManager.loadKDString("智能型在线脚本集成开发工具", "BizUseGuidePlugin_6", BOS_DEVPORTAL_PLUGIN)
                    , "2", -166, 10, domPageId, "cardentryrowap1", 3, GUIDE_CARD_DROP_DOWN, 165, -110, 150, 1);
            guideItems.add(guideItemThird);
            // 菜单管理
            Map<String, Object> guideItemFourth = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_menu.png"
                    , ResManager.loadKDString("菜单管理", "BizUseGuidePlugin_7", BOS_DEVPORTAL_PLUGIN)
                    , ResManager.loadKDString("在菜单管理当中，为您的应用设置导航栏菜单", "BizUseGuidePlugin_8", BOS_DEVPORTAL_PLUGIN)
                    , "2", -136, 10, domPageId, "cardentryrowap1", 3, GUIDE_CARD_DROP_DOWN, 165, -110, 145, 1);
            guideItems.add(guideItemFourth);
            // SVN管理
            Map<String, Object> guideItemFifth = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_svn.png"
                    , ResManager.loadKDString("SVN管理", "BizUseGuidePlugin_9", BOS_DEVPORTAL_PLUGIN)
                    , ResManager.loadKDString("在此通过SVN管理您的页面和代码", "BizUseGuidePlugin_10", BOS_DEVPORTAL_PLUGIN)
                    , "2", -106, 10, domPageId, "cardentryrowap1", 3, GUIDE_CARD_DROP_DOWN, 165, -110, 136, 1);
            guideItems.add(guideItemFifth);
        }
        // The client-side "showGuide" action receives the list under this key.
        guideItemsData.put("guideItems", guideItems);
        return guideItemsData;
    }

}
