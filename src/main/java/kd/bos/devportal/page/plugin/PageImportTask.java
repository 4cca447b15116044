/*
 * Imports page metadata from zip archives held in the temporary file cache, as a scheduled task.
 * execute reports progress, runs install, and sends back a success flag with one message object
 * per archive, or the exception text if install itself throws. install opens each archive twice:
 * once to refuse empty archives and application packages by their first entry, then again to
 * deploy scripts and page metadata inside a transaction after checking that the page's developer
 * identifier matches the target application's. After each archive it rebuilds runtime metadata.
 * readEntry caps every entry's size, and writeLog records each deployed metadata under one log id
 * shared by the whole run.
 */
package kd.bos.devportal.page.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

public class PageImportTask extends AbstractTask {
	// 单个文件读取大小上限
	private final long LIMITSIZ = 20 * 1024 * 1024;
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	/**
	 * Keys read from the task parameters; BIZAPPID and BIZUNITID are also copied into every result
	 * message.
	 */
	private static final String URLARR = "urlarr";
	private static final String BIZAPPID = "bizappid";
	private static final String BIZUNITID = "bizunitid";
	private static final Log logger = LogFactory.getLog(PageImportTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDBizException {
		// Progress is reported at 50 before any archive is touched; the final result goes out
		// through feedbackCustomdata rather than further progress calls.
		feedbackProgress(50,
				ResManager.loadKDString("页面导入已经进入任务执行环节。", "PageImportTask_0", BOS_DEVPORTAL_PLUGIN, new Object[0]),
				null);
		JSONObject installMsg = new JSONObject();
		try {
			List<JSONObject> message = install(map);
			installMsg.put("installMsg", message);
		} catch (Exception ex) {
			// installMsg is only filled after install returns, so on this path the result carries
			// just success "false" and the exception text, with no per-archive messages.
			Map<String, Object> result = new HashMap<>(2);
			result.putAll(installMsg);
			result.put("success", "false");
			result.put("error", ex.getMessage());
			feedbackCustomdata(result);
			return;
		}

		Map<String, Object> result = new HashMap<>(2);
		result.put("success", "true");
		result.putAll(installMsg);
		feedbackCustomdata(result);

	}

	/**
	 * 安装页面
	 */
	private List<JSONObject> install(Map<String, Object> customParams) {
		// urlarr is a JSON array of objects; each key in an object is a display name for messages
		// and its value is a cache URL, and each key yields exactly one entry in the returned
		// list.
		JSONArray urlArr = JSONArray.parseArray((String) customParams.get(URLARR));
		List<JSONObject> messageList = new ArrayList<>(10);
		// 业务单元Id
		String bizunitId = (String) customParams.get(BIZUNITID);
		String bizAppId = (String) customParams.get(BIZAPPID);
		String number = "";
		// One id for the whole run, so every page logged by writeLog in this call is grouped under
		// the same log id.
		long logId = DB.genGlobalLongId();
		// A null or empty array skips the loop and returns an empty list.
		if (urlArr != null && urlArr.size() > 0) {
			for (int i = 0; i < urlArr.size(); i++) {
				JSONObject urlObj = (JSONObject) urlArr.get(i);
				for (String urlName : urlObj.keySet()) {
					JSONObject message = new JSONObject();
					message.put(BIZAPPID, bizAppId);
					message.put(BIZUNITID, bizunitId);
					String url = urlObj.getString(urlName);
					logger.debug("url=" + url);
					TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
					logger.debug("cache=" + cache);
					// First pass reads only the first entry: a missing entry, or a first entry
					// named kdpkgs.xml, appInfo.xml or dm*.zip, refuses the archive before any
					// transaction is opened.
					try (InputStream inputStream = cache.getInputStream(url);
							ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
						ZipEntry zEntry = zipInputStream.getNextEntry();
						if (zEntry == null) {
							logger.debug("ERROR", String.format("zipName：%1$s；urlArr：%2$s", urlName, urlArr));
							message.put("ERROR", String.format(
									ResManager.loadKDString("【%s】导入信息获取失败。", "PageImportTask_1", BOS_DEVPORTAL_PLUGIN, new Object[0]),
									urlName));
							messageList.add(message);
							continue;
						}
						String metaName = zEntry.getName();
						if ("kdpkgs.xml".equals(metaName) || "appInfo.xml".equals(metaName)) {
							message.put("ERROR", String.format(
									ResManager.loadKDString("请勿安装应用【%s】。", "PageImportTask_2", BOS_DEVPORTAL_PLUGIN, new Object[0]),
									urlName));
							messageList.add(message);
							continue;
						} else if (metaName.endsWith(".zip") && metaName.startsWith("dm")) {
							message.put("ERROR", String.format(
									ResManager.loadKDString("请勿安装应用【%s】。", "PageImportTask_2", BOS_DEVPORTAL_PLUGIN, new Object[0]),
									urlName));
							messageList.add(message);
							continue;
						}

					} catch (IOException redisException) {
						logger.warn("ERROR", "redisException：" + redisException.getMessage());
						message.put("ERROR", String.format(ResManager.loadKDString("【%s】导入信息获取失败。", "PageImportTask_3",
								BOS_DEVPORTAL_PLUGIN, new Object[0]), urlName));
						messageList.add(message);
						continue;
					} catch (Exception ex) {
						message.put("ERROR", String.format(
								ResManager.loadKDString("【%s】导入信息获取失败。", "PageImportTask_3", BOS_DEVPORTAL_PLUGIN, new Object[0]),
								urlName));
						messageList.add(message);
						continue;
					}
					// Per-archive state; number is reset too so failure and report text never
					// carry the previous archive's number.
					String formId = null;
					String oldUnitId = null;
					String masterId;
					String curRebuildFormId = "";
					String pageNum = "";
					number = "";
					// Every catch below marks this transaction for rollback and finally closes it,
					// so a failure in any entry undoes the entries of the same archive deployed
					// before it.
					TXHandle tx = TX.required("mdl_BizImportPagePlugin_asynInstall");
					// The stream is fetched again from the cache because the first-pass stream was
					// closed by its try block.
					try (InputStream inStream = cache.getInputStream(url); ZipInputStream zipIn = new ZipInputStream(inStream)) {
						ZipEntry zipEntry;
						while ((zipEntry = zipIn.getNextEntry()) != null) {
							if (zipEntry.isDirectory()) {
								continue;
							}
							String metaName = zipEntry.getName();
							// Entry names are normalised to forward slashes before the suffix
							// tests.
							metaName = metaName.replace(File.separator, "/");
							logger.debug("metaName=" + metaName);
							// Entries ending in "ks" are deployed as scripts at once; anything
							// else that is not dym or dymx is ignored.
							if (!metaName.endsWith("dym") && !metaName.endsWith("dymx")) {
								if (metaName.endsWith("ks")) {
									String scriptContent = readEntry(zipIn, metaName);
									MetadataDao.deployScript(scriptContent, null, null);
								}
								continue;
							}
							String content = readEntry(zipIn, metaName);
							// Only dym entries are deserialised and checked; a dymx entry is
							// deployed with the formId and pageNum left by the last dym before it,
							// or null and "" if none came first, so entry order in the archive
							// matters.
							if (metaName.endsWith("dym")) {
								// 判断二开的表单 开发商标识是否一致
								// 反序列化拿到页面元数据信息
								DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
								serializer.setColloctionIgnorePKValue(true);
								DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content,
										null);
								// Only the first design meta of the deployed metadata is
								// inspected.
								DesignMeta meta = (DesignMeta) deployNew.getDesignMetas().get(0);
								// 页面的isv
								String metaISV = meta.getIsv();
								// 页面的number
								pageNum = meta.getNumber();
								// 检查页面是否存在
								String pageIsExistMsg = DevportalUtil.checkPageIsExist(meta.getInheritPath(), pageNum);
								// A non-null text from the existence check aborts the whole
								// archive through the KDException handler.
								if (pageIsExistMsg != null) {
									throw new KDException(new ErrorCode("page_notExist", pageIsExistMsg));
								}
								// 通过页面的FormId、解析出当前页面的业务单元信息
								formId = deployNew.getId();
								QFilter qFilter = new QFilter("form", "=", formId);
								// If the form is already linked to a business unit, that unit is
								// kept so the result can report where the page used to live.
								if (QueryServiceHelper.exists("bos_devportal_unitrelform", new QFilter[] { qFilter })) {
									oldUnitId = ((DynamicObject) Objects
											.requireNonNull(BusinessDataServiceHelper.loadSingle("bos_devportal_unitrelform",
													"bizunit", new QFilter[] { qFilter })))
															.getString("bizunit");
								}
								// 判断页面的devtype类型
								String metaType = meta.getDevType();

								// Dev type "2" rebuilds the master: e.g. a form "A" with master
								// "M" rebuilds "M"; any other dev type rebuilds "A".
								if ("2".equals(metaType)) {
									masterId = deployNew.getMasterId();
									curRebuildFormId = masterId;
								} else {
									curRebuildFormId = formId;
								}

								if (StringUtils.isBlank(metaISV)) {
									throw new KDException(new ErrorCode("devp_isv", String.format(
											ResManager.loadKDString("当前导入页面\"%s\"的开发商标识为空，请检查。",
													"PageImportTask_4", BOS_DEVPORTAL_PLUGIN, new Object[0]),
											pageNum)));
								}
								// 导入到界面的应用的开发商标识
								String appIsv = AppUtils.getIsvByAppId(bizAppId);
								// The application's identifier must equal the page's exactly; a
								// mismatch aborts the archive with both values in the message.
								if (!appIsv.equals(metaISV)) {
									// 不一致，抛出异常
									throw new KDException(new ErrorCode("devp_isv", String
											.format(ResManager.loadKDString(
													"当前导入页面\"%1$s\"的开发商标识为\"%2$s\"，与当前应用的开发商标识\"%3$s\"不一致，无法导入。",
													"PageImportTask_5", BOS_DEVPORTAL_PLUGIN, new Object[0]),
													pageNum, metaISV, appIsv)),
											ResManager.loadKDString("部署页面不属于当前开发商。", "BizImportPagePlugin_10",
													BOS_DEVPORTAL_PLUGIN, new Object[0]));

								}
							}
							// 判断能够开发商标识一致，再保存到数据库
							MetadataDao.deployMetadata(content, bizunitId, bizAppId);
							writeLog(formId, pageNum, content, logId);
						}
					} catch (NullPointerException ex) {
						tx.markRollback();
						if (StringUtils.isNotBlank(number)) {
							message.put("ERROR", String.format(
									ResManager.loadKDString("表单\"%s\"导入失败。", "PageImportTask_6", BOS_DEVPORTAL_PLUGIN,
											new Object[0]),
									number));
						} else {
							message.put("ERROR", String.format(
									ResManager.loadKDString("表单\"%s\"导入失败。", "PageImportTask_6", BOS_DEVPORTAL_PLUGIN,
											new Object[0]),
									curRebuildFormId));
						}
					} catch (KDException ex) {
						tx.markRollback();
						String retInfo = "";
						if (StringUtils.isNotBlank(pageNum)) {
							retInfo = String.format(
									ResManager.loadKDString("表单\"%s\"导入失败。原因为：", "PageImportTask_7",
											BOS_DEVPORTAL_PLUGIN, new Object[0]),
									pageNum);
						} else {
							retInfo = String.format(
									ResManager.loadKDString("表单\"%s\"导入失败。原因为：", "PageImportTask_7",
											BOS_DEVPORTAL_PLUGIN, new Object[0]),
									curRebuildFormId);
						}
						message.put("ERROR", retInfo + ex.getMessage());
					} catch (OrmException ex) {
						tx.markRollback();
						String retInfo = ResManager.loadKDString("请上传正确的页面文件。", "BizImportPagePlugin_16", BOS_DEVPORTAL_PLUGIN,
								new Object[0]);
						logger.error("页面元数据反序列化出错" + ex.getMessage());
						message.put("ERROR", retInfo);
					} catch (Exception ex) {
						tx.markRollback();
						String retInfo = "";
						// An SQLException is reported as a clash with an existing form of the same
						// page number; any other exception, including readEntry's size error, gets
						// the prefix plus its own message.
						if (ex instanceof SQLException) {
							if (StringUtils.isNotBlank(number)) {
								retInfo = String.format(
										ResManager.loadKDString("表单\"%s\"导入失败。原因为：", "PageImportTask_7",
												BOS_DEVPORTAL_PLUGIN, new Object[0]),
										number);
							} else {
								retInfo = String.format(
										ResManager.loadKDString("表单\"%s\"导入失败。原因为：", "PageImportTask_7",
												BOS_DEVPORTAL_PLUGIN, new Object[0]),
										curRebuildFormId);
							}
							message.put("ERROR", String.format(
									ResManager.loadKDString("%s系统中已经存在相同“页面编码”的表单。", "PageImportTask_8",
											BOS_DEVPORTAL_PLUGIN, new Object[0]),
									retInfo));
						} else {
							if (StringUtils.isNotBlank(number)) {
								retInfo = String.format(
										ResManager.loadKDString("表单\"%s\"导入失败。原因为：", "PageImportTask_7",
												BOS_DEVPORTAL_PLUGIN, new Object[0]),
										number);
							} else {
								retInfo = String.format(
										ResManager.loadKDString("表单\"%s\"导入失败。原因为：", "PageImportTask_7",
												BOS_DEVPORTAL_PLUGIN, new Object[0]),
										curRebuildFormId);
							}
							message.put("ERROR", retInfo + ex.getMessage());
						}
					} finally {
						tx.close();
					}
					// 构建运行期元数据
					try {
						List<String> formIdList = new ArrayList<>();
						formIdList.add(curRebuildFormId);
						MetadataDao.clearSubRuntimeMeta(formIdList);
						// number is set from the rebuild target, so the report shows the master's
						// number for dev type "2" pages.
						number = MetadataDao.getNumberById(curRebuildFormId);
						MetadataDao.rebuildRuntimeMetaById(curRebuildFormId);
						if (StringUtils.isBlank(message.getString("ERROR"))) {
							message.put("SUCCESS", ResManager.loadKDString("导入成功。",
									"BizImportPagePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
						}
					} catch (Exception runtimeException) {
						// number may already be set if the failure came after getNumberById; a
						// rebuild failure is stored under RUNTIMEERROR, separate from any import
						// ERROR.
						String retInfo = "";
						if (StringUtils.isNotBlank(number)) {
							retInfo = String.format(
									ResManager.loadKDString("表单\"%1$s\"，构建运行期元数据失败：%2$s",
											"PageImportTask_9", BOS_DEVPORTAL_PLUGIN, new Object[0]),
									number, runtimeException.getMessage());
						} else {
							retInfo = String.format(
									ResManager.loadKDString("表单\"%1$s\"，构建运行期元数据失败：%2$s",
											"PageImportTask_9", BOS_DEVPORTAL_PLUGIN, new Object[0]),
									curRebuildFormId, runtimeException.getMessage());
						}
						message.put("RUNTIMEERROR", retInfo);

					}
					// 回填业务单元和页面信息
					message.put(BIZAPPID, bizAppId);
					message.put(BIZUNITID, bizunitId);
					message.put("bizpageid", formId);
					message.put("bizpagenumber", number);
					// 页面原先所在的业务单元
					message.put("oldunitid", oldUnitId);
					messageList.add(message);
				}
			}
		}
		return messageList;
	}

	/**
	 * Reads the current entry to its end in 8 KB chunks and decodes it as UTF-8. The limit is 20 ×
	 * 1024 × 1024 = 20,971,520 bytes; the chunk that pushes the total past it throws before being
	 * written. The IOException reaches install's generic handler and rolls the archive back.
	 */
	private String readEntry(ZipInputStream zipIn, String entryName) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		long total = 0;
		int n;
		while ((n = zipIn.read(chunk)) != -1) {
			total += n;
			if (total > LIMITSIZ) {
				throw new IOException("zip entry " + entryName + " exceeds size limit " + LIMITSIZ);
			}
			out.write(chunk, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Exceptions are logged and swallowed, so a failed log write never rolls back a deployment
	 * that already succeeded.
	 */
	private void writeLog(String formId, String formNumber, String content, long logId) {
		try {
			MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
			logService.addMetaLog(formId, formNumber, content, MetaLogType.PageImport.getValue(), logId,
					MetaType.Form.getValue());
		} catch (Exception ex) {
			logger.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
	}

}
