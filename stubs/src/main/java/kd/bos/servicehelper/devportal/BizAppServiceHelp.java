// Stand-in for the platform's BizAppServiceHelp: apps from the stand-in's metadata store.
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.MetadataStore;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String number) {
        for (Object app : MetadataStore.current().all("app").values()) {
            if (number.equals(((AppMetadata) app).getNumber())) {
                return ((AppMetadata) app).getId();
            }
        }
        return null;
    }
}
