package kd.bos.devportal.upgrade.service;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * A kind of configuration data an app package can carry: it lists an app's data as tree nodes and exports the chosen
 * data into the package.
 */
public interface ConfDeployService {
    /**
     * Adds a group node for the entity under the parent node, holding one node a data row (ids are the parent's id, '#'
     * and the own id). Returns "success" and, on failure, "message".
     */
    Map<String, Object> createTreeNodes(String appId, String entityNum, TreeNode parentNode);

    /**
     * Writes the chosen data under the export path. Returns "success", "sqlfilename" (a JSON list of the files written),
     * "hasxmlflag" where data went out as XML and, on failure, "message".
     */
    Map<String, Object> exportDeployDatas(String entityNum, List<String> dataIdList, String expFileName, String exportPath,
            Object... params);
}
