/*
 * Resolves a configuration-deploy service from a short service name. A static table maps each of
 * the five known names to an implementation class name, and the instance is obtained by that class
 * name from the type container.
 */
package kd.bos.devportal.upgrade.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.upgrade.service.ConfDeployService;
import kd.bos.instance.Instance;

public class ConfDeployServiceFactory {
    /**
     * Filled only by the static initializer and read afterwards; a name not listed here cannot be
     * resolved.
     */
    private static Map<String, String> serviceMap = new HashMap<String, String>();
    static {
        serviceMap.put("PortalSchemaDataDeployService", "kd.bos.devportal.upgrade.service.impl.PortalSchemaDataDeployServiceImpl");
        serviceMap.put("CodeRuleDataDeployService", "kd.bos.devportal.upgrade.service.impl.CodeRuleDataDeployServiceImpl");
        serviceMap.put("PermItemDataDeployService", "kd.bos.devportal.upgrade.service.impl.PermItemDataDeployServiceImpl");
        serviceMap.put("ScheduleDataDeployService", "kd.bos.devportal.upgrade.service.impl.ScheduleDataDeployServiceImpl");
        serviceMap.put("BillTypeDataDeployService", "kd.bos.devportal.upgrade.service.impl.BillTypeDataDeployServiceImpl");
    }

    public static ConfDeployService getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unknown name fails at once with a localized message naming the service and the
        // current application.
        if (className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到。", "ConfDeployServiceFactory_0", "bos-devportal-plugin", new Object[0]), serviceName, appName));
        } else {
            // The cast throws ClassCastException if the registered class is not a
            // ConfDeployService.
            return (ConfDeployService)TypesContainer.getOrRegisterSingletonInstance(className);
        }
    }
}
