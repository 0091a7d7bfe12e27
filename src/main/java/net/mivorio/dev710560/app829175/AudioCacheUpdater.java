package net.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file named by
 * AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has open: the registered map of
 * that name, else the file's content, else a new map. It answers SAVED or ERROR with the extras
 * it was given.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startSavingInForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"net.mivorio.dev710560.app829175.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

		String filename = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.KEY");
		String path = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setFilename(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, filename);
			result = "SAVED";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}

		Intent broadcast = new Intent("net.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
