// Stand-in for the platform's MetadataLogService: a metadata log entry is reported.
package kd.bos.service.metadata;

import kd.bos.stub.Host;

public class MetadataLogService {
    public void addMetaLog(String formId, String number, String logType, long logId, String metaType) {
        Host.current().print("metadata log: " + metaType + " " + number + " (" + formId + ") " + logType + " #" + logId);
    }

    public void addAppMetaLog(String appId, String logType, long logId, String metaType) {
        Host.current().print("metadata log: " + metaType + " " + appId + " " + logType + " #" + logId);
    }
}
