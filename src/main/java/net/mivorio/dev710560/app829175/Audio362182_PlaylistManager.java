/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * records progress as a PlaylistStatus that is kept both in a field and in shared preferences, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action. A
 * load reads a file through a PlaylistLoader and accepts it only if it is recent enough. An expand
 * builds a new Playlist from the current one plus string-array resources through a
 * PlaylistExpander, and can then save it. A save writes the current playlist. The current playlist
 * lives in a static field that expand and save read, so a load or setLoadedPlaylist must come
 * first. Cancellation is handled in onStartCommand on the main thread, which flags the volatile
 * loader and expander that the worker checks.
 */
package net.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("unused")
public class Audio362182_PlaylistManager extends IntentService {

	/**
	 * Assigned in onCreate and used by every broadcast, so nothing may broadcast before onCreate
	 * has run.
	 */
	private LocalBroadcastManager broadcaster;
	private static final String PREFS_NAME = "net.mivorio.dev710560.app829175.Audio362182.PlaylistManager";
	/**
	 * Holds the name of the last PlaylistStatus; readStatus passes it to valueOf, so only enum
	 * constant names may be stored here.
	 */
	private static final String STATUS_PREF = "STATUS";
	private static final String ACTION_PREFIX = "net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.";
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Sent by broadcastError for every failure and cancellation, carrying EXTRA_STATUS and, when
	 * known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Handled at once in onStartCommand rather than waiting in the worker queue.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Playlist file name. Extra for ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents and for broadcasts.
	public static final String EXTRA_FILENAME = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
	
	// Maximum file age. Optional extra for ACTION_LOAD intents to this service.
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Used with broadcasts to indicate playlist status.
	public static final String EXTRA_STATUS = "net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";

	// Used with broadcasts to indicate the playlist id.
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
	
	// Array resource ids. Extras for ACTION_EXPAND intents to this service.
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance; it is replaced by a successful load or
	 * expand, or by setLoadedPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy, on the
	 * main thread, mark it cancelled; savePlaylist reuses it for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;

	// Creates an Intent that loads the given playlist file regardless of its age.
	static Intent createLoadIntent(Context context, String requestPlaylistId) {
		Intent intent = new Intent(Audio362182_PlaylistManager.ACTION_LOAD, null, context, Audio362182_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, requestPlaylistId);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@SuppressWarnings("SameReturnValue")
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the playlist only when the file opens, is not cancelled and its timestamp is within
	 * maxAgeMillis; otherwise it returns null with the reason left in status. Example:
	 * maxAgeMillis 86400000 and a timestamp one hour old give offset 3600000, which is accepted; a
	 * timestamp in the future gives a negative offset, which yields STALE.
	 */
	private Playlist loadPlaylist(String requestPlaylistId, long maxAgeMillis) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus saveStatus = null;
			try {
				final long timeNow = System.currentTimeMillis();
				// A missing file throws FileNotFoundException and ends up as NOT_FOUND.
				loader.open(this, requestPlaylistId);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// A max age of zero or less accepts a file of any age
					final long timeOffset = timeNow - loader.timestamp;
					if ((maxAgeMillis <= 0) || ((timeOffset >= 0) && (timeOffset <= maxAgeMillis))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						saveStatus = PlaylistStatus.STALE;
					}
				} else if (loader.hasFailed()) {
					saveStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				saveStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus = PlaylistStatus.ERROR_LOADING;
			}
			// When the loader is cancelled, no status is written here and it stays
			// LOADING.
			if (saveStatus != null) {
				setStatus(saveStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status so other components can query progress without binding; it yields
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper con) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = con.getSharedPreferences(PREFS_NAME, 0);
		if ((settings != null) && settings.contains(STATUS_PREF)) {
			result = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Uses commit rather than apply so the value is on disk before the broadcast that usually
	 * follows, and readers polling readStatus see the new state.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(STATUS_PREF, newStatus.name());
				settingsEditor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so setStatus must be called before this.
	 */
	private void broadcastError(String requestedUrl, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (requestedUrl != null) {
			localIntent.putExtra(EXTRA_FILENAME, requestedUrl);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	
	public Audio362182_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio362182_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
		cancelled = false;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		// EXPANDING also counts as loading, and in isSaving as saving, since an expand may end in
		// a save.
		return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Don't interrupt an ongoing save
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; queued intents are processed strictly in order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is validated, so a bad request shows
				// LOADING only briefly before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than 24 hours (86,400,000 ms) are rejected as
				// STALE; createLoadIntent passes 0 to accept any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((playlistFilename == null) || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				// A cancellation from ACTION_CANCEL or onDestroy overrides whatever loadPlaylist
				// returned and is reported as CANCELLED_LOADING.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers calling getLoadedPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a loaded playlist in currentPlaylist; it is read once here so a
				// concurrent setLoadedPlaylist does not change it midway.
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				Intent localIntent = new Intent();
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist result = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				// Each id must name a string-array resource; getStringArray throws
				// Resources.NotFoundException for an id that does not resolve, including the
				// default of 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still enables the save, which savePlaylist then reports as
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancelled expansion leaves no result, so the error below is skipped
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander copies the current playlist's metadata so the expanded
						// result keeps the same id, title, artwork and folder.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.author = playlist.author;
							expander.genre = playlist.genre;
							expander.path = playlist.folder;
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The four arrays are read in parallel, one entry per track.
							result = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation during the build wins over any result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, while
					// currentPlaylist is replaced with the result below.
					AudioService.onPlaylistExpanded(playlist);
					if (result != null) {
						localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(localIntent);
					}
					// Runs after the EXPANDED broadcast, so receivers see EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(result, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
		}
	}

	@SuppressWarnings("SameReturnValue")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which triggers onDestroy and its own cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader that replaces the field and writes it. Success
	 * sets SAVED, broadcasts PLAYLIST_SAVED and returns; invalid input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean hasStartedSaving = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				hasStartedSaving = true;
			}
		}
		if (!hasStartedSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
}
