/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus
 * through setStatus, which persists it in shared preferences so the static readStatus, isSaving,
 * isExpanding and isLoading queries can follow progress from other components. A load reads a file
 * through a Playlist.PlaylistLoader and stores the result in the static currentPlaylist. An expand
 * needs that stored playlist, builds a larger one from string-array resources and can chain into a
 * save, and a save writes a playlist through a new loader. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the current loader or expander while the worker
 * is busy.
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

public class Audio362449_PlaylistManager extends IntentService {
	
	static final private String ACTION_LOAD = 
		"net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.action.LOAD";

	static final private String ACTION_EXPAND = 
	"net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.action.EXPAND";

	static final private String ACTION_CANCEL = 
	"net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.action.CANCEL";

	static final public String ACTION_SAVE = 
	"net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.action.SAVE";

	static final private String EXTRA_FILENAME = 
		"net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
	
	static final private String EXTRA_MAX_AGE_MS = 
		"net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final public String EXTRA_PLAYLIST_ID = 
		"net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";

	static final private String EXTRA_FILES_RES_ID = 
		"net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";

	static final private String EXTRA_TITLES_RES_ID = 
		"net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";

	static final private String EXTRA_DESCRIPTIONS_RES_ID = 
		"net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final private String EXTRA_TRACK_TYPES_RES_ID = 
		"net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final public String EXTRA_STATUS = 
		"net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";

	static final public String EXTRA_SAVE_AFTER_EXPAND = 
		"net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final private String  BROADCAST_PLAYLIST_NOT_LOADED = 
		"net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final private String BROADCAST_PLAYLIST_LOADED = 
		"net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final private String BROADCAST_PLAYLIST_EXPANDED = 
		"net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final public String BROADCAST_PLAYLIST_SAVED = 
		"net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final private String BROADCAST_ERROR = 
		"net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.ERROR";

	/**
	 * PREFS names the shared-preferences file that holds the status, and PREF_STATUS is its key,
	 * whose value is a PlaylistStatus constant name.
	 */
	static final public String PREFS = "net.mivorio.dev710560.app829175.Audio362449.PlaylistManager";
	static final public String PREF_STATUS = "STATUS";
	
	/**
	 * status, loader and expander are written on the worker thread and read on the main thread by
	 * onStartCommand or onDestroy, so they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel request and checked by the worker after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	static private Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio362449_PlaylistManager() {
		super("Audio362449_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylistFile skip the age check, so the file is accepted however
	 * old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio362449_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

    /**
     * Returns UNKNOWN when no status has been persisted; otherwise valueOf parses the stored name,
     * which must match a PlaylistStatus constant exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

    /**
     * EXPANDING counts as saving here and as loading in isLoading, so both checks report busy for
     * the whole of an expand request.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * name.
     */
    private void setStatus(PlaylistStatus st) {
		status = st;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, st.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled load, with the status set to STALE,
	 * NOT_FOUND or ERROR_LOADING for the first three cases.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled load leaves playlist null and the status unchanged here.
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					// Age is measured from the start of open: a timestamp of 1,000 and a startTime
					// of 5,000 give 4,000 ms, accepted under the one-day default of 86,400,000 ms.
					// A timestamp later than startTime gives a negative age, which is rejected
					// unless the limit is 0 or less.
					long age = startTime - loader.timestamp;
					if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds)) {
						playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress, so
		// destroying the service does not abort a save; a running or pending expander is cancelled
		// regardless.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles load, expand and save requests for the playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day; createLoadIntent always supplies 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 
						24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylistFile(filename, maxAge);
					
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast rather than
					// PLAYLIST_NOT_LOADED.
					if (cancelled || loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					
					} else if (playlist == null) {
						// A null result without cancellation sends the status that
						// loadPlaylistFile left, such as STALE or NOT_FOUND, in EXTRA_STATUS.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers calling
						// getLoadedPlaylist see it.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// A null or empty filename is rejected before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// The source is the playlist left by an earlier load or by setLoadedPlaylist;
				// without one the request ends with ERROR_EXPANDING and an error broadcast
				// carrying neither filename nor id.
				final Playlist sourcePlaylist = getLoadedPlaylist();
				String playlistId = null;
				Playlist expanded = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is missing and is later passed
					// to getStringArray.
					final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when EXTRA_SAVE_AFTER_EXPAND is true and the filename is
					// not empty; a null filename passes this test and is then turned into
					// ERROR_SAVING by savePlaylist.
					final boolean save = ! "".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPAND, false);

					// A cancel that arrived before expansion starts ends the request here, without
					// building an expander.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander takes the source id and title, copies its folder,
							// author, description and genre, and appends tracks from the four
							// parallel string arrays before build produces the expanded playlist.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesRes);
								String[] titles = res.getStringArray(titlesRes);
								String[] descriptions = res.getStringArray(descriptionsRes);
								String[] types = res.getStringArray(trackTypesRes);
								expander.path = sourcePlaylist.folder;
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.genre = sourcePlaylist.genre;
								expanded = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					
					// Cancellation is checked before a null build result, so a cancelled expander
					// reports CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					
					} else if (expanded == null) {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					
					} else {
						
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while currentPlaylist is
						// replaced by the expanded one before the broadcast, so receivers can read
						// it through getLoadedPlaylist.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i);
						}
						
						// The chained save runs within the same worker call, moving the status
						// from EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} 
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				// SAVING is set before the arguments are checked, so isSaving is true
				// from the start of the request.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist currentPlaylist holds, whether loaded or expanded, under
				// the filename extra.
				savePlaylist(currentPlaylist , intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which step ended the request; the filename and
		// playlist id are added only when they are not null.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { 
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) { 
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);		
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename is reported as a saving error
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist for writing and replaces any earlier loader, so
			// cancel requests and onDestroy act on this one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				// SAVED is set before the PLAYLIST_SAVED broadcast, so receivers that read the
				// status see it.
				setStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Also reached when save throws IOException; the error broadcast then carries ERROR_SAVING
		// and the filename if there is one.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * PREFS plus a dot is the start of every ACTION_ and BROADCAST_ string; for example, it is
	 * followed by action.LOAD to form ACTION_LOAD.
	 */
	static public String getActionPrefix() {
		return PREFS + ".";
	}

}
