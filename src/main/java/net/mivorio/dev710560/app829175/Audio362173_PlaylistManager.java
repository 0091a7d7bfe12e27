/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts and through a status name kept in shared preferences.
 * onHandleIntent dispatches on the intent action. A load opens a stored playlist and checks its
 * age; an expand builds a new playlist from four string-array resources plus the loaded playlist's
 * metadata; a save writes the static current playlist to a named file. Expand and save read the
 * static currentPlaylist, so they need an earlier successful load, expand or setLoadedPlaylist. A
 * cancel is seen first in onStartCommand on the main thread, which flags the volatile fields that
 * the worker checks.
 */
package net.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio362173_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts and onDestroy read this
	 * copy, while readStatus reads the stored one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a service instance between requests; it is replaced only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = "net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app829175.PlaylistManager.extra.";
	private static final String PREFERENCES_FILE_NAME = "net.mivorio.dev710560.app829175.Audio362173.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String SAVE_ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String EXPAND_ACTION_PREFIX = ACTION_PREFIX + "action.EXPAND";
	public static final String PREFERENCES_ENTRY_STATUS = "STATUS";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public Audio362173_PlaylistManager() {
		super(Audio362173_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an explicit load request for this service; the caller still has to start the service
	 * with it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio362173_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 accepts a stored playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. If the stored text does not name an enum
	 * constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFERENCES_ENTRY_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_ENTRY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching any file. Otherwise the status moves SAVING to SAVED with a saved
	 * broadcast, or to ERROR_SAVING on IOException. Because this replaces the loader field, a
	 * cancel that arrives during the save marks this saving loader as cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean filenameOk = true;
		if (playlist != null) {
			if (filename == null) {
				filenameOk = false;
			} else {
				if ("".equals(filename)) {
					filenameOk = false;
				}
			}
		} else {
			filenameOk = false;
		}
		if (!filenameOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Both isLoading and isSaving count EXPANDING as busy, since an expansion can end in a save.
	 * They read the stored status, so other components can call them while this service is not
	 * running.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that the worker is still running. The cancel intent is still passed to super,
		// queued, and later ignored by onHandleIntent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; pending or running loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in other components sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_ENTRY_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the in-memory field, so callers must call setStatus first, as
	 * each caller here does.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit is one day; createLoadIntent passes 0, which turns
				// the age check off.
				long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else if ("".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, max_age_milliseconds);
					// Any of the three cancel flags wins over whatever status loadPlaylist set,
					// even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(i);
							}
						} else {
							// With no cancel, a null result carries the status loadPlaylist left,
							// such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
							// why.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(i);
						}
					}
				}
			} else if (EXPAND_ACTION_PREFIX.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the source fixed even if currentPlaylist is replaced during
				// the expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlist_id = sourcePlaylist.id;

					// An absent resource id stays 0, and getStringArray then throws
					// Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename other than empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(filename)))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This check runs before any resources are read, so an early cancel costs
					// nothing.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							if (sourcePlaylist != null) {
								// The expander gets the source id and title here; the other
								// metadata is copied below, with the folder becoming the path.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] trackArray = resources.getStringArray(filesResourceId);
									String[] titleArray = resources.getStringArray(titlesResourceId);
									String[] descriptionArray = resources.getStringArray(descriptionsResourceId);
									String[] trackTypeArray = resources.getStringArray(trackTypesResourceId);
									expander.author = sourcePlaylist.author;
									expander.description = sourcePlaylist.description;
									expander.genre = sourcePlaylist.genre;
									expander.artwork = sourcePlaylist.artwork;
									expander.path = sourcePlaylist.folder;
									// The four arrays go to addTracks as parallel lists, and build
									// turns the expander's state into the new playlist.
									playlist = expander
											.addTracks(trackArray, titleArray, descriptionArray, trackTypeArray)
											.build();
								} else {
									playlist = null;
								}
							}
						} else {
							playlist = null;
						}
					}

					// Cancellation during addTracks or build discards any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the source playlist before the broadcast
							// and before currentPlaylist is replaced by the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(i);
							}
							// The save follows the expanded broadcast, so the status moves
							// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist_id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null unless the stored playlist was opened and passed the age check; the reason is
	 * left in the status.
	 */
	private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the playlist's age.
				long milliseconds_now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long milliseconds_age;
					long milliseconds_loaded = loader.timestamp;
					// Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit, so the status is STALE and nothing is
					// read. A negative age, where the timestamp is after now, is also stale. A
					// limit of 0 or less skips the check.
					if (max_age_milliseconds > 0
							&& ((milliseconds_age = (milliseconds_now - milliseconds_loaded)) < 0 || milliseconds_age > max_age_milliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
}
