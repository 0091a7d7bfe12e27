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

import net.mivorio.dev710560.app829175.Playlist.PlaylistExpander;
import net.mivorio.dev710560.app829175.Playlist.PlaylistLoader;
import net.mivorio.dev710560.app829175.Playlist.PlaylistLoader.LoaderState;

/**
 * IntentService handles one queued intent at a time on a worker thread, except CANCEL, which
 * onStartCommand handles at once. Outcomes go out as intents with the BROADCAST_ACTION_* actions
 * and an EXTRA_STATUS value.
 */
public class Audio362441_PlaylistManager extends IntentService
{
  //
  //=== Intent action strings =========================================================================================
  //
  private static final String ACTION_PREFIX = getPrefix();

  /**
   * Public so that other code can build the same action strings. ACTION_PREFIX depends on it.
   */
  public static String getPrefix()
  {
    return "net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.";
  }

  /**
   * The action strings share ACTION_PREFIX, but the extras use EXTRA_PREFIX, which is a different
   * string. Senders and receivers must use these constants rather than rebuilding the names.
   */
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  //
  //=== Shared preferences ============================================================================================
  //
  private static final String PREFS_NAME = "net.mivorio.dev710560.app829175.Audio362441.PlaylistManager";
  /**
   * The status is kept in shared preferences, so the static isLoading/isSaving/isExpanding checks
   * can read it without a service instance.
   */
  private static final String PREF_STATUS = "STATUS";
  //
  //=== Extra strings used by the actions and broadcasts ==============================================================
  //
  private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app829175.PlaylistManager.";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  //
  //=== These are the extra strings for the Load action ===============================================================
  //
  /* The name of the playlist file. */
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  /* Maximum age of the file before it is considered to be stale */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  //
  //=== These are the extra strings for the Expand action =============================================================
  //
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  /* Indicates if the expanded playlist is to be saved */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  //
  //=== These are the broadcast action Strings ========================================================================
  //
  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

  public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  /* Broadcast on error. The extras include the status and, if known, the filename and the playlist id */
  public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

  /* The playlist currently in use. */
  private static Playlist currentPlaylist;

  /* Status of the PlaylistManager during background operations. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /* Used to load the playlist. Allows it to be cancelled. */
  private volatile PlaylistLoader loader;
  /* Used to expand the playlist. Allows it to be cancelled. */
  private volatile PlaylistExpander expander;

  /**
   * Set in onCreate, so it is available by the time any intent is handled.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Nothing in this class clears it once set, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;

  public Audio362441_PlaylistManager()
  {
    super("Audio362441_PlaylistManager");
  }
  /**
   * Builds an intent with the {@link #ACTION_LOAD} action.
   * @param context Context in which it is to be used
   * @param filename Name of the file to load
   * @return Intent with the {@link #ACTION_LOAD} action and the filename as an extra
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio362441_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Attempt to load the playlist identified by the specified filename.
   * The status is set to <b>PlaylistStatus.FRESH</b> when the playlist was loaded, or to
   * <b>PlaylistStatus.STALE</b> when the file is older than the maximum age.
   * @param filename filename of the playlist to load
   * @param maxAgeMillisecs how long the fetched file should be considered to be fresh
   * @return The playlist or null on error
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    loader = new PlaylistLoader();
    if (loader == null)
      return null;

    long now;
    Playlist playlist = null;
    try
    {
      now = System.currentTimeMillis();
      loader.open(this, filename);
      // A cancelled or failed load returns null. A failed load sets ERROR_LOADING; a cancelled one
      // leaves the LOADING status the caller set earlier.
      if (loader.isCancelled() || loader.hasFailed())
      {
        if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }

      long age = now - loader.timestamp;
      // The check only applies when maxAgeMillisecs is positive. A negative age (fetchedAt later
      // than now) also counts as stale. Example: with a max age of 3,600,000 and an age of
      // 5,000,000, the status becomes STALE.
      if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      playlist = loader.read(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told about the playlist here, before onHandleIntent stores it as current
      // and broadcasts it.
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Retrieve the status from the shared preferences.
   * @param context The context used for obtaining the shared preferences.
   * @return The status or UNKNOWN if the shared preferences cannot be retrieved or the status has not been set.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS))
      result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

    return result;
  }

  /**
   * Broadcasts an error together with the current status.
   * @param filename Name of the file concerned, or null.
   * @param playlistId Id of the playlist concerned, or null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read at broadcast time, so callers must call setStatus before broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Sets the currently loaded playlist.
   * @param playlist New playlist
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Save a playlist.
   * @param playlist Playlist to save
   * @param filename Filename to save
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean saved = false;
    // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
    // an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused for saving, so onDestroy and CANCEL act on this loader while a
      // save runs.
      loader = new PlaylistLoader(playlist);
      if (loader == null)
        return;
      try
      {
        loader.save(this, filename);
        saved = true;
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
      }
      catch (IOException e)
      {
        // An IOException leaves saved false, so the code after the try reports ERROR_SAVING.
        e.printStackTrace();
      }
    }
    if (!saved)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Set the status in the shared preferences.
   * @param status New status
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, so the new status is stored before the next step runs.
        editor.commit();
      }
    }
  }

  /**
   * Get the currently loaded playlist.
   * @return The currently loaded playlist.
   */
  static Playlist getLoadedPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Indicates if an expand operation is in progress.
   * @param context The context used to obtain the stored status.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  /**
   * Indicates if playlist read operations are in progress.
   * @param context The context used to obtain the stored status.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as both loading and saving, because an expand may be followed by a save.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Indicates if playlist save operations are in progress.
   * @param context The context used to obtain the stored status.
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Allows any task that is running to complete if the SAVING status is set.
   * Otherwise tries to cancel any running tasks
   */
  @Override
  public void onDestroy()
  {
    // While SAVING, the loader is left running so the write can finish. The expander is cancelled
    // in every case.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isPending() || loader.isRunning()))
        loader.state = LoaderState.CANCELLED;
    }
    if (expander != null)
    {
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      Playlist playlist;
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // This default of 86,400,000 ms (24 × 60 × 60 × 1000, one day) applies only when the extra
      // is absent. createLoadIntent always supplies 0.
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      playlist = loadPlaylist(filename, maxAgeMillisecs);

      // Cancellation is checked after the load, so even a loaded playlist is reported as
      // CANCELLED_LOADING through the error broadcast.
      if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
      {
        /* broadcast cancelled */
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist == null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
        return;
      }

      if (playlist != null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before the broadcast, so receivers calling getLoadedPlaylist get
        // the new one.
        setLoadedPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      // Expanding works on the current playlist, so a load must have succeeded first.
      Playlist partialPlaylist = getLoadedPlaylist();
      if (partialPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistID = partialPlaylist.id;
      // A missing resource id extra comes back as 0.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);

      /* Do not save if EXTRA_FILENAME is empty */
      boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

      // When cancelled, no expander is built and playlist stays null.
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, partialPlaylist.id);
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          expander = new PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
          if (expander != null)
          {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);

            expander.author = partialPlaylist.author;
            expander.description = partialPlaylist.description;
            expander.genre = partialPlaylist.genre;
            expander.artwork = partialPlaylist.artwork;
            expander.path = partialPlaylist.folder;

            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistID);
      }
      else if (playlist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(partialPlaylist);

        if (playlist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setLoadedPlaylist(playlist);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(broadcastIntent);
        }

        // The save runs on the same worker thread after the expanded broadcast. The status moves
        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
        {
          savePlaylist(playlist, filename);
        }
      }
      else if (!cancelled)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistID);
      }

    }
    else if (ACTION_SAVE.equals(action))
    {
      // savePlaylist sets SAVING again, and sets ERROR_SAVING if no playlist is current.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(action))
    {
      /* Cancelling is handled in onStartCommand */
    }
  }

  /**
   * IntentService queues intents behind the running one. Handling CANCEL here sets the flags and
   * cancels the loader and expander while a load or expand is still running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    /*
     * We intercept CANCEL operations so that the loader and expander
     * can be cancelled straight away.
     */
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
          loader.state = LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
