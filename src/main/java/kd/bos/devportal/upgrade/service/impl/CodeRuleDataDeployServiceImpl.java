/*
 * Adds code rules to an application's package tree and exports the chosen rules as SQL files.
 * Building the tree gathers the application's own id and the ids on its inherit path, fetches
 * every code rule for them, and adds a "code rule" group node with one child per rule. Export asks
 * the code-rule service for file contents, writes each one under a preinsdata folder as
 * <name>.sql, and reports the written names as a JSON array. Both public methods report failure
 * through the "success" and "message" entries of the returned map rather than by throwing.
 */
package kd.bos.devportal.upgrade.service.impl;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.upgrade.service.CodeRuleDataDeployService;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;

public class CodeRuleDataDeployServiceImpl extends CodeRuleDataDeployService {
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final Log logger = LogFactory.getLog(CodeRuleDataDeployServiceImpl.class);

    @Override
    public Map<String, Object> createTreeNodes(@NotNull String appId, @NotNull String entityNum, @NotNull TreeNode parentNode) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", Boolean.TRUE);
        // Rules are collected for the whole inherit chain, not just this application.
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        String inheritPath = appMeta.getInheritPath();
        List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, appId);
        List<CodeRuleInfo> codeRuleList = null;

        // A lookup failure is caught and recorded in the map. The list stays null, so no group
        // node is added, but the method still returns normally.
        try {
            codeRuleList = CodeRuleServiceHelper.getAllCodeRuleByAppId(appIdList);
        } catch (Exception e) {

            String errMsg = String.format(ResManager.loadKDString("%1$s 加载【编码规则】时出现错误，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错，详情如下: %2$s", "CodeRuleDataDeployServiceImpl_0", "bos-devportal-plugin", new Object[0]), parentNode.getText(), ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(errMsg);
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", errMsg);
        }

        // An empty result adds no group node at all, so the tree shows no "code rule" entry for
        // this application.
        if (codeRuleList != null && !codeRuleList.isEmpty()) {
            logger.debug(String.format("共查询到 %s 条编码规则", codeRuleList.size()));
            // The group node uses entityNum as its id, and each rule node uses the rule's id and
            // name.
            TreeNode codeRuleNode = AppPackageUtil.geneConfNode(parentNode.getId(), entityNum, ResManager.loadKDString("编码规则", "CodeRuleDataDeployServiceImpl_1", "bos-devportal-plugin", new Object[0]));
            parentNode.addChild(codeRuleNode);
            this.createCodeRuleDataNode(codeRuleList, codeRuleNode);
        }

        return  resultMap;
    }

    private void createCodeRuleDataNode(List<CodeRuleInfo> codeRuleList, TreeNode parentNode) {
        for (CodeRuleInfo codeRule : codeRuleList) {
            TreeNode dataNode = AppPackageUtil.geneConfNode(parentNode.getId(), codeRule.getId(), codeRule.getName());
            parentNode.addChild(dataNode);
        }

    }

    @Override
    public Map<String, Object> exportDeployDatas(String entityNum, @NotNull List<String> dataIdList, String expFileName, @NotNull String exportPath, Object... params) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", Boolean.TRUE);
        List<CoderuleFile> coderuleFileList = CodeRuleServiceHelper.exportCodeRuleByCoderuleID(dataIdList);
        List<String> coderuleSqlList = new ArrayList();
        // When no files come back, "sqlfilename" is never set and success stays true.
        if (coderuleFileList != null && !coderuleFileList.isEmpty()) {
            for (CoderuleFile coderuleFile : coderuleFileList) {
                // The name is recorded when the file is present after exportSource, including an
                // existing file that was not overwritten; a missing file marks the export as failed.
                this.exportSource(coderuleFile, exportPath);
                File sqlFile = new File(exportPath + File.separator + "preinsdata" + File.separator + coderuleFile.getFileName() + ".sql");
                if (sqlFile.exists()) {
                    coderuleSqlList.add(String.format("%s.sql", coderuleFile.getFileName()));
                } else {
                    resultMap.put("success", Boolean.FALSE);
                    // Each failed file overwrites the message, so after a loop with several
                    // failures only the last failing name is reported.
                    resultMap.put("message", String.format(ResManager.loadKDString("%s 导出编码规则文件失败。", "CodeRuleDataDeployServiceImpl_2", "bos-devportal-plugin", new Object[0]), coderuleFile.getFileName()));
                }
            }

            // For example, files "a" and "b" that both exist give the JSON array of "a.sql" and
            // "b.sql".
            resultMap.put("sqlfilename", SerializationUtils.toJsonString(coderuleSqlList));
        }

        return resultMap;
    }

    /**
     * Accepts either file type; for any other object the name stays empty and no lines are
     * written.
     */
    public void exportSource(Object objectFile, String appPath) {
        String fileName = "";
        List<String> dataList = Collections.emptyList();
        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile)objectFile).getFileName();
            dataList = ((CoderuleFile)objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile)objectFile).getFileName();
            dataList = ((BillTypeFile)objectFile).getFileContent();
        }

        String filePath = appPath + File.separator + "preinsdata" + File.separator + fileName + ".sql";
        File file = new File(filePath);
        File coderuleAboveFile = file.getParentFile();
        // Missing parent folders are created first, or createNewFile would fail.
        if (!coderuleAboveFile.exists()) {
            coderuleAboveFile.mkdirs();
        }

        // An existing file is left untouched, so content from an earlier export is kept.
        if (!file.exists()) {
            try {
                // createNewFile returns false if another writer created the file in the meantime;
                // the file is then not written here.
                boolean fileCreate = file.createNewFile();
                if (fileCreate) {
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(filePath));
                    OutputStream outputStream = Files.newOutputStream(customZipPath);
                    Throwable streamError = null;

                    try {
                        // UTF-8 is fixed and every line, including the last, ends with the
                        // platform line separator.
                        OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                        Throwable writerError = null;

                        try {
                            for (String data : dataList) {
                                writer.write(data + System.lineSeparator());
                            }
                        } catch (Throwable writeFailure) {
                            writerError = writeFailure;
                            throw writeFailure;
                        } finally {
                            // This closes the writer and then the stream, adding any close failure
                            // as suppressed to the original error so that it is not lost.
                            if (writer != null) {
                                if (writerError != null) {
                                    try {
                                        writer.close();
                                    } catch (Throwable closeFailure) {
                                        writerError.addSuppressed(closeFailure);
                                    }
                                } else {
                                    writer.close();
                                }
                            }

                        }
                    } catch (Throwable writerFailure) {
                        streamError = writerFailure;
                        throw writerFailure;
                    } finally {
                        if (outputStream != null) {
                            if (streamError != null) {
                                try {
                                    outputStream.close();
                                } catch (Throwable closeFailure) {
                                    streamError.addSuppressed(closeFailure);
                                }
                            } else {
                                outputStream.close();
                            }
                        }

                    }
                }
            } catch (Exception ex) {
                // Only the message is logged. The caller gets no exception or status; a partly
                // written file is removed so the failure shows as a missing file.
                logger.error(ex.getMessage());
                file.delete();
            }
        }

    }
}
