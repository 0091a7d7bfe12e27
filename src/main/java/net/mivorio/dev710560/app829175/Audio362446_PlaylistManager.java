/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The intent's action selects the branch in
 * onHandleIntent. A cancel intent is caught earlier in onStartCommand on the main thread, where it
 * flags the running loader or expander. Progress is kept in the status field and mirrored to
 * shared preferences by setStatus, so the static query helpers can read it from any context. The
 * loaded or expanded playlist is held in a static field that other classes read and set through
 * the static accessors.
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

public class Audio362446_PlaylistManager extends IntentService {
	/**
	 * Action names, broadcast names and the preferences file name are all built from this prefix,
	 * so changing it changes every intent this service and its receivers match.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev710560.app829175.Audio362446.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Extra keys use their own literal prefix rather than ACTION_PREFIX.
	 */
	public static final String EXTRA_FILENAME = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file name is the action prefix without its final dot.
	 */
	private static final String PREFS_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Used only when a load intent carries no max-age extra. createLoadIntent always passes 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;	// 24 hours
	/**
	 * Static so the playlist outlives each short-lived service instance and is shared with callers
	 * of the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio362446_PlaylistManager() {
		super("Audio362446_PlaylistManager"); // Used to name the worker thread, important only for debugging.
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio362446_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns null when the loader was cancelled or failed, the file is missing or unreadable, or
	 * its timestamp is outside maxAge. Each null case except cancellation leaves a status that
	 * onHandleIntent copies into its not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// The loader is stored in the field before opening, so a cancel arriving on the main
		// thread can mark it while open runs.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
    	if (playlistLoader != null) {
        	try {
        		// Start time is taken before open, so age is measured from when the request began.
        		long start = System.currentTimeMillis();
    			playlistLoader.open(this, filename);
    			if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null; // Cancelled or failed, so no playlist was loaded.
    			// Playlist loaded.  Check if it's too old.
    			long age = start - playlistLoader.timestamp;
    			// A maxAge of 0 or less skips the age check entirely.
    			if (maxAge > 0 && (age < 0 || age > maxAge)) {
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
    			playlist = playlistLoader.read(this);
    			setStatus(PlaylistStatus.FRESH);
    			// AudioService is notified before onHandleIntent sends PLAYLIST_LOADED.
    			AudioService.onPlaylistLoaded(playlist);
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
	}
	

	/**
	 * Reads the status last committed by setStatus, or UNKNOWN if none was stored. valueOf would
	 * throw IllegalArgumentException for a string that is not a constant name, but setStatus only
	 * writes name() values.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, 0);
		if (prefs != null && prefs.contains(PREFS_STATUS))  {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * The current status name tells receivers which operation failed or was cancelled. A null
	 * filename or id is omitted rather than stored as an extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING plus an error broadcast. Only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = true;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, so a cancel intent sets its state too, while
			// onDestroy leaves it alone as long as status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
    			playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				errorSaving = false;
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
    		} catch (IOException e) {
    			e.printStackTrace();
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStoredStatus in another component already sees the new
	 * value when this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, 0);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(PREFS_STATUS, status.name());
		editor.commit();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read preferences rather than the status field, so callers need no service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// At destroy, a pending or running load is marked cancelled, but a save in progress is
		// left running.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored first so isLoadingOrExpanding reports true while the file is
            	// read.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	Playlist playlist = null;
            	// A missing or empty filename fails at once, with the filename extra left out of
            	// the error broadcast.
            	if (filename == null || "".equals(filename)) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                		broadcastError(filename, null);
                		return;
                	
            	} else {
            		playlist = loadPlaylist(filename, maxAge);
            	}
        		// Checked after loadPlaylist returns, since a cancel may arrive during it.
        		// Cancellation wins even over a playlist that was fully read.
        		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())  || (playlistExpander != null && playlistExpander.isCancelled())) {
    				// User canceled in the middle of loading.
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    			} else if (playlist != null) {
    				if (playlist != null) {
    					Intent localIntent = new Intent();
    					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// currentPlaylist is replaced only on success, so a failed or cancelled
    					// load keeps the previous playlist.
    					currentPlaylist = playlist;
    					localIntent.putExtra(EXTRA_FILENAME, filename);
    					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				broadcastManager.sendBroadcast(localIntent);
        			}
            	
            	} else {
        			// Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
        			// ERROR_LOADING, so receivers can tell why nothing loaded.
        			Intent intent1 = new Intent();
    	    		intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			intent1.addCategory(Intent.CATEGORY_DEFAULT);
	    			intent1.putExtra(EXTRA_STATUS, status.name());
	    			intent1.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(intent1);
            	}
    		} else if (ACTION_EXPAND.equals(action)) {
    			// With no current playlist there is nothing to expand, which ends in
    			// ERROR_EXPANDING with no playlist id.
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = Audio362446_PlaylistManager.currentPlaylist;
    			Playlist result = null;
    			String playlistId = null;
    			if (playlist != null) {
    				playlistId = playlist.id;
    				boolean save = false;
    				// All four resource ids must be supplied. The default 0 names no resource, and
    				// getStringArray throws Resources.NotFoundException for it.
    				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// A null filename passes this test, so saving can be requested and then fail
    				// in savePlaylist with ERROR_SAVING. Only an empty name turns saving off.
    				if (! "".equals(filename)) {
    					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				}
    				// A cancel that arrived before this request ran stops it here, before any
    				// building.
    				if (cancelled) {
    					// User canceled prior to expanding.
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlist.id);
    					return;
    				} else if (playlist != null) {
        	        	Resources resources = this.getResources();
        	        	if (resources != null)  {
        	        		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        	        		if (playlistExpander != null)  {
        	        			String[] titles = resources.getStringArray(titlesResId);
        	        			String[] descriptions = resources.getStringArray(descriptionsResId);
        	        			String[] files = resources.getStringArray(filesResId);
        	        			String[] trackTypes = resources.getStringArray(trackTypesResId);
        	        			playlistExpander.description = playlist.description;
        	        			playlistExpander.author = playlist.author;
        	        			playlistExpander.artwork = playlist.artwork;
        	        			playlistExpander.path = playlist.folder;
        	        			playlistExpander.genre = playlist.genre;
            		        	// The new playlist keeps the original's id, title, description,
            		        	// author, artwork, folder and genre, and takes its tracks from the
            		        	// four arrays.
            		        	result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            	        	}
        	        	}
    				}
    	        	// Cancellation takes priority over any built result.
    	        	if (playlistExpander != null && playlistExpander.isCancelled())  {
    	    			// User canceled.
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    			broadcastError(null, playlistId);
    	        	} else if (result != null) {
    	    			setStatus(PlaylistStatus.EXPANDED);
    	    			AudioService.onPlaylistExpanded(playlist);
    	    			if (result != null) {
        					Intent localIntent = new Intent();
        					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// currentPlaylist is replaced before the broadcast is sent, so
        					// receivers calling getCurrentPlaylist get the expanded playlist.
        					currentPlaylist = result;
        					localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            				broadcastManager.sendBroadcast(localIntent);
    	    			}
        				// Saving runs after the expanded broadcast, so receivers get
        				// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
        				if (save) {
        					savePlaylist(result, filename);
        				}
    	        	} else {
    	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        		broadcastError(null, playlistId);
    	        	}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is stored even when savePlaylist then rejects a null playlist or filename
            	// and switches to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand.
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (playlistExpander != null) playlistExpander.cancel();
            	// stopSelf leads to onDestroy, which marks any loader or expander still pending or
            	// running as cancelled.
            	stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
