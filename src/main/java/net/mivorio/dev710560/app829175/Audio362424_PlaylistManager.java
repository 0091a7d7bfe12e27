/*
 * Loads, expands and saves a playlist on the service's worker thread, and reports each outcome as
 * a local broadcast. onHandleIntent dispatches by action: LOAD goes through loadPlaylist, EXPAND
 * builds a new playlist from the current one plus four string-array resources, and SAVE goes
 * through savePlaylist. The resulting playlist is kept in a static field that the static accessors
 * share. Each setStatus call also writes the status to shared preferences, so readStatus and the
 * is* helpers can query it from other components. Cancellation arrives through onStartCommand on
 * the main thread, which sets volatile state that the worker checks after each step.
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

public class Audio362424_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app829175.PlaylistManager.";
	/**
	 * Names the shared-preferences file; setStatus stores only the latest status name in it, under
	 * STATUS_KEY.
	 */
	private static final String PREF_NAME = "net.mivorio.dev710560.app829175.Audio362424.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = 	ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product fits in int range before it widens
	 * to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so the playlist outlives this service instance, which stops itself once its queue is
	 * empty; later instances and the static accessors read the same value.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

    public Audio362424_PlaylistManager() {
        super(Audio362424_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created here so it exists before any queued intent reaches onHandleIntent, which
    	// broadcasts through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
       // loader or expander that is already working instead of waiting behind it.
       if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    	   cancelled = true;
    	   if (loader != null)
    		   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	   if (expander != null)
    		   expander.cancel();
    	   stopSelf();
       }
       // Every intent, cancel included, is still handed to IntentService, which queues it for
       // onHandleIntent.
       return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// A loader is spared while the status is SAVING, so a save in progress is not cut short; a
    	// pending or running load or expansion is cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null &&
    			(loader.isPending() || loader.isRunning()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a 
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call stopSelf().
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	// Intents without an action, or with an unknown action, fall through and do nothing.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// The limit defaults to one day if the extra is absent; createLoadIntent sends 0,
    			// which turns off the age check in loadPlaylist.
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    			Playlist pl = null;
    			if (filename == null || "".equals(filename)) {
    				// No filename given
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			} else {
					pl = loadPlaylist(filename, maxAge);
					// The result is dropped if any cancel signal was seen: the service flag, the
					// loader's state, or an expander left over from an earlier expand request.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled()))
					{
						if (pl != null) {
							// Broadcast result of load
	    					if (pl != null) {
	    						final Intent bi = new Intent();
	    						bi.setAction(BROADCAST_PLAYLIST_LOADED);
	    						bi.addCategory(Intent.CATEGORY_DEFAULT);
	    						// Stored before the broadcast so receivers calling
	    						// getLoadedPlaylist get this playlist.
	    						currentPlaylist = pl;
	    						bi.putExtra(EXTRA_FILENAME, filename);
	    						bi.putExtra(EXTRA_PLAYLIST_ID, pl.id);
	    						broadcastManager.sendBroadcast(bi);
	    					}
						} else {
							// Here, if loading was not cancelled and the load operation failed,
							// broadcast the status of the load operation
    						final Intent bi = new Intent();
    						bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    						bi.addCategory(Intent.CATEGORY_DEFAULT);
    						// Holds whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
    						bi.putExtra(EXTRA_STATUS, status.name());
    						bi.putExtra(EXTRA_FILENAME, filename);
    						broadcastManager.sendBroadcast(bi);
						}
					} else {
						// A cancelled load is reported through BROADCAST_ERROR, while a finished
						// but failed load uses BROADCAST_PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Read once, so a later setLoadedPlaylist cannot change the source partway
    			// through expansion.
    			Playlist srcPlaylist = currentPlaylist;				
        		// Taken before any check, so every error broadcast from this branch can name the
        		// source playlist when one exists.
        		String srcPlaylistID = srcPlaylist != null ? srcPlaylist.id : null;
        		Playlist ret = null;
        		if (srcPlaylist != null) {
            		// Each id defaults to 0 when the extra is missing, so callers must supply all
            		// four arrays.
            		final int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int typeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving needs a non-empty filename and the flag set; savePlaylist also
            		// rejects a null name.
            		final boolean saveAfterExpansion = !"".equals(filename) && 
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		// Checked before any work, so a cancel that arrived before this request began
            		// skips the expansion.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, srcPlaylistID);
            			return;
            		} else if (srcPlaylist != null) {
    	        		final Resources res = getResources();
    	        		if (res != null) {
        	        		// Stored in the field before building, so onStartCommand and onDestroy
        	        		// can cancel the expansion partway.
        	        		expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
        	        		if (expander != null) {
                	        	final String[] files = res.getStringArray(fileResID);
                	        	final String[] titles = res.getStringArray(titleResID);
                	        	final String[] descriptions = res.getStringArray(descriptionResID);
                	        	final String[] types = res.getStringArray(typeResID);
                	        	expander.author = srcPlaylist.author;
                	        	expander.description = srcPlaylist.description;
                	        	expander.genre = srcPlaylist.genre;
                	        	expander.artwork = srcPlaylist.artwork;
                	        	// The source's folder becomes the expander's path.
                	        	expander.path = srcPlaylist.folder;
                	        	ret = expander.addTracks(files, titles, descriptions, types).build();
        	        		}
    	        		}
	        		} 
					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (ret != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(srcPlaylist);
							// Broadcast result of expansion
							if (ret != null) {
	    						final Intent bi = new Intent();
	    						bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    						bi.addCategory(Intent.CATEGORY_DEFAULT);
	    						// Replaced before the broadcast, so receivers calling
	    						// getLoadedPlaylist get the expanded playlist.
	    						currentPlaylist = ret;
	    						bi.putExtra(EXTRA_PLAYLIST_ID, ret.id);
	    						broadcastManager.sendBroadcast(bi);
							}
							// Saving runs after the EXPANDED broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and each step
							// is broadcast on its own.
							if (saveAfterExpansion) {
								savePlaylist(ret, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
	                 		broadcastError(null, srcPlaylistID);
						}
					}
					// If expander's current status indicates that it was cancelled
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                 		broadcastError(null, srcPlaylistID);
					}
        		} else {
					// There is no current playlist, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
             		broadcastError(null, null);
        		}
    		}
        	// Requested to save current playlist
        	else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saves whatever the static field holds; if it is null, savePlaylist reports
        		// ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
    		}
    		else if (ACTION_CANCEL.equals(action)) {
    			// Pass for now: Cancellation is handled by onStartCommand
    		}
    	}
    	

    }

    /**
     * Wraps the playlist in a loader and writes it. On success it broadcasts PLAYLIST_SAVED and
     * returns early; null or empty input and an IOException all fall through to ERROR_SAVING.
     * Storing the loader in the field, together with the SAVING status, is what lets onDestroy
     * leave the save alone.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_SAVED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bi);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Opens the file, checks its age from loader.timestamp and reads it only when it is fresh. For
	 * example, with maxAge 86,400,000 and a file written 25 hours ago, age is 90,000,000, so the
	 * status is STALE and null is returned. A timestamp in the future gives a negative age, which
	 * is also STALE. A maxAge of 0 or less always reads the file.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before open, so a slow open does not add to the measured age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled without failing, the status stays LOADING and null
				// is returned; the caller then sees the cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {					
					final long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		
		return pl;
	}

	/**
	 * Always carries the current status name; the filename and playlist id are attached only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String srcPlaylistID) {
		final Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bi.putExtra(EXTRA_FILENAME, filename);
		}
		if (srcPlaylistID != null) {
    		bi.putExtra(EXTRA_PLAYLIST_ID, srcPlaylistID);
		}
		broadcastManager.sendBroadcast(bi);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so another component's readStatus sees the new value once
		// this returns; the blocking happens on the worker thread.
		final SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; stored values are enum names written by
	 * setStatus, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY)) {
			ret = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reports true for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that the next EXPAND or SAVE request works on.
	 */
	static void setLoadedPlaylist(Playlist pl) {
		currentPlaylist = pl;
		
	}

	/**
	 * A max age of 0 turns off the staleness check, so the file is read whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio362424_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
}
