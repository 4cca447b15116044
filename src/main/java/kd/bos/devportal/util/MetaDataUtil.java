/*
 * Thin facade over the designer data layer for checking, creating, saving, deleting and reading
 * form metadata. The instance methods forward either to one static DesignerData shared by all
 * callers or to its static lookups, and return their results unchanged. Deletion goes through a
 * new MetadataUtil on each call, and readMeta reads through MetadataDao.
 */
package kd.bos.devportal.util;

import java.util.Map;

import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.MetadataUtil;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class MetaDataUtil{
    /**
     * Public and static, so every instance and outside code share and can reach this same
     * DesignerData.
     */
    public static final DesignerData designerData = new DesignerData();
	/**
	 * 验证编码
	 */
	public boolean checkNumber(String number) {
		return designerData.checkNumber(number);
	}
	/**
	 * 验证名称
	 */
	public boolean checkName(String name) {
		return designerData.checkName(name);
	}
	/**
	 * 创建空白模型
	 */
	public Map<String, Object> createBlankModel(Map<String, Object> parameters){
		return designerData.createBlankModel(parameters);
	}
	/**
	 * 创建打印模型
	 */
	public Map<String, Object> createPrintModel(Map<String, Object> parameters){
		return designerData.createPrintModel(parameters);
	}
	/**
	 * 创建原始布局
	 */
	public Map<String, Object> createOriginalLayout(Map<String, Object> parameters){
		return designerData.createOriginalLayout(parameters);
	}
	/**
	 * 保存实体内容
	 */
	public Map<String, Object> save(Map<String, Object> content){
		// The second argument to save is always true here; callers of this method can't change it.
		Map<String, Object> result = designerData.save(content, true);
		return result;
	}
    /**
     * 删除表单元数据
     */
    public Map<String, Object> delFormMetadata(String id){
    	// A fresh MetadataUtil is created on each call rather than kept as a field.
    	MetadataUtil metadataUtil = new MetadataUtil();
    	Map<String, Object> result = metadataUtil.delFormMetadata(id);
		return result;
	}
    /**
     * 根据实体id 获取实体编码
     */
    public String getEntityNumberById(String entityId) {
    	return DesignerData.getEntityNumberById(entityId);
    }
    /**
     * 根据元数据id 获取元数据编码
     */
    public String getNumberById(String id) {
    	return DesignerData.getNumberById(id);
    }
    /**
	 * 读取元数据
	 *
	 * @param id
	 *            元数据ID
	 * @param category
	 *            未使用，固定按实体类别读取
	 */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        AbstractMetadata  meta = MetadataDao.readMeta(id,MetaCategory.Entity);
        return meta;
    }
}
