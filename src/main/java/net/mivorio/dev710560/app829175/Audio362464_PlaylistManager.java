/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on at once on the main thread in onStartCommand, where it sets flags the worker checks
 * after its steps. LOAD reads a file through Playlist.PlaylistLoader, EXPAND rebuilds the
 * statically held playlist from four resource string arrays with Playlist.PlaylistExpander, and
 * SAVE writes the held playlist out. Each outcome is recorded by setStatus, both in the status
 * field and under the STATUS key in private SharedPreferences, so the static readStatus helpers
 * can query it from any ContextWrapper. Results go out as local broadcasts carrying filename,
 * playlist id or status extras.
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
 * An {@link IntentService} that loads, expands and saves playlists on its worker
 * thread and reports the results through local broadcasts.
 */
public class Audio362464_PlaylistManager extends IntentService {

    /**
     * Replaced on each load or save; volatile because onStartCommand and onDestroy read it and
     * mark it CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND; CANCEL and onDestroy may cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, so every broadcast sent in this class depends on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; a successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status; readStatus returns the persisted copy that setStatus
     * writes alongside it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL on the main thread and read by the worker: LOAD checks it after loading,
     * EXPAND before building.
     */
    private volatile boolean cancelled;

    public Audio362464_PlaylistManager() {
        super("Audio362464_PlaylistManager");
    }

    /**
     * Matches the start of the action and broadcast names used here, but not of the extra keys,
     * which lack the Audio362464 segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio362464_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences are null or hold no STATUS key; a stored string that is
     * not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "net.mivorio.dev710560.app829175.Audio362464.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
     * sees an expand in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Carries the current status, which each caller sets just before, so receivers learn which
     * step failed; a null filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Keeps the field and the persisted STATUS entry in step; commit writes synchronously, on the
     * worker thread that calls this.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "net.mivorio.dev710560.app829175.Audio362464.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * This returns null on cancel, loader error, stale file, missing file or IOException. A cancel
     * leaves the status unchanged (LOADING when called from LOAD).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // A fresh loader for each call; keeping it in the field lets CANCEL and onDestroy mark it
        // cancelled while open or read runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.open(this, filename);
                // For a cancelled load, the caller's cancel check then records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return loadedPlaylist;
                }
                // Age is measured from just before open against the loader's timestamp. With
                // maxAgeMillis 86400000 and a file 90000000 ms old, fileAge exceeds the limit and
                // the result is STALE. A timestamp after startTime gives a negative age, also
                // STALE, and maxAgeMillis 0, as createLoadIntent passes, skips the check.
                long fileAge = startTime - loader.timestamp;
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
                // FRESH is set only after read returns, and AudioService is told before the caller
                // broadcasts.
                loadedPlaylist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String saveAs) {
        // A null playlist or a null or empty name skips the loader and reports ERROR_SAVING
        // through an ERROR broadcast carrying the name, if any.
        if (playlist != null && saveAs != null && !"".equals(saveAs)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the loader field, so onDestroy leaves this write running while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, saveAs);
                    // SAVED and the PLAYLIST_SAVED broadcast follow only a save that returned
                    // without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", saveAs);
                    broadcastManager.sendBroadcast(resultIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(saveAs, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAs, null);
        }
    }

    /**
     * Builds an explicit LOAD intent for this service with a maximum age of 0, which turns off the
     * staleness check; without that extra, onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.action.LOAD", null,
                context, Audio362464_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here because every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so a write
        // is left to finish; an active expander is cancelled in any case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService queues intents for onHandleIntent to run one after another, so CANCEL
            // is acted on here; it sets the flags and cancels whatever loader or expander is in
            // the fields.
            if ("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for anything still
                // running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to the superclass, which queues it for
        // onHandleIntent; a queued CANCEL matches no branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set first so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // An absent or empty filename ends as ERROR_LOADING without any loader being
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel flag, on the service, the loader or the expander field, turns the
                    // result into CANCELLED_LOADING, even when loadPlaylist returned a playlist.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        resultIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before broadcasting, so a receiver
                            // calling getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.action.EXPAND".equals(action)) {
                // While EXPANDING is stored, both isLoading and isSaving report true until a final
                // status replaces it.
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist from the last LOAD or EXPAND; without one the request
                // fails at once.
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = oldPlaylist.id;
                    // The four ids default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four.
                    int filesResId = intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveAs = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a name that is not empty; a missing name
                    // passes this test and then fails in savePlaylist as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAs) && intent.getBooleanExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // CANCEL is checked once before the resources are read; a cancel during the
                    // build shows up through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so CANCEL or onDestroy can
                            // cancel it mid-build.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // These lines carry the old playlist's folder, author, description, genre
                                // and artwork into the expander before build.
                                expander.path = oldPlaylist.folder;
                                expander.author = oldPlaylist.author;
                                expander.description = oldPlaylist.description;
                                expander.genre = oldPlaylist.genre;
                                expander.artwork = oldPlaylist.artwork;
                                // A null result from build leads to ERROR_EXPANDING below.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander overrides the result, so a playlist built before the
                    // cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed oldPlaylist, before loadedPlaylist is
                            // replaced with the expanded one.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so SAVING and then SAVED
                            // or ERROR_SAVING replace EXPANDED as the stored status.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveAs);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist; with no loaded playlist, the
                // save reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String saveAs = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, saveAs);
            }
        }
    }
}
