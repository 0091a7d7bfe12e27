/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, and SAVE writes the current one to a file. The
 * static loadedPlaylist links these steps, so EXPAND and SAVE act on whatever LOAD, EXPAND or
 * setLoadedPlaylist last stored. Each of LOAD, EXPAND and SAVE records its progress through
 * setStatus, which also writes it to private SharedPreferences so the static isLoading, isSaving
 * and isExpanding checks can read it from any Context. Outcomes go out as local broadcasts. CANCEL
 * is caught in onStartCommand on the main thread, which sets volatile flags that the worker checks
 * between steps.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * background thread and reports the results through local broadcasts.
 */
public class Audio362171_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist loadedPlaylist;

    /**
     * In-memory copy of the last status; setStatus keeps it equal to the persisted STATUS entry,
     * and broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save, replaced by each one; onStartCommand and onDestroy may
     * mark it cancelled from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the latest EXPAND; it stays set after expanding ends, and the LOAD branch also
     * checks whether it is cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Created in onCreate, which runs before any intent is handled, so every broadcasting method
     * can use it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio362171_PlaylistManager() {
        // The name is given to the IntentService worker thread, which handles intents one at a
        // time in arrival order.
        super("Audio362171_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit LOAD intent; a MAX_AGE of 0 turns off the staleness check in loadPlaylist, so
        // the file is read whatever its timestamp.
        Intent result = new Intent("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.LOAD", null,
                context, Audio362171_PlaylistManager.class);
        result.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
                filename);
        result.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Every action and broadcast name in this class begins with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.";
    }

    /**
     * Loads the Playlist from file
     *
     * @param filename    Name of the file to be loaded
     * @param maxAgeMilliSeconds Maximum age the playlist can be before it's
     *                           considered stale. Set this to <code>0</code> to always load
     *                           from file, no matter how old it is
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        // Returns null when the load is cancelled, fails, is stale, the file is missing, or an
        // IOException occurs. On cancel the status stays LOADING.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The time is taken before opening, so the age is measured from the start of this
                // load.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled open leaves the status untouched, while a failed one records
                // ERROR_LOADING; both return null before anything is read.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example with maxAge 86,400,000: a timestamp two days old gives an age of
                // 172,800,000, which exceeds it and yields STALE; a future timestamp gives a
                // negative age, also STALE; a maxAge of 0 or less skips the check.
                final long playlistAge = now - loader.timestamp;
                if (maxAgeMilliSeconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSeconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Reading comes only after the age check, so a stale file is never parsed.
                result = loader.read(this);
                // FRESH is stored and AudioService is told before onHandleIntent sends its
                // PLAYLIST_LOADED broadcast.
                setStatus(PlaylistStatus.FRESH);

                // Send loaded playlist to AudioService
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND, distinct from the ERROR_LOADING of other
                // IOExceptions.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Works from any Context without a running service; with no STATUS entry the result is
     * UNKNOWN, and valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * The STATUS extra is the current status, so callers call setStatus first; the filename and
     * playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE works on, without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and no file
        // access.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field, so a CANCEL arriving meanwhile marks this loader cancelled,
        // while onDestroy leaves it alone as long as the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // PLAYLIST_SAVED is sent only when save returns without an exception; an IOException
            // falls through to the ERROR_SAVING broadcast below.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field, then persists the name with commit(), which writes before returning, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished load, but let a running save complete
        if (status != PlaylistStatus.SAVING) {
            // A pending or running loader is marked CANCELLED by setting its state directly, which
            // loadPlaylist and onHandleIntent then see through isCancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, even while saving.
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
        if ("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first so isLoading reports true for the whole load, until
            // loadPlaylist or the branches below record the outcome.
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
            // Unlike createLoadIntent, which sends 0, a missing extra defaults to 86,400,000 ms
            // (24 hours), so older files come back as STALE.
            final long maxAgeMilliSeconds = intent.getLongExtra(
                    "net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                // Cancellation is checked before the result, so a playlist read during a cancelled
                // load is dropped and loadedPlaylist keeps its old value; the expander checked is
                // the one left by an earlier EXPAND.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast the loaded playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success and becomes the input of
                        // later EXPAND and SAVE intents.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // Reached when loading returned null without a cancel. The STATUS extra carries
                // the reason: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            // Reached for a missing or empty filename; a null filename is left out of the ERROR
            // broadcast.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        if ("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;
            String playlistId = null;
            Playlist expandedPlaylist = null;
            if (playlist != null) {
                playlistId = playlist.id;
                Resources resources = null;
                // The four resource IDs default to 0 when absent; callers must pass IDs of
                // string-array resources, since getStringArray throws Resources.NotFoundException
                // for an unknown ID.
                final int filesResId =
                        intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId =
                        intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId =
                        intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int pageTypesResId =
                        intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename =
                        intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
                // Only an empty filename turns saving off here; a null filename with the flag set
                // reaches savePlaylist and ends as ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(
                                "net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A CANCEL received before this point stops the expand before any resource is
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null && (resources = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files =
                                resources.getStringArray(filesResId);
                        String[] titles =
                                resources.getStringArray(titlesResId);
                        String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        String[] pageTypes =
                                resources.getStringArray(pageTypesResId);

                        // The expanded playlist takes the loaded one's ID, title, author,
                        // description, genre, artwork and folder, and adds tracks from the four
                        // arrays.
                        Playlist.PlaylistExpander ex = expander;
                        ex.author = playlist.author;
                        ex.description = playlist.description;
                        ex.genre = playlist.genre;
                        ex.artwork = playlist.artwork;
                        ex.path = playlist.folder;
                        expandedPlaylist = ex.addTracks(files, titles, descriptions, pageTypes).build();
                    }
                }

                // A cancel during addTracks or build wins over any result, so nothing is stored,
                // broadcast as expanded or saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast, so
                        // receivers calling getLoadedPlaylist get it.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(
                                "net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast and moves the status to SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
            }
            // Reached when no playlist was loaded or nothing was built; in the first case
            // playlistId is null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        if ("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is no
            // loaded playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand()
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag and the loader and expander states are all set, because the worker
                // checks each of them at different points.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service; onDestroy then cancels any pending or running
                // expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent returns without acting on it.
        return super.onStartCommand(intent, flags, startId);
    }

}
