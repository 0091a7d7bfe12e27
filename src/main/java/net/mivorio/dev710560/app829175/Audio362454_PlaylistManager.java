/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks taken from string-array resources, and saves a playlist to a
 * file. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so other components can poll it through the static getStatus and is... helpers. Each step
 * reports its outcome as a local broadcast whose action starts with the shared prefix. The loaded
 * or expanded playlist is kept in a static field that outlives the service instance. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which sets flags and cancels the loader
 * or expander; the worker checks them once its current step returns.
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

public class Audio362454_PlaylistManager extends IntentService {

    // Common prefix of the actions and broadcasts exchanged with the PlaylistManager class
    private static final String PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.";

    // SharedPreferences instance name for the PlaylistManager class
    private static final String PREFERENCES_PLAYLIST_MANAGER = "net.mivorio.dev710560.app829175.Audio362454.PlaylistManager";

    // Actions for intents exchanged with the PlaylistManager class
    private static final String ACTION_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "action.";

    /**
     * Holds the last status passed to setStatus. It is volatile because the worker thread writes
     * it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Broadcast constants
    private static final String BROADCAST_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "broadcast.";

    // Extras carried by the intents and broadcasts
    private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app829175.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MSECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Maximum age of a loaded playlist when the intent gives none: one day
    private static final long DEFAULT_MAX_AGE_MSECS = 86400000L;

    /**
     * Set by onStartCommand when a CANCEL intent arrives and never reset, so any later LOAD or
     * EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist survives the service stopping between intents. EXPAND and SAVE read
     * it, and successful LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the most recent loader and expander so that onStartCommand and onDestroy can cancel
     * work the worker thread is running. savePlaylist also reuses the loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    public Audio362454_PlaylistManager() {
        super("Audio362454_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist stored in the given file.
     */
    static Intent createLoadIntent(Context context, final String filename) {
	    Intent msgIntent = new Intent(ACTION_PLAYLIST + "LOAD", null, context, Audio362454_PlaylistManager.class);
	    msgIntent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
	    // accepts a file of any age. An intent without this extra gets the one-day default
	    // instead.
	    msgIntent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
	    return msgIntent;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value persisted by setStatus, so it works from any component even while the
        // service is not running. It returns UNKNOWN when nothing has been stored, and valueOf
        // throws IllegalArgumentException if the stored name matches no constant.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// A pending or running loader is marked cancelled unless a save is in progress, since
    	// savePlaylist runs through the loader field too. An unfinished expander is always
    	// cancelled.
    	if (status != PlaylistStatus.SAVING) {
		    if (loader != null && (loader.isPending() || loader.isRunning())) {
			    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
	    }
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOAD sends one broadcast: ERROR for an empty name or for cancellation,
        // PLAYLIST_NOT_LOADED carrying the status loadPlaylist left (STALE, NOT_FOUND,
        // ERROR_LOADING), or PLAYLIST_LOADED with the playlist id.
        if ((ACTION_PLAYLIST + "LOAD").equals(action)) {
	        setStatus(PlaylistStatus.LOADING);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        long mat = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DEFAULT_MAX_AGE_MSECS);
	        if (filename == null || "".equals(filename)) {
		        setStatus(PlaylistStatus.ERROR_LOADING);
		        broadcastError(filename, null);
	        } else {
	            Playlist playlist = loadPlaylist(filename, mat);
	            // Cancellation takes precedence over the result, so a playlist that was read
	            // successfully is still dropped. The expander checked here may be one left over
	            // from an earlier EXPAND.
	            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			        setStatus(PlaylistStatus.CANCELLED_LOADING);
			        broadcastError(filename, null);
	            } else {
	                if (playlist == null) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST + "PLAYLIST_NOT_LOADED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcaster.sendBroadcast(broadcastIntent);
			        } else {
		                if (playlist != null) {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST + "PLAYLIST_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The current playlist is replaced before the broadcast goes out, so
				            // receivers that call getCurrentPlaylist see the new one.
				            setCurrentPlaylist(playlist);
				            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcaster.sendBroadcast(broadcastIntent);
		                }
	                }
	            }
	        }
        } else if ((ACTION_PLAYLIST + "EXPAND").equals(action)) {
	        setStatus(PlaylistStatus.EXPANDING);
	        Playlist playlist = getCurrentPlaylist();
	        if (playlist == null) {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, null);
	        } else {
		        final String playlistId = playlist.id;
		        // Missing extras default to 0. Each id must name a string-array resource, because
		        // getStringArray is called for all four.
		        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // An empty filename disables saving. A null filename still passes this test, and
		        // savePlaylist then reports ERROR_SAVING.
		        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		        Playlist expandedPlaylist = null;
		        // Checked before any resources are read, so a CANCEL received earlier skips the
		        // expansion entirely.
		        if (cancelled) {
			        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        broadcastError(null, playlist.id);
			        return;
		        } else {
		            if (playlist != null) {
		                Resources res = getResources();
		                if (res != null) {
		                    // The expander is stored in the field before the long addTracks call,
		                    // so a CANCEL from onStartCommand can reach it while it runs.
		                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				            if (expander != null) {
		                        String[] filegroup = res.getStringArray(filesResId);
		                        String[] stringgroup = res.getStringArray(titlesResId);
		                        String[] descriptions = res.getStringArray(descriptionsResId);
		                        String[] trackTypes = res.getStringArray(trackTypesResId);
		                        expander.author = playlist.author;
		                        expander.genre = playlist.genre;
		                        expander.description = playlist.description;
		                        expander.artwork = playlist.artwork;
		                        expander.path = playlist.folder;
		                        expandedPlaylist = expander.addTracks(filegroup, stringgroup, descriptions, trackTypes).build();
				            }
		                }
		            }
		        }
		        // Checked after build returns, so output from a cancelled expander is discarded
		        // and the current playlist is kept unchanged.
		        if (expander != null && expander.isCancelled()) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, playlistId);
		        } else {
			        if (expandedPlaylist == null) {
			            setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, playlistId);
			        } else {
				        setStatus(PlaylistStatus.EXPANDED);
				        AudioService.onPlaylistExpanded(playlist);
			            if (expandedPlaylist != null) {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST + "PLAYLIST_EXPANDED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The expanded playlist becomes current before the broadcast and
				            // before the optional save, which writes that same object.
				            setCurrentPlaylist(expandedPlaylist);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				            broadcaster.sendBroadcast(broadcastIntent);
			            }
				        if (save) {
					        savePlaylist(expandedPlaylist, filename);
				        }
			        }
		        }
	        }
        } else if ((ACTION_PLAYLIST + "SAVE").equals(action)) {
	        // SAVE writes whatever the static field holds. A null playlist or a null or empty
	        // filename ends in ERROR_SAVING.
	        setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        } else if ((ACTION_PLAYLIST + "CANCEL").equals(action)) {
	        // Cancelling is handled in onStartCommand
        }
    }

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		// Runs on the main thread when the intent arrives, so a cancel takes effect while an
		// earlier intent is still being handled. The CANCEL intent is still passed to super and
		// later reaches onHandleIntent, which does nothing with it.
		if (intent != null && (ACTION_PLAYLIST + "CANCEL").equals(intent.getAction())) {
			cancelled = true;
		    if (loader != null) {
			    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null whenever no playlist is usable and leaves the reason in status. A failed open
	 * or an I/O error gives ERROR_LOADING, a missing file gives NOT_FOUND and an out-of-range
	 * timestamp gives STALE. A cancelled open leaves LOADING in place for onHandleIntent to
	 * resolve.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

	    Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
	            // Taken before open, so the age is measured from the start of the load.
	            long now = System.currentTimeMillis();
		        loader.open(this, filename);
	            if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
			    } else {
					long age = now - loader.timestamp;
					// For example, with maxAge 86400000 and a timestamp 90000000 ms old, age
					// exceeds maxAge and the result is STALE. A timestamp in the future gives a
					// negative age, which is also STALE, and a maxAge of 0 or less skips the
					// check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent checks for cancellation,
						// so it hears about the playlist even when the load is later reported as
						// cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
	            }
            } catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
	    return playlist;
	}

	/**
	 * Sends PLAYLIST_SAVED with the filename on success. Bad input or an IOException sends ERROR
	 * with status ERROR_SAVING instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
        } else {
	        setStatus(PlaylistStatus.SAVING);
	        // Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
	        // alone instead of marking it cancelled.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
		        return;
	        } else {
		        try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST + "PLAYLIST_SAVED");
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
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
	 * The field is set first so that a broadcast built right afterwards carries the new status.
	 * commit writes synchronously, so getStatus in another component sees the value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

    /**
     * Receivers tell which step failed from the status name, so callers set the status before
     * calling this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
    }

	/**
	 * The field is static, so the playlist is shared by every instance of the service.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
