// Stand-in for the platform's BizAppServiceHelp: the cloud/app tree of the stand-in's bos_devportal_bizcloud and
// bos_devportal_bizapp records (down to the app level).
package kd.bos.servicehelper.devportal;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.stub.EntityStore;

public class BizAppServiceHelp {
    public static TreeNode getSubsysTree(String[] cloudIds, String[] appIds, String[] unitIds, String level,
            boolean withUnits, boolean withPages, boolean withForbidden) {
        List<String> clouds = cloudIds == null ? null : Arrays.asList(cloudIds);
        List<String> apps = appIds == null ? null : Arrays.asList(appIds);
        TreeNode root = new TreeNode("", "0", "");
        for (DynamicObject cloud : EntityStore.current().find("bos_devportal_bizcloud", null, null)) {
            String cloudId = cloud.getString("id");
            if (clouds != null && !clouds.contains(cloudId)) {
                continue;
            }
            TreeNode cloudNode = new TreeNode(root.getId(), cloudId, cloud.getString("name"));
            for (DynamicObject app : EntityStore.current().find("bos_devportal_bizapp", null, null)) {
                if (cloudId.equals(app.getString("bizcloud_id")) && (apps == null || apps.contains(app.getString("id")))) {
                    cloudNode.addChild(new TreeNode(cloudId, app.getString("id"), app.getString("name")));
                }
            }
            root.addChild(cloudNode);
        }
        return root;
    }
}
