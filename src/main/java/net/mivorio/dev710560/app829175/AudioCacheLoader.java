/*
 * An IntentService, so requests run one at a time on its worker thread, and each one ends in
 * exactly one local broadcast.
 */
package net.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME, registers the map with AudioCacheService under that
 * name and answers LOADED, FILE_NOT_FOUND or ERROR. EXTRA_MERGE_AND_DELETE is passed back.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.FILENAME");
		String result;
		try {
			// The map is registered only when the read succeeds; on any failure nothing is
			// registered under that name.
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		// The outcome is the end of the action, so receivers subscribe to each result by name, for
		// example the one ending in "broadcast.LOADED".
		Intent broadcast = new Intent("net.mivorio.dev710560.app829175.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev710560.app829175.extra.FILENAME", filename);
		// When the request carries no flag, false is sent back.
		broadcast.putExtra("net.mivorio.dev710560.app829175.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("net.mivorio.dev710560.app829175.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
