/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is… helpers without binding. A load sets the static current playlist. An expand builds a new
 * playlist from the current one plus string-array resources and can chain a save, and a save
 * writes the current playlist. A cancel intent is acted on in onStartCommand, on the main thread,
 * where it flags the running loader or expander.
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

public class Audio362434_PlaylistManager extends IntentService
{
	/**
	 * Extras use this prefix, while actions and broadcasts use getActionPrefix(), so extra keys
	 * and action names never share a string.
	 */
	private final static String EXTRA_PREFIX = "net.mivorio.dev710560.app829175.PlaylistManager.";
	/**
	 * Preferences file in which setStatus keeps the last status under STATUS_KEY; it persists
	 * after this service instance stops.
	 */
	private final static String PREFERENCES_NAME = "net.mivorio.dev710560.app829175.Audio362434.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";

	/*
	 * Actions and extras
	 */
	// Load playlist
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Also used as the filename key in the loaded, saved and error broadcasts.
	 */
	protected final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * A zero or negative value means no age limit; if the extra is missing, onHandleIntent uses
	 * one day.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// Expand playlist
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * Resource ids of string arrays for files, titles, descriptions and track types; all four are
	 * passed together to addTracks.
	 */
	protected final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	protected final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	protected final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * The save needs EXTRA_FILENAME as its target; an empty filename turns the save off.
	 */
	protected final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Save playlist
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	// Cancel background task
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	
	/*
	 * Broadcasts and extras
	 */
	// Load completed
	protected final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends with no playlist and no cancellation; EXTRA_STATUS then gives the
	 * reason, such as NOT_FOUND, STALE or ERROR_LOADING.
	 */
	protected final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries PlaylistStatus.name(), which receivers can turn back with PlaylistStatus.valueOf.
	 */
	protected final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Expand completed
	protected final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * The id of the loaded or expanded playlist, or of the source playlist in expand errors.
	 */
	protected final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Save completed
	protected final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// Error completed
	protected final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread and onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance; it is the input
	 * to expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned by both loadPlaylist and savePlaylist, and cancelled from the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this instance; a load checks it after loading,
	 * and an expand checks it before building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio362434_PlaylistManager() {
		super("Audio362434_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app829175.Audio362434.PlaylistManager.";
	}
	
    /**
     * The explicit 0 turns off the staleness check in loadPlaylist. A load intent without this
     * extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio362434_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// No age limit
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is in progress; otherwise a pending or running
		// load is marked CANCELLED. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Each load ends in exactly one broadcast: an error, loaded, or not loaded.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load returns, so a cancel that arrives during the load wins
				// even when a playlist was read; that playlist is then dropped.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so a failed or cancelled load keeps the
						// previous current playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand works from the static current playlist, so a load must have succeeded
				// before; with none, ERROR_EXPANDING is broadcast without an id.
				final Playlist fromPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (fromPlaylist != null) {
					playlistId = fromPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id);
						return;
					} else if (fromPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// A new expander for each request, so a cancel reaches this expansion
							// and not an earlier one.
							expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The source's author, genre, description, artwork and folder
								// carry over; the added tracks come from the four arrays.
								expander.author = fromPlaylist.author;
								expander.genre = fromPlaylist.genre;
								expander.description = fromPlaylist.description;
								expander.artwork = fromPlaylist.artwork;
								expander.path = fromPlaylist.folder;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the source playlist, before currentPlaylist switches
						// to the expanded one.
						AudioService.onPlaylistExpanded(fromPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// If this save fails, it sends its own ERROR_SAVING broadcast after
							// PLAYLIST_EXPANDED has already gone out.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; with no playlist or with an empty filename,
				// it ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id stops the service whatever is queued; onDestroy then
				// cancels the loader and expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * UNKNOWN when nothing has been stored; otherwise the stored name is turned back into the
	 * enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last request even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Opens the file, checks the age of loader.timestamp, and only then reads the tracks. With a
	 * one-day limit, a timestamp 25 h before the start gives 90,000,000 > 86,400,000, which is
	 * STALE; a timestamp after the start gives a negative age, also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the age.
				final long startMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				// Returns null. A failed load sets ERROR_LOADING; a cancelled one keeps LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				final long ageMillisecs = startMillisecs - loader.timestamp; 
				if (maxAgeMillisecs > 0l && (ageMillisecs < 0l || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only of a fresh playlist, before onHandleIntent broadcasts
				// it.
				AudioService.onPlaylistLoaded(result);
				return result;
			
			} catch (FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file gets NOT_FOUND
				// and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
			
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving uses the same loader field; onDestroy leaves it alone because the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
					// Fall through
				}
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status field, so callers set the status first; the filename and id extras are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
