package net.mivorio.dev710560.app829175;

import java.io.Serializable;

/**
 * The cache record of one track, keyed by its URI in AudioCacheMap. filePath is the file name
 * inside the cache directory; AudioCacheMap.getPath gives the full path.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean downloaded;
	public String filePath = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
