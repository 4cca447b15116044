/*
 * Takes a modify lock on a script record for the editor view and makes the editor read-only when
 * the user may not edit the script. doMutexView acts only when the view status is "edit". It calls
 * doMutex, shows a refused lock as an error notification and returns whether the lock was
 * obtained.
 */
package kd.bos.devportal.script.npm.helper;

import kd.bos.devportal.script.npm.KingScriptConfig;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.sdk.kingscript.util.Tuple;

public class KingScriptMutexViewHelper {

	private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";

	private static final String SCRIPTNUMBER = "scriptnumber";
	private static final String CODE = "kingscripteditap";
	private static final String SCRIPTNAME = "scriptname";
	private static final String DESCRIPTION = "description";

	private static final String OK = "ok";
	private static final String SAVE = "save";
	private static final String AUTOGENERATE = "autogenerate";
	private static final String AUTOGENERATE_LABEL = "autogeneratelabel";
	private static final String AUTOGENERATE_ICON = "autogenerateicon";

	public static boolean doMutexView(IFormView formView, KingScriptConfig scriptConfig, boolean editEnable) {

		if ("edit".equals(scriptConfig.getViewStatus())) {
			formView.setEnable(Boolean.FALSE, new String[] { "scriptnumber" });

			// The lock outcome and the edit right are handled independently. A refused lock only
			// shows its message, while editEnable=false disables the fields and buttons.
			Tuple<Boolean, String> mutexInfo = doMutex(formView, scriptConfig.getScriptId());
			if (!mutexInfo.getKey()) {
				formView.showErrorNotification(mutexInfo.getValue());
			}
			if(!editEnable) {
				formView.setEnable(Boolean.FALSE, new String[] { SCRIPTNUMBER, SCRIPTNAME, DESCRIPTION, CODE,
						SAVE, OK, AUTOGENERATE, AUTOGENERATE_ICON, AUTOGENERATE_LABEL});
			}
			return mutexInfo.getKey();
		}

		// Any other view status takes no lock and counts as success.
		return true;
	}

	public static Tuple<Boolean, String> doMutex(IFormView formView, String scriptId) {

		StringBuilder errorMsg = new StringBuilder();

		MutexLockInfo lockInfo = new MutexLockInfo(scriptId, "", "", IDE_PLUGINSCRIPT, "modify", false,
				"kingScriptEdit");
		// MutexHelper fills errorMsg when the lock is refused; on success the tuple carries null
		// as its message.
		boolean success = MutexHelper.require(formView, lockInfo, errorMsg);
		return new Tuple<Boolean, String>(success, success ? null : errorMsg.toString());
	}

}
