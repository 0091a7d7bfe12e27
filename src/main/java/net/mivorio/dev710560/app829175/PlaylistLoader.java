package net.mivorio.dev710560.app829175;

/**
 * Implemented by the service that keeps the cache records of playlist items. Its StatusListener
 * hears every status change of an item.
 */
public interface PlaylistLoader {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
