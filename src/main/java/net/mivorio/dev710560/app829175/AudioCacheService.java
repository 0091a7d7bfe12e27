/*
 * Keeps a map of audio cache entries for one current cache file, and hands downloading, loading
 * and saving to other services, turning their local broadcasts back into state and into broadcasts
 * of its own. Four receivers registered in onCreate react to results from the file downloader and
 * from the cache saver, loader and updater. They update the current map, the set of pending
 * download keys and the active-download counter. Callers reach the service through its binder or
 * through start intents. It tracks one file being saved, one being loaded and an optional next
 * file to load once a save ends. When the last counted download ends, it saves the cache if it
 * changed since the last save and leaves foreground mode.
 */
package net.mivorio.dev710560.app829175;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements PlaylistLoader {
	/**
	 * Static registry from cache filename to map, shared by all instances and by the static
	 * helpers. It is created lazily by registerCache, so getCache returns null before the first
	 * registration.
	 */
	private static Map<String, AudioCacheMap> cacheMap;

	/**
	 * Optional outside listener; cacheItemListener passes every item status change on to it, and a
	 * null value means nobody is told.
	 */
	private PlaylistLoader.StatusListener listener;
	/**
	 * Keys of downloads this service counts as its own. addPendingDownload creates the set lazily,
	 * and the receivers set it back to null once it is empty, so every reader must check for null.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Set in onCreate; every broadcast sent and received here goes through this in-process
	 * manager.
	 */
	@SuppressWarnings("CanBeFinal")
	LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the file the current map belongs to; an empty string means none yet. Empty filename
	 * requests fall back to it.
	 */
	private String currentFile = "";
	/**
	 * File to load once the running save reports back; an empty string means nothing is queued.
	 */
	private String nextFile = "";

	/**
	 * Delete callback attached to every map this service adopts. It turns the outcome of a
	 * deletion into a DELETED broadcast or an ERROR broadcast with a readable message.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Starting map; onCreate replaces it if it is null or the shared EMPTY map, and switchToFile
	 * and the merge path swap in other maps later.
	 */
	AudioCacheMap cache = new AudioCacheMap(cacheListener);
	/**
	 * Filename of the save in progress, or an empty string. It blocks a second save of the same
	 * file, and saver results for any other name are ignored.
	 */
	private String savingFile;
	/**
	 * Filename of the load in progress, or an empty string. loadCache uses it to drop repeated
	 * requests, and the CANCELLED and ERROR loader results are matched against it.
	 */
	private String loadingFile;
	/**
	 * Count of downloads started by download(). Each recognised end of a download lowers it, and
	 * it is clamped at zero; reaching zero triggers a save if needed and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * lastUpdateTime is stamped on item changes and loads, and lastSyncTime on a successful save.
	 * For example, an update at 1000 and a save at 1500 make isCacheChanged false until the next
	 * update.
	 */
	private long lastUpdateTime;
	private long lastSyncTime;

	/**
	 * Empty or null names are ignored. A null map removes the entry for that name; otherwise put
	 * replaces whatever map was registered under it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;

		if (cacheMap == null) {
			cacheMap = new ConcurrentHashMap<>();
		}

		if (cacheMap == null) return;

		if (cache != null) {
			cacheMap.put(filename, cache);
		} else {
			cacheMap.remove(filename);
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or for a name with no entry.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0 || cacheMap == null) return null;
		return cacheMap.get(filename);
	}

	/**
	 * Saves the current map under currentFile only if an update came after the last successful
	 * save; startSaving itself ignores an empty currentFile.
	 */
	private void saveIfChanged() {
		if (isCacheChanged()) {
			System.currentTimeMillis();
			startSaving(currentFile, cache);
		}
	}

	/**
	 * Records a per-file "notfound_" flag in this service's private preferences. mergeAndDelete
	 * reads it to skip that file for good; apply() writes in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
				MODE_PRIVATE);
		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}
	
	/**
	 * At most one save per filename runs at a time. The saver intent carries only the filename, so
	 * the map is put in the static registry under that name before the saver starts.
	 */
	private void startSaving(String filename, AudioCacheMap fromMap) {
		if (filename == null || filename.length() <= 0 || fromMap == null ||
				filename.equals(this.savingFile)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.registerCache(filename, fromMap);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.savingFile = filename;

		// ContextCompat starts it as a foreground service on Android O and later, and as a plain
		// service before that.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * If the registry already holds a map for the name, that map is adopted and gets this
	 * service's listeners. Otherwise an empty placeholder is registered and a load starts; when
	 * LOADED arrives for this currentFile, the receiver calls this method again and adopts the
	 * registry map then.
	 */
	private void switchToFile(String filename, boolean saveCurrentCache) {
		AudioCacheMap map = getCache(filename);
		if (map != null) {
			map.deleteListener = cacheListener;
			map.statusListener = cacheItemListener;
			// Copies the current entries into the target map when asked; the identity check stops
			// a map from being merged into itself.
			if (saveCurrentCache && cache != null && map != cache) map.merge(cache);

			AudioCacheService.this.cache = map;
		} else {
			cache = new AudioCacheMap(cacheListener);
			cache.statusListener = cacheItemListener;
			AudioCacheService.this.registerCache(filename, cache);
			loadCache(filename);
		}
		// Set in both branches, so the LOADED broadcast that comes later is matched against this
		// name.
		currentFile = filename;
	}

	private boolean isCacheChanged() {
		return lastUpdateTime > lastSyncTime;
	}

	/**
	 * The builder is built once and reused, so progress updates change the same ongoing
	 * notification; setOnlyAlertOnce keeps those updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.
					getApplicationContext(), AudioCacheService.CHANNEL_ID).
					setContentTitle(getString(R.string.status_downloading)).
					setCategory(NotificationCompat.CATEGORY_SERVICE).
					setSmallIcon(android.R.drawable.stat_sys_download).
					setTicker("").
					setOnlyAlertOnce(true).
					setOngoing(true).
					setShowWhen(false);
		}

		return notificationBuilder;
	}

	private void saveCache(String filename) {
		startSaving(filename, this.cache);
	}

	/**
	 * ArraySet ignores duplicates, so adding a key that is already pending has no effect.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Handles the three outcomes of a save started by startSaving. Each one clears savingFile and
	 * then starts the queued nextFile load, if any; only SAVED moves lastSyncTime, so after a
	 * cancel or an error the cache still counts as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Results for a file other than the one being saved are stale and are dropped.
				if (filename == null || !filename.equals(savingFile)) return;

				lastSyncTime = System.currentTimeMillis();

				AudioCacheService.this.broadcastSaved(filename);
				savingFile = "";

				if (nextFile != null && nextFile.length() > 0) {
					loadCache(nextFile);
					nextFile = "";
				}
			} else if ("net.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFile)) return;

				AudioCacheService.this.broadcastCancelled(filename);
				savingFile = "";

				if (nextFile != null && nextFile.length() > 0) {
					loadCache(nextFile);
					nextFile = "";
				}
			} else if ("net.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFile)) return;

				AudioCacheService.this.broadcastError();
				savingFile = "";

				if (nextFile != null && nextFile.length() > 0) {
					loadCache(nextFile);
					nextFile = "";
				}
			}
		}
	}

	/**
	 * Handles loader results. A LOADED with the merge flag folds another cache file into the
	 * current one; a plain LOADED for currentFile adopts the loaded map; CANCELLED, FILE_NOT_FOUND
	 * and ERROR clean up the tracked load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() <= 0) return;

				// The flag echoes the one that mergeAndDelete puts on its load request.
				boolean tweak = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (tweak) {
					// Load the target cache, merge it with the current internal cache, and delete the
					// file from disk.
					AudioCacheMap mergeCache = null;

					// A merge only happens for a file other than the current one, and only if the
					// registry holds a map for it; otherwise nothing is broadcast.
					if (filename.length() > 0 && !filename.equals(currentFile)) {
						AudioCacheMap existingCache = getCache(filename);
						if (existingCache != null) {
							existingCache.deleteListener = cacheListener;
							existingCache.statusListener = cacheItemListener;
							if (existingCache != cache && cache != null) {
								// The current entries are merged into the loaded map, which then
								// becomes the current cache and is registered under currentFile,
								// so the entries of both files now live under the current name.
								existingCache.merge(cache);
							}
							cache = existingCache;
							registerCache(currentFile, cache);
							// getFileStreamPath resolves the name in the app's private files
							// directory. The old file is deleted in the background, and its
							// callback ignores the result.
							File file = getFileStreamPath(filename);
							String cachePath = file.getAbsolutePath();
							if (file.exists()) {
								FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override
									public void onComplete(boolean success) {
									}
								});
								deleter.execute(cachePath);
							}
							// Marks the merged file so that later mergeAndDelete calls return
							// early instead of loading it again.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && cacheMap != null) {
								cacheMap.remove(filename);
							}
							mergeCache = cache;
						}
					}

					// Marks the cache as changed so the merged result gets saved the next time
					// saveIfChanged runs.
					if (mergeCache != null) {
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if (filename.equals(currentFile)) {
					// Load the requested cache into the existing internal cache.
					switchToFile(filename, true);
					// switchToFile above adopted the registry map for this name and merged the
					// placeholder entries into it, so the name no longer needs to wait as
					// nextFile.
					if (filename.equals(nextFile)) nextFile = "";

					lastUpdateTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFile = "";
				}
			} else if ("net.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only a cancel for the file being loaded is reported and clears the tracked load.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("net.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean tweak = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// For a merge request, a missing file is only recorded so it is skipped later; no
				// error is broadcast.
				if (tweak) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("net.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean tweak = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors on merge loads are dropped; only the tracked normal load reports an
				// error.
				if (!tweak && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results, which carry an item key and path. Every outcome does the
	 * same bookkeeping for keys in pendingDownloads; only SAVED also fires the autoplay intent and
	 * broadcasts DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.KEY");
				if (key == null || key.length() <= 0) return;

				String path = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.PATH");

				boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if (autoPlay) {
					// A CanceledException means the PendingIntent target no longer accepts it;
					// playback is just skipped.
					PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (playIntent != null) {
						try {
							playIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// do nothing
						}
					}
				}

				// Only keys in pendingDownloads count against activeDownloads; others still get
				// the DOWNLOADED broadcast but leave the counter alone.
				if (isDownloading(key)) {
					// This is a recognized file.
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					AudioCacheService.this.broadcastDownloaded(key, path);
					activeDownloads--;

					// For example, with one active download the counter goes from 1 to 0, the
					// cache is saved if it changed, and stopForeground(true) also removes the
					// notification.
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					AudioCacheService.this.broadcastDownloaded(key, path);
				}
			} else if ("net.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.KEY");
				if (key == null || key.length() <= 0) return;

				if (isDownloading(key)) {
					// This is a recognized file.
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("net.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.KEY");
				if (key == null || key.length() <= 0) return;

				if (isDownloading(key)) {
					// This is a recognized file.
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events. An event counts when its cache filename extra equals
	 * currentFile or the current map already holds the key. DOWNLOADED for another cache file is
	 * also passed on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String adopterCacheFilename = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.AUDIO_CACHE_FILENAME");
			// download() and cancelDownload() put currentFile into this extra, so true means the
			// request was made for the current cache file.
			boolean needAdopter = adopterCacheFilename != null && adopterCacheFilename.equals(currentFile);

			if ("net.mivorio.dev710560.app829175.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				if (key != null && key.length() > 0 && (needAdopter || cache.contains(key))) {	// This is a recognized file.
					String path = intent.getStringExtra(EXTRA_TO_PATH);

					cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
					// Adding the key here also covers downloads this service did not start; the
					// zero clamp on the counter keeps it from going negative when no increment
					// came first.
					addPendingDownload(key);
					AudioCacheService.this.broadcastDownloading(key, path);
				}
			}

			if ("net.mivorio.dev710560.app829175.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				if (key != null && key.length() > 0) {
					if (needAdopter || cache.contains(key)) {	// This is a recognized file.
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// The item is marked downloaded before the DOWNLOADED broadcast goes out,
						// so receivers see the new state.
						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoPlay) {
							PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (playIntent != null) {
								try {
									playIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// do nothing
								}
							}
						}

						// This download was initiated by this service, not by any other code.
						boolean advance = needAdopter || isDownloading(key);

						// advance was worked out before this removal because isDownloading reads
						// this same set.
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						AudioCacheService.this.broadcastDownloaded(key, path);

						if (advance) {
							activeDownloads--;

							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// When the event belongs to another cache file and carries a filename, key and
					// path, AudioCacheUpdater is started with SET_DOWNLOADED so that file's map
					// can record the download. Events with no filename extra are not passed on.
					if (!needAdopter) {
						// Let the owning cache record the download.
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						if (adopterCacheFilename != null && adopterCacheFilename.length() > 0 &&
								key != null && key.length() > 0 &&
								path != null && path.length() > 0) {
							Intent adopterIntent = new Intent(ACTION_UPDATER_SET_DOWNLOADED, null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All original extras are copied first, and the explicit puts
								// below then overwrite the filename, key and path.
								adopterIntent.putExtras(intent.getExtras());
							}
							adopterIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUDIO_CACHE_FILENAME", adopterCacheFilename);
							adopterIntent.putExtra("net.mivorio.dev710560.app829175.extra.KEY", key);
							adopterIntent.putExtra("net.mivorio.dev710560.app829175.extra.PATH", path);

							ContextCompat.startForegroundService(
									AudioCacheService.this, adopterIntent);
						}
					}
				}
				// DOWNLOADED is fully handled, so the remaining action checks are skipped.
				return;
			}

			// The notification text is the last path segment. For example, "/a/b/song.mp3" gives
			// "song.mp3", a path with no separator is shown whole, and a null path shows an empty
			// text.
			if ("net.mivorio.dev710560.app829175.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				if (key != null && key.length() > 0 && (needAdopter || cache.contains(key))) {
					long progressBytes = intent.getLongExtra("net.mivorio.dev710560.app829175.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("net.mivorio.dev710560.app829175.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					String message = "";

					if (path != null) {
						int index = path.lastIndexOf('/');
						if (index < 0) index = path.lastIndexOf('\\');
						if (index >= 0) {
							message = path.substring(index + 1);
						} else {
							message = path;
						}
					}

					Notification notification = getNotificationBuilder().
							setContentText(message).
							setProgress((int)totalBytes, (int)progressBytes, false).
							build();

					// Uses the same id as startForeground in download(), so this updates the
					// foreground notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("net.mivorio.dev710560.app829175.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				if (key != null && key.length() > 0 && (needAdopter || cache.contains(key))) {
					// The item is marked cancelled even when the download was not counted; the
					// counter is only changed when advance is true.
					cache.setStatus(key, CacheItem.CacheState.CANCELLED);

					// This download was initiated by this service, not by any other code.
					boolean advance = needAdopter || isDownloading(key);

					if (!advance) return;

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}

					return;
				}
			}

			if ("net.mivorio.dev710560.app829175.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0 && (needAdopter || cache.contains(key))) {
					cache.setStatus(key, CacheItem.CacheState.ERROR);

					// Sends the downloader's message when one is present; otherwise an error with
					// an empty file value is broadcast.
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (message != null && message.length() > 0) {
						AudioCacheService.this.broadcastError(message);
					} else {
						AudioCacheService.this.broadcastError();
					}

					// This download was initiated by this service, not by any other code.
					boolean advance = needAdopter || isDownloading(key);

					if (!advance) return;

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Every item status change stamps lastUpdateTime, so the next saveIfChanged or ONLY_IF_CHANGED
	 * save picks it up, and the change is then broadcast and passed to the outside listener.
	 */
	private PlaylistLoader.StatusListener cacheItemListener = new PlaylistLoader.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastUpdateTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null) listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Actions that onStartCommand dispatches on; SET_ITEM is accepted but does nothing.
	 */
	public static final String ACTION_START = "net.mivorio.dev710560.app829175.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "net.mivorio.dev710560.app829175.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "net.mivorio.dev710560.app829175.AudioCache.action.LOAD_CACHE";
	/**
	 * Action sent to AudioCacheUpdater to record a download in a cache file other than the current
	 * one.
	 */
	private static final String ACTION_UPDATER_SET_DOWNLOADED =
			"net.mivorio.dev710560.app829175.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String ACTION_SET_ITEM_STATUS =
			"net.mivorio.dev710560.app829175.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "net.mivorio.dev710560.app829175.AudioCache.action.DELETE";

	/**
	 * Broadcasts sent by this service. Each one carries CATEGORY_DEFAULT, so a receiver's filter
	 * must list that category to match.
	 */
	public static final String BROADCAST_DOWNLOADING =
			"net.mivorio.dev710560.app829175.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED =
			"net.mivorio.dev710560.app829175.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_SAVED = "net.mivorio.dev710560.app829175.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_DELETED = "net.mivorio.dev710560.app829175.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_CANCELLED =
			"net.mivorio.dev710560.app829175.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev710560.app829175.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_LOADED = "net.mivorio.dev710560.app829175.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_ALREADY_IN_CACHE =
			"net.mivorio.dev710560.app829175.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE =
			"net.mivorio.dev710560.app829175.AudioCache.broadcast.STATUS_CHANGE";

	public static final String EXTRA_FILENAME = "net.mivorio.dev710560.app829175.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "net.mivorio.dev710560.app829175.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "net.mivorio.dev710560.app829175.extra.TO_PATH";
	private static final String EXTRA_OVERWRITE = "net.mivorio.dev710560.app829175.extra.OVERWRITE";
	private static final String EXTRA_AUTOPLAY = "net.mivorio.dev710560.app829175.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_ONLY_IF_CHANGED = "net.mivorio.dev710560.app829175.extra.ONLY_IF_CHANGED";
	/**
	 * Flag on loader requests and results that picks the merge path in AudioCacheLoaderReceiver.
	 */
	private static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev710560.app829175.extra.MERGE_AND_DELETE";

	private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "net.mivorio.dev710560.app829175.extra.FILE";
	public static final String EXTRA_STATUS = "net.mivorio.dev710560.app829175.extra.STATUS";

	/**
	 * Used both to create the notification channel and to build the download notification.
	 */
	static final String CHANNEL_ID = "audio_cache";

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a ServiceBinder built around this instance for bound clients.
		return new ServiceBinder<>(this);
	}

	/**
	 * Sets up the broadcast manager and notification channel, makes sure a usable map exists with
	 * this service's listener, and registers the four receivers. Each receiver gets its own filter
	 * with CATEGORY_DEFAULT.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Android O and later need a notification channel before the foreground notification can
		// be shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// A low-importance channel that is hidden on the lock screen, with no badge, lights or
			// vibration, for progress that should not disturb.
			channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A shared EMPTY map is replaced by a new one before cacheItemListener is attached to it.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) this.cache = new AudioCacheMap(cacheListener);
		this.cache.statusListener = cacheItemListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev710560.app829175.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.mivorio.dev710560.app829175.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.mivorio.dev710560.app829175.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev710560.app829175.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				this.broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("net.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				this.broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("net.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				this.broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches the start actions. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
	 * filename is given, and START_NOT_STICKY keeps the system from restarting the service by
	 * itself after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String intentAction = intent.getAction();

		if (intentAction.equals(ACTION_START)) {
			// NO-OP
		} else if (intentAction.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}

			// Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
			// lastUpdateTime is later than lastSyncTime.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || isCacheChanged()) {
				saveCache(filename);
			}
		} else if (intentAction.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}

			loadCache(filename);
		} else if (intentAction.equals(ACTION_SET_ITEM_STATUS)) {
			// Not handled.
		} else if (intentAction.equals(ACTION_DOWNLOAD)) {
			String key = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(key, overwrite, autoPlay, playIntent);
		} else if (intentAction.equals(ACTION_DELETE)) {
			String key = intent.getStringExtra(EXTRA_FROM_URI);
			deleteFromCache(key);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Receivers are unregistered first, so no callback can reach this instance while it shuts
	 * down. A final save is then started if the cache changed, and the listeners are detached from
	 * the map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The saver's result broadcast will not reach this instance, because its receiver is
		// already unregistered.
		saveIfChanged();

		if (this.cache != null) {
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;

		super.onDestroy();
	}

	/**
	 * Delegates to the current map, and does nothing when there is none.
	 */
	public final void setState(String key, CacheItem.CacheState status) {
		if (cache != null) cache.setStatus(key, status);
	}

	/**
	 * Delegates progress to the current map, and does nothing when there is none.
	 */
	public final void setProgress2(String key, int progress) {
		if (cache != null) cache.setProgress(key, progress);
	}

	/**
	 * True only for a non-null key in the pending set; an empty or null set always gives false.
	 */
	final boolean isDownloading(String key) {
		return (this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key));
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The counter and pending set are adjusted
	 * later, when FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String key) {
		if (cache == null || key == null || key.length() <= 0) return;
		CacheItem.CacheState itemStatus = cache.getStatus(key);

		if (itemStatus == CacheItem.CacheState.QUEUED || itemStatus == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("net.mivorio.dev710560.app829175.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, key);
			intent.putExtra("net.mivorio.dev710560.app829175.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("net.mivorio.dev710560.app829175.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(intent);
		}
	}

	/**
	 * Returns true when the key is already pending, already cached on disk (broadcasting
	 * ALREADY_IN_CACHE) or a new download was started. Returns false with no cache, an empty key
	 * or no cache storage available.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoPlay,
			PendingIntent playIntent) {
		if (isDownloading(key)) return true;

		if (cache == null || key == null || key.length() <= 0) return false;

		// A cached entry whose file is gone from disk falls through and is downloaded again.
		if (!overwrite && cache.isCached(key)) {
			String path = cache.getPath(key);
			File file = new File(path);
			if (file.exists()) {
				cache.setStatus(key, CacheItem.CacheState.READY);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TO_PATH, path);
				broadcastManager.sendBroadcast(intent);
				return true;
			}
		}

		if (!CachePreferences.isCacheAvailable()) return false;

		Notification notification = getNotificationBuilder().
				setContentText("").
				build();

		// Raised before going foreground; each matching decrement is in the receivers, and the
		// last one calls stopForeground.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		cache.setStatus(key, CacheItem.CacheState.QUEUED);
		// Prepare to download the file.
		File localFile = new File(cache.getDirectory());
		//noinspection ResultOfMethodCallIgnored
		localFile.mkdirs();

		// Assign the cache file name for this item.
		String filename = cache.createFilename(key);
		// The filename must be set before getPath is read for the destination extra below.
		cache.setFilename(key, filename);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
		intent.putExtra("net.mivorio.dev710560.app829175.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		intent.putExtra("net.mivorio.dev710560.app829175.extra.AUDIO_CACHE_FILENAME", currentFile);
		intent.putExtra("net.mivorio.dev710560.app829175.extra.TIMESTAMP", System.currentTimeMillis());
		if (playIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
		intent.putExtra(EXTRA_OVERWRITE, false);
		// The downloader is told to reject responses of type text/html.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("net.mivorio.dev710560.app829175.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		startService(intent);

		// Once recorded, isDownloading makes repeat calls return true at once, and the download's
		// end events count against activeDownloads.
		addPendingDownload(key);
		return true;
	}

	public final boolean startDownload(String key) {
		// Plain download: keep a cached copy, no autoplay.
		return download(key, false, false, null);
	}

	public final void setDownloaded(String key, boolean downloaded) {
		if (cache != null) cache.setDownloaded(key, downloaded);
	}

	/**
	 * Returns false when nothing can be deleted. It returns true once deletion has started or the
	 * file is already gone, in which case the item is reset to not downloaded and READY straight
	 * away.
	 */
	public final boolean deleteFromCache(String key) {
		if (cache == null || key == null || key.length() <= 0 || !CachePreferences.isCacheAvailable() || !cache.isCached(key)) return false;

		final String cachePath = cache.getPath(key);
		// An entry without a path returns true without changing the item.
		if (cachePath == null || cachePath.length() <= 0) return true;

		File file = new File(cachePath);
		if (file.exists()) {
			final String itemKey = key;
			// The item is only reset after the background delete succeeds; a failure broadcasts an
			// error with the path.
			FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onComplete(boolean success) {
					if (success) {
						cache.setDownloaded(itemKey, false);
						cache.setStatus(itemKey, CacheItem.CacheState.READY);
						AudioCacheService.this.broadcastDeleted(itemKey, cachePath);
					} else {
						AudioCacheService.this.broadcastErrorMessage(itemKey,
								getString(R.string.unable_to_delete_file, cachePath));
					}
				}
			});
			deleter.execute(cachePath);
		} else {
			cache.setDownloaded(key, false);
			cache.setStatus(key, CacheItem.CacheState.READY);
		}
		return true;
	}

	public final String getCacheFilePath(String filePath) {
		if (cache == null) return "";

		// Resolves the given path against the current cache directory; returns an empty string
		// when there is no cache.
		return new File(cache.getDirectory(), filePath).getPath();
	}

	public final boolean isCached(String key) {
		if (cache == null) return false;
		return cache.isCached(key);
	}

	public final boolean hasItem(String key) {
		if (cache == null) return false;
		return cache.contains(key);
	}

	public final CacheItem getItem(String key) {
		// Returns the empty item instead of null when there is no cache.
		if (cache == null) return CacheItem.empty();

		return cache.getItem(key);
	}

	/**
	 * With no cache, the switch is made without merging. The same file does nothing. With no
	 * current file, the unnamed entries are merged into the target. Otherwise the current map is
	 * registered and saved under its old name and the switch is made without merging.
	 */
	public final void switchFile(String filename) {
		if (filename.length() <= 0) return;

		if (cache == null) {
			switchToFile(filename, false);
		} else {
			if (filename.equals(currentFile)) return;

			if (currentFile == null || currentFile.length() <= 0) {
				switchToFile(filename, true);
				return;
			} else {
				registerCache(currentFile, cache);
				saveCache(currentFile);
			}

			switchToFile(filename, false);
		}
	}

	/**
	 * Starts a flagged load of another cache file, whose LOADED result merges it into the current
	 * cache and deletes it. Files already marked not found, and the current file, are skipped.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() <= 0) return;

		boolean found = false;

		if (filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) found = prefs.getBoolean("notfound_" + filename, false);
		}

		if (found) return;

		if (!filename.equals(currentFile)) {
			// Start a load operation on the designated cache.
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
			startService(intent);
		}
	}

	/**
	 * Each helper builds a new intent with CATEGORY_DEFAULT and sends it through the local
	 * broadcast manager.
	 */
	void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The item key travels in EXTRA_FILE, and the status as its enum name string.
	 */
	void broadcastStatusChange(String filename, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String cachePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, cachePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error with no specific file: EXTRA_FILE is an empty string.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastError(String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries a readable message together with the file or key it concerns.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Only one load is tracked at a time. A request for the name already loading is dropped, and
	 * starting a new name makes the CANCELLED and ERROR results of the earlier load no longer
	 * match.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;

		// Start a load operation on the designated cache.
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFile = filename;
		startService(intent);

		if (filename.equals(nextFile)) nextFile = "";
	}
}
