package kd.bos.devportal.metamerge;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;

/**
 * The base of the form merge checks. Its check keeps the entity metadata being merged, against which getEntryById and
 * getFieldById resolve ids; it reports no items of its own, the subclasses add theirs.
 */
public class DefaultCheck {

	/**
	 * Null until check has run; both lookups then return null.
	 */
	private EntityMetadata entityMetadata;

	public List<CheckItem> check(FormMetadata formMetadata, EntityMetadata entityMetadata, FormMetadata oldFormMetadata,
			EntityMetadata oldEntityMetadata) {
		// Kept for the lookups below; the old metadata is not kept, so ids resolve only against
		// the new entity.
		this.entityMetadata = entityMetadata;
		return new ArrayList<>();
	}

	/**
	 * The entry with this id in the checked entity, or null.
	 */
	protected EntryEntity getEntryById(String id) {
		EntityItem<?> item = getItemById(id);
		return item instanceof EntryEntity ? (EntryEntity) item : null;
	}

	/**
	 * The field with this id in the checked entity, or null (also for a blank id).
	 */
	protected Field<?> getFieldById(String id) {
		EntityItem<?> item = getItemById(id);
		return item instanceof Field ? (Field<?>) item : null;
	}

	private EntityItem<?> getItemById(String id) {
		// A blank id, or no entity yet, resolves to nothing and never throws.
		if (StringUtils.isBlank(id) || entityMetadata == null) {
			return null;
		}
		// A linear scan over the entity's items; the first item with an equal id wins.
		for (EntityItem<?> item : entityMetadata.getItems()) {
			if (id.equals(item.getId())) {
				return item;
			}
		}
		return null;
	}
}
