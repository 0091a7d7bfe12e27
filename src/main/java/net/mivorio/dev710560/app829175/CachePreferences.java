package net.mivorio.dev710560.app829175;

import android.os.Environment;

public class CachePreferences {
	/**
	 * The cache lives on external storage, so it can be used only while that is mounted.
	 */
	public static boolean isCacheAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
