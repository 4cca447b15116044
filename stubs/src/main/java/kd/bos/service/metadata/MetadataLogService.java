// Stand-in for the platform's MetadataLogService: the log of changes to metadata.
package kd.bos.service.metadata;

public interface MetadataLogService {
    void addMetaLog(String formId, String number, String logType, long logId, String metaType);

    void addAppMetaLog(String appId, String logType, long logId, String metaType);
}
