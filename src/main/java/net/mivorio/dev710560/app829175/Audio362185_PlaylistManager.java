/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one Intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file through loadPlaylist, EXPAND builds a larger playlist from the static
 * currentPlaylist plus string-array resources, and SAVE writes currentPlaylist through
 * savePlaylist. Each step records its PlaylistStatus with setStatus, both in a volatile field and
 * in SharedPreferences, so the static readStatus helpers can report progress to other components.
 * onStartCommand and onDestroy run on the main thread and stop work in progress through the
 * volatile cancelled, loader and expander fields.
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

public class Audio362185_PlaylistManager extends IntentService {

	private static final String TAG = "Audio362185_PlaylistManager";
	private static final String ACTION_PREFIX = "net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app829175.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PLAYLISTMANAGER_PREFERENCES = "net.mivorio.dev710560.app829175.Audio362185.PlaylistManager";
	/**
	 * One day, 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a LOAD Intent has no max-age
	 * extra; createLoadIntent always supplies 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it
	 * through setStatus on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL action in onStartCommand and never cleared, so it stays true for every
	 * later Intent this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by loadPlaylist for each load and by savePlaylist for each save, so cancelling
	 * reaches only the loader created last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives each Service instance. EXPAND and SAVE work on whatever an
	 * earlier LOAD, EXPAND or setLoadedPlaylist() left here.
	 */
	private static Playlist currentPlaylist;


	public Audio362185_PlaylistManager() {
		super(TAG);
	}

	/**
	 * @return		The prefix this Service uses in its actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Create an Intent that loads a playlist from a file, whatever its age.
	 * @param context	From the sending application.
	 * @param fileName	The name of the file having the playlist.
	 * @return			The Intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(context, Audio362185_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 turns off the age check, since loadPlaylist tests age only when maxAgeMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored something; valueOf needs the stored text to be a
	 * PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		do {
			SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, MODE_PRIVATE);
			if (prefs == null || !prefs.contains("STATUS"))
				break;
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} while (false);
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an EXPAND can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any loading or expanding still going on when the Service
	 * is destroyed; a loader that is saving is left alone.
	 */
	@Override
	public void onDestroy() {
		do {
			// While saving, the loader holds the playlist being written, so it is not marked
			// cancelled.
			if (status == PlaylistStatus.SAVING)
				break;
			if (playlistLoader == null)
				break;
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} while (false);
		if (playlistExpander != null &&
				(playlistExpander.isPending() ||
						playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		do {
			if (intent == null)
				break;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any work so isLoading() reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				do {
					// An empty or missing name fails at once with ERROR_LOADING, without creating
					// a loader.
					if (fileName == null || "".equals(fileName)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(fileName, null);
						break;
					} else {
						playlist = loadPlaylist(fileName, maxAgeMillis);
					}
					// Checked after loadPlaylist returns, so a cancel arriving during the load
					// discards any playlist read, and CANCELLED_LOADING replaces whatever status
					// loadPlaylist set.
					if (cancelled ||
							(playlistLoader != null &&
									playlistLoader.isCancelled()) ||
									(playlistExpander != null &&
									playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						break;
					}
					// The broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND
					// or ERROR_LOADING, so receivers can tell why nothing was loaded.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						this.broadcastManager.sendBroadcast(broadcastIntent);
						break;
					}
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getLoadedPlaylist()
						// see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} while (false);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist left by an earlier LOAD, EXPAND or setLoadedPlaylist;
				// otherwise it reports ERROR_EXPANDING and the break ends handling of this Intent.
				Playlist masterPlaylist = currentPlaylist;
				if (masterPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					break;
				}
				String playlistId = masterPlaylist.id;
				int seedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int seedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null file name also passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(playlistFileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
				Playlist playlist1 = null;
				// A cancel received before the expander is built stops here, reporting the master
				// id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, masterPlaylist.id);
					break;
				} else if (masterPlaylist != null) {
					Resources res = getResources();
					do {
						if (res == null)
							break;
						playlistExpander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.title);
						if (playlistExpander == null)
							break;
						String[] seedFiles = res.getStringArray(seedFilesResId);
						String[] seedTitles = res.getStringArray(seedTitlesResId);
						String[] seedDescriptions = res.getStringArray(descriptionsResId);
						String[] seedTrackTypes = res.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = playlistExpander;
						// The expanded playlist takes author, description, genre, artwork and
						// folder from the master; only its added tracks come from the four
						// resource arrays.
						expander.author = masterPlaylist.author;
						expander.description = masterPlaylist.description;
						expander.genre = masterPlaylist.genre;
						expander.artwork = masterPlaylist.artwork;
						expander.path = masterPlaylist.folder;
						playlist1 = expander.addTracks(seedFiles, seedTitles, seedDescriptions, seedTrackTypes).build();
					} while (false);
				}
				// The expander can be cancelled from the main thread while addTracks or build
				// runs; this check then drops any result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					break;
				}
				if (playlist1 != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the master playlist, and then currentPlaylist
					// becomes the expanded one, so later EXPAND or SAVE Intents work on it.
					AudioService.onPlaylistExpanded(masterPlaylist);
					if (playlist1 != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist1;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist1.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs here on the worker thread, moving the status to SAVING and
					// then SAVED or ERROR_SAVING before the next queued Intent.
					if (saveAfterExpanding) {
						savePlaylist(playlist1, playlistFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// When currentPlaylist is null, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		} while (false);
	}

	/**
	 * Lets an Activity cancel the loading or expanding of a Playlist:
	 * on the "cancel" action the 'cancelled' flag is set, any loader or
	 * expander is cancelled and the Service stops itself.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    do {
	    	if (intent == null)
	    		break;
	    	String action = intent.getAction();
	    	// onStartCommand runs on the main thread before the Intent is queued, so CANCEL takes
	    	// effect while an earlier Intent is still being handled; the CANCEL Intent is still
	    	// queued and reaches the empty branch of onHandleIntent.
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
	    	}
	    } while (false);
	    return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Loads the master Playlist from a file, unless it is older than
	 * maxAgeMillis (when that is positive).
	 * @param masterPlaylistFileName	The file having the Playlist.
	 * @param maxAgeMillis				Maximum age, or 0 for any age.
	 * @return master Playlist if everything went acceptably, or null otherwise
	 */
	private Playlist loadPlaylist(String masterPlaylistFileName, long maxAgeMillis) {
		// Stored in the field before open so onStartCommand and onDestroy can cancel it during
		// open or read.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist masterPlaylist = null;
		PlaylistStatus status;
		do {
			if (playlistLoader == null) {
				break;
			}
			try {
				long loadStartedMillisecs = System.currentTimeMillis();
				playlistLoader.open(this, masterPlaylistFileName);
				// A cancelled open leaves the status at LOADING for onHandleIntent to replace with
				// CANCELLED_LOADING; any other failure records ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (!playlistLoader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					break;
				}
				// Example: loading starts at 1,000,000 ms and the file's timestamp is 900,000, so
				// the age is 100,000 ms, fresh under a one-day limit; a timestamp later than the
				// start gives a negative age, which also counts as STALE.
				long playlistAge = loadStartedMillisecs - playlistLoader.timestamp;
				if (maxAgeMillis > 0L &&
						(playlistAge < 0L  ||
						playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					break;
				}
				masterPlaylist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(masterPlaylist);
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
				break;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
				break;
			}
		} while (false);
		return masterPlaylist;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE use, without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist masterPlaylist) {
		currentPlaylist = masterPlaylist;
	}

	/**
	 * A null playlist, an empty name and a failed save all leave saved false, so each ends in the
	 * single ERROR_SAVING report at the bottom.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		do {
			if (playlist == null)
				break;
			if (fileName == null || "".equals(fileName))
				break;
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means onDestroy sees this loader with status SAVING and leaves
			// it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			do {
				try {
					playlistLoader.save(this, fileName);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			} while (false);
		} while (false);
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The status name tells receivers whether this was an error or a cancellation; file name and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field is set first so onDestroy sees the new status at once; commit() writes
	 * synchronously, so readStatus sees the value once setStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		do {
			SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, MODE_PRIVATE);
			if (prefs == null)
				break;
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null)
				break;
			editor.putString("STATUS", status.name());
			editor.commit();
		} while (false);
	}

	/**
	 * Shared by all instances; null until a load, expand or setLoadedPlaylist stores one.
	 */
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

}
