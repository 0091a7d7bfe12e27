/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and writing a status name to shared preferences so
 * other components can read progress through readStatus. A load opens the file with
 * Playlist.PlaylistLoader, checks its age and stores the result in the static currentPlaylist. An
 * expand needs that playlist to be set already, builds a new one from four string-array resources
 * with Playlist.PlaylistExpander, and can then save it. Cancel intents are acted on in
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the live loader or
 * expander; onDestroy cancels them too, but leaves the loader alone during a save. setStatus
 * writes the field and the preference together, and broadcastError reports whichever status was
 * set last.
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

public class Audio362419_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD
            = "net.mivorio.dev710560.app829175.Audio362419.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "net.mivorio.dev710560.app829175.Audio362419.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "net.mivorio.dev710560.app829175.Audio362419.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "net.mivorio.dev710560.app829175.Audio362419.PlaylistManager.action.CANCEL";

    /**
     * Builds an explicit load request for this service. The max age is set to 0, which makes the
     * check 0 < maxAge in loadPlaylist fail, so the file is read whatever its age; without this
     * extra the one-day default applies.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio362419_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    private static final String PLAYLIST_MANAGER_PREFIX =
            "net.mivorio.dev710560.app829175.Audio362419.PlaylistManager.";

    // Extras use a prefix without the "Audio362419" segment.
    private static final String EXTRA_PREFIX =
            "net.mivorio.dev710560.app829175.PlaylistManager.";

    /**
     * Broadcast actions start with this value, but extras use EXTRA_PREFIX, so receivers must not
     * match extras against it.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    public static final String BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Both setStatus and readStatus use this preference file, under PREF_KEY_STATUS.
     */
    public static final String PREFERENCES_FILENAME =
            "net.mivorio.dev710560.app829175.Audio362419.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread; volatile makes the
     * write visible there. It is never cleared, so later load and expand requests in the same
     * instance are reported as cancelled; the save path never reads it.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel the helper while the worker
     * thread runs it. loadPlaylist and savePlaylist both replace loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance. A load or an expand sets it, and an expand
     * fails with ERROR_EXPANDING when it is null.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio362419_PlaylistManager() {
        super("Audio362419_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, loader holds the saving loader, so it is not marked CANCELLED here; the
        // expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            if (ACTION_CANCEL.equals(action)) {
                // Do nothing here. Cancelling is handled in onStartCommand
            } else {
                if (ACTION_LOAD.equals(action)) {
                    setStatus(PlaylistStatus.LOADING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Default maximum age is one day
                    final long maxAge = intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS,
                            86400000L);
                    // A null or empty filename ends with ERROR_LOADING; broadcastError leaves out
                    // a null filename but does send an empty one.
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    } else {
                        final Playlist playlist = loadPlaylist(filename, maxAge);
                        // Cancellation is checked after loading, so even a playlist that was
                        // returned is dropped if the flag or either helper was cancelled
                        // meanwhile.
                        if (cancelled
                                || (loader != null && loader.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else {
                            if (playlist != null) {
                                if (playlist != null) {
                                    final Intent bIntent = new Intent();
                                    bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Stored before the broadcast is sent, so receivers that call
                                    // getCurrentPlaylist get the new playlist.
                                    currentPlaylist = playlist;
                                    bIntent.putExtra(
                                            EXTRA_FILENAME,
                                            filename);
                                    bIntent.putExtra(
                                            EXTRA_PLAYLIST_ID,
                                            playlist.id);
                                    broadcastManager.sendBroadcast(bIntent);
                                }
                            } else {
                                // loadPlaylist has already recorded why nothing was returned (for
                                // example STALE, NOT_FOUND or ERROR_LOADING), and that status name
                                // goes out as EXTRA_STATUS.
                                final Intent bIntent
                                        = new Intent();
                                bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                bIntent.putExtra(
                                        EXTRA_STATUS,
                                        status.name());
                                bIntent.putExtra(
                                        EXTRA_FILENAME,
                                        filename);
                                broadcastManager.sendBroadcast(bIntent);
                            }
                        }
                    }
                } else if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = null;
                    // The static is copied once, so a setCurrentPlaylist call during expansion
                    // does not change which playlist is expanded.
                    final Playlist oldPlaylist = currentPlaylist;
                    if (oldPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        String playlistId = oldPlaylist.id,
                                filename = null;
                        boolean save = false;
                        // All four ids must be supplied: 0 is not a valid resource id,
                        // getStringArray throws Resources.NotFoundException for it, and nothing
                        // here catches that.
                        final int filesResId =
                                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId =
                                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId =
                                intent.getIntExtra(
                                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId =
                                intent.getIntExtra(
                                        EXTRA_TRACK_TYPES_RES_ID, 0);
                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // The save flag is skipped only for an empty filename. A null filename
                        // still reads it, and savePlaylist then rejects null with ERROR_SAVING.
                        if (!"".equals(filename))
                            save = intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, oldPlaylist.id);
                        } else if (oldPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Assigned to the field before addTracks runs, so a cancel that
                                // arrives during the build reaches this expander.
                                expander = new Playlist.PlaylistExpander(
                                        oldPlaylist.id,
                                        oldPlaylist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions
                                            = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes
                                            = resources.getStringArray(
                                            trackTypesResId);
                                    // The expander receives only the id and title. The other
                                    // fields are copied from the old playlist so the expanded
                                    // playlist keeps them.
                                    expander.author =
                                            oldPlaylist.author;
                                    expander.description = oldPlaylist.description;
                                    expander.genre = oldPlaylist.genre;
                                    expander.artwork = oldPlaylist.artwork;
                                    expander.path = oldPlaylist.folder;
                                    playlist = expander.addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                        // A cancelled expander wins even if build returned a playlist; the result
                        // is dropped and currentPlaylist keeps the old playlist.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the playlist being replaced, not the new one.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (playlist != null) {
                                final Intent bIntent = new Intent();
                                bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                bIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(bIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so status goes EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING, and receivers hear about
                            // the expansion first.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves whatever is in currentPlaylist; if it is null, savePlaylist reports
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, filename);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // request the worker is handling now. The cancel intent is still passed on and reaches
        // onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // stopSelf ends the service even if requests are still queued, and onDestroy then runs
            // its own cancellation.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the preference rather than the field, so the last status set stays visible after the
     * service stops. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(
                    preferences.getString(PREF_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null on every failure, with the reason left in status. Example: maxAge 86400000 and
     * a timestamp 25 hours old gives age 90000000 > maxAge, so the result is STALE; a negative age
     * (a timestamp in the future) is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                loader.open(this, filename);
                // Status stays LOADING, so the cancellation check in onHandleIntent can set
                // CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    // Do not modify the status of the Loader
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long age = startTime - loader.timestamp;
                    if (0 < maxAge && (0 > age || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iex) {
                iex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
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
     * Replaces the loader field with one that wraps the playlist, so a cancel in onStartCommand
     * can mark the save loader, while onDestroy skips it because status is SAVING. On success it
     * broadcasts SAVED with the filename; otherwise it reports an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException iex) {
                    iex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is written first because broadcastError reads it. commit writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is always sent; the filename and playlist id are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String playListId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playListId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
