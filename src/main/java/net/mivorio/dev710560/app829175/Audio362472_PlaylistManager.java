/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome to the app through local broadcasts. Requests arrive as intents: onStartCommand handles
 * cancellation at once on the calling thread, while onHandleIntent runs load, expand and save one
 * at a time on the worker thread and delegates file work to loadPlaylist and savePlaylist. Every
 * step records its PlaylistStatus through setStatus, both in a field and in shared preferences, so
 * the static readers can report progress from any component. The last loaded or expanded playlist
 * is kept in a static field that expansion and saving read back.
 */
package net.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev710560.app829175.Playlist.PlaylistExpander;
import net.mivorio.dev710560.app829175.Playlist.PlaylistLoader;
import net.mivorio.dev710560.app829175.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs as an IntentService, so at most one request is processed at a time, in arrival order, on a
 * single worker thread.
 */
public class Audio362472_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile; it
     * is never reset, so it stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value written to preferences; broadcasts and onDestroy read this in-memory copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader ran last, either the reader from loadPlaylist or the writer from
     * savePlaylist, so cancellation reaches whichever is current.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    private static final String ACTION_PREFIX = "net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.";

    private static final String PREF_PREFIX = "net.mivorio.dev710560.app829175.Audio362472.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app829175.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // One day
    private static final long DEFAULT_EXPANDED_MAX_AGE_MILLIS = (((24 * 60) * 60) * 1000);

    /**
     * Shared across service instances and readable through getLoadedPlaylist; EXPAND and SAVE act
     * on whatever it holds when they run.
     */
    private static Playlist currentPlaylist;

    public Audio362472_PlaylistManager() {
        super(Audio362472_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the writer created by savePlaylist, so while status is
        // SAVING it is left untouched and a write in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
     * work is still running instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; when onHandleIntent reaches it, the
        // ACTION_CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a one-day limit applies (24 × 60 × 60 × 1000 = 86,400,000
                // ms); zero or a negative value disables the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_EXPANDED_MAX_AGE_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked three ways: the service flag, the loader's own
                    // state, and any leftover expander from an earlier request. Any one of them
                    // turns the result into CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loaded == null) {

                            // The status sent here tells receivers why nothing was loaded:
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            final Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(newIntent);
                        } else if (loaded != null) {

                            final Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success; failed or cancelled
                            // loads keep the previous one.
                            Audio362472_PlaylistManager.currentPlaylist = loaded;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcaster.sendBroadcast(newIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                final Playlist playlist = getLoadedPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Resource ids default to 0 when the extra is missing, and each id is passed
                    // straight to getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test and reads the flag; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is created on every request and stored in the field,
                            // so a cancel that arrives during addTracks or build reaches this one.
                            this.expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playlist-level metadata is copied over so the expanded playlist
                                // keeps the loaded playlist's description, artwork, author, genre
                                // and folder.
                                this.expander.description = playlist.description;
                                this.expander.artwork = playlist.artwork;
                                this.expander.author = playlist.author;
                                this.expander.genre = playlist.genre;
                                this.expander.path = playlist.folder;
                                expanded = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the loaded playlist object, while currentPlaylist
                        // is replaced by the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expanded != null) {

                            final Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio362472_PlaylistManager.currentPlaylist = expanded;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(newIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs on the worker thread inside this request, so SAVED or
                            // ERROR_SAVING follows the EXPANDED broadcast.
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is in the static playlist; if nothing has been loaded,
                // savePlaylist receives null and reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file opens and its timestamp is within maxAgeMillis.
     * Otherwise it returns null and leaves the reason in status: NOT_FOUND, STALE or
     * ERROR_LOADING. If the loader is cancelled without failing, status stays LOADING for the
     * caller to resolve.
     */
    private Playlist loadPlaylist(@NonNull final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before open, so time spent opening the file is not counted toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: timestamp 1,000 and now 5,000 give age 4,000; with maxAgeMillis
                    // 3,000 that is STALE, and with 0 it is read regardless. A timestamp later
                    // than now gives a negative age, which counts as STALE whenever a positive
                    // limit is set.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);


                        AudioService.onPlaylistLoaded(playlist);


                    } else if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Each outcome produces exactly one broadcast: SAVED with the filename, or an error broadcast.
     * A null playlist, a null filename or an empty filename counts as a failure without touching
     * storage.
     */
    private void savePlaylist(@Nullable final Playlist playlist, @Nullable final String filename) {
        boolean errorSaving = true;
        if (playlist != null && filename != null && !"".equals(filename)) {


            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets cancel and onDestroy see the writer, and onDestroy
            // skips it while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    errorSaving = false;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);

            final Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(newIntent);
        }
    }

    /**
     * Uses commit rather than apply, so the new status is on disk before the method returns.
     * Readers in other components see each step as soon as it is set.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences audioPrefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            final SharedPreferences.Editor audioPrefsEditor = audioPrefs.edit();
            if (audioPrefsEditor != null) {
                audioPrefsEditor.putString("STATUS", status.name());
                audioPrefsEditor.commit();
            }
        }
    }

    /**
     * The error kind comes from the status current at the time of the call, so callers must call
     * setStatus first.
     */
    private void broadcastError(@Nullable final String filename, @Nullable final String playlistId) {
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(newIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(@NonNull final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(@NonNull final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(@NonNull final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    @NonNull
    static PlaylistStatus readStatus(@NonNull final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences audioPrefs = cw.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            if (audioPrefs.contains("STATUS")) {
                final String statusAsString = audioPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusAsString);
            }
        }
        return status;
    }

    @Nullable
    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    static void setLoadedPlaylist(@Nullable final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets the maximum age to 0, so the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, @NonNull final String filename) {
        final Intent loadIntent = new Intent(Audio362472_PlaylistManager.ACTION_LOAD, null, context, Audio362472_PlaylistManager.class);
        loadIntent.putExtra(Audio362472_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio362472_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);

        return loadIntent;
    }
}
