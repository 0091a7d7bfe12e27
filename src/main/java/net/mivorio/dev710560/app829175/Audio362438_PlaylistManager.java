/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each picked by the intent action. Each step records a PlaylistStatus both in the volatile field
 * and in private SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can
 * report progress from outside the service. Results go out as LocalBroadcastManager broadcasts
 * carrying the filename, the playlist id or the final status name. The last loaded or expanded
 * playlist is kept in a static field that the expand and save actions read, so they depend on an
 * earlier load, expand or setLoadedPlaylist call. A CANCEL intent is acted on in onStartCommand,
 * before it is queued, and flags the running loader and expander.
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

public class Audio362438_PlaylistManager extends IntentService {
	
	/**
	 * Shared prefix for the extra keys and the preferences file name.
	 */
	private static final String PACKAGE_PREFIX = "net.mivorio.dev710560.app829175.";
	
    /**
     * Also the base of every broadcast action; getActionPrefix exposes it so receivers can build
     * matching filters.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; createLoadIntent always sends
     * 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Private preferences file holding the last status as an enum name under PREF_STATUS.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = PACKAGE_PREFIX + "Audio362438.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy mark it cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this instance; it is checked after a load
     * and before an expansion.
     */
    private volatile boolean cancelled;
    
    public Audio362438_PlaylistManager() {
        super("Audio362438_PlaylistManager");
    }
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Builds an explicit LOAD intent for this service; the max age of 0 makes any stored file
	 * acceptable whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	  	Intent i = new Intent(ACTION_LOAD, null, context, Audio362438_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return i;                
	}
	
    /**
     * Returns null when the load is cancelled, fails, is too old or throws. If the loader is
     * cancelled without throwing, status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
        		// The age is measured from before open, e.g. start 1,000,000 and loader.timestamp
        		// 400,000 give 600,000 ms, within a one-day limit of 86,400,000.
        		long start = System.currentTimeMillis();
            	loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	long loadedAgeMillisecs = start - loader.timestamp;
                	// With a positive limit, a negative age (a timestamp later than start) counts
                	// as stale.
                	if (maxAgeMillisecs <= 0 || (loadedAgeMillisecs >= 0 && loadedAgeMillisecs <= maxAgeMillisecs)) {
                		playlist = loader.read(this);
                		setStatus(PlaylistStatus.FRESH);
                		// AudioService is told before onHandleIntent stores the playlist in
                		// loadedPlaylist and broadcasts it.
                		AudioService.onPlaylistLoaded(playlist);
                	}
                	else {
                		// Loaded playlist too old, so ignore it
                		setStatus(PlaylistStatus.STALE);
                		playlist = null;
                	}
                }
                else if (loader.hasFailed())
                	setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnfe) {
            	// Kept apart from other IO errors so receivers get NOT_FOUND rather than
            	// ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
	/**
	 * Returns UNKNOWN when no status was ever stored; setStatus stores enum names, which valueOf
	 * maps back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Reports whatever status the field holds, so callers set the failure status first; a null
	 * filename or id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE requests work on, without a
	 * LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist; 
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is rejected the same way as null, with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
		else {
        	// SAVING is stored before the write, so isSaving is true while the file is written and
        	// onDestroy leaves this loader running.
        	setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist to write and takes the place of any loader kept
			// from an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
	        		// Broadcast an intent to inform any receivers that the playlist was saved
	        		Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            	broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_SAVING);
		        	broadcastError(filename, null);
				}
			}
		}
	}
	
    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, status.name());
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
	 * EXPANDING counts as loading too, so callers see the service as busy during an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		// EXPANDING also counts as saving, because an expansion can end in a save.
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	    // The broadcast helpers all rely on this manager, so it must exist before any intent is
	    // handled.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress runs to its end;
		// pending or running loads and expansions are flagged.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) 
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    // A null intent does nothing.
	    if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// Set before the filename is checked, so isLoading reports busy right
	        	// away.
	        	setStatus(PlaylistStatus.LOADING);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Defaults to one day
		        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	// A null or empty filename fails at once with ERROR_LOADING, without creating a
	        	// loader.
	        	if (filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
	        	}
	        	else {
		        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		        	// Cancellation wins over the result, so a load cancelled after it returned a
		        	// playlist is still reported as CANCELLED_LOADING.
		        	if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            }
		            else if (playlist != null) {
		            	if (playlist != null) {
		            		// Broadcast an intent to inform any receivers that the playlist was loaded
		            		Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Stored before the broadcast is sent, so a receiver calling
		            		// getLoadedPlaylist gets this playlist.
		            		loadedPlaylist = playlist;
		            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    	broadcastManager.sendBroadcast(broadcastIntent);
		            	}
		            }
		            else {
		            	// If the playlist failed to load, broadcast that fact
		        		Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		// This is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still
		        		// LOADING if the loader was cancelled.
		        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            	broadcastManager.sendBroadcast(broadcastIntent);
		            }
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Snapshot of the static field, so a setLoadedPlaylist call during expansion does
	        	// not change the source.
	        	Playlist existingPlaylist = loadedPlaylist;
	        	if (existingPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        	else {
		        	Playlist playlist = null;
		        	String playlistId = existingPlaylist.id;
		        	// All four array resource ids come from extras that default to 0;
		        	// getStringArray reads each one below.
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// An empty filename turns saving off; a null filename passes this test and
		        	// then makes savePlaylist report ERROR_SAVING.
		        	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	// A CANCEL that came before this point skips building the expanded playlist
		        	// entirely.
		        	if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistId);
			        	return;
		        	}
		        	else {
			        	if (existingPlaylist != null) {
			        		Resources resources = getResources();
			        		if (resources != null) {
			        			// The expander starts from the existing id and title, copies
			        			// author, description, artwork and folder, then appends tracks
			        			// from four parallel string arrays.
			        			expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
			                    if (expander != null) {
			                    	String[] files = resources.getStringArray(filesResId);
			                    	String[] titles = resources.getStringArray(titlesResId);
			                    	String[] descriptions = resources.getStringArray(descriptionsResId);
			                    	String[] trackTypes = resources.getStringArray(trackTypesResId);
			                    	expander.title = existingPlaylist.title;
			                    	expander.author = existingPlaylist.author;
			                    	expander.description = existingPlaylist.description;
			                    	expander.artwork = existingPlaylist.artwork;
			                    	expander.path = existingPlaylist.folder;
			                    	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			                    }
			        		}
			        	}
		        	}
		        	// An expander cancelled while adding tracks or building is reported as
		        	// cancelled even if a playlist was built.
		        	if ((expander != null && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
			        }
		        	else if (playlist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
			        	// AudioService gets the playlist as it was before expansion, while
			        	// loadedPlaylist below becomes the newly built one.
			        	AudioService.onPlaylistExpanded(existingPlaylist);  // Notify the service that the playlist was expanded
			        	if (playlist != null) {
			        		// Broadcast an intent to inform any receivers that the playlist was expanded
			        		Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		loadedPlaylist = playlist;
			        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            	broadcastManager.sendBroadcast(broadcastIntent);
			        	}
			        	
			        	// If the new playlist is to be saved, do so
			            if (saveAfterExpanding) {
			    			// Status then moves from EXPANDED to SAVING and ends at SAVED or
			    			// ERROR_SAVING.
			    			savePlaylist(playlist, filename);
			            }
			        }
			        else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
			        }
	        	}
	        }
	        else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saves whatever the static field holds; if it is null, savePlaylist reports
	        	// ERROR_SAVING.
	        	Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand
	        }
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // onStartCommand runs on the main thread right away, while onHandleIntent may still be
	    // busy with an earlier intent, so these flags reach work that is already in progress.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
	    	if (loader != null) 
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	if (expander != null)
	    		expander.cancel();
	    	// Stopping the service also calls onDestroy, which cancels a running load or expansion
	    	// again.
	    	stopSelf();
	    }
		// The CANCEL intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
