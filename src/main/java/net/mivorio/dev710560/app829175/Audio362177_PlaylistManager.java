/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome through local broadcasts whose actions begin with getActionPrefix().
 * onHandleIntent dispatches on the intent action: loading goes through loadPlaylist and a
 * PlaylistLoader, expanding builds a PlaylistExpander from string-array resources on top of the
 * current playlist, and saving goes through savePlaylist. The current playlist lives in a static
 * field that the load and expand broadcasts replace and that getCurrentPlaylist exposes. Every
 * status change goes through setStatus, which keeps it in a volatile field and in private shared
 * preferences so the static readStatus helpers can query it from any context. Cancel requests are
 * acted on in onStartCommand, before the intent is queued, by flagging the service and the active
 * loader and expander.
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

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio362177_PlaylistManager extends IntentService {
    /**
     * An IntentService must always have a constructor that calls the super
     * constructor. The string supplied to the super constructor is used to give
     * a name to the IntentService's worker thread.
     */
    public Audio362177_PlaylistManager() {
        super("Audio362177_PlaylistManager");
    }

    /**
     * Starts as UNKNOWN and is written only by setStatus; volatile because the worker thread
     * writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Hold the loader and expander most recently created, so a cancel arriving on the main thread
     * can reach the object the worker is using; each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it is not tied to one service instance and can be read and set by other classes
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        // Intent share data within app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        // A null intent is ignored with no status change and no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true from here until an outcome status replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit defaults to 86400000 ms (24 hours);
                // createLoadIntent always puts 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
	        	if (filename != null && !"".equals(filename)) {
                    // Do the loading now in this service.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading returns and wins over a non-null
                    // playlist, so a cancelled load sends ERROR with CANCELLED_LOADING and the
                    // playlist never becomes current.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        // sendLoadBroadcast also makes the playlist current; the status stays
                        // FRESH as set by loadPlaylist.
                        sendLoadBroadcast(filename, playlist);
                    } else {
                        // Loading failed.
                        final Intent broadcastIntent = new Intent();
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final String actionPrefix = getActionPrefix();
                        // Receivers tell a failed load apart from a cancelled one by this action,
                        // which differs from the ERROR action used for cancellation.
                        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Playlist filename not supplied.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename here is null or empty; sendErrorBroadcast leaves out a null one
                    // but still adds an empty string.
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before checking for a current playlist, so even an expand with
                // nothing to expand passes through this status.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call during expansion does not
                // change which playlist is expanded.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist expanded = null;
                    final String playlistId = currentPlaylist.id;
                    // Get the string arrays to add to the expanded playlist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four resource ids must be supplied: a missing extra reads as 0, which is
                    // not a valid resource id, so getStringArray throws
                    // Resources.NotFoundException.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string blocks the flag; a null filename still reads it, and
                    // if it is true savePlaylist later rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false):
                            false;

                    // A cancel that arrived before expansion started ends the request here, before
                    // any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks runs so onStartCommand or
                            // onDestroy can cancel it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps it; the playlist's folder becomes the expander's path.
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                playlistExpander.path = currentPlaylist.folder;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.genre = currentPlaylist.genre;
                                // Expand it now.
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during addTracks discards the result even
                    // when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        // The broadcast makes the expanded playlist current before any save below
                        // runs.
                        sendExpandBroadcast(expanded);
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING and sends
                            // its own broadcast, so the final status is the save result, not
                            // EXPANDED.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With neither filename nor id, this ERROR broadcast carries only the status.
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename  = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or a null or empty filename
                // ends in ERROR_SAVING with an error broadcast.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, the expander through
                    // cancel().
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy; the cancel intent itself
                // still reaches onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is left alone while the status is SAVING, so a save in progress is not marked
     * cancelled; the expander is cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        // Cancel any current async tasks.
        if (status != PlaylistStatus.SAVING) {
            // Cancel the playlist loader.
            if (playlistLoader != null) {
                // Only a loader that is pending or running is marked; a finished one keeps its
                // state.
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    // Cancel the loading task.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel the playlist expander if it is active.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

	// Broadcast actions.
	public static String getActionPrefix() {
		// Shared prefix of the four intent actions and of every broadcast action; the extra keys
		// below use their own fixed prefix.
		return "net.mivorio.dev710560.app829175.Audio362177.PlaylistManager.";
	}
	// Intent actions.
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Broadcast action - Intent Extras.
	private static final String EXTRA_STATUS = "net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";    // Save, load, and expand
	private static final String EXTRA_FILES_RES_ID= "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";  // Expand
	private static final String EXTRA_DESCRIPTIONS_RES_ID= "net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";  // Expand
	private static final String EXTRA_TITLES_RES_ID= "net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";    // Expand
	private static final String EXTRA_TRACK_TYPES_RES_ID= "net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";    // Expand
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    // Expand
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";    // Load

    // Launch the PlaylistManager service to request an existing playlist to be loaded.
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class, carrying the load action.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio362177_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        final long maxAgeMillis = 0; // Any age if zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    // Loading playlists.
    private void sendLoadBroadcast(String filename, Playlist playlist) {
        // A null playlist sends nothing and leaves the current playlist unchanged.
        if (playlist != null) {
            final Intent intent = new Intent();
            final String actionPrefix = getActionPrefix();
            intent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set the current active playlist data.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Sent after currentPlaylist is replaced, so a receiver calling getCurrentPlaylist
            // gets the loaded playlist.
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Makes the expanded playlist current and announces its id; the filename is not included.
     */
    private void sendExpandBroadcast(Playlist expanded) {
        if (expanded != null) {
            final Intent intent = new Intent();
            final String actionPrefix = getActionPrefix();
            intent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set the current active playlist data.
            currentPlaylist = expanded;
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(intent);
        }
    }

	/**
	 * Carries the current status name so receivers can tell the kind of failure; filename and
	 * playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent intent = new Intent();
        final String actionPrefix = getActionPrefix();
        intent.setAction(actionPrefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the read playlist, or null on every other path with the status telling why. A fresh
	 * loader is stored in the field first so a cancel or onDestroy can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
                // Taken before open, so time spent opening the file does not add to the computed
                // age.
                final long now = System.currentTimeMillis();
                // This Playlist Model and loader are not GUI components. This code is not on the UI thread.
                playlistLoader.open(this, filename);
                // If the loader is cancelled or reports an error without throwing, the result is
                // null and status stays LOADING (ERROR_LOADING on error).
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Uses the timestamp the loader holds after open, before the playlist body is
                    // read.
                    final long ageMillis = now - playlistLoader.timestamp;
                    // A limit of 0 or less disables the check. A future timestamp gives a
                    // negative age and counts as stale. Example: with a limit of 86400000 and a
                    // file saved 25 hours ago, the age is 90000000, so the status is STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // Playlist is too old to use. Indicate that it could not be loaded.
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // The body is read only once the age check has passed.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist changes, which happens later
                        // in sendLoadBroadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
	}

	/**
	 * Writes the playlist to the named file through a PlaylistLoader built from it, then
	 * broadcasts PLAYLIST_SAVED, or ERROR with ERROR_SAVING when the input is invalid or the write
	 * throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the playlistLoader field, so onDestroy sees this loader and skips
			// cancelling it while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);	// Use initialized object
			if (playlistLoader == null) {
				return;
			}
			try {
	            playlistLoader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            /* Broadcast that the playlist was saved.
	    	     * Local broadcasts are not visible to other apps.
	    	     */
	            final Intent intent = new Intent();
	            final String actionPrefix = getActionPrefix();
	            intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(EXTRA_FILENAME, filename);
	            broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
        } else {
            // Saving failed.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
	}
	
	/**
	 * Every status change goes through here; commit() writes synchronously, so the value is stored
	 * before setStatus returns on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
    	// Save in prefs.
        final String prefsName = "net.mivorio.dev710560.app829175.Audio362177.PlaylistManager";
        final SharedPreferences sharedPrefs = this.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (sharedPrefs != null) {
        final SharedPreferences.Editor prefs = sharedPrefs.edit();
        if (prefs != null) {
        	final String playlistManagerStatus = status.name();
        	final String STATUS_KEY = "STATUS";
        	prefs.putString(STATUS_KEY, playlistManagerStatus);
        	prefs.commit();
        	} }
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Restore from prefs.
        final String prefsName = "net.mivorio.dev710560.app829175.Audio362177.PlaylistManager";
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS") ) {
        	final String playlistManagerStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(playlistManagerStatus);
        }
    	return status;
	}
	
	/**
	 * Reads the stored status, so it works from any component without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Plain static read with no locking; the worker thread writes the field when loads and
	 * expansions finish.
	 */
	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist selectedPlaylist) {
        currentPlaylist = selectedPlaylist;
	}

}
