/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by the intent action, and lets a cancel request stop the current one. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static isLoading,
 * isSaving and isExpanding helpers can query progress without a service reference. Outcomes go out
 * as local broadcasts. A successful load or expand stores the result in a static field, and later
 * expand and save requests use it as their input. Cancel requests arrive in onStartCommand on the
 * main thread and set flags that the worker checks after loading or expanding.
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

public class Audio362452_PlaylistManager extends IntentService {

  /**
   * Action and broadcast names carry the "Audio362452." segment returned by getActionPrefix, but
   * the extra keys do not. BROADCAST_EXTRA_DESCRIPTIONS_RES_ID is read as an input extra of expand
   * requests despite its prefix.
   */
  public static final String 
      BROADCAST_EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
      BROADCAST_ERROR = "net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.ERROR", 
      BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.PLAYLIST_EXPANDED", 
      BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.PLAYLIST_LOADED", 
      BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", 
      BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.PLAYLIST_SAVED", 
      BROADCAST_EXTRA_STATUS = "net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", 
      ACTION_EXPAND = "net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.action.EXPAND", 
      ACTION_CANCEL = "net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.action.CANCEL", 
      EXTRA_FILENAME = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", 
      EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", 
      EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", 
      EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
      EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
      EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", 
      EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 
      ACTION_SAVE = "net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.action.SAVE", 
      ACTION_LOAD = "net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.action.LOAD", 
      SHARED_PREFERENCES = "net.mivorio.dev710560.app829175.Audio362452.PlaylistManager", 
      PREF_KEY_STATUS = "STATUS";
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used when a load intent carries no max-age
   * extra.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24L;

  /**
   * Static so the playlist outlives this service instance, which IntentService stops once its
   * queue is empty.
   */
  private static Playlist loadedPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy read and write these on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Status comes from shared preferences, not the field, so these helpers work from any component
   * with a ContextWrapper; EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus s = readStatus(context);
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    final PlaylistStatus s = readStatus(context);
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }

  /**
   * A max age of 0 makes loadPlaylist skip the staleness check, so any existing file is accepted
   * regardless of its timestamp.
   */
  static Intent createLoadIntent(Context context, String path) {
    Intent msg = new Intent(ACTION_LOAD, null, context, Audio362452_PlaylistManager.class);
    msg.putExtra(EXTRA_FILENAME, path);
    msg.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return msg;
  }

  /**
   * Matches the ACTION_ and BROADCAST_ names but not the EXTRA_ keys.
   */
  public static String getActionPrefix() {
    return "net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.";
  }

  public Audio362452_PlaylistManager() {
    super(Audio362452_PlaylistManager.class.getSimpleName());
  }

  /**
   * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error. On
   * cancel inside open, the status is left as the caller set it.
   */
  private Playlist loadPlaylist(String path, long maxAgeMillis) {
    Playlist r = null;

    // Stored in the field before open so a cancel arriving during open can mark this loader
    // cancelled.
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return null;
    try {
      // Taken before open, so age is measured from when the load began. Example: timestamp 2 h
      // earlier gives age 7,200,000, within the default 86,400,000, so the file is read; a
      // timestamp in the future gives a negative age and counts as stale.
      final long now = System.currentTimeMillis();
      loader.open(this, path);
      if (loader.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if (loader.isCancelled() || loader.hasFailed())
        return null;
      final long age = now - loader.timestamp;
      if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { // playlist is stale
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      r = loader.read(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told before onHandleIntent stores the result or broadcasts it.
      AudioService.onPlaylistLoaded(r);
    }
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return r;
  }

  /**
   * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
   * string is not a constant name, which setStatus never writes.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus r = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
      String s = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      r = PlaylistStatus.valueOf(s);
    }
    return r;
  }

  /**
   * Receivers tell failures apart by the current status name; path and playlist id are added only
   * when non-null.
   */
  private void broadcastError(String path, String playlistId) {
    Intent msg = new Intent();
    msg.setAction(BROADCAST_ERROR);
    msg.addCategory(Intent.CATEGORY_DEFAULT);
    msg.putExtra(BROADCAST_EXTRA_STATUS, status.name());
    if (path != null)
      msg.putExtra(EXTRA_FILENAME, path);
    if (playlistId != null)
      msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(msg);
  }

  static void setLoadedPlaylist(Playlist r) {
    loadedPlaylist = r;
  }

  private void savePlaylist(Playlist playlist, String path) {
    if (playlist == null || path == null || "".equals(path)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(path, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the field with a loader wrapping this playlist; onDestroy leaves it alone while the
    // status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
      return;
    try {
      loader.save(this, path);
      setStatus(PlaylistStatus.SAVED);
      final Intent msg = new Intent();
      msg.setAction(BROADCAST_PLAYLIST_SAVED);
      msg.addCategory(Intent.CATEGORY_DEFAULT);
      msg.putExtra(EXTRA_FILENAME, path);
      broadcastManager.sendBroadcast(msg);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(path, null);
    }
  }

  /**
   * Updates the field and commits synchronously, so other components calling readStatus see the
   * new value before the next step runs.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_STATUS, s.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, since every branch may broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null)
      return;
    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String path = intent.getStringExtra(EXTRA_FILENAME);
      // An absent extra means one day; createLoadIntent sends 0, which disables the check.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

      if (path == null || "".equals(path)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(path, null);
        return;
      }

      final Playlist r = loadPlaylist(path, maxAgeMillis);

      // Checked even when r is non-null, so a cancel after a successful read reports
      // CANCELLED_LOADING and loadedPlaylist keeps its old value, although AudioService was
      // already told about r.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(path, null);
        return;
      }

      if (r != null) {
        if (r != null) {
          Intent msg = new Intent();
          msg.setAction(BROADCAST_PLAYLIST_LOADED);
          msg.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before broadcasting so receivers calling getLoadedPlaylist see the new
          // playlist.
          setLoadedPlaylist(r);
          msg.putExtra(EXTRA_FILENAME, path);
          msg.putExtra(EXTRA_PLAYLIST_ID, r.id);
          broadcastManager.sendBroadcast(msg);
        }
      }
      else {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
        msg.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        msg.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(msg);
      }
    }
    else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expanding needs a playlist from an earlier load or expand.
      final Playlist oldPlaylist = loadedPlaylist;
      if (oldPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      final String oldPlaylistId = oldPlaylist.id;
      Playlist newPlaylist = null;
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(BROADCAST_EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String savePath = intent.getStringExtra(EXTRA_FILENAME);
      // Saving needs the flag and a non-empty path; a null path passes this test and savePlaylist
      // then reports ERROR_SAVING.
      final boolean saveAfterExpanding = !"".equals(savePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, oldPlaylist.id);
        return;
      }
      else if (oldPlaylist != null) {
        final Resources resources = getResources();
        if (resources != null) {
          // Stored in the field before addTracks so onStartCommand can cancel it mid-run.
          expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
          if (expander != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] tracksTypes = resources.getStringArray(trackTypesResId);

            // Metadata is copied from the old playlist; its folder becomes the expander's path.
            expander.title = oldPlaylist.title;
            expander.description = oldPlaylist.description;
            expander.author = oldPlaylist.author;
            expander.artwork = oldPlaylist.artwork;
            expander.path = oldPlaylist.folder;
            newPlaylist = expander.addTracks(files, titles, descriptions, tracksTypes).build();
          }
        }

      }

      // Cancel is tested before the null result, so a cancelled expander reports
      // CANCELLED_EXPANDING even if build returned a playlist.
      if (expander != null && expander.isCancelled()) { // it was cancelled
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, oldPlaylistId);
        return;
      }
      if (newPlaylist == null) { // it was an error
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, oldPlaylistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService receives the old playlist, before loadedPlaylist is replaced.
      AudioService.onPlaylistExpanded(oldPlaylist);
      if (newPlaylist != null) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(newPlaylist);
        msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.sendBroadcast(msg);
      }
      // Runs on the same worker after the EXPANDED broadcast; the status then moves through SAVING
      // to SAVED or ERROR_SAVING.
      if (saveAfterExpanding)
        savePlaylist(newPlaylist, savePath);
    }

    else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }

    else if (ACTION_CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
    }

  }

  /**
   * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
   * busy instead of waiting in the queue. The cancel intent is still queued by super and later
   * reaches onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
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

  @Override
  public void onDestroy() {
    // A loader is not cancelled while SAVING, so a save in progress can finish; a running or
    // pending expander is always cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isRunning() || expander.isPending()))
       expander.cancel();
    super.onDestroy();
  }
}
