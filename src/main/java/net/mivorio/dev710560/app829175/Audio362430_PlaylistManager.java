/*
 * Runs playlist work on the IntentService worker thread: LOAD reads an XML playlist file and
 * rejects it when it is older than a maximum age, EXPAND builds a larger playlist from four
 * string-array resources, and SAVE writes the shared playlist to a file. Each step records a
 * PlaylistStatus both in the status field and in SharedPreferences, so other components can poll
 * it from their own Context through readStatus and the is... helpers. Results reach the app as
 * local broadcasts whose extras carry the filename, playlist id or status name. A loaded or
 * expanded playlist replaces the static sharedPlaylist before its broadcast goes out. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it flags the loader or expander
 * the worker thread is using.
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

// Loads, expands and saves the shared playlist in the background and
// reports the outcome through local broadcasts.
public class Audio362430_PlaylistManager extends IntentService {

	// The playlist shared in memory between the screens of the app.
	private static Playlist sharedPlaylist = null;

	/**
	 * Intent actions, matched with equals() in onHandleIntent or onStartCommand, so senders must
	 * use these exact strings; createLoadIntent does this for LOAD.
	 */
	private static final String LOAD = getActionPrefix() + "action.LOAD";
	private static final String SAVE = getActionPrefix() + "action.SAVE";
	private static final String EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys shared by incoming work intents and outgoing broadcasts; FILENAME and PLAYLIST_ID
	 * are used in both directions.
	 */
	private static final String FILENAME = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
	private static final String STATUS = "net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";
	private static final String MAX_AGE_MILLISECS = "net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String FILES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_ID = "net.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preferences file and key that hold the last status name, so the status outlives this service
	 * instance.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev710560.app829175.Audio362430.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Sent through LocalBroadcastManager, so these broadcasts only reach receivers registered in
	 * this app's process.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
	 * volatile makes each write visible across those threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	public Audio362430_PlaylistManager() {
		super("Audio362430_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app829175.Audio362430.PlaylistManager.";
	}

	/**
	 * Returns null when the file is stale, cancelled, failed or missing, and the status it stores
	 * tells these cases apart. A cancelled open leaves the status at LOADING, and onHandleIntent
	 * replaces it.
	 */
	private Playlist loadPlaylist(String xmlFilename, long restoredTimestamp) {
		// Kept in the field before opening, so a CANCEL that arrives during open() can mark this
		// loader.
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long timestamp = System.currentTimeMillis();

				loader.open(this, xmlFilename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					// A playlist older than the allowed age is not used.
					long now = timestamp - loader.timestamp;
					// A max age of 0 skips the check. With 86400000 and a file stamped 90000000 ms
					// ago, the age exceeds the limit and the result is STALE. A negative age puts
					// the stamp in the future, and that also counts as stale.
					if (restoredTimestamp > 0 && (now < 0 || now > restoredTimestamp)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Defaults to UNKNOWN when nothing has been stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			if (preferences.contains(PREFS_KEY_STATUS)) {
				String statusName = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Creates the intent that starts the service loading a playlist in the background.
	 *
	 * @param callingActivity The calling context
	 * @param xmlFilename The xml filename to load from
	 * @return the intent to start the service
	 */
	static Intent createLoadIntent(Context callingActivity, String xmlFilename) {
		Intent intent = new Intent(LOAD, null, callingActivity, Audio362430_PlaylistManager.class);
		intent.putExtra(FILENAME, xmlFilename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
		// accepted. The 86400000 default in onHandleIntent applies only when this extra is absent.
		intent.putExtra(MAX_AGE_MILLISECS, (long) 0 * 60 * 60 * 1000);
		return intent;
	}

	/**
	 * Broadcasts the current status as an error.
	 *
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {

		// Callers set the failure status first, because its name goes into the STATUS extra. A
		// null filename or id is left out of the intent.
		String action = BROADCAST_PLAYLIST_ERROR;
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(intent);
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audio362430_PlaylistManager.sharedPlaylist = playlist;
	}
	
	/**
	 * This runs in a separate thread.
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename fails before any file is touched. On the
		// EXPAND path, a null filename ends here.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		// The playlist is wrapped in a loader so that its save() can be used. It is kept in the
		// field where onDestroy sees it, and onDestroy leaves it alone while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				
				// SAVED is stored before the broadcast, so receivers that poll readStatus see the
				// final state.
				updateStatus(PlaylistStatus.SAVED);
				
				String action = BROADCAST_PLAYLIST_SAVED;
				Intent intent = new Intent();
				intent.setAction(action);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME, filename);
	            broadcastManager.sendBroadcast(intent);

			} catch (IOException e) {
				e.printStackTrace();
				
				updateStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus in another component sees
	 * the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gets a reference to the shared playlist.
	 *
	 * @return the shared playlist
	 */
	static Playlist getSharedPlaylist() {
		return Audio362430_PlaylistManager.sharedPlaylist;
	}

	/**
	 * These checks read the stored status rather than an instance field, so they work from any
	 * Context, even with no running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = Audio362430_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = Audio362430_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = Audio362430_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
    @Override
	public void onCreate()
	{
		super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// A running save is left alone so the file is not corrupted.
		if (!(status == PlaylistStatus.SAVING) && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				
				// LOADING is stored before the filename is checked, so pollers see that work has
				// started. An error replaces it if the name is missing.
				updateStatus(PlaylistStatus.LOADING);
				
				final String xmlFilename = intent.getStringExtra(FILENAME);
				
				// one day of milliseconds, 1000 * 60 * 60 * 24
				final long restoredTimestamp = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000);
				
				if (xmlFilename == null || "".equals(xmlFilename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(xmlFilename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(xmlFilename, restoredTimestamp);
				
				// Any cancel flag takes priority over a loaded playlist, so a playlist read just
				// before CANCEL is discarded and never shared.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(xmlFilename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						String action2 = BROADCAST_PLAYLIST_LOADED;
						Intent intent2 = new Intent();
						intent2.setAction(action2);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers that
						// call getSharedPlaylist get the new one.
						Audio362430_PlaylistManager.sharedPlaylist = playlist;
						intent2.putExtra(FILENAME, xmlFilename);
						intent2.putExtra(PLAYLIST_ID, playlist.id);
			            broadcastManager.sendBroadcast(intent2);
					}
				} else {
					// Reached for STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra tells
					// receivers which one.
					String action2 = BROADCAST_PLAYLIST_NOT_LOADED;
					Intent intent2 = new Intent();
					intent2.setAction(action2);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(STATUS, status.name());
					intent2.putExtra(FILENAME, xmlFilename);
		            broadcastManager.sendBroadcast(intent2);
				}

			} else if (EXPAND.equals(action)) {

				updateStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on whatever sharedPlaylist holds, so a LOAD must have succeeded
				// first. With no playlist, it ends in ERROR_EXPANDING and the broadcast carries no
				// id.
				Playlist playlist = Audio362430_PlaylistManager.sharedPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;

					// Each id must name a string-array resource. The default 0 names none, and
					// getStringArray then throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String xmlFilename = intent.getStringExtra(FILENAME);
					// Only an empty filename turns saving off here. A null filename passes, and
					// savePlaylist later rejects it with ERROR_SAVING.
					final boolean save = !"".equals(xmlFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Kept in the field before tracks are added, so a CANCEL during
							// addTracks can reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] folders = resources.getStringArray(descriptionsResId);
								String[] networks = resources.getStringArray(trackTypesResId);

								// Carry the playlist's own values over to the expanded playlist.
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								this.expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.path = playlist.folder;

								// The carried-over fields must be set before addTracks() so the built
								// playlist includes them.
								expanded = expander.addTracks(files, titles, folders, networks).build();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built after a
					// cancel is not shared.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					} else if (expanded != null) {

						updateStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);

						if (expanded != null) {
							String action2 = BROADCAST_PLAYLIST_EXPANDED;
							Intent intent2 = new Intent();
							intent2.setAction(action2);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							Audio362430_PlaylistManager.sharedPlaylist = expanded;
							intent2.putExtra(PLAYLIST_ID, expanded.id);
				            broadcastManager.sendBroadcast(intent2);
						}
						// Saving runs after the EXPANDED broadcast, so receivers hear of the new
						// playlist before it is written. savePlaylist then moves the status to
						// SAVING, and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, xmlFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}

			} else if (SAVE.equals(action)) {

				updateStatus(PlaylistStatus.SAVING);

				// If this is null, savePlaylist records ERROR_SAVING and broadcasts an error.
				Playlist playlist = Audio362430_PlaylistManager.sharedPlaylist;
				String xmlFilename = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, xmlFilename);
			
			} else if (CANCEL.equals(action)) {
				
				// Cancel requests are handled in onStartCommand.

			}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before super queues the intent, so it can flag work
			// that the worker thread is doing now. The queued CANCEL later reaches onHandleIntent,
			// which does nothing with it.
			if (CANCEL.equals(action)) {

				this.cancelled = true;
				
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
	
}
