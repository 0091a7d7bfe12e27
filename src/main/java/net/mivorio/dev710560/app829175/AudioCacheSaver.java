package net.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under EXTRA_FILENAME to that file and answers
 * SAVED or ERROR. It is started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startSavingInForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/** The cache workers run in the foreground under one "saving cache" notification. */
	static void startSavingInForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service,
				AudioCacheService.CHANNEL_ID).
				setContentTitle(service.getString(R.string.status_saving_cache)).
				setSmallIcon(android.R.drawable.stat_notify_sync).
				build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent broadcast = new Intent("net.mivorio.dev710560.app829175.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev710560.app829175.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
