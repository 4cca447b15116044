package kd.bos.devportal.bizobjext.imports;

/**
 * A form of an extension chain: its id, number, business unit and entity id.
 */
public class BillModel {
	/**
	 * All four values are strings, the ids included, and are kept as set; nothing is checked or
	 * converted.
	 */
	private String fid;
	private String number;
	private String unitId;
	private String entityId;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
}
