/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Results go out as local broadcasts. Each step records a PlaylistStatus in a volatile field and
 * in shared preferences, so the static checks such as isLoading can read progress from outside the
 * service. A successful load or expand replaces the static shared playlist before its broadcast is
 * sent. Expand and save work on that shared playlist. Cancel requests are handled on the main
 * thread in onStartCommand, which flags the loader and expander that onHandleIntent is using.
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
 * Loads, expands and saves the playlist.
 */
public class Audio362426_PlaylistManager extends IntentService {
	/**
	 * Preferences file where setStatus writes the latest status under PREF_STATUS, so readStatus
	 * works without a service instance.
	 */
	private static final String PREFS_FILENAME = "net.mivorio.dev710560.app829175.Audio362426.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "net.mivorio.dev710560.app829175.Audio362426.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	// Broadcast action strings
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	/**
	 * This prefix is not the same string as ACTION_PREFIX, so receivers must read extras with
	 * these exact keys.
	 */
	private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app829175.PlaylistManager";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	/**
	 * A value of 0 or less turns off the age check; when the extra is absent, LOAD uses 86,400,000
	 * ms.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives each short-lived service instance and stays readable through
     * getLoadedPlaylist.
     */
    private static Playlist sharedPlaylist;  // Current shared playlist.

	public static String getActionPrefix() {
		// Adds a trailing dot, so callers can match any action that begins with the prefix.
		return ACTION_PREFIX + ".";
	}

	/**
	 * Builds an intent that loads the playlist from the given file regardless of the file's age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio362426_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist skip the age check, so even an old file is read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled = false;
	/**
	 * Included as an extra in error and not-loaded broadcasts, so it must be set before they are
	 * sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	public Audio362426_PlaylistManager() {
		super("Audio362426_PlaylistManager");
	}

	private LocalBroadcastManager localBroadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast path uses it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	//region STATIC Getters

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        String sName;
        // Reads what the last setStatus call committed, which may come from an earlier service
        // instance; UNKNOWN when nothing has been stored.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            sName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // setStatus stores only enum names, so valueOf maps the stored string back to its
            // constant.
            s = PlaylistStatus.valueOf(sName);
        }
        return s;
    }

    static Playlist getLoadedPlaylist() {
        return sharedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Supplies the playlist that a later EXPAND or SAVE uses when no LOAD has run.
        sharedPlaylist = playlist;
    }

	//endregion STATIC Getters

    /**
     * Handles load, expand and save requests.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String action;
        String broadcastAction;

		if (intent == null) {
			return;
		}

		action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// Set first, so isLoading reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);

			Playlist playlist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // default max age 1 day.
			// A null or empty filename ends as ERROR_LOADING; the error broadcast then has no
			// filename extra.
			if (filename == null || "".equals(filename)) {
				// Handle error.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
                playlist = loadPlaylist(filename, maxAge);
                // Any cancellation drops the result without a loaded or not-loaded broadcast; on
                // cancel loadPlaylist returns null without changing the status, so this branch
                // sets it.
                if (cancelled  || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastAction = BROADCAST_PLAYLIST_LOADED;
                } else {
                    broadcastAction = BROADCAST_PLAYLIST_NOT_LOADED;
                }

                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(broadcastAction);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success, and before the broadcast,
					// so receivers calling getLoadedPlaylist see the new list.
					sharedPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcaster.sendBroadcast(localIntent);
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(broadcastAction);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // tells receivers why nothing was loaded.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(localIntent);
                }

            }

		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding works on the shared playlist, so a successful LOAD or a setLoadedPlaylist
			// call must come first.
			Playlist playlist = sharedPlaylist;
			if (playlist == null) {
				// Handle error.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Neither a filename nor a playlist id is known, so the error broadcast carries
				// only the status.
				broadcastError(null, null);
			}
			else {
				String playlistId = playlist.id;
				Resources resources;
				// Absent extras default to 0, so all four extras must hold valid string-array
				// resource ids before Resources.getStringArray is called.
				int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the extra through; savePlaylist then rejects it and
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
				}
				else if (playlist != null  &&  ((resources=getResources()) != null)) {
                    // Kept in the field so onStartCommand and onDestroy can cancel it while tracks
                    // are being added; the metadata is copied from the shared playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(files_id);
						String[] titles = resources.getStringArray(titles_id);
						String[] descriptions = resources.getStringArray(descriptions_id);
						String[] types = resources.getStringArray(types_id);
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.genre = playlist.genre;
						expander.artwork = playlist.artwork;
						expander.path = playlist.folder;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
					}
				}

                // A cancel during addTracks or build is reported with the id captured before
                // expanding began.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {

                    if (expandedPlaylist != null) {
                        // The status and the service notice come before the broadcast, and the
                        // shared playlist is replaced before it is sent, as in LOAD.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcaster.sendBroadcast(localIntent);
                        }
                        // The save runs right away on the same thread, so the final status becomes
                        // SAVED or ERROR_SAVING, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no shared playlist or no filename, savePlaylist reports ERROR_SAVING.
			Playlist playlist = sharedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

    /**
     * Loads playlist from specified file.
     * @param filename Playlist file to load.
     * @param maxAgeMillis Maximum age of playlist file to allow in milliseconds. Can be 0 or negative to indicate file age does not
     *                     matter.
     * @return Returns Playlist built from the loaded file, or null if it could not be loaded or is too old.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

        // Stored in the field so a cancel request can mark it while open or read is running.
        loader = new Playlist.PlaylistLoader();
		if (loader !=null) {
			try {
				// Age is measured from just before loading. For example, timestamp one hour earlier
				// is 3,600,000 ms, which is within the default 86,400,000. A timestamp later than
				// now gives a negative age, which counts as stale unless maxAgeMillis <= 0.
				long now = System.currentTimeMillis();
				// The file must be opened before its timestamp is read for the age check.
				loader.open(this, filename);
                // On cancel, returns without changing the status, so the caller can check for
                // cancellation itself.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageMillis = now - loader.timestamp;
                if (maxAgeMillis <= 0  ||  (ageMillis >= 0  &&  ageMillis <= maxAgeMillis)) {
                    // The file is read only once the age check passes, so a stale file is never
                    // parsed; FRESH and the service notice follow.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
			// Set again because EXPAND calls this method directly while the status is EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy reaches the saving loader;
			// onDestroy leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Any null or empty input, or any IOException, ends as ERROR_SAVING followed by an error
		// broadcast.
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcaster.sendBroadcast(localIntent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Broadcast to inform of an error and returns the current status, filename, and playlistId via intent extras.
     * @param filename Filename/URL related to error, if any.
     * @param playlistId Identifier of playlist related to error, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before broadcasting.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        localBroadcaster.sendBroadcast(localIntent);
    }

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first; commit() writes synchronously, so readStatus sees the new
		// value once this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

    /**
     * Cancels running work when a cancel request arrives.
     * @param intent
     * @param flags
     * @param startId
     * @return Returns integer representing how the system should continue the service if it's killed for memory.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent joins the queue, so a cancel takes effect
		// while a job is still running instead of waiting behind it.
		if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy; the cancel intent is still passed to super, and
                // onHandleIntent then ignores it.
                this.stopSelf();
            }
		}

		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
        // A running save is left to finish; loads are marked cancelled.
        if (status != PlaylistStatus.SAVING) {  // We continue saving, if possible.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
