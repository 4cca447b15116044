package kd.bos.devportal.bizobjext;

/**
 * The states of a light extension (its status in bos_bizextmeta / fstatus in t_meta_bizobj_ext): imported, to be
 * tested, to be published, published.
 */
public enum BizObjExtStatusEnum {
	INIT(0), TOBETEST(1), TOBEPUBLISH(2), PUBLISHED(3);

	/**
	 * The number kept in the status field; it follows declaration order, from 0 for INIT to 3 for
	 * PUBLISHED.
	 */
	public final int value;

	BizObjExtStatusEnum(int value) {
		this.value = value;
	}
}
