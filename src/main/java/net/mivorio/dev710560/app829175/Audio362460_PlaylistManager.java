/*
 * Runs playlist requests one at a time on a background worker thread: it loads a playlist from a
 * file, expands the loaded playlist with tracks from string-array resources, and saves a playlist
 * to a file, reporting each outcome as a local broadcast. Cancel requests are caught in
 * onStartCommand on the main thread, while onHandleIntent runs on the worker, so the cancel flag,
 * loader and expander are volatile and shared between the two. Each step records a PlaylistStatus
 * in a field and in private SharedPreferences, so other components can poll progress through the
 * static status helpers. The most recent loaded or expanded playlist lives in a static field, and
 * the expand and save actions read it.
 */
package net.mivorio.dev710560.app829175;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio362460_PlaylistManager extends IntentService {
	static final String ActionPrefix = "net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.";
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts.
	 */
	static final String ExtraPrefix = "net.mivorio.dev710560.app829175.PlaylistManager.";

	static final String ACTION_CANCEL = ActionPrefix
			+ "action.CANCEL";
	static final String ACTION_LOAD = ActionPrefix + "action.LOAD";
	static final String ACTION_EXPAND = ActionPrefix + "action.EXPAND";
	static final String ACTION_SAVE = ActionPrefix
			+ "action.SAVE";

	static final String BROADCAST_PLAYLIST_LOADED = ActionPrefix
			+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ActionPrefix
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ActionPrefix
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ActionPrefix
			+ "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = ActionPrefix
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Resolves to the same string as EXTRA_FILENAME, so requests and broadcasts use one extra name
	 * for the file.
	 */
	static final String EXTRA_BROADCAST_FILENAME = ExtraPrefix
			+ "extra.FILENAME";
	static final String EXTRA_BROADCAST_PLAYLIST_ID = ExtraPrefix
			+ "extra.PLAYLIST_ID";
	static final String EXTRA_BROADCAST_STATUS = ExtraPrefix
			+ "extra.STATUS";

	static final String EXTRA_FILENAME = ExtraPrefix
			+ "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = ExtraPrefix
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = ExtraPrefix
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = ExtraPrefix
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = ExtraPrefix
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = ExtraPrefix
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = ExtraPrefix
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a load intent has no max-age extra; createLoadIntent always sets 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

	/**
	 * Drops the trailing dot, so the preferences file is named after ActionPrefix without its
	 * final '.'.
	 */
	private static final String SharedPrefsName = ActionPrefix.substring(0,
			ActionPrefix.length() - 1);
	private static final String SharedPrefs_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written and read from both the main thread (onStartCommand, onDestroy) and the worker thread
	 * (onHandleIntent), hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio362460_PlaylistManager() {
		super("Audio362460_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service; a max age of 0 makes loadPlaylist accept a file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio362460_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ActionPrefix;
	}

	/**
	 * Returns null on cancel, loader error, stale file, missing file or I/O failure. The status is
	 * updated for all of these except cancel, which leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
		// while open or read is running.
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return null;
		Playlist playlist = null;
		try {
			// Taken before open, so time spent opening the file does not add to the age.
			long now = System.currentTimeMillis();
			loader.open(this, fileName);
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			//is the playlist up-to-date enough?
			long age = now - loader.timestamp;
			// With maxAgeMillis 86,400,000 (one day) and a timestamp 25 hours old, age is
			// 90,000,000, so the file is STALE; a negative age means the timestamp is in the
			// future and is also treated as stale.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			//read the playlist from the file
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist here, before onHandleIntent stores it and
			// broadcasts.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains(SharedPrefs_STATUS))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					SharedPrefs_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * The status extra comes from the current field, so each caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
		if(fileName != null)
			intent.putExtra(EXTRA_BROADCAST_FILENAME, fileName);
		if(playlistId != null)
			intent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio362460_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name records ERROR_SAVING and broadcasts an error
	 * without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// While the status is SAVING, onDestroy leaves this loader alone, so a write is not cut
		// short when the service stops.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_BROADCAST_FILENAME, fileName);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field serves this instance; the preferences copy lets static readers in other components
	 * see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(
				SharedPrefsName, Context.MODE_PRIVATE);
		if (sharedPreferences == null)
			return;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null)
			return;
		editor.putString(SharedPrefs_STATUS, status.name());
		// commit writes synchronously, so the stored status is up to date before the next step
		// runs.
		editor.commit();
	}
	
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and isSaving counts it as saving too, since an
		// expansion can end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loads are cancelled on destroy, but a save in progress is left running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action and is ignored.
		if(intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			if(fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName,
					maxAgeMillis);
			// Checked after loadPlaylist returns, so a cancel that arrives mid-load replaces
			// whatever status loading set with CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast, so a receiver calling getLoadedPlaylist gets this
				// playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, fileName);
				broadcastIntent
						.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Each resource id defaults to 0 when the intent lacks the extra.
			int filesResId = intent
					.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test, because !"".equals(null) is true, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName)
					&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if(resources != null) {
					// The expander starts with the loaded playlist's id and title, and the lines
					// below copy the remaining metadata so the expanded playlist keeps it.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if(expander != null) {
						String[] filenames = resources.getStringArray(filesResId),
								titles = resources.getStringArray(titlesResId),
								descriptions = resources.getStringArray(descriptionsResId),
								trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = playlist.author;
						expander.genre = playlist.genre;
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;
						expander.path = playlist.folder;
						expandedPlaylist = expander.addTracks(filenames, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			// A cancel during addTracks or build wins even if build returned a playlist, and the
			// result is discarded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the original playlist here; currentPlaylist is replaced by
				// the expanded one only in the next block.
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, fileName);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If nothing has been loaded this is null, and savePlaylist records ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel acts at once instead of
	 * waiting behind queued work; the intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stops the service regardless of start id, and onDestroy then cancels any remaining
			// loader or expander work.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
