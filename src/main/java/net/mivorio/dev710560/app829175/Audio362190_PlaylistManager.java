/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps the result in
 * a static field that outlives each service instance. onHandleIntent picks a branch by action.
 * LOAD goes through loadPlaylist, which opens a PlaylistLoader and checks the file's age. EXPAND
 * builds a PlaylistExpander from currentPlaylist plus four string-array resources. SAVE writes
 * currentPlaylist through a loader. Each step stores a status string in shared preferences via
 * setStatus, so the static isLoading, isExpanding and isSaving helpers work without a running
 * service, and each step ends with a local broadcast. CANCEL is handled in onStartCommand on the
 * main thread, so it can reach a loader or expander that the worker is still running.
 */
package net.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio362190_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by CANCEL and read on the worker thread. It is never reset, so it
     * stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and save so that CANCEL and onDestroy can reach whichever loader is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist survives service restarts. LOAD and EXPAND replace it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist;

    public Audio362190_PlaylistManager() {
        super("Audio362190_PlaylistManager");
    }

    /**
     * Intents built elsewhere without the max-age extra fall back to 86400000 ms (24 h) in
     * onHandleIntent, while this one turns the check off.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.action.LOAD", null,
                context, Audio362190_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
        // A max age of zero disables the staleness check
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The preference file name is this prefix without its trailing dot:
     * "net.mivorio.dev710560.app829175.Audio362190.PlaylistManager".
     */
    public static String getActionPrefix() {
        // Action and broadcast strings begin with this prefix, but extra keys use the shorter
        // "net.mivorio.dev710560.app829175.PlaylistManager.extra." form.
        return "net.mivorio.dev710560.app829175.Audio362190" + ".PlaylistManager.";
    }

    /**
     * Lets a caller install a playlist without a LOAD, for example before sending EXPAND, which
     * reads this field.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus plStatus = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, so both report true
        // while an expand runs.
        if ((plStatus == PlaylistStatus.LOADING) || (plStatus == PlaylistStatus.EXPANDING)) return true;
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus plStatus = readStatus(context);
        return plStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus plStatus = readStatus(context);
        if ((plStatus == PlaylistStatus.SAVING) || (plStatus == PlaylistStatus.EXPANDING)) return true;
        return false;
    }

    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    // Reads the status last stored in shared preferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
        // The preference file name is the prefix with its last character cut off. valueOf needs an
        // exact constant name, and setStatus only writes name() values.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            plStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return plStatus;
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Also write to shared preferences so the status can be read without a running service
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString("STATUS", newStatus.name());
        // commit() writes synchronously, so a receiver of the broadcast sent after this call reads
        // the new status through readStatus.
        editor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is not cancelled while the status is SAVING, so a save in progress can
        // finish. An active expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                ((loader != null) && (loader.isRunning() || loader.isPending())))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        // Runs on the IntentService worker thread
        if ("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before the file name is checked, so an empty name moves the status
            // from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String loadFileName = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
            long maxAgeMilliSeconds = intent.getLongExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((loadFileName == null) || "".equals(loadFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // When the name is null, the error broadcast carries only the status.
                broadcastError(loadFileName, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(loadFileName, maxAgeMilliSeconds);
            // Checked after the load returns. Any cancellation throws away a playlist that was
            // read and leaves currentPlaylist unchanged. A cancelled expander left over from an
            // earlier EXPAND in this instance also counts.
            if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(loadFileName, null);
                return;
            }
            if (loadedPlaylist != null) {
                currentPlaylist = loadedPlaylist;
            } else {
                // loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING), and
                // it is passed on in the STATUS extra instead of an ERROR broadcast.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", loadFileName);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", loadFileName);
            // Receivers get the playlist itself through getLoadedPlaylist. Only its id travels in
            // the intent.
            broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else if ("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy, so the whole expansion uses one playlist even if the static field
            // changes.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String currentPlaylistId = playlistToExpand.id;
            // The four ids must name string-array resources. Each extra defaults to 0, and nothing
            // checks for that here.
            int filesId = intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsId = intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesId = intent.getIntExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String expandedFileName = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
            // A missing filename gives null, and "".equals(null) is false, so the flag alone
            // decides. savePlaylist then rejects the null name and reports ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(expandedFileName)) &&
                            intent.getBooleanExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            Resources resources;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            } else if ((playlistToExpand != null) && ((resources = getResources()) != null)) {
                // The expander is built from the id and title. Author, description, genre and
                // artwork are copied after it, and the folder becomes its path.
                this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                if(expander != null) {
                    String expandedFiles[] = resources.getStringArray(filesId);
                    String expandedTitles[] = resources.getStringArray(titlesId);
                    String expandedDescriptions[] = resources.getStringArray(descriptionsId);
                    String expandedTrackTypes[] = resources.getStringArray(trackTypesId);
                    this.expander.author = playlistToExpand.author;
                    this.expander.description = playlistToExpand.description;
                    this.expander.genre = playlistToExpand.genre;
                    this.expander.artwork = playlistToExpand.artwork;
                    this.expander.path = playlistToExpand.folder;
                    expandedPlaylist = (this.expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions,
                            expandedTrackTypes)).build();
                }
            }
            // A cancelled expander takes precedence even when build() returned a playlist, and
            // currentPlaylist then keeps the unexpanded one.
            if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
            } else if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the original playlist before currentPlaylist is
                // replaced by the expanded one.
                AudioService.onPlaylistExpanded(playlistToExpand);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after PLAYLIST_EXPANDED is sent, so the status goes EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) savePlaylist(expandedPlaylist, expandedFileName);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if ("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // When no playlist is loaded, or the filename is missing or empty, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can stop work the worker
        // thread is busy with. The CANCEL intent still reaches onHandleIntent through super, where
        // no branch matches it.
        if ((intent != null) && "net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
        // Kept in the field, not a local, so a CANCEL arriving during open or read can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        Playlist playlist = null;
        try {
            long startTime = System.currentTimeMillis();
            loader.open(this, fileName);
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            // Cancellation returns null without changing the status. The caller detects it through
            // loader.isCancelled().
            if (loader.isCancelled() || loader.hasFailed()) return null;
            // This is the file's age when loading started. With a max of 86400000 and a timestamp
            // 90000000 ms before startTime, the elapsed time exceeds the max and the result is
            // STALE. A timestamp in the future gives a negative age, which is also stale. A max of
            // zero or less skips the check.
            long elapsedTime = startTime - loader.timestamp;
            if ((maxAgeMilliSeconds > 0) && ((elapsedTime < 0) ||
                    (elapsedTime > maxAgeMilliSeconds))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Returns null on every failure path, and the status field records which one happened.
        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, final String fileName) {
        if ((playlistToSave != null) && (fileName != null) && !"".equals(fileName)) try {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so CANCEL can reach this save loader, while onDestroy leaves it
            // alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) return;
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException io) {
            io.printStackTrace();
        }
        // Reached on invalid arguments or a failed save
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first. Filename and id are
     * added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) broadcastIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
