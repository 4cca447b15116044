// Stand-in for the platform's DeployService: runs the statements of an installed package's SQL file.
package kd.bos.service.upgrade;

import java.util.List;
import java.util.Map;

public interface DeployService {
    Map<String, Object> deploySql(Map<String, Object> params, List<String> statements);
}
