/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts whose actions share ACTION_PREFIX. A
 * load reads a named file through Playlist.PlaylistLoader and skips reading it when it is older
 * than the requested max age. An expand rebuilds the currently held playlist with tracks from four
 * string-array resources, and can then save the result. Both successful paths store their result
 * in the static currentPlaylist, which getLoadedPlaylist hands to other code. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers such as
 * isLoading can query progress from any context. Cancellation arrives through onStartCommand on
 * the main thread and sets volatile flags that the worker checks between its steps.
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

public class Audio362467_PlaylistManager extends IntentService
{
   /**
    * Preferences file that holds the last status under PREF_STATUS_KEY; setStatus writes it and
    * readStatus reads it.
    */
   private static final String PREF_NAME = "net.mivorio.dev710560.app829175.Audio362467.PlaylistManager";
   private static final String PREF_STATUS_KEY = "STATUS";

   public static final String ACTION_PREFIX    	= "net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.";
   static final String ACTION_LOAD_PLAYLIST     = ACTION_PREFIX + "action.LOAD";
   static final String ACTION_EXPAND_PLAYLIST   = ACTION_PREFIX + "action.EXPAND";
   static final String ACTION_CANCEL     		= ACTION_PREFIX + "action.CANCEL";
   static final String ACTION_SAVE       		= ACTION_PREFIX + "action.SAVE";
    
   /**
    * Results go out through LocalBroadcastManager, so only receivers in this app's process see
    * them, and each one carries CATEGORY_DEFAULT.
    */
   static final String BCAST_PLAYLIST_LOADED	= ACTION_PREFIX	+ "broadcast.PLAYLIST_LOADED";
   static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX	+ "broadcast.PLAYLIST_NOT_LOADED";
   static final String BCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX	+ "broadcast.PLAYLIST_EXPANDED";
   static final String BCAST_PLAYLIST_SAVED  	= ACTION_PREFIX	+ "broadcast.PLAYLIST_SAVED";
   static final String BCAST_PLAYLIST_ERROR     = ACTION_PREFIX	+ "broadcast.ERROR";

   // extras use a shorter prefix than actions and broadcasts
   private static final String EXTRA_PREFIX     = "net.mivorio.dev710560.app829175.PlaylistManager.";
    
   static final String EXTRA_FILES_RES_ID  		= EXTRA_PREFIX	+ "extra.FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID     	= EXTRA_PREFIX	+ "extra.TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX	+ "extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX	+ "extra.TRACK_TYPES_RES_ID";

   static final String EXTRA_FILENAME      		= EXTRA_PREFIX	+ "extra.FILENAME";
   static final String EXTRA_STATUS        		= EXTRA_PREFIX	+ "extra.STATUS";
   static final String EXTRA_PLAYLIST_ID   		= EXTRA_PREFIX	+ "extra.PLAYLIST_ID";
   /**
    * Max age in milliseconds for a load. Zero or less accepts a file of any age, and a missing
    * extra makes onHandleIntent use one day.
    */
   static final String EXTRA_MAX_AGE_IN_MILLS	= EXTRA_PREFIX	+ "extra.MAX_AGE_MILLISECS";
   static final String EXTRA_SAVE_AFTER_EXPAND	= EXTRA_PREFIX	+ "extra.SAVE_AFTER_EXPANDING";
    
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
    * the worker thread uses them.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by a cancel intent and not cleared later in this service instance. It is checked after a
    * load and before an expand.
    */
   private volatile boolean cancelled;
    
   private LocalBroadcastManager broadcaster;

   /**
    * Static, so the playlist outlives this service instance, which IntentService stops once its
    * queue is empty. It is replaced after each successful load or expand.
    */
   private static Playlist currentPlaylist;
    
   /**
    * In-memory copy of the status last passed to setStatus. Broadcasts read it to report which
    * step ended and how.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
   public Audio362467_PlaylistManager() 
   {
      // The name labels the worker thread that IntentService creates.
      super("Audio362467_PlaylistManager");
   }


   // Creates an intent that starts loading the given playlist file
   static Intent createLoadIntent(final Context context, final String filename_in)
   {
      Intent loadPlaylistIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio362467_PlaylistManager.class);
      loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename_in);
      // A zero max age makes loadPlaylist accept the file however old it is. Without this extra
      // the handler would fall back to one day.
      loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_IN_MILLS, 0L);      
      return loadPlaylistIntent;
   }


   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
    
   /**
    * Returns the read playlist, or null when the file is missing, too old, failed or cancelled.
    * The reason is left in status; a loader that is cancelled without failing leaves status at
    * LOADING, so the caller checks for cancellation itself.
    */
   private Playlist loadPlaylist(final String name_in, final long max_age_in_millis_in)
   {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
         
      if (loader != null)
      {
         try 
         {
            // Age is measured from the moment the load started, so the time spent in open does not
            // count against the file.
            final long started = System.currentTimeMillis();
                
            loader.open(this, name_in);
                
            if ((!loader.isCancelled()) && (!loader.hasFailed()))
            {
               // if the max age is zero, don't care when the file was created
               final long age_in_millis = started - loader.timestamp;
               // Example: with a max age of 86400000 and a file timestamp 7200000 ms before
               // started, the age is 7200000, inside the range, so the file is read. A timestamp
               // later than started gives a negative age and counts as stale unless the max age is
               // zero or less.
               if (max_age_in_millis_in <= 0 || (age_in_millis >= 0 && age_in_millis <= max_age_in_millis_in))
               {
                  playlist = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService hears of the new playlist before the caller stores it in
                  // currentPlaylist and broadcasts.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  // not fresh enough
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } 
         catch (final FileNotFoundException e) 
         {
            // FileNotFoundException is an IOException, so it must be caught first to give
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (final IOException e) 
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

    
   /**
    * Returns the status that setStatus persisted, or UNKNOWN when none is stored. A stored string
    * that matches no constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(final ContextWrapper context_in)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
      SharedPreferences prefs = context_in.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
      if ((prefs != null) && (prefs.contains(PREF_STATUS_KEY)))
      {
         String status_name = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(status_name);
      }
        
      return result;
   }
    
   /**
    * Sends BCAST_PLAYLIST_ERROR with the current status name, so callers set the status first.
    * Filename and id extras are added only when they are non-null.
    */
   private void broadcastError(final String name_in, final String playlist_id_in)
   {
      Intent error = new Intent();
        
      error.setAction(BCAST_PLAYLIST_ERROR);
      error.addCategory(Intent.CATEGORY_DEFAULT);
        
      error.putExtra(EXTRA_STATUS, status.name());
        
      if (name_in != null) error.putExtra(EXTRA_FILENAME, name_in);
        
      if (playlist_id_in != null) error.putExtra(EXTRA_PLAYLIST_ID, playlist_id_in);
        
      broadcaster.sendBroadcast(error);
   }

    
   static void setLoadedPlaylist(final Playlist playlist_in)
   {
      currentPlaylist = playlist_in;
   }

    
   /**
    * Saves only when the playlist is non-null and the filename is non-empty; success sets SAVED
    * and broadcasts the filename. Bad arguments and IOException both fall through to ERROR_SAVING
    * and an error broadcast.
    */
   private void savePlaylist(final Playlist playlist_in, final String filename_in)
   {
      if ((playlist_in != null) && (filename_in != null) && (!"".equals(filename_in)))
      {
         setStatus(PlaylistStatus.SAVING);

         // Keeping the loader in the shared field lets onDestroy see it, and onDestroy leaves it
         // alone while status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist_in);
         if (loader == null)
         {
            return;
         }

         try 
         {
            loader.save(this, filename_in);
                  
            // Broadcast that the save has been done
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename_in);
            broadcaster.sendBroadcast(intent);
            // Returning here skips the error handling below, which every other path reaches.
            return;
         } 
         catch (final IOException e) 
         {
            e.printStackTrace();
         }
      }
         
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename_in, null);
   }

    
   /**
    * commit writes synchronously, so the stored status is in place before any broadcast that
    * follows it.
    */
   private void setStatus(final PlaylistStatus status_in)
   {
      this.status = status_in;
        
      SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEd = prefs.edit();
         if (prefsEd != null)
         {
            prefsEd.putString(PREF_STATUS_KEY, status_in.name());
            prefsEd.commit();
         }
      }
   }

    
   static Playlist getLoadedPlaylist()
   {
      return currentPlaylist;
   }

    
   static boolean isExpanding(final ContextWrapper context_in)
   {
      return (readStatus(context_in) == PlaylistStatus.EXPANDING);
   }

    
   static boolean isLoading(final ContextWrapper context_in)
   {
      PlaylistStatus status = readStatus(context_in);
      // EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
      // in a save when asked.
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

    
   static boolean isSaving(final ContextWrapper context_in)
   {
      PlaylistStatus status = readStatus(context_in);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

    
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every result path broadcasts through this. IntentService calls onCreate before it hands
      // any intent to the worker.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }


   @Override
   public void onDestroy() 
   {
      // A running or pending loader is cancelled unless status is SAVING, so a save in progress is
      // not cut off. A running or pending expander is cancelled whatever the status.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if ((expander != null) && (expander.isRunning() || expander.isPending()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }


   @Override
   protected void onHandleIntent(final Intent intent_in)
   {
      if (intent_in != null)
      {
         final String action = intent_in.getAction();

         // Each action sets its status first, so static queries report it while the work runs.
         if (ACTION_LOAD_PLAYLIST.equals(action)) 
         {
            setStatus(PlaylistStatus.LOADING);

            // read the filename from the intent
            final String filename = intent_in.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is one day. It applies only when the intent has no max-age extra.
            final long max_age = intent_in.getLongExtra(EXTRA_MAX_AGE_IN_MILLS, 86400000L);  // second param is the default value

            if ((filename != null) && (!"".equals(filename)))
            {
               final Playlist playlist = loadPlaylist(filename, max_age);
               // note: might have returned null because cancelled, rather than because file not found
                    
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else  if (playlist != null)
               {
                  if (playlist != null)
                  {
                     // Broadcast that the load has been done
                     Intent intent = new Intent();
                     intent.setAction(BCAST_PLAYLIST_LOADED);
                     intent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is set before the broadcast goes out, so receivers that
                     // call getLoadedPlaylist get the new playlist.
                     setLoadedPlaylist(playlist);
                     intent.putExtra(EXTRA_FILENAME, filename);
                     intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(intent);
                  }
               }
               else
               {
                  // Broadcast that the playlist was not loaded, with the status
                  Intent intent = new Intent();
                  intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                  intent.addCategory(Intent.CATEGORY_DEFAULT);

                  // This holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. If
                  // the loader ended with an error but threw nothing, it is ERROR_LOADING.
                  intent.putExtra(EXTRA_STATUS, status.name());
                  intent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(intent);
               }
            }
            else
            {
               // A null or empty filename never reaches the loader.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
         {
            // Expansion works on whatever the last load or expand stored. With nothing stored it
            // ends in ERROR_EXPANDING with no id.
            setStatus(PlaylistStatus.EXPANDING);
                
            final Playlist original_playlist = getLoadedPlaylist(); 

            if (original_playlist != null)
            {
               final String playlist_id = original_playlist.id;
                
               // read the resource IDs from the intent
               final int files_res_id = intent_in.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titles_res_id = intent_in.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptions_res_id = intent_in.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int track_types_res_id = intent_in.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String save_after_expand_filename = intent_in.getStringExtra(EXTRA_FILENAME);

               // An empty filename turns saving off whatever the flag says. A null filename does
               // not, and savePlaylist then ends in ERROR_SAVING.
               final boolean save_after_expand = (("".equals(save_after_expand_filename)) ?
                  false : intent_in.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));
                
               Playlist playlist = null;
                
               // A cancel that arrived before this point stops the expand before any resources are
               // read.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, original_playlist.id);
                  return;
               }
               else if (original_playlist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // The expander sits in the shared field while tracks are added, so a cancel
                     // through onStartCommand can reach it.
                     expander = new Playlist.PlaylistExpander(original_playlist.id, original_playlist.title);

                     if (expander != null)
                     {
                        final String [] files = resources.getStringArray(files_res_id);
                        final String [] titles = resources.getStringArray(titles_res_id);
                        final String [] descriptions = resources.getStringArray(descriptions_res_id);
                        final String [] track_types = resources.getStringArray(track_types_res_id);

                        // Only the track list changes; author, description, genre, artwork and
                        // folder carry over from the original.
                        expander.author = original_playlist.author;
                        expander.description = original_playlist.description;
                        expander.genre = original_playlist.genre;
                        expander.artwork = original_playlist.artwork;
                        expander.path = original_playlist.folder;

                        playlist = expander.addTracks(
                           files,
                           titles, 
                           descriptions, 
                           track_types).build();
                     }
                  }                
               }

               // Checked before the result, so a cancel during addTracks or build reports
               // CANCELLED_EXPANDING even when a playlist came back.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist_id);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  // AudioService gets the original playlist, while currentPlaylist gets the
                  // expanded one below.
                  AudioService.onPlaylistExpanded(original_playlist);

                  if (playlist != null)
                  {
                     Intent intent = new Intent();
                     intent.setAction(BCAST_PLAYLIST_EXPANDED);
                     intent.addCategory(Intent.CATEGORY_DEFAULT);
                     setLoadedPlaylist(playlist);
                     intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(intent);
                  }

                  // If this intent says the playlist should be saved after expansion has happened, do it:
                  if (save_after_expand)
                  {
                     // The save runs in the same worker call, after the expanded broadcast, and
                     // sends its own saved or error broadcast.
                     savePlaylist(playlist, save_after_expand_filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlist_id);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Status moves to SAVING before the arguments are checked. With no loaded playlist or
            // no filename, savePlaylist turns it into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);        		

            final String filename = intent_in.getStringExtra(EXTRA_FILENAME);
                
            savePlaylist(getLoadedPlaylist(), filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // nothing to do; cancelling is handled in onStartCommand
         }
      }        
   }


   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // handle cancel here, not in onHandleIntent, since the latter is busy processing
      // another Intent - which is exactly what needs to be stopped
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) 
      {
         // Runs on the main thread while the worker may be inside loadPlaylist or addTracks. The
         // volatile fields make the change visible there.
         cancelled = true;
            
         if (loader != null)
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
            
         if (expander != null)
         {
            expander.cancel();
         }
            
         // stopSelf leads to onDestroy, where IntentService quits its looper, so intents still
         // queued are dropped.
         stopSelf();
      }

      // The cancel intent itself is still queued, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
