// Stand-in for the platform's IMetadataDeployService: deploys files of a custom metadata kind.
package kd.bos.service.metadata;

import java.util.List;

public interface IMetadataDeployService {
    MetadataDeployResult deploy(List<MetadataDeployFile> files);
}
