/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by intents whose
 * actions are the shared prefix plus an action suffix. onHandleIntent dispatches on the action,
 * and each step records a PlaylistStatus through setStatus, which keeps the volatile field and a
 * SharedPreferences entry in step so the static helpers can report progress without a service
 * instance. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. A loaded or expanded playlist becomes the static current playlist that later expand
 * and save requests read. Cancel requests are handled in onStartCommand on the main thread, which
 * raises flags that the worker checks after loading and before expanding.
 */
package net.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio362457_PlaylistManager extends IntentService {

	/**
	 * The name passed to super names the worker thread; the UNKNOWN status set here is held in
	 * memory only and is not written to preferences until setStatus runs.
	 */
	public Audio362457_PlaylistManager() {
		super("Audio362457_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Static so it outlives each service instance; set after a successful load or expand, and read
	 * by the expand and save actions.
	 */
	static private Playlist currentPlaylist;
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when the age limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio362457_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Prepended to every ACTION_ and BROADCAST_ suffix, so senders and receivers must build the
	 * full string the same way.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app829175.Audio362457.PlaylistManager.";
	}

	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Package-visible so broadcast receivers can read the playlist id and status name from
	 * received intents.
	 */
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";

	static final String BROADCAST_ERROR = "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

	/**
	 * Preferences file holding the last status under STATUS_PREF, which readStatus reads back.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev710560.app829175.Audio362457.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Returns null when the load is cancelled, fails, finds the file too old, finds no file or
	 * throws. Only a successful load sets FRESH. A failed load sets ERROR_LOADING. A cancelled
	 * load leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Stored in the field rather than a local so that onStartCommand and onDestroy can mark
		// this loader cancelled while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		PlaylistStatus notOkStatus = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the age is measured from when the load began.
				final long curTime = System.currentTimeMillis();
				playlistLoader.open(Audio362457_PlaylistManager.this, filename);
				if (playlistLoader.isCancelled()) return playlist;
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				if (maxAgeMilliseconds > 0) {
					// Example: with a limit of 86400000 and a timestamp 90000000 ms before
					// curTime, the age 90000000 exceeds the limit and gives STALE. A timestamp
					// later than curTime gives a negative age, which is also STALE.
					long age = curTime - playlistLoader.timestamp;
					if (age < 0 || age > maxAgeMilliseconds) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = playlistLoader.read(Audio362457_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				notOkStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				notOkStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (notOkStatus != null) {
				setStatus(notOkStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so any component can query it. It returns UNKNOWN when no entry
	 * exists, and valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			result = PlaylistStatus.valueOf(
					prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name())
			);
		}
		return result;
	}

	/**
	 * Sends the current status name so receivers learn the kind of failure; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * ok stays false when the playlist is null, the filename is null or empty, or save throws;
	 * each of these ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(Audio362457_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				ok = true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first. commit writes synchronously, so a readStatus call made right
	 * after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from other components
	 * while the service runs or after it stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loads or expansions in progress (but not saving)
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				// LOADING is set before any check, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms, which is 24 hours, applies only when the extra is
				// absent; createLoadIntent always supplies 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after the load and takes precedence over both a
					// loaded playlist and a null result.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist get the new one.
							Audio362457_PlaylistManager.setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
			} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion needs a previously loaded playlist; without one it fails with
				// ERROR_EXPANDING and an error broadcast that has no id.
				Playlist source = getCurrentPlaylist();
				if (source != null) {
					final String playlistId = source.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand can cancel it while addTracks
							// runs; the source playlist's metadata is copied onto it.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.genre = source.genre;
								expander.author = source.author;
								expander.description = source.description;
								expander.artwork = source.artwork;
								expander.path = source.folder;
								playlist = expander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during the build wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while the broadcast and the
						// current playlist use the expanded one.
						AudioService.onPlaylistExpanded(source);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio362457_PlaylistManager.setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
                        }
						// The save runs after the expanded broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// (Implemented in onStartCommand())
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
	 * onHandleIntent is still busy. The cancelled flag is never reset, so it stays raised for the
	 * rest of this service instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// A cancel intent is still queued by super and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
