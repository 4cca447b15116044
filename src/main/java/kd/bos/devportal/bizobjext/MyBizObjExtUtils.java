package kd.bos.devportal.bizobjext;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the light-extension records for the card page.
 */
public class MyBizObjExtUtils {
	private static final String EXT_ENTITY_NAME = "bos_bizextmeta";
	/**
	 * The fields loaded for each record; a field must be added here before it is read from the
	 * returned records.
	 */
	private static final String FIELDS = "id,number,status,bizcloud,bizapp,modifier,modifydate,modeltype";

	/**
	 * The bos_bizextmeta records that meet all the filters, by id.
	 */
	public static Map<Object, DynamicObject> loadBizObjList(List<QFilter> filters) {
		// The list becomes an array of filters as given, so a null list throws before anything is
		// loaded.
		return BusinessDataServiceHelper.loadFromCache(EXT_ENTITY_NAME, FIELDS, filters.toArray(new QFilter[0]));
	}
}
