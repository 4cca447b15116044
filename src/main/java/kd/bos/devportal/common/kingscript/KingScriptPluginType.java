package kd.bos.devportal.common.kingscript;

/**
 * The kinds of script plug-in, each by the script-type code stored in ide_pluginscript.cbox_script_type, and the
 * ide_pluginscript template record a new script of that kind starts from (blank where there is none).
 */
public enum KingScriptPluginType {
	FORM("1", "p1MEoP47"),
	BILL("2", "rnry3Wse"),
	LIST("3", "ZMJMZ50L"),
	OPERATION("4", "npsEzBqI"),
	MOBILE_FORM("5", "J1oZDEE4"),
	CONVERT("6", "6cIzjiU6"),
	WRITEBACK("7", "Y4UMjaPu"),
	PRINT("8", "LuEmc1Gj"),
	WORKFLOW("9", "7TwWERnM"),
	/**
	 * Kinds 10 to 13 have an empty template id, so callers must treat a blank id as "no template".
	 */
	REPORT_QUERY("10", ""),
	REPORT_EXT("11", ""),
	BASEDATA_CONTROLLER("12", ""),
	IMPORT_DATA("13", "");

	private final String value;
	private final String templateId;

	KingScriptPluginType(String value, String templateId) {
		this.value = value;
		this.templateId = templateId;
	}

	public String getValue() {
		return value;
	}

	public String getTemplateId() {
		return templateId;
	}

	/** The kind of this script-type code, or null for an unknown or blank code. */
	public static KingScriptPluginType fromValue(String value) {
		// An exact, case-sensitive match. The codes are distinct, so at most one kind matches; a
		// null code matches none.
		for (KingScriptPluginType type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
