/*
 * Shows a playlist of audio tracks in a RecyclerView under a player bar (play, pause, previous,
 * next, seek bar, times, title, shuffle and repeat indicators), and drives playback by sending
 * intents to a bound AudioService. The playlist is either built in place from resource arrays or,
 * when expandable, loaded, expanded and saved by Audio362426_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. Player broadcasts reach
 * AudioServiceReceiver and change the bar only while the service plays the same playlist as the
 * activity. onStart binds the service and registers the receivers, and onStop saves, cancels,
 * unbinds and unregisters, so they must stay paired. A per-row context menu sets sounds behind
 * write-settings and storage permission prompts, shares, shows track info dialogs and drives the
 * audio cache, while shuffle and repeat modes are kept in a shared preferences file and mirrored
 * to the playlist and the service.
 */
package net.mivorio.dev710560.app829175;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the player bar buttons and as row-click and row-context-menu listener
 * for PlaylistAdapter, which is handed this activity in each of the three roles in refreshList.
 */
public class Audio362426
		extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextListener
{
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Taken from the binder in audioConnection.onServiceConnected and cleared only in onDestroy,
	 * so nearly every use is guarded by a null check or by isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	private CacheClient playlistLoader;
	/**
	 * serviceBinding is raised before bindService so a second onStart does not bind again before
	 * the connection callback; onServiceConnected sets serviceBound, and onStop clears both flags
	 * after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private MenuItem refreshItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
    private TextView totalTimeView;
	/**
	 * The list shown by the adapter; onServiceConnected may swap it for the service's own instance
	 * when the two are the same playlist, so both sides then hold one object.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast=null;
    /**
     * Starting colors only; applyToolbarTheme, called at the end of onCreate and from
     * onToolbarSwatchReady, overwrites them when a theme color can be resolved.
     */
    private int accentColor = -0x20000001;
    private int iconTint = -0x20000001;
    /**
     * Last text passed to setTrackTitle; several places compare it with the no_track string to
     * decide whether the title may be replaced or cleared, and it is carried through saved
     * instance state.
     */
    private String statusText;
	/**
	 * Records a refresh progress request made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and it survives recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressVisible =false;

	/**
	 * When true, refreshList and onServiceConnected start track 0; onCreate resets it to false.
	 */
	private boolean reloadPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * restored from saved state.
	 */
	private boolean refreshNeeded =false;
	private boolean resumeRetained;
    /**
     * True while the track info dialog (id 2) is showing; its OK button and cancel clear it, and
     * onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo =false;
	private static boolean defaultEnabled=true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private boolean canSetRingtone =false;
	private boolean canSetNotification =false;
	private boolean canSetAlarm =false;
	private boolean canShare =true;
	private boolean showShareAction =true;
	private boolean titleBlinkOn =false;
	private boolean playlistExpandable;
    private final Handler handler=new Handler();
	private int displayRotation=-1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; refreshList
	 * or onServiceConnected consume it once and reset it to -1.
	 */
	private int autoPlayTrack=-1;

    /**
     * infoScrollY and the info strings below are the contents of the track info dialog, filled by
     * setTrackInfo, read by onPrepareDialog and carried across recreation by onSaveInstanceState
     * and onCreate.
     */
    int infoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info lookup is in progress; saved as a parcelable so a recreated activity knows a
     * lookup was pending.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared against an item uri by differsFromLastHtml; volatile because it is read by code
     * that may run off the main thread, and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
	private int toolbarColor;
	private View infoView;
	/**
	 * Passed to AppUtils.getAppName when a share text falls back to the app name.
	 */
	int errorCode=-1;

	// Receives status updates from the playlist manager
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		/**
		 * Handles the manager's broadcasts; the loaded and expanded cases both adopt the manager's
		 * static loaded playlist, reapply the stored modes and push it to the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action=intent.getAction();

			if ("net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because isSameAs must compare
				// against the list that was showing; a service with no playlist also counts, so it
				// receives the new list.
				boolean wasPlaying= audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the loaded playlist is assigned, so the
                // user's stored shuffle and repeat settings win over whatever the loaded list
                // carried.
                Playlist.RepeatMode repeatMode= getRepeatMode();
                Playlist.ShuffleMode shuffleMode= getPlaylistMode();
				Playlist loadedPlaylist= Audio362426_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist!=null)
				{
					playlist=loadedPlaylist;
                    playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					// syncPlaylist hands the new list to the service and carries over the
					// service's current track position where it can be found.
					syncPlaylist(playlist);
					refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
					// Only the loaded case saves here; the expanded case below does not, because
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex=0;
					}
					updatePlayerUi();
					// A paused service resumes the blinking time display, since the broadcast that
					// would start it may have arrived before this list was shown.
					if (audioService!=null && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState()==AudioService.PlaybackState.Paused)
						{
							if (blinkHelper!=null)
							{
								blinkHelper.start();
							}
						}
					}
				}
			}
			else if ("net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the playlist can't be loaded, it is expanded
				// from the resource data.
				expandPlaylist();
			}
			else if ("net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, minus the save; hideRefreshProgress then ends the
				// spinner started by expandPlaylist.
				boolean wasPlaying= audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode= getRepeatMode();
                Playlist.ShuffleMode shuffleMode= getPlaylistMode();

				Playlist loadedPlaylist= Audio362426_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist!=null)
				{
					playlist=loadedPlaylist;
                    playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncPlaylist(playlist);
					refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex=0;
					}
				}
				hideRefreshProgress();
			}
			else if ("net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr= intent.getStringExtra(
						"net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
				if (statusStr!=null)
				{
					// The status extra must name a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus status= PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expanding failure stops the refresh spinner; saving and loading
						// failures change nothing on screen.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Receives the two SetRingtoneService result actions; it is registered and unregistered
	 * together with the other receivers in onStart and onStop.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action=intent.getAction();

			if ("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	/**
	 * Turns player broadcasts into player bar updates: state changes, seek position, now-playing
	 * text and error messages.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action=intent.getAction();

			// Every broadcast is dropped unless the service plays this same playlist, so another
			// list's playback never writes into this bar.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr=intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
				intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws for any other
				// value, including a missing extra.
				switch (AudioService.PlaybackState.valueOf(stateStr))
				{
					// A new track is being prepared: the title is shown early, the pause button
					// appears, and the seek bar and elapsed time are reset before position
					// broadcasts arrive.
					case Preparing:
						if (audioService!=null)
						{
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar!=null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// The play button returns and the elapsed time starts blinking through
					// blinkHelper until a Preparing, Playing or Stopped broadcast stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper!=null)
						{
							blinkHelper.start();
						}
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again here before being reset.
						if (seekBar==null)
						{
							seekBar=(SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar!=null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is blanked only when it is not already the no_track text, so
						// that placeholder stays visible after a stop.
						if (statusText!=null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
                // Rows redraw so per-track state shown by the adapter follows the new playback
                // state.
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if (adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
            }
			else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar!=null)
				{
					// The same value feeds the seek bar and the elapsed time text, which works
					// because updatePlayerUi sets the bar's max from the service's getDuration in
					// the same unit.
					int position=intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle=intent.getStringExtra(
						"net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string; while the service is stopped,
                // non-empty text is blanked unless the title already shows no_track.
                if (trackTitle==null || trackTitle.length()==0)
				{
					trackTitle=getString(R.string.no_track);
				}
				else
				{
					if (audioService!=null)
					{
						if (audioService.getPlaybackState()==AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(
									getString(
											R.string.no_track)))
							{
								trackTitle="";
							}
						}
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action))
			{
			}
            else if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title as it is.
				String message=intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
				if (message !=null)
				{
					setTrackTitle(message);
				}
			}
		}
	}


	/**
	 * True only for a non-null string that differs from lastBadHtml; with lastBadHtml null, every
	 * non-null string differs.
	 */
	private boolean differsFromLastHtml(String s)
	{
		return s!=null && !s.equals(lastBadHtml);
    }


    /**
     * Stores the current playlist in the manager's static slot before starting the SAVE action, so
     * the manager writes this instance to the playlist JSON file.
     */
    private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.action.SAVE",
								   null,
								   this,
								   Audio362426_PlaylistManager.class);
		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
				"Audio362426_playlist.json");
		Audio362426_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}


	// Brings the cache states of the playlist's tracks in line with the player
	final class CacheSyncTask
			extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Must be set before execute; doInBackground dereferences it without a check.
		 */
		Audio362426 activity;


		/**
		 * Walks every playlist row and corrects its cache entry against the files on disk and
		 * against the player, returning Boolean true when any entry changed; each loop stops early
		 * once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean changed=false;
			if (activity.playlist!=null && activity.cacheService!=null)
			{
				// With caching disabled, fileExists below is always false, so every entry marked
				// downloaded is demoted.
				boolean keep=CachePreferences.isCacheEnabled();
				// Queued entries start downloading here only when auto download is on.
				boolean queued=CachePreferences.isAutoDownload();
				int size;
				AudioItem item;
				String uri;
				CacheItem info;
				CacheItem.CacheState cst;
				if (activity.audioService!=null)
				{
					boolean samePlaylist=activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					// When the service plays another list the current item is AudioItem.empty(),
					// so no row matches it and no row is marked playing.
					AudioItem currentItem=samePlaylist
					                      ? activity.audioService.getCurrentItem()
					                      : AudioItem.empty();

					changed=false;
					size=activity.playlist.size();
					for (int n=0; n<size && !isCancelled(); ++n)
					{
						item=activity.playlist.get(n);
						if (item!=null)
						{
							uri=item.uri;
							boolean isTheCurrentTrack=item.matches(currentItem);
							if (activity.cacheService.hasItem(uri))
							{
								info=activity.cacheService.getItem(uri);
								if (info.downloaded)
								{
									// A downloaded entry is kept only if its filePath is non-empty
									// and the file resolved by getCacheFilePath exists; otherwise
									// the downloaded flag is cleared.
									boolean fileExists=(keep && activity.cacheService!=null
											&& info.filePath !=null
											&& info.filePath.length()>0
											&& new File(
											activity.cacheService.getCacheFilePath(
													info.filePath)).exists());
									if (!fileExists)
									{
										// The pinned local file is gone.
										activity.cacheService.setDownloaded(uri, false);

										changed=true;
									}
								}
								else if (info.state==CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists=(keep && activity.cacheService!=null
											&& info.filePath !=null
											&& info.filePath.length()>0
											&& new File(
											activity.cacheService.getCacheFilePath(
													info.filePath)).exists());
									if (fileExists)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										// The file is gone.  Set the status to none.
										activity.cacheService.setState(uri,
												CacheItem.CacheState.NONE);
									}

									changed=true;
								}
								// info was fetched before the setState calls above, so cst is the
								// state the entry had at the start of this row.
								cst=info.state;
                                // Live sources and items that are not cacheable are never started;
                                // starting a download does not mark the row as changed.
                                if (queued && cst==CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLive())
									{
										activity.cacheService.startDownload(item.uri);
									}
								}
								else if (cst==CacheItem.CacheState.PLAYING
										|| cst==CacheItem.CacheState.STREAMING)
								{
									if (!samePlaylist || !isTheCurrentTrack)
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed=true;
									}
								}
							}
                            // Example: the service streams row 3 of this list; row 3 becomes
                            // STREAMING, and a row 5 left in PLAYING was set to STOPPED above. A
                            // stopped service leaves the current row's state alone.
                            if (samePlaylist && isTheCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else // playing locally cached file
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
                                    changed=true;
								}
								else if (activity.audioService.isPaused())
								{
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed=true;
								}
							}
						}
					}
				}
				else // Playlist but no audio service
				{
					// Without a service, only the file checks run; the continue statements skip
					// rows whose state stays as it was, so changed is set only for real
					// corrections.
					changed=false;
					size=activity.playlist.size();
					for (int n=0; n<size && !isCancelled(); ++n)
					{
						item=activity.playlist.get(n);
						if (item!=null)
						{
							uri=item.uri;
							if (activity.cacheService.hasItem(uri))
							{
								info=activity.cacheService.getItem(uri);
								if (info.downloaded)
								{
									boolean fileExists=(keep && activity.cacheService!=null
											&& info.filePath !=null
											&& info.filePath.length()>0
											&& new File(
											activity.cacheService.getCacheFilePath(
													info.filePath)).exists());
									if (fileExists)
									{
										//no change
										continue;
									}

									// The pinned local file is gone.
									activity.cacheService.setDownloaded(uri, false);
								}
								else if (info.state==CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists=(keep && activity.cacheService!=null
											&& info.filePath !=null
											&& info.filePath.length()>0
											&& new File(
											activity.cacheService.getCacheFilePath(
													info.filePath)).exists());
									if (fileExists)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										// The file is gone.  Set the status to none.
										activity.cacheService.setState(uri,
												CacheItem.CacheState.NONE);
									}
								}
								else
								{
									//no change
									continue;
								}

								changed=true;
							}
						}
					}
				}
			}
			else if (activity.playlist!=null)
			{
				AudioCacheService service=activity.cacheService;
			}
			return new Boolean(changed);
		}


		@Override
		protected final void onPostExecute(final Object result)
		{
            // Runs on the UI thread; the list redraws only when the background pass changed
            // something and the task was not cancelled.
            Boolean changed=(Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView !=null)
			{
                RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
				if (adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}


		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Cancelled and cleared in onStop so a pass does not outlive the started state.
	 */
	private CacheSyncTask syncTask;


	/**
	 * Dispatches the player bar buttons by view id; previous and next act on the service only
	 * while it plays this list, otherwise they just move the local current index.
	 */
	@Override
	public void onClick(View view)
	{
		if (view==null)
		{
			return;
		}
		int id=view.getId();
		if (id==R.id.play)
		{
			// Play always hands the activity's list to the service first and starts at the
			// playlist's current index, or 0 when there is no playlist.
			if (audioService!=null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex=0;
				final Intent intent=new Intent(audioService.getPlayAction(),
								   null,
								   this,
								   audioService.getClass());
				intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX",
						(playlist!=null?playlist.currentIndex():0));
				intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE",
						0);
				startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
            }
		}
		else if (id==R.id.pause)
		{
			if (audioService!=null)
			{
				final Intent intent=new Intent(audioService.getPauseAction(),
								   null,
								   this,
								   audioService.getClass());
				startService(intent);
			}
		}
		else if (id==R.id.stop)
		{
			if (audioService!=null)
			{
				final Intent intent=new Intent(audioService.getStopAction(), null,
											   this, audioService.getClass());
				startService(intent);
            }
		}
		else if (id==R.id.prev)
		{
			// When another list (or none) is playing, only the local current index moves and the
			// rows redraw; nothing is sent to the service.
			if (isPlayingThisPlaylist())
			{
				final Intent intent=new Intent(audioService.getPrevAction(), null,
											   this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist!=null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if (adapter!=null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id==R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				final Intent intent=new Intent(audioService.getNextAction(), null,
											   this,
											   audioService.getClass());
				startService(intent);
            }
            else // User has not started playlist yet
			{
				if (playlist!=null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if (adapter!=null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}
			}
		}
        else if (id==R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as shuffled, so one tap always returns to
			// SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode= getPlaylistMode();
			if (shuffleMode== Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
        else if (id==R.id.indicator_repeat)
		{
			// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			Playlist.RepeatMode repeatMode= getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Looks the view up on first use and after it is cleared; a layout without the view simply
	 * gets no text.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView==null)
		{
			currentTimeView=(TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView!=null)
		{
            currentTimeView.setText(time);
        }
	}


	private void setTotalTime(String time)
	{
		if (totalTimeView==null)
		{
			totalTimeView=(TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView!=null)
		{
            totalTimeView.setText(time);
		}
	}


	/**
	 * From API 23 (M) changing system sounds needs the write-settings grant checked by
	 * Settings.System.canWrite; earlier versions always allow it.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
	}


	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position>=0)
		{
			playTrack(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}


	/**
	 * The group id of each added item names the action and the item id carries the row position;
	 * onContextItemSelected reads both. An invalid position adds nothing at all.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist==null || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem item=playlist.get(position);
		if (item!=null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6,
					 position,
					 0,
					 R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Set Ringtone
		if (canSetRingtone && hasTelephony())
		{
			// Ringtone entries also need telephony as judged by hasTelephony.
			menu.add(1,
					 position,
					 0,
					 R.string.audio_context_menu_ringtone);
		}
		// Set Notification Sound
		if (canSetNotification)
		{
			menu.add(2,
					 position,
					 0,
					 R.string.audio_context_menu_notification_sound);
		}
		// Set Alarm
		if (canSetAlarm)
		{
			menu.add(3,
					 position,
					 0,
					 R.string.audio_context_menu_alarm_sound);
		}
		// Share
		if (canShare)
		{
			menu.add(4,
					 position,
					 0,
					 R.string.audio_context_menu_share);
		}
	}


	/**
	 * Checks in order that external storage is mounted, that a playlist and the item exist, that
	 * the item is not a live stream and that a ringtone is not requested on a device without
	 * telephony; only then does SetRingtoneService get the item, the playlist folder and the sound
	 * type.
	 */
	private void setAsSound(int index, int soundType)
	{
		Intent intent;

		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		boolean externalIsMounted="mounted".equals(
				Environment.getExternalStorageState());
		if (externalIsMounted)
		{
			if (playlist!=null)
			{
				AudioItem item=null;
				if (playlist.isValidIndex(index))
				{
					item=playlist.get(index);
				}
				if (item!=null)
				{
					if (item.source.isLive())
					{
						// Can't set a live stream as the ringtone.
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType==RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						intent=new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * The item id is the row position set in onItemContextMenu, and the group id selects the
	 * action; an id of -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id=item.getItemId();
		if (id==-1)
		{
			return super.onContextItemSelected(item);
		}
		AudioItem audio;
		Intent intent;
		switch (item.getGroupId())
		{
			// When writing system settings is not yet allowed, the user is asked first; the
			// request code and row are stored so the sound can be set after the grant.
			case 1: // ringtone
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_REQUEST_SET_AS_RINGTONE, id);
					}
					else
					{
						requestWriteSettingsAccess(PERMISSION_REQUEST_SET_AS_RINGTONE, id);
					}
				}
				return true;
			case 2: // notification sound
				if (canSetNotification)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND, id);
					}
					else
					{
						requestWriteSettingsAccess(PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND, id);
					}
				}
				return true;
			case 3: // alarm sound
				if (canSetAlarm)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_REQUEST_SET_AS_ALARM_SOUND, id);
					}
					else
					{
						requestWriteSettingsAccess(PERMISSION_REQUEST_SET_AS_ALARM_SOUND, id);
					}
				}
				return true;
			case 4: // share
				if (canShare)
				{
					Intent shareIntent=null;
					if (playlist!=null)
					{
						audio=playlist.get(id);
						if (audio!=null)
						{
							// buildNowPlayingText returns an empty string when the item has
							// neither title nor uri; the share text then falls back to
							// listening_to with the app name.
							String shareText=buildNowPlayingText(audio);
							if (shareText.length()==0)
							{
								shareText=getString(R.string.listening_to,
										AppUtils.getAppName(this, errorCode));
							}
							shareIntent=new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
					if (shareIntent!=null)
					{
						startActivity(shareIntent);
					}
				}
				return true;
			case 6: // track info
				if (this.playlist!=null)
				{
					audio=playlist.get(id);
					if (audio!=null)
					{
						audio.source.isLive();
						// Storing the item before showDialog(3) lets onPrepareDialog start the
						// lookup for it.
						pendingItem=audio;
						showDialog(3);
					}
				}
				return true;
			// Builds a PendingIntent that plays this row in this playlist, with the manager
			// prefix, an optional title and a nested PendingIntent that reloads the playlist file,
			// and hands it to the cache service as the autoplay intent of the download.
			case 11: // cache and play
				if (this.playlist!=null)
				{
					audio=playlist.get(id);
					if (audio!=null && audio.isCacheable() && !audio.source.isLive())
					{
						// Each PendingIntent gets a fresh request code from RequestCodes.next so
						// it does not match and reuse an earlier PendingIntent built from an equal
						// intent.
						int requestCode=RequestCodes.next();
						Playlist currentPlaylist=this.playlist;
						String title=audio.title;
						Intent playIntent=new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", id);
						playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE",
								0);
						if (currentPlaylist!=null)
						{
							playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX",
								Audio362426_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", title);
						}
						Intent loadIntent=Audio362426_PlaylistManager.createLoadIntent(
								this, "Audio362426_playlist.json");
						playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode,
								playIntent,
								0);
						if (pendingIntent==null)
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with AUTOPLAY true asks the service to do the same work.
						if (cacheService!=null)
						{
							cacheService.download(audio.uri, false, true, pendingIntent);
						}
						else
						{
							intent=new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD",
													 null, getApplicationContext(),
													 AudioCacheService.class);
							intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audio.uri);
							intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
							intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Same path as cache and play, but AUTOPLAY is false and no play intent is built.
			case 12: // enqueue download
				if (this.playlist!=null)
				{
					audio=playlist.get(id);
					if (audio!=null && audio.isCacheable() && !audio.source.isLive())
					{
						if (cacheService!=null)
						{
							cacheService.startDownload(audio.uri);
						}
						else
						{
							intent=new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD",
												 null, getApplicationContext(),
												 AudioCacheService.class);
							intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audio.uri);
							intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			// Cancelling needs a bound cache service; without one this does nothing.
			case 13: // cancel download
				if (this.playlist!=null && cacheService!=null)
				{
					audio=playlist.get(id);
					if (audio!=null)
					{
						cacheService.cancelDownload(audio.uri);
					}
				}
				return true;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15: // play track
				playTrack(id);
				getEventKey();
				getActivityTitleForAnalytics();
				return true;
			case 16: // pause track
                // Pause and stop act only on a playable row while the service plays this
                // same playlist; any other row does nothing. Autoplay is turned off before the
                // intent is sent.
                if (audioService!=null && playlist!=null
						&& playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isItemPlayable(id))
				{
					audioService.startIndex=0;
					audioService.setResume(false);
					final Intent pauseIntent=new Intent(audioService.getPauseAction(),
									  null,
									  this,
													audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			case 17: // stop track
                // Same guard as pause: acts only when the service plays this list and the row is
                // playable.
                if (audioService!=null && playlist!=null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isItemPlayable(id))
				{
					audioService.startIndex=0;
					audioService.setResume(false);
					final Intent stopIntent=new Intent(audioService.getStopAction(),
									  null,
													   this,
													audioService.getClass());
					startService(stopIntent);
				}
				return true;
			// For the row the service can play in this list, the service seeks to 0 and the stored
			// cache progress is zeroed; for any other row only the stored progress is zeroed,
			// which needs a bound cache service. Rows redraw only after a reset.
			case 18: // reset track position
				boolean reset=false;
				if (audioService!=null && playlist!=null)
				{
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isItemPlayable(id))
					{
						audioService.startIndex=0;
						audioService.setResume(false);
						audioService.seekTo(0);
                        if (cacheService!=null)
						{
							cacheService.setProgress2(playlist.idAt(id), 0);
						}
						reset=true;
					}
					else if (cacheService!=null)
					{
						cacheService.setProgress2(playlist.idAt(id), 0);
						reset=true;
					}
                    if (reset)
					{
						RecyclerView.Adapter adapter=recyclerView.getAdapter();
						if (adapter!=null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// A bound cache service deletes directly; otherwise a DELETE intent asks the service
			// to do it.
			case 19: // delete from cache
				if (this.playlist!=null)
				{
					audio=playlist.get(id);
					if (audio!=null)
					{
						if (cacheService!=null)
						{
							cacheService.deleteFromCache(audio.uri);
						}
						else
						{
							intent=new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE",
													 null, getApplicationContext(),
													 AudioCacheService.class);
							intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audio.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}


    /**
     * Builds the player bar and list, restores dialog and title state, then either starts loading
     * the expandable playlist or builds the fixed playlist directly, and finally applies the
     * toolbar colors.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager=LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio362426_activity_title);

        // Load and configure music controller.
		ViewStub controls=(ViewStub)findViewById(R.id.music_controls);
		// setInflatedId(View.NO_ID) keeps the id declared in the inflated layout instead of
		// replacing it with the stub's id.
		if (controls!=null)
		{
			controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View view=controls.inflate();
			if (view==null)
			{
				controls.setVisibility(View.GONE);
			}
        }
        if (playButton==null)
		{
			playButton=(ImageButton)findViewById(R.id.play);
        }
		if (playButton!=null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton==null)
		{
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton!=null)
		{
			pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton=(ImageButton)findViewById(R.id.prev);
		if (imageButton!=null)
		{
			imageButton.setOnClickListener(this);
        }
		imageButton=(ImageButton)findViewById(R.id.next);
		if (imageButton!=null)
		{
			imageButton.setOnClickListener(this);
		}
        imageButton=(ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton!=null)
		{
			imageButton.setOnClickListener(this);
		}
        imageButton=(ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton!=null)
		{
			imageButton.setOnClickListener(this);
        }
        // The layout must contain the recycler; setHasFixedSize is called without a null check.
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Restore instance state
		boolean trackInfoPending;
		// A lookup counts as pending when the dialog was showing or an item was still being looked
		// up; that changes the load age chosen below.
		if (savedInstanceState!=null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
            lastBadHtml=savedInstanceState.getString("LastBad7Html");
            pendingItem =savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem !=null)
            {
                trackInfoPending = true;
			}
            infoTitle=savedInstanceState.getString("TrackInfoTitle");
            infoAlbum=savedInstanceState.getString("TrackInfoAlbum");
            infoArtist=savedInstanceState.getString("TrackInfoArtist");
            infoYear=savedInstanceState.getString("TrackInfoYear");
            infoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription=savedInstanceState.getString("TrackInfoDescription");
            infoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is shown at once so the bar does not flash the no_track text
			// before the service connects.
			this.statusText=savedInstanceState.getString("StatusText");
			if (this.statusText!=null)
			{
				setTrackTitle(this.statusText);
			}

			progressVisible =savedInstanceState.getBoolean("StartProgressWhenActionReady");

			refreshNeeded =savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		else
		{
			trackInfoPending=false;
		}

		Intent intent=this.getIntent();
		if (intent!=null)
		{
			// The "fromNotification" extra is read but not kept.
			autoPlayTrack =intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }
 		reloadPending=false;

		// Load initial playlist
		if (!Audio362426_PlaylistManager.isLoading(this))
		{
			// Expandable playlists are loaded through the manager with a maximum age of 86400000
			// ms (24 x 60 x 60 x 1000, one day), or 0 when a track info dialog was showing or
			// pending.
			playlistExpandable= Playlist.isExpandable(
					this,
					R.array.Audio362426_track_types,
					R.array.Audio362426_track_files);
			if (playlistExpandable)
			{
				refreshNeeded =true;
				long maxAge=0;
				if (!showingTrackInfo && !trackInfoPending)
				{
					maxAge=86400000; // 24 hours
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that cannot be expanded is built in place from four resource arrays,
				// with modes from preferences and the class name as id, then shown at once.
				Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
				expander.path= "Audio362426/playlist_829175_710560_362426";
				expander=expander.addTracks(this,
						R.array.Audio362426_track_files,
						R.array.Audio362426_track_titles,
						R.array.Audio362426_track_descriptions,
						R.array.Audio362426_track_types);
				expander.loadMode= Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode=getPlaylistMode();
				expander.repeatMode=getRepeatMode();
				expander.id=getClass().getName();
				playlist=expander.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is already loading, only a fresh start recomputes whether the list
			// is expandable; a running expansion brings the refresh spinner back.
			if (savedInstanceState==null)
			{
				playlistExpandable=Playlist.isExpandable(
						this,
						R.array.Audio362426_track_types,
						R.array.Audio362426_track_files);
				refreshNeeded=playlistExpandable;
			}
			boolean expanding= Audio362426_PlaylistManager.isExpanding(this);
			if (expanding)
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showIn(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null)
		{
			displayRotation=display.getRotation();
        }
		// -1 asks applyToolbarTheme to take the text color from the toolbar theme.
		applyToolbarTheme(-1);
    }


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showIn(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


    /**
     * Binds AudioService with a START intent (BIND_AUTO_CREATE creates it when needed), registers
     * the three receivers and refreshes the player bar.
     */
    @Override
    protected void onStart()
	{
		super.onStart();
		playerType=PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding=true;
			Intent intent=new Intent("net.mivorio.dev710560.app829175.audio.action.START",
									 null,
									 this,
									 AudioService.class);
			intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

		// Register broadcast receivers
		if (audioServiceReceiver==null)
		{
			// Each receiver is registered only while its field is null; onStop unregisters it and
			// clears the field, so each start registers exactly one set.
			IntentFilter filter=new IntentFilter(
					"net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
			filter.addAction(
					"net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver=new AudioServiceReceiver();
			if (audioServiceReceiver!=null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver,
										 filter);
			}
		}
		if (ringtoneReceiver==null)
		{
			IntentFilter filter=new IntentFilter(
					"net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver!=null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver,
										 filter);
			}
		}
		if (this.playlistReceiver==null)
		{
			IntentFilter filter=new IntentFilter(
					"net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver!=null)
			{
				broadcastManager.registerReceiver(playlistReceiver,
										 filter);
			}
		}

		// audioService is cleared only in onDestroy, so after a restart this shows the previously
		// bound service's state until the new connection arrives.
		updatePlayerUi();
	}


    @Override
    protected void onResume()
	{
		super.onResume();
	}


	/**
	 * Saves the list scroll position and the current track to the activity's own preferences.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
        savePosition();
		this.resumeRetained =false;
	}


	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Picks up manager work finished while stopped: an EXPANDED status triggers a new expansion
	 * and a SAVED status reloads the file with a one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status= Audio362426_PlaylistManager.readStatus(this);
			if (status== PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status== PlaylistStatus.SAVED)
			{
				long maxAge=86400000; // 24 hours
				loadPlaylist(maxAge);
			}
		}
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio362426_activity_title);
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


    /**
     * The dialog's scroll position is read from the live view only while it is showing; otherwise
     * no scroll value is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem !=null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView!=null)
		{
			View view=this.infoView.findViewById(R.id.scrollview);
			if (view!=null)
			{
				infoScrollY=view.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressVisible);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
	}


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
	}


    /**
     * Flags that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
	{
		this.resumeRetained =true;
		return super.onRetainCustomNonConfigurationInstance();
	}


    /**
     * Saves the expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds even while a bind is still pending, unregisters the receivers and forgets cached
     * views so the next start looks them up again.
     */
    @Override
    protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio362426_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
        if (syncTask!=null)
		{
			syncTask.cancel(true);
			syncTask=null;
		}
        if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound =false;
			serviceBinding=false;
        }
		if (audioServiceReceiver!=null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if (ringtoneReceiver!=null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver=null;
		}
        if (playlistReceiver!=null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
        }
        trackTitleView=null;
        seekBar=null;

		hideRefreshProgress();
	}


	/**
	 * Cancels a running info lookup and drops the service reference before the base class tears
	 * down.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask!=null)
		{
			infoTask.cancel(true);
			infoTask=null;
		}
        pendingItem =null;
		audioService=null;
		super.onDestroy();
    }


	@Override
	protected void onUserLeaveHint()
	{
	}


	/**
	 * A swatch color of -1 leaves the player bar background unchanged; the text color is applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor,
										int toolbarTextColor)
	{
		if (toolbarSwatchColor!=-1)
		{
			toolbarColor=toolbarSwatchColor;
			LinearLayout layout=(LinearLayout)findViewById(R.id.music_controls);
			if (layout!=null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(toolbarTextColor);
	}


	/**
	 * accentColor tints play, pause, prev, next and the time and title texts. iconTint is computed
	 * by ThemeUtils.tintFor from the theme and the accent, and tints the shuffle and repeat icons.
	 */
	private void applyToolbarTheme(int toolbarTextColor)
	{
		// Without an explicit color (-1), the color is derived from the toolbar theme.
		if (toolbarTextColor==-1)
		{
			int resId= ThemeUtils.resolveThemeRes(this,
					R.attr.toolbar_theme);
			// When the theme attribute resolves to no resource, accentColor keeps its previous
			// value.
			if (resId!=0)
			{
				toolbarTextColor= ThemeUtils.textColorFor(ThemeUtils.themeFor(this, resId));
				accentColor=toolbarTextColor;
			}
		}
		else
		{
			accentColor=toolbarTextColor;
		}
        iconTint=accentColor;
		int resId= ThemeUtils.resolveThemeRes(this,
				R.attr.toolbar_theme);
		if (resId!=0)
		{
			// iconTint is derived from the theme only when the theme resolves; otherwise it stays
			// equal to accentColor.
			iconTint = ThemeUtils.tintFor(ThemeUtils.themeFor(this, resId), accentColor);
		}

		ImageView imageView;
		TextView textView;
		imageView=(ImageView)findViewById(R.id.play);
		if (imageView!=null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView=(ImageView)findViewById(R.id.pause);
		if (imageView!=null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView=(TextView)findViewById(R.id.track_title);
		if (textView!=null)
		{
			textView.setTextColor(accentColor);
		}
		textView=(TextView)findViewById(R.id.time_current);
		if (textView!=null)
		{
			textView.setTextColor(accentColor);
		}
		imageView=(ImageView)findViewById(R.id.prev);
		if (imageView!=null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView=(ImageView)findViewById(R.id.next);
		if (imageView!=null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView=(ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView!=null)
		{
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		imageView=(ImageView) findViewById(R.id.indicator_repeat);
		if (imageView!=null)
		{
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView=(TextView)findViewById(R.id.time_total);
		if (textView!=null)
		{
			textView.setTextColor(accentColor);
		}
	}


	/**
	 * Creates the adapter on the first call and swaps the playlist into it afterwards, scrolls to
	 * the stored list index and then handles a pending auto play.
	 */
	private void refreshList()
	{
		if (this.recyclerView==null)
		{
			return;
		}
		if (this.recyclerView.getAdapter()==null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                             playlist,
					R.layout.audio_list_row_audio362426));
		}
		else
		{
			PlaylistAdapter adapter=(PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter!=null)
			{
				adapter.setPlaylist(playlist);
            }
		}

        SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
		if (prefs!=null)
		{
			int listIndex=prefs.getInt("listIndex", 0);
            // Position list at stored index
            if (layoutManager!=null)
			{
                layoutManager.scrollToPosition(listIndex);
            }
		}

        if (playlist!=null && audioService!=null)
		{
			// Example: autoPlayTrack 2 with the service paused on this same list starts nothing,
			// yet the request is still consumed and reset to -1. A stopped service, or one paused
			// on another list, plays track 2.
			if (autoPlayTrack>=0)
			{
				boolean samePlaylist= playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				this.autoPlayTrack =-1;
			}
			else if (!reloadPending)
			{
				return;
			}
			else
			{
				boolean samePlaylist= playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			reloadPending=false;
		}
	}


	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
	 * the playback state and current index; commit writes synchronously.
	 */
	private void savePosition()
	{
		if (layoutManager!=null)
		{
			int position=layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position==-1)
			{
				position=0;
			}
			SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
			if (prefs!=null)
			{
				SharedPreferences.Editor editor=prefs.edit();
				if (editor!=null)
				{
					editor.putInt("listIndex", position);
					if (playlist!=null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * Request codes shared by the permission prompt and the sound type dispatch;
	 * REQUEST_WRITE_PERMISSION identifies the return from the write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_SET_AS_RINGTONE =1;
	private static final int PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND =2;
	private static final int PERMISSION_REQUEST_SET_AS_ALARM_SOUND =3;
	private static final int REQUEST_WRITE_PERMISSION=50;
	/**
	 * Hold the requested sound type and row across the dialogs, the permission prompt and the
	 * settings screen; -1 means nothing is pending.
	 */
	private int pendingRequestCode=-1;
	private int pendingItemIndex=-1;


	/**
	 * A grant sets the sound for the stored row; an empty result array, as from an interrupted
	 * request, counts as denial. Any outcome clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_AS_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_SET_AS_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode=-1;
		this.pendingItemIndex=-1;
	}


	/**
	 * Stores the request, then either asks for storage permission (with an explanation first when
	 * Android suggests one) or, when it is already granted, sets the sound at once and clears the
	 * pending values.
	 */
	private void setSoundWithPermission(int requestCode, int index)
	{
		this.pendingRequestCode=requestCode;
		this.pendingItemIndex=index;

		int permissionCheck=ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck!=PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// Explain why the permission is needed before asking
				int message=R.string.file_save_permission_request;
				// The positive button requests the permission under pendingRequestCode; the
				// negative button and cancelling both drop the pending request.
				showConfirmDialog(getString(message),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio362426.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case PERMISSION_REQUEST_SET_AS_RINGTONE:
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND:
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_AS_ALARM_SOUND:
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode=-1;
			this.pendingItemIndex=-1;
		}
	}


	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * A missing TelephonyManager counts as telephony; only a phone type of PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager=
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return  (telephonyManager==null
						|| (telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE));
	}


	/**
	 * After the settings screen the grant is re-read through canWriteSettings rather than from
	 * resultCode; a grant continues into the storage permission step with the stored values.
	 */
	@Override
	protected void onActivityResult(int requestCode,
	                                int resultCode,
	                                Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_PERMISSION:
				if (canWriteSettings())
				{
					if (pendingRequestCode!=-1 && pendingItemIndex!=-1)
					{
						setSoundWithPermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
					this.pendingRequestCode=-1;
					this.pendingItemIndex=-1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Stores the request and asks the user; the positive button opens the write-settings screen
	 * for this package by its "package:" uri, and the result returns to onActivityResult.
	 */
	private void requestWriteSettingsAccess(int requestCode, int index)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
								startActivityForResult(intent, REQUEST_WRITE_PERMISSION);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}


	/**
	 * The refresh item is kept only when refreshNeeded; a spinner requested before the menu
	 * existed is started now that the item can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item=menu.findItem(R.id.share);
			if (item!=null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item!=null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded)
		{
			this.refreshItem=menu.findItem(R.id.refresh);
			if (progressVisible)
			{
				showRefreshProgress();
			}
		}
		else
		{
			this.refreshItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Checks the radio items from the stored modes each time the menu opens, so they follow
	 * changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem=menu.findItem(R.id.shuffle_mode);
		if (shuffleItem!=null)
		{
			SubMenu subMenu=shuffleItem.getSubMenu();
			if (subMenu!=null)
			{
				MenuItem checkedItem=subMenu.findItem(getPlaylistMode()==Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem!=null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem=menu.findItem(R.id.repeat_mode);
		if (repeatItem!=null)
		{
			SubMenu subMenu=repeatItem.getSubMenu();
			if (subMenu!=null)
			{
				Playlist.RepeatMode repeatMode=getRepeatMode();
				int itemId=R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId=R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId=R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem=subMenu.findItem(itemId);
				if (checkedItem!=null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Without the menu item the request is remembered in progressVisible and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (this.refreshItem!=null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.progressVisible=false;
		}
		else
		{
			this.progressVisible=true;
		}
	}


	private void hideRefreshProgress()
	{
		if (this.refreshItem!=null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressVisible=false;
	}


	/**
	 * True only when both service and playlist exist and the service's playlist is the same
	 * playlist as this one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist()));
	}


	/**
	 * Share prefers the service's current track; a stream's uri is appended. Example: title "News"
	 * on a stream gives the listening_to text for "News", a space, then the uri.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
	        case R.id.share:
		    {
                String statusText="";
	            if (audioService!=null && audioService.hasTrack())
	            {
		            String title=audioService.getTitle();
		            if (title!=null
							&& title.length()>0
							&& !title.equals(getString(R.string.no_track)))
		            {
			            statusText=getString(R.string.listening_to,
						               title);
		            }
                    AudioItem audio=audioService.getCurrentItem();
		            if (audio!=null && audio.isStream())
		            {
			            if (statusText.length()>0)
			            {
				            statusText+=" ";
			            }
			            statusText+=audio.uri;
		            }
	            }
                else if (playlist!=null && playlist.currentIndex() !=-1)
				{
					AudioItem audio=playlist.current();
					statusText=buildNowPlayingText(audio);
				}
				if (statusText.length()==0)
				{
					statusText=getString(R.string.listening_to,
							AppUtils.getAppName(this, errorCode));
                }
		        Intent sendIntent=new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
				startActivity(sendIntent);
		    }
				handled = true;
                break;
            case R.id.shuffle_mode_off:
            {
				Playlist.ShuffleMode shuffleMode= Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
            }
                break;
            case R.id.shuffle_mode_on:
            {
	            Playlist.ShuffleMode shuffleMode= Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
            }
                break;
            case R.id.repeat_mode_off:
	            if (playlist != null)
                {
		            Playlist.RepeatMode repeatMode= Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
                }
	            break;
            case R.id.repeat_mode_single:
	            if (playlist != null)
                {
		            Playlist.RepeatMode repeatMode= Playlist.RepeatMode.ONE_TRACK;
		            setRepeatMode(repeatMode, null);
		            handled = true;
                }
	            break;
            case R.id.repeat_mode_all:
	            if (playlist != null)
                {
		            Playlist.RepeatMode repeatMode= Playlist.RepeatMode.ALL_TRACKS;
		            setRepeatMode(repeatMode, null);
		            handled = true;
                }
	            break;
            case R.id.stop:
		    {
                if (audioService!=null)
				{
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
                break;
            // Saves the scroll position before expanding, so refreshList can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                savePosition();
	            expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
                break;
	        case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
							   Toast.LENGTH_LONG).show();
				handled=true;
                break;
            default:
                break;
        }

        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


	/**
	 * Puts a playlist built without tracks (path, modes and id only) into the manager's static
	 * slot, then asks the manager to expand the tracks from the four resource arrays and save the
	 * result to the JSON file.
	 */
	private void expandPlaylist()
	{
		Intent intent=new Intent("net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.action.EXPAND",
								 null,
								 getApplicationContext(),
								 Audio362426_PlaylistManager.class);
		Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
		expander.path= "Audio362426/playlist_829175_710560_362426";
		expander.loadMode= Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode=getPlaylistMode();
		expander.repeatMode=getRepeatMode();
		expander.id=getClass().getName();
		Audio362426_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio362426_track_files);
		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio362426_track_titles);
		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio362426_track_descriptions);
		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio362426_track_types);
		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
				"Audio362426_playlist.json");
		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshProgress();
	}


    /**
     * Dialog 2 fills the info view and hides each section whose text is empty; dialog 3 starts the
     * lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

        switch (id)
		{
            case 2: // track info
                if (this.showingTrackInfo && this.infoView !=null)
				{
					TextView text;
					View heading;
					View line;
					// Title
					text=(TextView)this.infoView.findViewById(
							R.id.title_text);
					if (text!=null)
					{
						if (infoTitle==null || infoTitle.length()==0)
						{
							text.setText(getString(R.string.track_has_no_title));
						}
						else
						{
							text.setText(infoTitle);
                        }
					}
					// Artist
					heading=this.infoView.findViewById(R.id.artist_heading);
					line=this.infoView.findViewById(R.id.artist_line);
					text=(TextView)this.infoView.findViewById(
							R.id.artist_text);
					// Example: infoArtist "" hides the artist heading, divider line and text; a
					// non-empty value shows all three with the text set.
					if (infoArtist==null || infoArtist.length()==0)
					{
						if (heading!=null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line!=null)
						{
							line.setVisibility(View.GONE);
						}
						if (text!=null)
						{
							text.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading!=null)
						{
							heading.setVisibility(View.VISIBLE);
                        }
                        if (line!=null)
						{
							line.setVisibility(View.VISIBLE);
                        }
                        if (text!=null)
						{
							text.setText(infoArtist);
							text.setVisibility(View.VISIBLE);
                        }
                    }
					// Album
					heading=this.infoView.findViewById(R.id.album_heading);
					line=this.infoView.findViewById(R.id.album_line);
					text=(TextView)this.infoView.findViewById(
							R.id.album_text);
					if (infoAlbum==null || infoAlbum.length()==0)
					{
						if (heading!=null)
						{
							heading.setVisibility(View.GONE);
                        }
						if (line!=null)
						{
							line.setVisibility(View.GONE);
						}
						if (text!=null)
						{
							text.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading!=null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line!=null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text!=null)
						{
							text.setText(infoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					// Year
					heading=this.infoView.findViewById(R.id.year_heading);
					line=this.infoView.findViewById(R.id.year_line);
					text=(TextView)this.infoView.findViewById(
							R.id.year_text);
					if (infoYear==null || infoYear.length()==0)
					{
						if (heading!=null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line!=null)
						{
							line.setVisibility(View.GONE);
						}
						if (text!=null)
						{
							text.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading!=null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line!=null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text!=null)
						{
							text.setText(infoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					// Shoutcast
					heading=this.infoView.findViewById(R.id.shoutcast_heading);
					line=this.infoView.findViewById(R.id.shoutcast_line);
					text=(TextView)this.infoView.findViewById(
							R.id.shoutcast_text);
					if (infoShoutcast==null || infoShoutcast.length()==0)
					{
						if (heading!=null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line!=null)
						{
							line.setVisibility(View.GONE);
						}
						if (text!=null)
						{
							text.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading!=null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line!=null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text!=null)
						{
							text.setText(infoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					// Description
					heading=this.infoView.findViewById(R.id.description_heading);
					line=this.infoView.findViewById(R.id.description_line);
					text=(TextView)this.infoView.findViewById(
							R.id.description_text);
					if (infoDescription==null || infoDescription.length()==0)
					{
						if (heading!=null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line!=null)
						{
							line.setVisibility(View.GONE);
						}
						if (text!=null)
						{
							text.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading!=null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line!=null)
						{
							line.setVisibility(View.VISIBLE);
						}
                        if (text!=null)
						{
							text.setText(infoDescription);
							text.setVisibility(View.VISIBLE);
							// Restore the scroll position once the dialog is laid out.
							final ScrollView scrollView=(ScrollView)
									this.infoView.findViewById(
									R.id.scrollview);
							if (scrollView!=null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
                    }
				}
                break;

            // Live items query stream metadata unless their uri equals lastBadHtml, which shows
            // the dialog with empty info; other items read tags from an asset or from the web.
            // Without an item the progress dialog is removed on a later message, after preparation
            // returns.
            case 3: // getting track info
	        {
		        final AudioItem pending=this.pendingItem;
                if (pending!=null)
				{
					if (pending.source.isLive())
					{
						if (differsFromLastHtml(pending.uri))
						{
							this.pendingItem=pending;
							MetadataTask.PickerListener listener=
									new MetadataTask.PickerListener()
									{
										@Override
										public void onInfo(ShoutcastInfo info)
										{
											showTrackInfoDialog(pending, info);
										}
										@Override
										public void onStatus(String html, int responseCode)
										{
										}
									};
							MetadataTask task=new MetadataTask(listener);
							infoTask=task;
							task.execute(new String[]{pending.uri});
							return;
						}
						showTrackInfoDialog(pending, ShoutcastInfo.empty());
						return;
                    }
					// Not a stream
					this.pendingItem =pending;
					TrackInfoListener listener=
							new TrackInfoListener()
							{
								@Override
								public void onTrackInfo(TrackInfo info)
								{
									// A tag lookup brings no stream statistics, and setTrackInfo clears the
									// artist, album and year in any case.
									showTrackInfoDialog(pending, ShoutcastInfo.empty());
								}
							};
					if (pending.isAsset())
					{
						AssetTrackInfoTask task=new AssetTrackInfoTask(listener);
						infoTask=task;
						try
						{
							String uri = pending.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the dialog still appears with empty
							// info, posted so it runs after this preparation returns.
							e.printStackTrace();
							infoTask = null;
							this.pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfoDialog(pending, ShoutcastInfo.empty());
									}
								});
							}
							return;
						}
					}
					// Everything else is a web resource
					UrlTrackInfoTask task=new UrlTrackInfoTask(listener);
					infoTask=task;
					task.execute(new String[]{pending.uri});
					return;
				}
				if (handler!=null)
				{
					handler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
                }
			}
                break;
			default:
				break;
        }
    }


	/**
	 * One Toast is reused, so a new message replaces the shown text rather than queueing behind
	 * it; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message!=null && message.length()>0)
		{
			if (this.toast==null)
			{
				toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast!=null)
			{
				toast.setText(message);
				toast.show();
			}
		}
    }


    /**
     * Dialog 2 inflates infoView, which onPrepareDialog and onSaveInstanceState read later; dialog
     * 3 is an indeterminate progress whose cancel stops a running lookup and removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2: // track info
			{
                this.infoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);
				dialog=new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
												int whichButton)
							{
                                showingTrackInfo =false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
							{
                                showingTrackInfo =false;
							}
						})
						.create();
			}
				break;
			case 3: // getting track info
			{
				ProgressDialog pd=new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask!=null)
						{
							infoTask.cancel(true);
							infoTask=null;
                            pendingItem =null;
							removeDialog(3);
                        }
                    }
                });
                dialog=pd;
			}
				break;
			default:
				dialog=super.onCreateDialog(id);
				break;
		}
		return dialog;
	}


	/**
	 * Lookup callbacks may arrive from a task, so the dialog swap is posted to handler, which was
	 * created on the main thread; the progress dialog closes before the info dialog opens.
	 */
	private void showTrackInfoDialog(final AudioItem pending, final ShoutcastInfo info)
	{
		infoTask=null;
		pendingItem=null;
		if (handler!=null)
		{
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							setTrackInfo(pending, info);
							infoScrollY=0;
							showingTrackInfo =true;
							showDialog(2);
							differsFromLastHtml(pending.uri);
						}
					});
        }
    }


	/**
	 * With stream info, the title gets the stream name after two line separators and the
	 * statistics block lists status, listeners, peak, maximum and bitrate on separate lines;
	 * artist, album and year are always cleared.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcast;
		if (info!=null && info!=ShoutcastInfo.empty())
		{
			String lineSeparator= System.getProperty("line.separator");
			infoTitle=info.getStreamName().length()>0
					? item.title+lineSeparator+lineSeparator+info.getStreamName()
					: item.title;
			shoutcast=new StringBuilder()
					.append(getString(info.online!=0
							?R.string.metadata_status_online
							:R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString
							(R.string.metadata_current_listeners,
							info.currentListeners,
							info.totalListeners))
					.append(lineSeparator)
					.append(getString
							(R.string.metadata_peak_listeners,
							info.peakListeners))
					.append(lineSeparator)
					.append(getString
							(R.string.metadata_max_listeners,
							info.maxListeners))
					.append(lineSeparator)
					.append(getString
							(R.string.metadata_bitrate,
							info.bitrate))
					.toString();
		}
		else
		{
			infoTitle=item.title;
			shoutcast="";
		}
		infoShoutcast=shoutcast;
		infoArtist ="";
		infoAlbum ="";
		infoYear ="";
		infoDescription =item.description;
	}


	/**
	 * On connect, the bar is refreshed and the playlists reconciled: an empty service list
	 * receives ours, the same playlist makes the activity adopt the service's instance, and a
	 * different one is left alone. A pending auto play or reload is then started.
	 */
	private ServiceConnection audioConnection=new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder=(ServiceBinder)service;
			audioService =(AudioService)binder.service.get();
			serviceBound =true;

			updatePlayerUi();
			if (audioService!=null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState()==AudioService.PlaybackState.Paused)
				{
					if (blinkHelper!=null)
					{
						blinkHelper.start();
					}
                }
            }
			if (playlist!=null && audioService!=null)
			{
				Playlist servicePlaylist= audioService.getPlaylist();
                if (servicePlaylist==null || servicePlaylist.size()==0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex=0;
                    audioService.setResume(false);
                }
                else
				{
					boolean samePlaylist= playlist.isSameAs(servicePlaylist);
					if (samePlaylist)
					{
						playlist=servicePlaylist;
						audioService.startIndex=0;
						audioService.setResume(false);
						// Force adapter refresh
						PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter!=null)
						{
							adapter.setPlaylist(servicePlaylist);
                        }
                    }
				}
				if (autoPlayTrack >=0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack =-1;
					reloadPending=false;
				}
				else if (reloadPending)
				{
					playTrack(0);
					reloadPending=false;
				}
			}
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
		}


		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound =false;
		}
	};


	/**
	 * Sets the local current index first, then plays only if the adapter yields an item for the
	 * index and a service is bound; an unbound service is bound with the same intent.
	 */
	private void playTrack(int trackIndex)
	{
        Intent intent;
		if (playlist!=null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item=adapter!=null ? adapter.getItem(trackIndex) :null;
		if (item!=null && audioService!=null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex=0;
            audioService.setResume(false);
            intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView=null;
            if (!serviceBound)
            {
				serviceBinding=true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
			{
				updatePlayerUi();
            }
        }
	}


	private ServiceConnection cacheConnection=new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder=(ServiceBinder)service;
			cacheService =(AudioCacheService)binder.service.get();
			cacheBound =true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio362426_cache.dat");
        }


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound =false;
			playlistLoader =null;
		}
	};


	// Blinks the current time while playback is paused
	private BlinkController blinkHelper=
			new BlinkController(
					new Runnable()
					{
						// Each run flips the elapsed time's visibility; starting from titleBlinkOn
						// false, the first run hides it and the next shows it.
						@Override
						public void run()
						{
							if (currentTimeView!=null)
							{
								currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
								titleBlinkOn =!titleBlinkOn;
							}
						}
					});


	/**
	 * Re-finds the seek bar every call; the whole update is skipped when the layout has none. With
	 * this playlist playing, the bar is enabled, ranged to the duration and scheduled for
	 * per-second updates; otherwise everything resets to idle.
	 */
	private void updatePlayerUi()
	{
		seekBar=(SeekBar)findViewById(R.id.seekbar);
		if (seekBar!=null)
		{
			if (audioService!=null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when no view is cached yet,
					// no title was set, or the title is the no_track placeholder, so error and
					// status text survive.
					if (trackTitleView==null
							|| statusText==null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTitle());
					}
	                int progress= audioService.getPosition();
	                String time;
					// A position or duration of -1 shows "0:00".
					if (progress!=-1)
					{
						seekBar.setProgress(progress);
						time= TimeFormatter.format(progress);
					}
					else
					{
	                    seekBar.setProgress(0);
						time="0:00";
	                }
	                setCurrentTime(time);
	                int duration= audioService.getDuration();
	                if (duration!=-1)
					{
						time= TimeFormatter.format(duration);
					}
					else
					{
	                    time="0:00";
	                }
	                setTotalTime(time);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is playing; the
						// elapsed time follows the drag in any case.
						if (fromUser && audioService!=null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}


					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}


					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter=recyclerView.getAdapter();
            if (adapter!=null)
			{
				adapter.notifyDataSetChanged();
            }
        }
	}


	/**
	 * Title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by a space and the
	 * uri when the item is shareable. Without a title the uri stands alone, or the text is empty.
	 * The result goes through the listening_to format unless empty.
	 */
	private String buildNowPlayingText(AudioItem audio)
	{
		String title;
		if (audio!=null && audio.title !=null && audio.title.length()>0)
		{
			title=audio.title;
			String artist=audio.artist;
			String album=audio.album;
			String year=audio.year;
			boolean hasArtist=(artist!=null && artist.length()>0);
			boolean hasAlbum=(album!=null && album.length()>0);
			boolean hasYear=(year!=null && year.length()>0);
			// Example: album "B" with year "2001" and no artist gives "Song (B, 2001)"; artist "A"
			// with album "B" gives "Song (A, B)".
			if (hasArtist || hasAlbum || hasYear)
			{
				title+=" (";
				if (hasArtist)
				{
					title+=artist;
					if (hasAlbum)
					{
						title+=", "+album;
					}
					if (hasYear)
					{
						title+=", "+year;
					}
				}
				else
				{
					if (hasAlbum)
					{
						title+=album;
						if (hasYear)
						{
							title+=", "+year;
						}
					}
					else if (hasYear)
					{
						title+=year;
					}
				}
				title+=")";
			}
			if (audio.isStream())
			{
				String sharer="";
				if (title.length()>0)
				{
					sharer+=" ";
				}
				sharer+=audio.uri;
				title+=sharer;
			}
		}
		else
		{
			if (audio!=null && audio.uri !=null && audio.uri.length()>0)
			{
				title=audio.uri;
			}
			else
			{
				title="";
			}
		}
		return title.length()>0 ? getString(R.string.listening_to, title) : "";
	}


	/**
	 * Exactly one of play and pause is visible; pause shows only when asked for and the service
	 * plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton)
	{
		boolean playingThisPlaylist= showPauseButton && isPlayingThisPlaylist();
		if (playButton==null)
		{
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if (playButton!=null)
		{
			if (playingThisPlaylist)
			{
				// Hide play, show pause
				playButton.setVisibility(View.GONE);
			}
			else
			{
				// Show play, hide pause
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton==null)
		{
			pauseButton=(ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton!=null)
		{
			if (playingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * statusText is updated even when the view is missing, so later checks still see the current
	 * title.
	 */
	private void setTrackTitle(String title)
	{
		statusText=title;
		if (trackTitleView==null)
		{
			trackTitleView=(TextView)this.findViewById(R.id.track_title);
		}
		if (trackTitleView!=null)
		{
			trackTitleView.setText(title);
		}
	}


    /**
     * Reschedules itself every 1000 ms while the service plays, and stops once playback stops, the
     * service is gone or the seek bar was cleared.
     */
    private Runnable progressUpdater=new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService==null)
			{
				return;
            }
            if (seekBar!=null)
			{
				int progress= audioService.getPosition();
				String time;
				if (progress!=-1)
				{
					seekBar.setProgress(progress);
					time= TimeFormatter.format(progress);
				}
				else
				{
					seekBar.setProgress(progress);
					time="0:00";
                }
                setCurrentTime(time);
                if (audioService.isPlaying())
				{
					// Repeat after one second.
					seekBar.postDelayed(progressUpdater, 1000);
				}
            }
        }
    };


	/**
	 * Does nothing before currentTimeView has been looked up; otherwise it also makes sure the
	 * time is left visible.
	 */
	private void stopTitleBlink()
	{
		if (blinkHelper!=null && currentTimeView!=null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL sets the
	 * shuffle icon with the plainer iconTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicatorView=(ImageButton)findViewById(R.id.indicator_shuffle);
		int color;
		if (indicatorView!=null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color=iconTint;
					break;
				case SHUFFLE:
					color=accentColor;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorView=(ImageView)findViewById(R.id.indicator_repeat);
		int color;
		if (indicatorView!=null)
		{
			// ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
			// icon, tinted iconTint or accentColor.
			switch (repeatMode)
			{
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color=iconTint;
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color=accentColor;
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color=accentColor;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Applies the mode to the service and playlist, updates the indicator and stores the name
     * under "REPEAT_MODE"; a null or empty notification, as from the options menu, shows no toast.
     */
    private void setRepeatMode(
			Playlist.RepeatMode repeatMode,
			String notification)
	{
		if (audioService!=null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist!=null)
		{
			playlist.repeatMode=repeatMode;
		}

		updateRepeatIndicator(repeatMode);

        SharedPreferences prefs=getPrefs();
		if (prefs!=null)
		{
            SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null)
			{
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
            }
		}
		if (notification!=null && notification.length()>0)
		{
			showToast(notification);
		}
	}


	private void setPlaylistMode(
			Playlist.ShuffleMode shuffleMode,
			String notification)
	{
		if (playlist!=null)
		{
			playlist.shuffleMode=shuffleMode;
			if (shuffleMode== Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service's list is reshuffled only when its order differs from ours; when both share
		// one instance the order matches, so the list is not shuffled twice.
		Playlist serviceList=audioService!=null?audioService.getPlaylist():null;
		if (serviceList!=null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode== Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist!=null
						? !serviceList.isSameOrder(playlist)
						: true)
				{
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs=getPrefs();
		if (prefs!=null)
		{
            SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null)
			{
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
            }
		}
		if (notification!=null && notification.length()>0)
		{
			showToast(notification);
		}
	}


	/**
	 * With preferences present the stored name (default SEQUENTIAL) is returned, and valueOf
	 * throws if it is not a constant name; the playlist and service fallbacks apply only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode=null;
		final SharedPreferences prefs=getPrefs();
		if (prefs!=null)
		{
			String name=prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode= Playlist.ShuffleMode.valueOf(name);
		}
		if (shuffleMode==null)
		{
			if (playlist!=null)
			{
				return playlist.shuffleMode;
			}
			if (audioService!=null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode= Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}


    /**
     * Same rules as getPlaylistMode, with OFF as default under "REPEAT_MODE".
     */
    private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode=null;
		final SharedPreferences prefs=getPrefs();
		if (prefs!=null)
		{
			String name=prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode= Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode==null)
		{
			if (playlist!=null)
			{
				return playlist.repeatMode;
			}
			if (audioService!=null)
			{
				return audioService.getRepeatMode();
			}
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }


    /**
     * Named preferences for the modes, separate from the activity's own getPreferences file that
     * holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", MODE_PRIVATE);
    }


	/**
	 * Hands the loaded list to the service; when the service has a different but same-identity
	 * list, its current track is carried over and its playback state copied.
	 */
	private void syncPlaylist(Playlist loadedPlaylist)
	{
		int currentIndex, index;

        if (audioService!=null && loadedPlaylist!=null)
		{
			Playlist servicePlaylist= audioService.getPlaylist();
            if (servicePlaylist!=null)
			{
				Playlist.resetLoadState();
				// A service list of another identity makes the method return without handing the
				// loaded list over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(loadedPlaylist))
					{
						return;
					}
					// The service's own position is used only while, in the loaded list, it
					// points at the item the service reports as current. Otherwise the current
					// item is searched in the loaded list, first as an item and then by uri. An
					// index of -1 or out of range leaves the loaded playlist's position as it
					// was.
					currentIndex=servicePlaylist.currentIndex();
					// The service's index is kept only when, in the loaded list, it points at the
					// service's current track; otherwise the track is searched as an item and then
					// by uri. An index of -1 or out of range leaves the loaded position unchanged.
					if (currentIndex==-1
							|| !AudioItem.sameTrack(loadedPlaylist.get(
							currentIndex), audioService.getCurrentItem()))
					{
						// Use the index of the service's current item
						AudioItem current= audioService.getCurrentItem();
						if (current!=null)
						{
							index=loadedPlaylist.indexOf(current);
							if (index==-1)
							{
								index=loadedPlaylist.indexOfId(current.uri);
							}
						}
						else
						{
							index=-1;
						}
					}
					else
					{
						index=currentIndex;
					}
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playbackState= audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex=0;
        }
	}


	/**
	 * Asks the manager to load the playlist file, accepting a saved copy no older than age
	 * milliseconds.
	 */
	private void loadPlaylist(long age)
	{
		Intent intent=new Intent("net.mivorio.dev710560.app829175.Audio362426.PlaylistManager.action.LOAD",
				null,
				this,
				Audio362426_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
				"Audio362426_playlist.json");
		intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}


	/**
	 * Always returns "audio_event".
	 */
	private static String getEventKey()
	{
		return "Audio".toLowerCase()+"_event";
	}


	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String typeName;
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM:
				typeName=getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName=getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeName=getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+soundType);
		}
		return typeName;
	}
}
