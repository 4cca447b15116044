/*
 * Holds one integrity-check finding: an app id, an error id that starts empty, a description, a
 * state flag that starts false, and a type code. The type is one of seven constants, set in the
 * constructor and never changed afterwards.
 */
package kd.bos.devportal.checking.plugin;

import kd.bos.dataentity.resource.ResManager;

public class IntegrityError {
	
	private String appId;
	private String errorId = "";
	private String description;
	private boolean state = false;
	private int type;
	/**
	 * Type codes 1 to 7. The instance has no setter for type, so the code passed to the
	 * constructor stays fixed.
	 */
	public static final int ErrorType_FormRebuild = 1;
	public static final int ErrorType_AppRebuild = 2;
	public static final int ErrorType_Unit = 3;
	public static final int ErrorType_Menu = 4;
	public static final int ErrorType_Script = 5;
	public static final int ErrorType_ISV = 6;
	public static final int ErrorType_Other = 7;
	
	public String getAppId() {
		return appId;
	}
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public String getErrorId() {
		return errorId;
	}
	
	public void setErrorId(String errorId) {
		this.errorId = errorId;
	}
	
	public IntegrityError(int type) {
		super();
		this.type = type;
		// Only ErrorType_ISV (6) gets a preset localized description. Every other type leaves
		// description null until setDescription is called.
		if (type == ErrorType_ISV)
			description = ResManager.loadKDString("该应用为其他开发商开发，如有需要请联系相关开发商或上报错误。", "IntegrityError_0", "bos-devportal-plugin",
					new Object[0]);;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public int getType() {
		return type;
	}
		
}
