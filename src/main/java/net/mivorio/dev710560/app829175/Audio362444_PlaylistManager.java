/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in shared preferences, so other components can poll progress through the
 * static readStatus-based helpers. A successful load or expand replaces the static currentPlaylist
 * before its broadcast goes out. An expand works on whatever playlist is current when it runs, so
 * a load or setLoadedPlaylist must come first. A cancel request is intercepted in onStartCommand
 * on the main thread, which flags the running tasks and stops the service.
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

public class Audio362444_PlaylistManager extends IntentService {
	private final static String ACTION_PREFIX = "net.mivorio.dev710560.app829175.Audio362444.PlaylistManager";

	private final static String LOAD_ACTION = "net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.action.LOAD";
	private final static String EXPAND_ACTION = "net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.action.EXPAND";
	private final static String SAVE_ACTION = "net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.action.SAVE";
	private final static String CANCEL_ACTION = "net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.action.CANCEL";

	private final static String ERROR_BROADCAST = "net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.ERROR";
	private final static String PLAYLIST_SAVED_BROADCAST = "net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String PLAYLIST_LOADED_BROADCAST = "net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String PLAYLIST_NOT_LOADED_BROADCAST = "net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_EXPANDED_BROADCAST = "net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private final static String FILENAME_EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
	private final static String MAX_AGE_EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String STATUS_EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";
	private final static String PLAYLIST_ID_EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
	private final static String FILES_RESOURCE_ID_EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
	private final static String TITLES_RESOURCE_ID_EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
	private final static String DESCRIPTIONS_RESOURCE_ID_EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String TYPES_RESOURCE_ID_EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String SAVE_AFTER_EXPANDING_EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these tasks
	 * cancelled while onHandleIntent uses them on the worker thread; savePlaylist also reuses the
	 * loader field.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for every later intent this
	 * instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance. It is replaced only by a successful
	 * load, a successful expand or setLoadedPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio362444_PlaylistManager() {
		super("Audio362444_PlaylistManager");
	}

	/**
	 * Puts a maximum age of 0 in the intent, which loadPlaylist treats as no limit; without the
	 * extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio362444_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

   /**
    * Returns null when the file is missing, stale, unreadable, cancelled or failed. A cancelled
    * load without an exception leaves the status at LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
	   Playlist playlist = null;

		// Kept in the field rather than a local so that a cancel arriving on the main thread can
		// reach the running loader.
		loadTask = new Playlist.PlaylistLoader();
	   	if (loadTask != null) {
         try {
      		// Taken before open, so the time spent opening does not count toward the playlist's
      		// age.
      		long now = System.currentTimeMillis();

      		loadTask.open(this, filename);
      		if (! loadTask.isCancelled() && ! loadTask.hasFailed()) {
      			// Example: with maxAge 86,400,000 a timestamp 90,000,000 ms old gives STALE; a
      			// timestamp in the future makes age negative, which the range check rejects
      			// whenever a positive maximum is set.
      			long age = now - loadTask.timestamp;

            	// A non-positive maximum age accepts a playlist of any age
            	if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
               // If read throws, FRESH is never set, the IOException handler records ERROR_LOADING
               // and null is returned.
               playlist = loadTask.read(this);
               setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            	}
            	else {
               setStatus(PlaylistStatus.STALE);
            	}
      		}
      		else if (loadTask.hasFailed()) {
      			setStatus(PlaylistStatus.ERROR_LOADING);
      		}
      	}
         catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // is told apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
	   }
	   return playlist;
   }

   /**
    * Reads the status last written by setStatus from the preferences file named after
    * ACTION_PREFIX, and gives UNKNOWN when nothing has been written yet.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

   /**
    * The status extra comes from the current field, so callers set the failure status before
    * calling this; a null filename or id is left out of the intent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction(ERROR_BROADCAST);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);

      broadcast.putExtra(STATUS_EXTRA, status.name());
      if (filename != null) {
         broadcast.putExtra(FILENAME_EXTRA, filename);
      }
      if (playlistId != null) {
         broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
      }
      broadcaster.sendBroadcast(broadcast);
   }

   static void setLoadedPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Succeeds only with a non-null playlist and a non-empty filename, ending in SAVED and a saved
    * broadcast carrying the filename; any other input, or an IOException from save, ends in
    * ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
	   boolean saved = false;

	   if (playlist != null && filename != null && ! "".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
	      // The save runs through the same loader field, which is why onDestroy leaves the loader
	      // alone while the status is SAVING.
	      loadTask = new Playlist.PlaylistLoader(playlist);
	      if (loadTask != null) {
   	      try {
               loadTask.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               saved = true;

               Intent broadcast = new Intent();
               broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra(FILENAME_EXTRA, filename);
               broadcaster.sendBroadcast(broadcast);
   	      }
   	      catch (IOException e) {
               e.printStackTrace();
   	      }
	      }
	   }
	   if (! saved) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
	   }
   }

   /**
    * The in-memory field is updated first, then the name is written with commit(), which writes
    * synchronously, so a readStatus call right after sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;

      SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, 0);
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("STATUS", newStatus.name());
            ed.commit();
         }
      }
   }

   static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

   static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving; an expand can be
		// followed by a save of the expanded playlist.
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
		// While saving, the loader holds the save in progress, so it is not marked cancelled on
		// shutdown; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is recorded before the filename is checked, so pollers see activity even
				// for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Falls back to one day (86,400,000 ms) when the sender gave no maximum age.
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 24 * 60 * 60 * 1000L);

				if (filename == null || "".equals(filename)) {
				   setStatus(PlaylistStatus.ERROR_LOADING);
				   broadcastError(filename, null);
				}
				else {
   				Playlist playlist = loadPlaylist(filename, maxAge);
   				// Cancellation wins over any result: even a playlist that was read is not made
   				// current and is reported as CANCELLED_LOADING.
   				if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
   					setStatus(PlaylistStatus.CANCELLED_LOADING);
   					broadcastError(filename, null);
   				}
   				else if (playlist == null) {
               Intent broadcast = new Intent();
               broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);

               // The status is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
               broadcast.putExtra(STATUS_EXTRA, status.name());
               broadcast.putExtra(FILENAME_EXTRA, filename);
               broadcaster.sendBroadcast(broadcast);
   				}
   				else if (playlist != null) {
                  Intent broadcast = new Intent();
                  broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                  // Set before the broadcast so a receiver calling getLoadedPlaylist sees the new
                  // playlist.
                  currentPlaylist = playlist;

                  broadcast.putExtra(FILENAME_EXTRA, filename);
                  broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                  broadcaster.sendBroadcast(broadcast);
   				}
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
				   playlistId = playlist.id;
				   // The intent must carry four string-array resource ids; the default 0 is not a
				   // valid resource id, and getStringArray throws for it.
				   final int filesId = intent.getIntExtra(FILES_RESOURCE_ID_EXTRA, 0);
   				final int titlesId = intent.getIntExtra(TITLES_RESOURCE_ID_EXTRA, 0);
   				final int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID_EXTRA, 0);
   				final int typesId = intent.getIntExtra(TYPES_RESOURCE_ID_EXTRA, 0);
   				final String filename = intent.getStringExtra(FILENAME_EXTRA);
   				// Only an empty string turns saving off here; a missing filename still lets the
   				// flag through, and savePlaylist then reports ERROR_SAVING.
   				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

   				Playlist expandedPlaylist = null;

   				// A cancel that arrived before the work starts ends the request here with
   				// CANCELLED_EXPANDING, before any resources are read.
   				if (cancelled) {
   				   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
   				   broadcastError(null, playlist.id);
   				   return;
   				}
   				else if (playlist != null) {
      				final Resources resources = getResources();
      				if (resources != null) {
      					expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
      					if (expandTask != null) {
      						final String[] files = resources.getStringArray(filesId);
      						final String[] titles = resources.getStringArray(titlesId);
      						final String[] descriptions = resources.getStringArray(descriptionsId);
      						final String[] types = resources.getStringArray(typesId);

      						// The expander copies folder, author, genre and artwork from the
      						// current playlist so the built playlist keeps them alongside the
      						// added tracks.
      						expandTask.path = playlist.folder;
      						expandTask.author = playlist.author;
      						expandTask.genre = playlist.genre;
      						expandTask.artwork = playlist.artwork;

      						final Playlist.PlaylistExpander expanded = expandTask.addTracks(files, titles, descriptions, types);
      						expandedPlaylist = expanded.build();
      					}
      				}
   				}
   				// A cancelled expander is reported as cancelled even if build returned a playlist,
   				// which then is not made current.
   				if (expandTask != null && expandTask.isCancelled()) {
   					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
   				}
   				else if (expandedPlaylist != null) {
   					setStatus(PlaylistStatus.EXPANDED);
   					AudioService.onPlaylistExpanded(playlist);
   					if (expandedPlaylist != null) {
   	               Intent broadcast = new Intent();
   	               broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
   	               broadcast.addCategory(Intent.CATEGORY_DEFAULT);

   	               // Replaced before the broadcast and before the optional save, so receivers see
   	               // it through getLoadedPlaylist and savePlaylist writes the expanded playlist.
   	               currentPlaylist = expandedPlaylist;

                     broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                     broadcaster.sendBroadcast(broadcast);
   					}
                  if (saveAfterExpanding) {
                     savePlaylist(expandedPlaylist, filename);
                  }
   				}
   				else {
   					setStatus(PlaylistStatus.ERROR_EXPANDING);
   					broadcastError(null, playlistId);
   				}
				}
				else {
				   // No playlist is current, so playlistId is still null and the error broadcast
				   // carries no id extra.
				   setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
				}
			}
			else if (SAVE_ACTION.equals(action)) {
            // SAVING is set here and again inside savePlaylist; a null current playlist or a
            // missing filename ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action)) {
			   // Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so these flags reach a load or
			// expand still running on the worker thread.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					// The loader's state is set directly, while the expander is cancelled through
					// its own cancel method.
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The superclass call queues the intent for onHandleIntent, as it does for every other
		// action.
		return super.onStartCommand(intent, flags, startId);
	}
}
