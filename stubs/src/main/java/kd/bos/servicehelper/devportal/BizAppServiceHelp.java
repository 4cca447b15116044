// Stand-in for the platform's BizAppServiceHelp: an app's custom-control schemas, its ide_controlschema records (field
// "bizapp"), with their files (entry "fileinfo"); an app's id by its number; the cloud/app tree of the
// bos_devportal_bizcloud and bos_devportal_bizapp records (down to the app level).
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.MetadataStore;

public class BizAppServiceHelp {
    public static List<Map<String, Object>> getCustomerCtlResourcesByAppId(String appId) {
        List<Map<String, Object>> resources = new ArrayList<>();
        for (DynamicObject schema : EntityStore.current().find("ide_controlschema", new QFilter("bizapp", "=", appId).toArray(), null)) {
            List<Map<String, Object>> files = new ArrayList<>();
            for (DynamicObject file : schema.getDynamicObjectCollection("fileinfo")) {
                files.add(new HashMap<>(file.values()));
            }
            Map<String, Object> resource = new HashMap<>();
            resource.put("fileInfo", files);
            resource.put("isvId", schema.getString("isv"));
            resource.put("schemaName", schema.getString("name"));
            resource.put("schemaId", schema.getString("id"));
            resource.put("moduleId", schema.getString("moduleid"));
            resources.add(resource);
        }
        return resources;
    }
    public static String getAppIdByAppNumber(String number) {
        for (Object app : MetadataStore.current().all("app").values()) {
            if (number.equals(((AppMetadata) app).getNumber())) {
                return ((AppMetadata) app).getId();
            }
        }
        return null;
    }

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
