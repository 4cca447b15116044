package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ControlSchemaServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.util.FileUtils;

import org.apache.commons.codec.digest.DigestUtils;

public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {
    private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private void saveTempAttPermInfo(String url) {
        // The flag may arrive as a String ("true"/"false") or a Boolean; null means no permission
        // check. Any other type throws ClassCastException on the cast below.
        Object checkSign = this.getView().getFormShowParameter().getCustomParam("checkTempAttUrlPerm");
        if (checkSign == null) {
            return;
        }
        boolean check = false;
        if (checkSign instanceof String) {
            check = Boolean.parseBoolean((String)checkSign);
        } else {
            check = (Boolean)checkSign;
        }
        if (!check) {
            return;
        }

        String entityNum = (String)this.getView().getFormShowParameter().getCustomParam("attDownloadRight_entityNum");
        String appid = (String)this.getView().getFormShowParameter().getCustomParam("attDownloadRight_appId");
        String tempFileId = UrlUtil.getParam(url, "id");
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",new DistributeCacheHAPolicy(true, true));
        Map<String, Object> refEntitiyMap = new HashMap<>(2);
        refEntitiyMap.put("entityNum", entityNum);
        refEntitiyMap.put("appId", appid);
        // The cached entry maps the temp file id to its entity and app. Its lifetime is 2*60*60 =
        // 7200 in the cache's time unit.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 2*60*60);
    }
    @Deprecated
    public void zipDMFile(String appPackageName){
        String zipPath = (String)this.getPageCache().get("zippath");
        JSONArray files = new JSONArray();
        File file = new File(zipPath);
        // If the source directory is missing, the zip is still created, just with no entries.
        if (file.exists()) {
            files.add(zipPath);
        }
        File dmFile = new File(zipPath + File.separator+"dm");
        if(!dmFile.exists()){
            dmFile.mkdirs();
        }
        // For zippath "/tmp/app" and name "pkg", the zip is written to "/tmp/app/dm/pkg.zip",
        // inside the zipped directory.
        String zipFilePath = zipPath + File.separator +"dm"+ File.separator+ appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath));) {
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }
    }
    private void zipDMFile(String sourcePath, String appPackageName, String dmFileExpPath){
        JSONArray files = new JSONArray();
        File file = new File(sourcePath);
        if (file.exists()) {
            files.add(sourcePath);
        }
        File dmFile = new File(String.format("%1$s%2$s%3$s", dmFileExpPath,File.separator,"dm"));
        if(!dmFile.exists()){
            dmFile.mkdirs();
        }
        // For dmFileExpPath "/out" and name "pkg", the result is "/out/dm/pkg.zip", whatever
        // sourcePath is.
        String zipFilePath = dmFileExpPath+ File.separator +"dm"+ File.separator+ appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath));) {
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }
    }
    public void exportCustomSchemaSql( String schemaId){
        String apppath = (String)this.getPageCache().get("selectapppath");
        // The insert SQL is fetched even when the file already exists and is not rewritten.
        String insertSql = ControlSchemaServiceHelper.getInsertSql(schemaId);
        String prePath = apppath + File.separator+"preinsdata";
        String schemaFilePath = prePath + File.separator + schemaId + ".sql";
        File preFile = new File(prePath);
        if (!preFile.exists()){
            preFile.mkdirs();
        }
        File schemaFile = new File(schemaFilePath);
        // An existing <schemaId>.sql under preinsdata is kept as is, so the first export wins.
        if (!schemaFile.exists()){
            Path customZipPath = Paths.get(DevportalUtil.checkFilePath(schemaFilePath));
            try (OutputStreamWriter outputSteramWriter = new OutputStreamWriter(Files.newOutputStream(customZipPath),UTF8)){
                outputSteramWriter.write(insertSql);
            } catch (IOException e) {
                // Only the message is carried over; the IOException's stack is not kept.
                throw new KDBizException(e.getMessage());
            }
        }
    }
    @Deprecated
    public void exportSource(Object objectFile) {
        String apppath = (String)this.getPageCache().get("selectapppath");
        String fileName = "";
        List<String> dataList = Collections.emptyList();
        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        String filePath = apppath + File.separator +"preinsdata" +File.separator+ fileName +".sql";
        File file = new File(filePath);
        File coderuleAboveFile = file.getParentFile();
        if (!coderuleAboveFile.exists()){
            coderuleAboveFile.mkdirs();
        }
        if (!file.exists()) {
            try {
                boolean fileCreate = file.createNewFile();
                // Content is written only when this call created the file; all errors are logged,
                // never thrown.
                if (fileCreate) {
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(filePath));
                    try (OutputStream outputStream = Files.newOutputStream(customZipPath);
                            OutputStreamWriter writer = new OutputStreamWriter(outputStream, UTF8);){
                        for (String data : dataList) {
                            writer.write(data + System.lineSeparator() );
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }
        }

    }
    public void createLogInfo(String detailErrorInfo, String packagePath) {
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        checkPackagePath = FileUtils.cleanString(checkPackagePath);
        File packageFile = new File(FileUtils.cleanString(packagePath));
        OutputStream fos = null;
        try {
            // Any earlier log file is deleted first, so the file holds only this call's
            // detailErrorInfo.
            if (packageFile.exists()) {
                boolean packageDelete = packageFile.delete();
                logger.debug(packageFile + "delete:" + packageDelete);
            }
            boolean packageCreate = packageFile.createNewFile();
            // If the file could not be created, nothing is written and no error is raised.
            if (packageCreate) {
                Path customZipPath = Paths.get(checkPackagePath);
                 fos = Files.newOutputStream(customZipPath);
                 fos.write(detailErrorInfo.getBytes(UTF8));
            }
        } catch (IOException e) {
            // Failures are only logged, so callers cannot tell whether the log file was written.
            logger.error("createLogInfo error: {}", e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exception) {
                    logger.error("createLogInfo error: {}", exception.getMessage());
                }
            }
        }
    }

    /**
     * 用新生成的私钥加密文件校验信息，并与公钥一起写入 check_sum.json
     */
    private void createCheckSumFile(String defaultZipPath, Map<String, Object> checkSumHash) {
        try {
            KeyPair keyPair = RSAEncrypterUtil.genKeyPair();
            // The key pair is new on every call, so each check_sum.json carries its own public
            // key, and only that key reads back the encrypted "files" value.
            String filesContent = RSAEncrypterUtil.encrypt(SerializationUtils.toJsonString(checkSumHash), keyPair.getPrivate());
            Map<String, String> checkSumJson = new HashMap<>(2);
            String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
            checkSumJson.put("public_key", publicKey);
            checkSumJson.put("files", filesContent);
            String fileFullPath = defaultZipPath + File.separator + "check_sum.json";
            fileFullPath = DevportalUtil.checkFilePath(fileFullPath);
            fileFullPath = FileUtils.cleanString(fileFullPath);
            Path filePath = Paths.get(fileFullPath);
            // No charset is passed, so this writer uses the platform default, while the other
            // writers here use UTF8.
            try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(filePath))) {
                writer.write(SerializationUtils.toJsonString(checkSumJson));
            } catch (IOException e) {
                logger.error("createCheckSum error: {}", e.getMessage());
                throw new KDBizException(ResManager.loadKDString("生成check_sum.json文件异常",
                        "BizAppDeployTreePlugin_47",  "bos-devportal-plugin"));
            }
        } catch (Exception e) {
            logger.error("checkSumFile：生成文件异常", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * @param filePath  : 全文件路径
     * @return hashMap：   md5 与 sha256 摘要
     * 计算单个文件的摘要
     */
    private Map<String, String> encodeFile(Path filePath) {
        Map<String, String> encodeMap = new HashMap<>(2);
        String md5Val = "";
        String shaVal = "";
        try (InputStream inputStream = Files.newInputStream(filePath);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[1024];
            int len;
            // The whole file is buffered in memory before hashing, so memory use grows with file
            // size.
            while ((len = inputStream.read(buffer)) > -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.flush();
            // md5Hex and sha256Hex return lowercase hex: 32 characters for md5 and 64 for sha256.
            md5Val = DigestUtils.md5Hex(byteArrayOutputStream.toByteArray());
            shaVal = DigestUtils.sha256Hex(byteArrayOutputStream.toByteArray());
        } catch (Exception exception) {
            logger.error(exception);
        }
        encodeMap.put("md5", md5Val);
        encodeMap.put("sha256", shaVal);
        return encodeMap;
    }
    private Map<String, Map<String, List<Map<String, String>>>> selectAppFileInfoMap = new HashMap<>();
}
