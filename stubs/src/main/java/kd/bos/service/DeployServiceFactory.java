// Stand-in for the platform's DeployServiceFactory: the deploy services of custom metadata kinds, by file name. The
// stand-in registers none.
package kd.bos.service;

import kd.bos.service.metadata.IMetadataDeployService;

public class DeployServiceFactory {
    public static boolean isExistService(String fileName) {
        return getService(fileName) != null;
    }

    public static IMetadataDeployService getService(String fileName) {
        return null;
    }
}
