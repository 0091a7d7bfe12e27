/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a file
 * and checks its age, EXPAND builds a larger playlist from four string-array resources around the
 * cached one, and SAVE writes the cached playlist; CANCEL is acted on in onStartCommand as it
 * arrives. LOAD, EXPAND and SAVE each record a PlaylistStatus first, in a field and in private
 * shared preferences, where the static readStatus helpers read it back, and results go out as
 * local broadcasts. The static cachedPlaylist carries data between steps: LOAD and EXPAND replace
 * it before broadcasting, and EXPAND and SAVE read it, so they have work only after a LOAD, an
 * EXPAND or setLoadedPlaylist has filled it.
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

public class Audio362180_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and cancelled from the main thread by onStartCommand and
	 * onDestroy, hence volatile; each LOAD and each save replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created for each EXPAND; the main thread may cancel it while addTracks or build is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the last value passed to setStatus; broadcastError sends this value, so each path sets
	 * the status before it reports an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand on the main thread, and checked by onHandleIntent after
	 * loading, before expanding and after expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * The most recently loaded or expanded Playlist.
	 */
	private static Playlist cachedPlaylist = null;

	public Audio362180_PlaylistManager() {
		super("Audio362180_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result and error goes out through
		// this broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING, so destroying the
		// service does not interrupt a save in progress.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null &&
				(expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD ends in exactly one broadcast: ERROR for a missing name or a cancel,
			// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED carrying the status.
			if ("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
                // Without this extra the age limit is one day; createLoadIntent passes 0, which
                // loadPlaylist treats as no limit.
                long maxAge = intent.getLongExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_FILE_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename puts no FILENAME extra in the error, while an empty one is
                    // sent as it is.
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns because a CANCEL can arrive on the main
					// thread during the read; && binds tighter than ||, so each null check guards
					// only its own object.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						// Discard whatever was read if loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is updated before the broadcast, so receivers calling
                            // getLoadedPlaylist see the new playlist.
                            cachedPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
                        // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
                                filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Work on a local reference to the shared cached playlist.
				Playlist playlist = cachedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
					// Saving needs this extra to be true and a filename that is not empty; a null
					// filename passes this test and then ends as ERROR_SAVING inside savePlaylist.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
						// Ignore whatever was read
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the cached playlist's id and title here and its
							// other metadata below, before the tracks from the four resource
							// arrays are added.
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								String[] filenameList =
										resources.getStringArray(filesResId);
								String[] titleList =
										resources.getStringArray(titlesResId);
								String[] descriptionList = resources.getStringArray(
										descriptionsResId);
								String[] trackTypeList = resources.getStringArray(
										trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.genre = playlist.genre;
								expander.path = playlist.folder;
                                expandedPlaylist = expander.addTracks(filenameList, titleList, descriptionList,
										trackTypeList).build();
                            }
						}
					}
                    // A cancel that lands during addTracks or build shows up on the expander
                    // itself, and whatever was built is dropped.
                    if (expander != null && expander.isCancelled()) {
                        // Ignore whatever was read
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in LOAD, the cache is replaced before the broadcast so that
                            // receivers see the expanded playlist.
                            cachedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save comes after the broadcast, so receivers hear of the expansion
						// before SAVING replaces the EXPANDED status.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						// Expansion failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There was no cached playlist to be expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
				// With nothing cached, or with no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(cachedPlaylist, filename);
			} else if ("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.action.CANCEL".equals(action)) {
				//Do nothing here. Handled by onStartCommand.
			}
		}
	}

	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed file. Every case sets a
	 * status except cancel, which keeps the previous one.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // The time is taken before open, so time spent opening the file is not added to
                // its age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With the one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                    // STALE, and so is one stamped in the future (negative age); a limit of 0 or
                    // less accepts any age.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
				} else {
					// Loading was cancelled or failed; no playlist is loaded.
					playlist = null;
					// A loader that was cancelled but has not failed sets no status here;
					// onHandleIntent turns that case into CANCELLED_LOADING.
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set again because EXPAND arrives here with EXPANDED as the status; while
			// SAVING holds, onDestroy leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives, without waiting
	 * for the queued work to reach onHandleIntent.
     *
	 * @param intent The intent that was used to invoke this service.
	 * @param flags Flags.
	 * @param startId An id for the start.
	 *
	 * @return The result of the superclass implementation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so a CANCEL reaches a
			// load or expansion that is already running; the intent still goes to super and later
			// reaches onHandleIntent, where it does nothing.
			if ("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the value that setStatus persisted, so other components can see the last step even
	 * when the service is not running; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio362180_PlaylistManager.cachedPlaylist = playlist;
	}

	/**
	 * The action and broadcast names above start with this prefix; the extra names do not, because
	 * they lack the Audio362180 part.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.";
	}

	/**
	 * @param context Context.
	 *
	 * @return A boolean indicating I am in the middle of expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context Context.
	 *
	 * @return A boolean indicating I am in the middle of loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context Context.
	 *
	 * @return A boolean indicating I am in the middle of saving or expanding a playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.action.LOAD",
				null, context, Audio362180_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check, so the file loads however old it is.
		intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is up to date before the
				// caller goes on to its next step or broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are optional extras, so receivers tell the failing step apart
		// by STATUS.
		errorIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * @return The most recently loaded or expanded Playlist.
	 */
	static Playlist getLoadedPlaylist() {
		Playlist playlist = cachedPlaylist;
		return playlist;
	}

	/**
	 * Default maximum age of a saved playlist before it is treated as
	 * stale (one day).
	 */
	private static final long DEFAULT_MAX_FILE_AGE_MILLISECS =
			1000 //millisecs -> secs
			* 60 //secs -> minutes
			* 60 //minutes -> hours
			* 24; //hours -> days
}
