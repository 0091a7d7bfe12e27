package net.mivorio.dev710560.app829175;

import android.os.Environment;

public class CachePreferences {
	/**
	 * The cache lives on external storage, so it can be used only while that is mounted.
	 */
	public static boolean isCacheAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * No setting turns the cache off, so it is in use whenever it is available.
	 */
	public static boolean isCacheEnabled() {
		return isCacheAvailable();
	}

	/**
	 * No setting turns automatic downloads of queued tracks on.
	 */
	public static boolean isAutoDownload() {
		return false;
	}
}
