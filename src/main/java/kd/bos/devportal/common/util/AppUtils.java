package kd.bos.devportal.common.util;

import java.io.File;

public class AppUtils {

	/**
	 * Deletes the file, or the folder with all it holds.
	 */
	public static void deleteKd(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteKd(child);
			}
		}
		file.delete();
	}
}
