/*
 * Checks that fields depending on other configuration are wired up. Quantity fields need a unit
 * field, multi-class base data fields need a type field, and base data, base data property and
 * multi-select base data fields need a base data type; the form's exchange-rate groups must also
 * pass their own check. check runs the inherited check and returns only checkDependField's list.
 * That method indexes both metadata objects and binds the entity to the form once, then walks the
 * entity items. It builds one CheckItem per item through the per-type helpers and keeps only a few
 * of them per category.
 */
package kd.bos.devportal.metamerge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ExchangeRateGroupCheckUtil;

/**
 * 依赖字段检查，如基于数量、基础资料类型、多选资料类型等，需要关联相应的配置
 */
public class DependFieldCheck extends DefaultCheck {

	/**
	 * The list returned by the inherited check is not used; only checkDependField's items reach
	 * the caller.
	 */
	@Override
	public List<CheckItem> check(FormMetadata formMetadata, EntityMetadata entityMetadata, FormMetadata oldFormMetadata,
			EntityMetadata oldEntityMetadata) {
		super.check(formMetadata, entityMetadata, oldFormMetadata, oldEntityMetadata);
		return checkDependField(formMetadata, entityMetadata);
	}

	private List<CheckItem> checkDependField(FormMetadata formMetadata, EntityMetadata entityMetadata) {
		List<CheckItem> checkItems = new ArrayList<CheckItem>(10);
		
		// Each category keeps a count of items added and a flag that stays true until its first
		// failure. A passing item is added only while the count is zero, and a failing one only
		// while the flag is true, so a category yields at most one passing item and one failing
		// item. Example: for quantity fields Q1 ok, Q2 without a unit and Q3 ok, Q1 is added
		// (count 1), Q2 is added (flag false, count 2) and Q3 is skipped; checkCount then drops
		// Q1's passing item.
		int qtyCount = 0;
		int itemClassCount = 0;
		int exchangeCount = 0;
		int baseDataCount = 0;
		int baseDataPropCount = 0;
		int mulBaseDataCount = 0;
		
		boolean qtyRes = true;
		boolean itemClassRes = true;
		boolean exchangeRes = true;
		boolean baseDataRes = true;
		boolean baseDataPropRes = true;
		boolean mulBaseDataRes = true;
		
		// With no entity metadata there is nothing to inspect, so an empty list is returned before
		// any indexing.
		if (entityMetadata == null) {
			return checkItems;
		}
		// Indexing and binding happen once, before the loop, so every per-item check sees the same
		// prepared metadata.
		formMetadata.createIndex();
		entityMetadata.createIndex();
		formMetadata.bindEntityMetadata(entityMetadata);
		List<EntityItem<?>> items = entityMetadata.getItems();
		
		for (EntityItem<?> item : items) {
			
			if (item instanceof QtyField) {
				CheckItem checkItem = checkQtyField((QtyField) item);
				
				if(checkItem.isStatus() && qtyCount == 0){
					checkItems.add(checkItem);
					qtyCount++;
				}else if(!checkItem.isStatus() && qtyRes){
					checkItems.add(checkItem);
					qtyRes = false;
					qtyCount++;
				}
				
			} else if (item instanceof ItemClassField) {
				CheckItem checkItem = checkItemClassField((ItemClassField) item);
				
				if(checkItem.isStatus() && itemClassCount == 0){
					checkItems.add(checkItem);
					itemClassCount ++;
				}else if(!checkItem.isStatus() && itemClassRes){
					checkItems.add(checkItem);
					itemClassRes = false;
					itemClassCount ++;
				}
				
			} else if (item instanceof BasedataPropField) {
				CheckItem checkItem = checkBaseDataPropField((BasedataPropField) item);
				
				if(checkItem.isStatus() && baseDataPropCount == 0){
					checkItems.add(checkItem);
					baseDataPropCount++;
				}else if(!checkItem.isStatus() && baseDataPropRes){
					checkItems.add(checkItem);
					baseDataPropRes = false;
					baseDataPropCount++;
				}
				
			} else if(item.getClass().equals(BasedataField.class)){
				//用class判断是否为BasedataField，而不用instanceof
				CheckItem checkItem = checkBaseDataField((BasedataField) item);
				
				// The match above is on the exact class, so subclasses of BasedataField that no
				// earlier branch catches go on to the MulBasedataField test or to the
				// exchange-rate branch instead.
				if(checkItem.isStatus() && baseDataCount == 0){
					checkItems.add(checkItem);
					baseDataCount++;
				}else if(!checkItem.isStatus() && baseDataRes){
					checkItems.add(checkItem);
					baseDataRes = false;
					baseDataCount++;
				}
				
			} else if (item instanceof MulBasedataField){
				CheckItem checkItem = checkMulBaseDataField((MulBasedataField)item);
				
				if(checkItem.isStatus() && mulBaseDataCount == 0){
					checkItems.add(checkItem);
					mulBaseDataCount++;
				}else if(!checkItem.isStatus() && mulBaseDataRes){
					checkItems.add(checkItem);
					mulBaseDataRes = false;
					mulBaseDataCount++;
				}
				
			} else {
				// Every item that matches none of the field types lands in this branch, and each
				// time the whole form's exchange-rate groups are checked again. The counter and
				// flag keep at most one passing result and one failing result from these repeated
				// runs.
				CheckItem checkItem = new CheckItem();
				checkItem.setName(ResManager.loadKDString("依赖字段完整性", "DefaultCheck_2", "bos-devportal-plugin", new Object[0]));
				checkItem.setDescription(ResManager.loadKDString("汇率控件完整性检查", "DefaultCheck_5", "bos-devportal-plugin", new Object[0]));
				checkExchangeRateGroupField(formMetadata, entityMetadata, checkItem);
				
				if(checkItem.isStatus() && exchangeCount == 0){
					checkItems.add(checkItem);
					exchangeCount++;
				}else if(!checkItem.isStatus() && exchangeRes){
					checkItems.add(checkItem);
					exchangeRes = false;
					exchangeCount ++;
				}
			}
		}
		// Only the quantity, multi-class and exchange-rate flags are passed, so passing items in
		// the three base data categories are never pruned.
		checkCount(checkItems, qtyRes, itemClassRes, exchangeRes);
		return checkItems;
	}

	private CheckItem checkBaseDataField(BasedataField field){
		CheckItem checkItem = new CheckItem();
		checkItem.setName(ResManager.loadKDString("依赖字段完整性", "DefaultCheck_2", "bos-devportal-plugin", new Object[0]));
		checkItem.setDescription(ResManager.loadKDString("基础资料字段需要关联基础资料类型。", "DependFieldCheck_0", "bos-devportal-plugin", new Object[0]));
		
		// Only a blank id is tested; whether the id points at an existing entity is not checked
		// here.
		String baseEntityId = field.getBaseEntityId();
		if (StringUtils.isBlank(baseEntityId)) {
			String detail = checkItem.getDetail();
			
			checkItem.setStatus(false);
			String errorInfo = String.format(ResManager.loadKDString("基础资料“%s”的基础资料类型未设置。\r\n", "DependFieldCheck_1",
					"bos-devportal-plugin", new Object[0]), field.getName());
			// The message is appended to whatever detail the new item already holds; with a null
			// detail it stands alone.
			errorInfo = detail == null ? errorInfo : (checkItem.getDetail() + errorInfo);
			checkItem.setDetail(errorInfo);
		}
		return checkItem;
	}
	
	private CheckItem checkBaseDataPropField(BasedataPropField field){
		CheckItem checkItem = new CheckItem();
		checkItem.setName(ResManager.loadKDString("依赖字段完整性", "DefaultCheck_2", "bos-devportal-plugin", new Object[0]));
		checkItem.setDescription(ResManager.loadKDString("基础资料属性字段需要关联基础资料类型", "DependFieldCheck_2", "bos-devportal-plugin", new Object[0]));
		
		// Only a blank reference id fails; the referenced field is not looked up.
		String refBaseFieldId = field.getRefBaseFieldId();
		if (StringUtils.isBlank(refBaseFieldId)) {
			String detail = checkItem.getDetail();
			
			checkItem.setStatus(false);
			String errorInfo = String.format(ResManager.loadKDString("基础资料属性“%s”的基础资料类型未设置。\r\n", "DependFieldCheck_3",
					"bos-devportal-plugin", new Object[0]), field.getName());
			errorInfo = detail == null ? errorInfo : (checkItem.getDetail() + errorInfo);
			checkItem.setDetail(errorInfo);
		}
		return checkItem;
	}
	
	private CheckItem checkMulBaseDataField(MulBasedataField field){
		CheckItem checkItem = new CheckItem();
		checkItem.setName(ResManager.loadKDString("依赖字段完整性", "DefaultCheck_2", "bos-devportal-plugin", new Object[0]));
		checkItem.setDescription(ResManager.loadKDString("多选基础资料字段需要关联基础资料类型", "DependFieldCheck_4", "bos-devportal-plugin", new Object[0]));
		
		// This tests the base entity id, the same property checkBaseDataField tests, and only
		// blank values fail.
		String refBaseFieldId = field.getBaseEntityId();
		if (StringUtils.isBlank(refBaseFieldId)) {
			String detail = checkItem.getDetail();
			
			checkItem.setStatus(false);
			String errorInfo = String.format(ResManager.loadKDString("多选基础资料“%s”的基础资料类型未设置。\r\n", "DependFieldCheck_5",
					"bos-devportal-plugin", new Object[0]), field.getName());
			errorInfo = detail == null ? errorInfo : (checkItem.getDetail() + errorInfo);
			checkItem.setDetail(errorInfo);
		}
		return checkItem;
	}
	
	private void checkCount(List<CheckItem> checkItems, boolean qtyRes, boolean itemClassRes, boolean exchangeRes) {
		
		// Items are matched by their localized description, so these texts and keys must stay
		// identical to those set in checkQtyField, checkItemClassField and the exchange-rate
		// branch. Otherwise passing items will no longer be pruned.
		String qty = ResManager.loadKDString("数量字段需要关联计量单位。", "DefaultCheck_3", "bos-devportal-plugin", new Object[0]);
		String itemClass = ResManager.loadKDString("多类别基础资料字段需要关联基础资料类型。", "DefaultCheck_4", "bos-devportal-plugin", new Object[0]);
		String exchange = ResManager.loadKDString("汇率控件完整性检查", "DefaultCheck_5", "bos-devportal-plugin", new Object[0]);
		
		Iterator<CheckItem> iterator = checkItems.iterator();
		while(iterator.hasNext()){
			CheckItem item = iterator.next();
			// A passing item is removed only when the same category also failed, which leaves the
			// failure as that category's single result.
			if(!qtyRes && qty.equals(item.getDescription()) && item.isStatus()){
				iterator.remove();
			}
			if(!itemClassRes && itemClass.equals(item.getDescription()) && item.isStatus()){
				iterator.remove();
			}
			if(!exchangeRes && exchange.equals(item.getDescription()) && item.isStatus()){
				iterator.remove();
			}
		}
	}

	private CheckItem checkQtyField(QtyField field){
		CheckItem checkItem = new CheckItem();
		checkItem.setName(ResManager.loadKDString("依赖字段完整性", "DefaultCheck_2", "bos-devportal-plugin", new Object[0]));
		checkItem.setDescription(ResManager.loadKDString("数量字段需要关联计量单位。", "DefaultCheck_3", "bos-devportal-plugin", new Object[0]));
		
		String unitFieldId = field.getUnitFieldId();
		String parentId = field.getParentId();
		// A field without a name is reported by its key instead.
		String name = field.getName() == null ? field.getKey() : field.getName().getLocaleValue();
		String detail = checkItem.getDetail();
		
		Field<?> fld = null;
		EntryEntity entryEntity = null;
		// There are two failure cases: a blank unit id, or a unit id that getFieldById cannot
		// resolve. Each gets an entry-qualified message when the parent id resolves to an entry,
		// and a plain message otherwise.
		if(StringUtils.isBlank(unitFieldId)){
			checkItem.setStatus(false);
			entryEntity = getEntryById(parentId);
			if(entryEntity != null){
				LocaleString eName = entryEntity.getName();
				// An unnamed entry gives an empty prefix instead of a null in the message.
				String entryName = eName == null ? "" : eName.getLocaleValue();
				String errorInfo = String.format(
					ResManager.loadKDString("%1$s中的“%2$s”需要关联“计量单位”。\r\n", "DefaultCheck_10", "bos-devportal-plugin", new Object[0]),
					entryName, name);
				errorInfo = detail == null ? errorInfo : (checkItem.getDetail() + errorInfo);
				checkItem.setDetail(errorInfo);
			}else{
				String errorInfo = String.format(ResManager.loadKDString("“%s”需要关联“计量单位”。\r\n", "DefaultCheck_11", "bos-devportal-plugin", new Object[0]), name);
				errorInfo = detail == null ? errorInfo : (checkItem.getDetail() + errorInfo);
				checkItem.setDetail(errorInfo);
			}
		}else{
			fld = getFieldById(unitFieldId);
			if(fld == null){
				checkItem.setStatus(false);
				entryEntity = getEntryById(parentId);
				if(entryEntity != null){
					LocaleString eName = entryEntity.getName();
					String entryName = eName == null ? "" : eName.getLocaleValue();
					String errorInfo = String.format(
						ResManager.loadKDString("%1$s中的“%2$s”关联的“计量单位”字段不存在。\r\n", "DefaultCheck_12", "bos-devportal-plugin", new Object[0]),
						entryName, name);
					errorInfo = detail == null ? errorInfo : (checkItem.getDetail() + errorInfo);
					checkItem.setDetail(errorInfo);
				}else{
					String errorInfo = String.format(ResManager.loadKDString("“%s”关联的“计量单位”字段不存在。\r\n", "DefaultCheck_13", "bos-devportal-plugin", new Object[0]), name);
					errorInfo = detail == null ? errorInfo : (checkItem.getDetail() + errorInfo);
					checkItem.setDetail(errorInfo);
				}
			}
		}
		return checkItem;
	}

	private CheckItem checkItemClassField(ItemClassField field) {
			CheckItem checkItem = new CheckItem();
			checkItem.setName(ResManager.loadKDString("依赖字段完整性", "DefaultCheck_2", "bos-devportal-plugin", new Object[0]));
			checkItem.setDescription(ResManager.loadKDString("多类别基础资料字段需要关联基础资料类型。", "DefaultCheck_4", "bos-devportal-plugin", new Object[0]));
			
			String typeFieldId = field.getTypeFieldId();
			// There is no separate blank test; the field passes only when getFieldById returns a
			// field for this id.
			Field<?> fld = getFieldById(typeFieldId);//typeField
			String errorInfo = null;
			String detail = checkItem.getDetail();
			if(fld == null){
				checkItem.setStatus(false);
				errorInfo = String.format(ResManager.loadKDString("多类别基础资料“%s”的基础资料类型未设置。\r\n", "DefaultCheck_14",
						"bos-devportal-plugin", new Object[0]), field.getName());
				errorInfo = detail == null ? errorInfo : (checkItem.getDetail() + errorInfo);
				checkItem.setDetail(errorInfo);
			}
		return checkItem;
	}
	
	private void checkExchangeRateGroupField(FormMetadata formMetadata, EntityMetadata entityMetadata, CheckItem checkItem) {
		
		String errorInfo = null;
		List<ErrorInfo> buildErrors = null;
		// Clearing before the run keeps errors from earlier calls, since this method runs once per
		// unmatched item, and errors from other checks out of this item.
		entityMetadata.getBuildErrors().clear();
		
		ExchangeRateGroupCheckUtil.checkExchangeRateGroupField(formMetadata, entityMetadata);
		FormAp rootAp = formMetadata.getRootAp();
		// Bill forms may carry a mobile layout. Its exchange-rate groups are checked against the
		// same entity, so their errors land in the same list.
		if (rootAp instanceof BillFormAp) {
			FormMetadata mobMeta = ((BillFormAp) rootAp).getMobMeta();
			if (mobMeta != null) {
				ExchangeRateGroupCheckUtil.checkExchangeRateGroupField(mobMeta, entityMetadata);
			}
		}
		buildErrors = entityMetadata.getBuildErrors();
		// Each build error marks the item failed and becomes one CRLF-terminated detail line. When
		// there are no errors, the item's status and detail are left as they were.
		for (ErrorInfo error : buildErrors) {
			checkItem.setStatus(false);
			errorInfo = error.getError() + "\r\n";
			String detail = checkItem.getDetail();
			errorInfo = detail == null ? errorInfo : (checkItem.getDetail() + errorInfo);
			checkItem.setDetail(errorInfo);
		}
		// The list is cleared again so the errors gathered here do not stay on the entity metadata
		// for later users.
		entityMetadata.getBuildErrors().clear();
	}
}
