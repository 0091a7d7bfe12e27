/*
 * Runs the audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * turns the user's play, pause, stop, previous, next, shuffle and repeat actions into Intents for
 * a bound AudioService. onStart binds the player service and registers local broadcast receivers,
 * and onStop undoes both. State, position and now-playing text come back through
 * AudioServiceReceiver, which acts only while the activity and the service hold the same playlist.
 * Loading, expanding and saving go through Audio362454_PlaylistManager, and its results replace
 * the playlist field in PlaylistManagerReceiver. Context-menu actions set tones after permission
 * checks, share track text, fill a track info dialog from background metadata tasks and send
 * requests to the audio cache service.
 */
package net.mivorio.dev710560.app829175;

import android.Manifest.permission;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as its own click listener for the music controls and as the row click and context-menu
 * listener; updateAdapter passes this activity three times to the PlaylistAdapter constructor.
 */
@SuppressWarnings("unchecked")
public class Audio362454 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextListener {

	private static boolean initialized = true;

	/**
	 * Static, so every instance shares it; isParentReachable asks it whether a parent screen can
	 * be reached under the "material" key.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	/**
	 * Passed to AppUtils.getAppName when the share text falls back to the app name; -1 is its
	 * starting value.
	 */
	int titleIndex = -1;
	/**
	 * Together with pendingIndex this holds a tone request while a permission answer is awaited:
	 * type 1 is ringtone, 2 notification and 3 alarm, and the index is the playlist row. A value
	 * of -1 in either field means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Set from the bottom toolbar swatch in onToolbarSwatchReady and used as the background of the
	 * music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play, pause, previous and next buttons, for the time and title texts, and for
	 * active shuffle or repeat indicators. applyTheme replaces this starting value.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat indicators. applyTheme derives it from the accent
	 * colour and the toolbar theme.
	 */
	private int defaultColor = -536870913;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text passed to setTrackTitle. It is saved in instance state and compared with the
	 * no_track string to decide whether the title may be overwritten or blanked.
	 */
	private String statusText;

	/**
	 * Created on first use in showToast and then reused, so each new message goes into the same
	 * Toast object.
	 */
	private Toast toast = null;

	/**
	 * Each receiver is created and registered with broadcastManager in onStart only while the
	 * field is null, and onStop unregisters it and nulls the field again, so there is one
	 * registration per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Obtained in onCreate. It must exist before onStart registers the receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * serviceBinding becomes true when bindService is called, and serviceBound becomes true when
	 * the connection arrives. onStart binds only when both are false, and onStop unbinds when
	 * either is true and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Taken from the binder in playerConnection and nulled in onDestroy; almost every control path
	 * checks it for null first.
	 */
	private AudioService audioService;

	private boolean cacheBound;

	/**
	 * Set by cacheConnection. While it is null, cache requests are sent to AudioCacheService as
	 * start-service Intents instead of direct calls.
	 */
	private AudioCacheService audioCache;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These flags decide which context-menu entries onItemContextMenu adds and whether
	 * onContextItemSelected acts on them. The ringtone entry also requires isPhone().
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareInOptionsMenu = true;

	/**
	 * Flipped by the blink runnable on each tick to alternate the current-time view between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from task callbacks run on the main thread,
	 * where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Inflated for dialog 2 in onCreateDialog; trackInfoScrollY is saved from its scroll view and
	 * re-applied after the description text is set.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Text rows for the track info dialog. fillTrackInfo writes them and onPrepareDialog reads
	 * them; a null or empty value hides that row's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched while the progress dialog 3 is up. It is saved as a
	 * parcelable, so after recreation onCreate loads the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata or track info task. It is cancelled when the progress dialog is cancelled
	 * and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri last reported with status -3 or -1. isNewHtml returns false for it, so no new metadata
	 * fetch starts and an empty info dialog is shown. The volatile modifier makes a write on one
	 * thread visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays call for expansion through the playlist manager. It
	 * decides whether onCreate loads, whether onRestart reloads or re-expands, and whether onStop
	 * saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, the first track is played once both the service and the playlist are available;
	 * onCreate starts it as false.
	 */
	private boolean playFirstTrack;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Menu item whose action view shows refresh progress. It stays null until the menu is created,
	 * and also when the refresh item is removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Records a refresh-animation request made before the menu existed; onCreateOptionsMenu
	 * replays it and the value is saved across recreation.
	 */
	private boolean startProgress;
	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be on screen. The dialog's OK button and cancel listener clear
	 * it, and it is saved so the dialog can be prepared again after recreation.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheClient loadTask;

	/**
	 * Views found lazily by their setters. onStop nulls seekBar and trackTitleView so they are
	 * looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Display rotation read once in onCreate; -1 means it was not read.
	 */
	private int rotation = -1;

	/**
	 * Row index from the "AutoPlayTrack" extra. It is played once, when the service and the
	 * playlist are both present, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callback for AudioService. Connecting syncs the controls, the playlist and any
	 * pending auto-play with the running service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// The IBinder is cast to ServiceBinder and the service is read from its service field;
			// such a cast holds only for a binder from the same process.
			audioService = (AudioService) ((ServiceBinder) arg1).service.get();
			serviceBound = true;
			// Runs after audioService is set, so the seekbar, times and buttons reflect the
			// service's current track.
			refreshControls();

			// Handle the case where the service is active when
			// we bind to it, but has been paused.

			if (audioService != null
					&& isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused
							) {
				// Blink the current time under the seekbar to indicate
				// the paused state.

				if (blinkController != null) {
					blinkController.start();
				}
			}

			// Reconciles playlists. An empty service receives ours. A service holding the same
			// playlist keeps its object, and the activity and adapter switch to it so both share
			// one current index.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service playlist is empty, give it ours. If it
				// holds the same playlist, adopt the service's copy.

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setResume(false);

					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// If a track index was passed in, start playing that track.

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else
				if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}

			// Indicators come from the saved preferences rather than from the service, so the
			// icons match what the mode toggles last stored.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only serviceBound is cleared, so while serviceBinding stays true onStart does not
			// bind again until onStop resets both flags.
			serviceBound = false;
		}

	};

	/**
	 * Binding callback for the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
			audioCache = (AudioCacheService) ((ServiceBinder) arg1).service.get();
			cacheBound = true;

			// switchFile runs first with the shared cache file name, then mergeAndDelete runs with
			// this screen's own file name.
			audioCache.switchFile("audio_cache.dat");
			audioCache.mergeAndDelete("Audio362454_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Clears loadTask along with the bound flag.
			loadTask = null;
		}
	};

	/**
	 * Toggles the current-time view on each tick to show the paused state. Starting from
	 * blinkVisible false, the first run hides the view and sets the flag to true, and the second
	 * run shows it again.
	 */
	private BlinkController blinkController =
			new BlinkController(new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible
								? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Updates the seekbar and current time once, then reposts itself every 1000 ms only while the
	 * service reports playing. A pause ends the loop, and refreshControls restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 means the service has no position, so the time text is
					// reset to 0:00 instead of being formatted.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, adds the uri for streams, and
	 * wraps the result in the listening_to string. For example, title "Song", album "A", no artist
	 * and year "1999" give "Song (A, 1999)". An item without a title uses its uri alone, and a
	 * null item or an empty result returns "".
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				nowPlaying = title;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Stores the request in pendingType and pendingIndex first, so a later permission callback
	 * knows which row to use. With storage permission granted, types 1 to 3 map to the ringtone,
	 * notification and alarm constants, and the pending fields are cleared. Otherwise the type
	 * itself is the permission request code, which onRequestPermissionsResult matches.
	 */
	private void setToneWithPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(
				this, permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED) {

			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
		else {
			// Should we show an explanation?

			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; after the user sees
				// the explanation, request the permission again.

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
													  int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses pendingType as the request code, which holds the
										// same 1 to 3 value as type.
										ActivityCompat.requestPermissions(
												Audio362454.this,
												new String[]{
														permission.WRITE_EXTERNAL_STORAGE
												},
												pendingType);
										break;
									// Declining clears the pending request, so a later permission
									// callback finds nothing to apply.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface arg0) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});

			} else {

				// No explanation needed; request the permission.

				ActivityCompat.requestPermissions(
						this,
						new String[]{permission.WRITE_EXTERNAL_STORAGE},
						type);

				// The callback method, onRequestPermissionsResult(), gets the
				// result of the request.

			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. onCreate passes a max age
	 * of 0 when a track info dialog is showing or pending, and 24 hours otherwise; onRestart
	 * passes 24 hours. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Ask the playlist manager to load the saved playlist.

		Intent intent = new Intent(
				"net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.action.LOAD", null,
				this, Audio362454_PlaylistManager.class);

		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
				"Audio362454_playlist.json");

		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * The same click listener serves both buttons; its which argument tells positive from
	 * negative, and dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener
			) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);

		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}

	/**
	 * ShoutcastInfo.empty() is compared by identity and means no metadata. A non-empty description
	 * follows the title after two line separators. Artist, album and year are always blanked, so
	 * the dialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo fileResult) {
		if (fileResult != null && !(fileResult == ShoutcastInfo.empty())) {
			String crlf = System.getProperty("line.separator");

			// For example, title "Jazz" with stream name "Radio X" becomes "Jazz", two line
			// separators, then "Radio X"; an empty stream name leaves the title unchanged.
			trackInfoTitle = fileResult.getStreamName().length() > 0
					? item.title + crlf + crlf + fileResult.getStreamName()
					: item.title;

			// Any non-zero online value selects the online status text. The lines that follow give
			// current and total listeners, peak, maximum and bitrate, each on its own line.
			trackInfoShoutcast =
					getString(fileResult.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
									+ crlf +

					getString(
							R.string.metadata_current_listeners,
							fileResult.currentListeners,
							fileResult.totalListeners)

					+ crlf +
					getString(
							R.string.metadata_peak_listeners,
							fileResult.peakListeners)

					+ crlf +
					getString(
							R.string.metadata_max_listeners,
							fileResult.maxListeners)

					+ crlf +
					getString(
							R.string.metadata_bitrate,
							fileResult.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the item whether or not stream metadata was found.
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task state, then posts the dialog work to the main thread. It removes progress
	 * dialog 3, fills the fields, resets the scroll offset and shows info dialog 2, in that order.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo fileResult) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, fileResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the accent tint. SEQUENTIAL, and any other
	 * value, resets the shuffle icon and uses the default tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView =
				(ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					color = defaultColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
                default:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    color = defaultColor;
                    shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator and stores the enum name under PLAYLIST_MODE. commit() writes synchronously, so
	 * getSavedShuffleMode sees the new value at once. Menu callers pass a null toast, which shows
	 * nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			// Always keep the playlist shuffle mode up to date.

			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}

		}

		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				// Shuffle the service's playlist unless it holds the same
				// tracks as the activity's playlist.

				if (playlist == null || !servicePlaylist.isSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}

			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Stored as name() because getSavedShuffleMode reads it back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF shows the repeat icon with the default tint, ONE_TRACK the repeat-one icon with the
	 * accent tint, and ALL_TRACKS the repeat icon with the accent tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			int color;

			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					color = defaultColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(
							this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatView.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					color = defaultColor;
					repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the activity's playlist, updates the indicator and stores
	 * the enum name under REPEAT_MODE for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Shows pause and hides play only when state is true and the service is playing this
	 * activity's playlist; otherwise play is shown. Exactly one of the two buttons is visible
	 * whenever both views exist.
	 */
	private void updateControls(boolean state) {
		boolean active = state && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri never counts as new, and neither does one equal to the last failing uri.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Requires a bound cache service and a non-empty url, then checks whether the file at the path
	 * the cache reports for that url exists.
	 */
	boolean isFileCached(String url) {
		return audioCache != null
							&& url != null && url.length() > 0
							&& new File(audioCache.getCacheFilePath(url)).exists();
	}

	/**
	 * Shows the ad in the content ad layout once the base class reports its delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Explains the need, then opens the system screen for managing this package's write-settings
	 * access with request code 50. onActivityResult resumes the stored tone request when access
	 * was granted.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse(
										"package:net.mivorio.dev710560.app829175"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface arg0) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the playing track. If the service
	 * holds an unequal copy of the same playlist, the playing index is carried over. If the index
	 * no longer points at the service's current item, the item is found by object and then by uri;
	 * for example, a track moved from row 3 to row 5 gives index 5. A service playlist for a
	 * different list makes the method return without handing anything over.
	 */
	private void adoptPlaylist(Playlist otherPlaylist) {
		if (audioService != null && otherPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// Runs before the comparison whenever the service already holds a playlist.
				Playlist.resetLoadState();

				if (!servicePlaylist.isEqualTo(playlist)) {
					// The service playlist doesn't match the activity
					// playlist; carry over the playing track if it is the
					// same playlist.

					if (servicePlaylist.isSameAs(otherPlaylist)) {
						int playIndex = servicePlaylist.currentIndex();

						if (playIndex == -1 || !AudioItem.sameTrack(
								otherPlaylist.get(playIndex),
								audioService.getCurrentItem())) {
							AudioItem playableItem = audioService.getCurrentItem();

							if (playableItem != null) {
								playIndex = otherPlaylist.indexOf(playableItem);

								if (playIndex == -1) {
									playIndex =
											otherPlaylist.indexOfId(
													playableItem.uri);
								}
							} else {
								playIndex = -1;
							}
						}

						if (otherPlaylist.isValidIndex(playIndex)) {
							otherPlaylist.setCurrentIndex(playIndex);
						}
					} else {
						return;
					}
				}

				// Copies the service's playback state so the list rows show the same state as the
				// player.
				otherPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Hand the playlist to the service.

			audioService.setPlaylist(otherPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Given -1, the accent comes from the text colour of the toolbar theme; if that theme does not
	 * resolve, the previous accent is kept. The default tint is derived from the accent through
	 * the toolbar theme, or equals the accent when no theme resolves. The tints are then applied
	 * to every control view present.
	 */
	private void applyTheme(int toolbarSwatchColor) {

		// Without a swatch color, take the control color from the toolbar theme.

		if (toolbarSwatchColor == -1) {
			int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarSwatchColor = ThemeUtils.textColorFor(ThemeUtils.themeFor(this, themeResId));
				accentColor = toolbarSwatchColor;
			}
		}
		else {
			accentColor = toolbarSwatchColor;
		}

		defaultColor = accentColor;
		int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

		if (resId != 0) {
			defaultColor = ThemeUtils.tintFor(ThemeUtils.themeFor(this, resId), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle =
				(TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime =
				(TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle =
				(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid row, a non-live source,
	 * and telephony for ringtones. Each failure shows a long toast and returns. The item, the
	 * playlist folder and the RingtoneManager type go to SetRingtoneService, whose result comes
	 * back as a local broadcast.
	 */
	private void setRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
								getTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist.isValidIndex(index)) {
			item = playlist.get(index);
		}

		if (item == null) {
			Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.source.isLive()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
								getTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, then acts only when the adapter returns an item for that row and
	 * the service is present. The playlist is handed over and a play Intent carrying the row index
	 * is started. The service is bound when it is not bound yet, and the controls are refreshed
	 * directly when it is.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = adapter != null
				? adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResume(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", position);

			startService(intent);

			// Look up the track title view again on the next update.

			trackTitleView = null;

			// Binding with the play Intent gives onServiceConnected the chance to refresh the
			// controls once the connection arrives.
			if (!serviceBound) {

				// Bind the service; refreshControls() runs once it connects.

				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Update the seekbar track display and position.

				refreshControls();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio362454_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Get a string described by the ringtoneType.

	private String getTypeName(int type) {
		int resId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager constants are accepted; any other value throws,
				// so callers must pass one of those types.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Defers to the shared parent checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved title survives until
	 * a view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Registers a playlist built from the expander, with the saved modes and the class name as its
	 * id, as the manager's current playlist. It then starts the expand action with the four track
	 * resource arrays and a save-after flag. The refresh animation starts here and stops when
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		// Ask the playlist manager to expand the playlist from the
		// track resources and save it afterwards.

		Intent intent = new Intent(
				"net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio362454_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

		expander.path = "Audio362454/playlist_829175_710560_362454";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();

		Audio362454_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio362454_track_files);

		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio362454_track_titles);

		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio362454_track_descriptions);

		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio362454_track_types);

		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
				"Audio362454_playlist.json");

		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the row stored by saveListState.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this, this, this, playlist,
							R.layout.audio_list_row_audio362454));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)
										recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved list position.

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			// Reads the activity-private preferences from getPreferences, not the named file from
			// getPrefs.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList =
						playlist.isSameAs(audioService.getPlaylist());

				// Because && binds tighter than ||, this plays when the service is stopped, or
				// when it is paused on a different playlist. For example, a service paused on this
				// same playlist is left alone, while a stopped service starts the track.
				if (audioService.isStopped()
						|| audioService.isPaused()
								&& !sameList) {
					playTrack(autoPlayTrack);
				}

				// Consumed even when nothing was played, so the auto-play request never repeats.
				autoPlayTrack = -1;
			}
			else if (playFirstTrack) {
				boolean sameList =
						playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
						|| audioService.isPaused()
								&& !sameList) {
					playTrack(0);
				}
			}
			else {
				// With nothing pending the method ends here, so playFirstTrack is cleared only
				// after an auto-play or first-track attempt.
				return;
			}
			playFirstTrack = false;
		}
	}

	/**
	 * Named preference file that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name and falls back to OFF when none is stored. valueOf throws for text
	 * that is not a RepeatMode name, so only names written by setRepeatMode belong under this key.
	 * The playlist and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			repeatMode =
					Playlist.RepeatMode.valueOf(
							prefs.getString("REPEAT_MODE",
									Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Mirrors getSavedRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			shuffleMode =
					Playlist.ShuffleMode.valueOf(
							prefs.getString("PLAYLIST_MODE",
									Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1). It also stores the
	 * playlist's playback state name and current index when a playlist exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;

			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				if (playlist != null) {
					editor.putString(
							"playerState",
							playlist.playbackState.name());

					editor.putInt(
							"currentTrack",
							playlist.currentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service holds the same
	 * playlist. This condition gates the seekbar, the broadcasts and the previous and next
	 * actions.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True when no TelephonyManager is returned or the phone type is not NONE. For example, a
	 * device reporting PHONE_TYPE_NONE gives false, which blocks ringtone setting.
	 */
	private boolean isPhone() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return !(tm != null &&
				tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before API 23 no write-settings check exists, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Without a refresh menu item the request is remembered in startProgress, and
	 * onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			startProgress = false;
			MenuItemCompat.expandActionView(refreshItem);
		}
		else {
			startProgress = true;
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Also clears the deferred request, so a later menu creation does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgress = false;
	}

	/**
	 * Finds the seekbar again on each call. While the service plays this playlist, the method sets
	 * max, position and times from the service, replaces the title only when it is missing or
	 * shows no_track, starts the one-second progress loop when playing, and reinstalls the seek
	 * listener. Otherwise it disables and resets every control and redraws the rows.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			// Set the seekbar enabled state, track duration and position
			// from the state of the service's player.

			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Change the track title to show what the media
					// service is playing.

					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					setTotalTime(
							duration != -1
									? TimeFormatter.format(duration) : "0:00");

					// Start the progress update handler.

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
														  int progress, boolean fromUser) {

								// Only user drags seek, and only while this playlist is the one
								// playing; the time text follows the drag either way.
								if (fromUser && audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}

									setCurrentTime(
											TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								// ignored
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								// ignored
							}
						});

				updateControls(audioService.isPlaying());
			} else {
				// Disable the seekbar while the service isn't bound or is
				// not playing this activity's playlist.

				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registers the playlist with the manager before starting the save action, so the manager has
	 * this playlist object in hand.
	 */
	private void savePlaylistToFile() {

		// Ask the playlist manager to save the current playlist.

		Intent intent = new Intent(
				"net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.action.SAVE", null,
				this, Audio362454_PlaylistManager.class);

		intent.putExtra(
				"net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
				"Audio362454_playlist.json");

		Audio362454_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Acts only once the current-time view is known, and leaves it visible whatever phase the
	 * blink stopped in.
	 */
	private void stopBlink() {
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A negative row is ignored; any other row is played through playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id is the row position; onContextItemSelected reads both back. The info
	 * entry is added only when the row has an item.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.get(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && isPhone()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Request 50 is the return from the write-settings screen. With access granted, the stored
	 * tone request is retried through the storage-permission path; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Check whether writing settings was allowed in the settings screen.

			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setToneWithPermission(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands over the playlist and starts at its current index, or 0 without a playlist. When
	 * this playlist is not playing, previous and next move only the local playlist cursor and
	 * redraw the rows. Shuffle toggles the mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());

					intent.putExtra(
							"net.mivorio.dev710560.app829175.extra.TRACK_INDEX",
							playlist != null ? playlist.currentIndex() : 0);

					intent.putExtra(
							"net.mivorio.dev710560.app829175.extra.PLAYER_TYPE",
							0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
				return;
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
				return;
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPrevAction(), null,
							this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				return;
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				return;
			}
		}
	}

	/**
	 * The item id is the playlist row, and -1 goes to the base class. Groups 1 to 3 set tones,
	 * checking write-settings access before storage permission. Group 4 shares, 6 opens track
	 * info, and 11 to 13 download, auto-play or cancel through the cache. Groups 14 and 15 play,
	 * 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached file. A disabled tone or share
	 * entry breaks out and is still reported handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;

		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setToneWithPermission(1, id);
					} else {
						requestWriteSettings(1, id);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setToneWithPermission(2, id);
					} else {
						requestWriteSettings(2, id);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setToneWithPermission(3, id);
					} else {
						requestWriteSettings(3, id);
					}
					return true;
				}
				break;
			case 4:
				if (shareAllowed) {
					String shareText = "";
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem2 = playlist.get(id);
						if (audioItem2 != null) {
							shareText = getNowPlayingText(audioItem2);

							// An empty text falls back to the listening_to string with the app
							// name.
							if (shareText.length() == 0) {
								shareText =
										getString(R.string.listening_to,
												AppUtils.getAppName(this, titleIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 6:
				if (playlist != null) {
					audioItem = playlist.get(id);

					if (audioItem != null) {
						audioItem.source.isLive();
						// Storing the item before showDialog(3) matters, because onPrepareDialog
						// for that dialog reads pendingItem to start the fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}

				return true;
			case 11:
				if (playlist != null) {
					audioItem = playlist.get(id);
					if (audioItem != null) {
						if (audioItem.isCacheable()
								&& !audioItem.source.isLive()) {
							// Two request codes are drawn from RequestCodes.next(): this one for
							// the play PendingIntent and a later one for the playlist load
							// PendingIntent packed inside the play Intent.
							int nextRequestCode = RequestCodes.next();
							Playlist audioPlaylist = playlist;
							String itemTitle = audioItem.title;

							Intent startIntent = new Intent(
									"net.mivorio.dev710560.app829175.audio.action.PLAY",
									null,
									this,
									AudioService.class);

							startIntent.putExtra(
									"net.mivorio.dev710560.app829175.extra.TRACK_INDEX",
									id);
							startIntent.putExtra(
									"net.mivorio.dev710560.app829175.extra.PLAYER_TYPE",
									0);

							if (audioPlaylist != null) {
								startIntent.putExtra(
										"net.mivorio.dev710560.app829175.extra.PLAYLIST_ID",
										audioPlaylist.id);
							}

							startIntent.putExtra(
									"net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX",
									Audio362454_PlaylistManager.getActionPrefix());

							if (itemTitle != null && !itemTitle.isEmpty()) {
								startIntent.putExtra(
										"net.mivorio.dev710560.app829175.extra.TITLE",
										itemTitle);
							}

							Intent loadIntent = Audio362454_PlaylistManager.createLoadIntent(
									this,
									"Audio362454_playlist.json");

							startIntent.putExtra(
									"net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							// The play request is wrapped so the cache service can start playback
							// for this row after its download.
							PendingIntent autoPlayIntent = PendingIntent.getService(
									this,
									nextRequestCode,
									startIntent,
									0);

							if (autoPlayIntent != null) {
								if (audioCache != null) {
									audioCache.download(
											audioItem.uri,
											false,
											true,
											autoPlayIntent);
								} else {
									// The cache service isn't bound; send it the request.

									Intent intent = new Intent(
											"net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"net.mivorio.dev710560.app829175.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra(
											"net.mivorio.dev710560.app829175.extra.AUTOPLAY",
											true);
									intent.putExtra(
											"net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT",
											autoPlayIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();

								return true;
							}

							getEventName();
							getActivityTitleForAnalytics();

							return true;
						}
					}
				}

				return true;
			case 12:
				if (playlist != null) {
					audioItem = playlist.get(id);
					if (audioItem != null) {
						if (audioItem.isCacheable()
								&& !audioItem.source.isLive()) {
							if (audioCache != null) {
								audioCache.startDownload(audioItem.uri);
								return true;
							} else {
								// The cache service isn't bound; send it the request.
								Intent intent = new Intent(
										"net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"net.mivorio.dev710560.app829175.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"net.mivorio.dev710560.app829175.extra.AUTOPLAY",
										false);
								startService(intent);
								return true;
							}
						}
					}
				}
				return true;
			case 13:
				if (playlist != null && audioCache != null) {
					audioItem = playlist.get(id);
					if (audioItem != null) {
						audioCache.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						boolean playingItem = false;
						boolean samePlaylist =
								playlist.isSameAs(
										audioService.getPlaylist());

						// Pause, stop and rewind act only when the activity and the service share
						// a playlist and the row is playable.
						if (samePlaylist && playlist.isItemPlayable(id)) {
							playingItem = true;
						}

						if (playingItem) {
							audioService.startIndex = 0;
							audioService.setResume(false);

							Intent intent =
									new Intent(audioService.getPauseAction(),
											null,
											this,
											audioService.getClass());

							startService(intent);
							return true;
						}
					}
				}
				return true;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						boolean playingItem = false;
						boolean samePlaylist =
								playlist.isSameAs(
										audioService.getPlaylist());

						if (samePlaylist && playlist.isItemPlayable(id)) {
							playingItem = true;
						}

						if (playingItem) {
							audioService.startIndex = 0;
							audioService.setResume(false);

							Intent intent =
									new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass());

							startService(intent);
							return true;
						}
					}
				}
				return true;
			case 18:
				if (audioService != null) {
					if (playlist != null) {
						boolean playingItem = false;
						boolean changed = false;
						boolean samePlaylist =
								playlist.isSameAs(
										audioService.getPlaylist());

						if (samePlaylist && playlist.isItemPlayable(id)) {
							playingItem = true;
						}

						if (playingItem) {
							audioService.startIndex = 0;
							audioService.setResume(false);
							audioService.seekTo(0);

							if (audioCache != null) {
								// Resets the stored progress for the row's id to 0; a row that is
								// not playing is reset as well while the cache is bound.
								audioCache.setProgress2(playlist.idAt(id), 0);
							}

							changed = true;
						} else {
							if (audioCache != null) {
								audioCache.setProgress2(playlist.idAt(id), 0);

								changed = true;
							}
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				return true;
			case 19:
				if (playlist != null) {
					audioItem = playlist.get(id);
					if (audioItem != null) {
						if (audioCache != null) {
							audioCache.deleteFromCache(audioItem.uri);
							return true;
						} else {
							Intent intent = new Intent(
									"net.mivorio.dev710560.app829175.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"net.mivorio.dev710560.app829175.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the screen in order: it inflates the music controls, wires the buttons and the list,
	 * restores saved state, reads the auto-play extra, then picks the playlist source before
	 * setting the volume stream, the ad, the rotation and the theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio362454_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// When inflation returns nothing, the stub is hidden.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);

		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);

		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore the activity state from the bundle parameter.

		boolean trackInfoPending;

		// Restores the dialog, title and refresh state. A saved pendingItem counts as a pending
		// track info request even when the dialog flag was false.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgress =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Check the incoming intent for a track to play automatically.

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// While the manager is idle, an expandable playlist is loaded from file and any other is
		// built directly from the resource arrays. While it is busy, expandability is recomputed
		// only on a fresh start, and the refresh animation is shown while it is expanding.
		if (!(Audio362454_PlaylistManager.isLoadingOrExpanding(this))) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio362454_track_types,
					R.array.Audio362454_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The non-zero age is 1000 × 60 × 60 × 24 = 86,400,000 ms; a dialog showing or
				// pending passes 0 instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending
					? 1000L * 60L * 60L * 24L : 0L);   // 24 hours
			} else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Audio362454/playlist_829175_710560_362454";

				Playlist.PlaylistExpander resourceExpander =
						expander.addTracks(
								this,
								R.array.Audio362454_track_files,
								R.array.Audio362454_track_titles,
								R.array.Audio362454_track_descriptions,
								R.array.Audio362454_track_types);

				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.id = getClass().getName();

				playlist = resourceExpander.build();

				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio362454_track_types,
						R.array.Audio362454_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio362454_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Lets the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display rotation.

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// Resolve the color attributes into the currently defined colors.

		applyTheme(-1);
	}

	/**
	 * Dialog 2 shows track info. Its OK and cancel actions only clear showingTrackInfo, since
	 * onPrepareDialog fills the content. Dialog 3 is an indeterminate progress dialog, and its
	 * cancel stops a running info task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				AlertDialog alertDialog =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
								.create();

				dialog = alertDialog;
				break;
			case 3:
				ProgressDialog progressDialog =
						new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						});

				dialog = progressDialog;
				break;
			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Keeps or removes the share and refresh items. The refresh view is kept only when
	 * needRefreshAction is set, and a deferred animation request is replayed once that item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInOptionsMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running info task and drops the service reference before the base class tears
	 * down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat items act only with a playlist. Shuffle items leave handled false, so the base class
	 * also receives them. Share prefers the service's title plus the stream uri, then the
	 * playlist's current item, then the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		boolean handled = false;

		switch (menuItem.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				shuffleMode =
						Playlist.ShuffleMode.SEQUENTIAL;

				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saves the list position before expanding, so updateAdapter can scroll back to it
				// once the new playlist arrives.
				saveListState();
				expandPlaylist();

				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				String shareText = "";

				// Use the audio service values for the share text while
				// it has a track.

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTitle();

					if (trackTitle != null
								&& trackTitle.length() > 0
								&& !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStream()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else {
					if (playlist != null
								&& playlist.currentIndex() != -1) {
						shareText = getNowPlayingText(playlist.current());
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
										AppUtils.getAppName(this, titleIndex));
				}

				Intent intent =
						new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			} else {
				return false;
			}
		}

		return handled;
	}

	/**
	 * Stores the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each row is shown only when its text is non-empty, and the scroll offset is
	 * applied by a post after the description is set. For dialog 3, a live source starts a
	 * metadata fetch unless its uri last failed, and a file source starts an asset or url track
	 * info task. Without a pending item, the progress dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (trackInfoView == null || !showingTrackInfo) {
					break;
				}

				TextView titleText =
						(TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0
									? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);

				View artistLine = trackInfoView.findViewById(R.id.artist_line);

				TextView artistText =
						(TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);

				View albumLine = trackInfoView.findViewById(R.id.album_line);

				TextView albumText =
						(TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);

				View yearLine = trackInfoView.findViewById(R.id.year_line);

				TextView yearText =
						(TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);

				View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);

				TextView shoutcastText =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);

				View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);

				TextView descriptionText =
						(TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				final AudioItem audioItem2 = pendingItem;
				if (audioItem2 != null) {
					if (audioItem2.source.isLive()) {
						if (isNewHtml(audioItem2.uri)) {
							pendingItem = audioItem2;
							MetadataTask.PickerListener infoListener =
									new MetadataTask.PickerListener() {
										// Only codes -3 and -1 keep the uri as lastBadHtml.
										public void onStatus(
												String html,
												int responseCode) {
											if (responseCode == -3 || responseCode == -1) {
												lastBadHtml = html;
											}
										}

										public void onInfo(
												ShoutcastInfo fileResult) {
											infoTask = null;
											pendingItem = null;

											showTrackInfo(audioItem2, fileResult);
										}
									};

							infoTask = new MetadataTask(infoListener);
							infoTask.execute(new String[]{audioItem2.uri});
						} else {
							showTrackInfo(audioItem2, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = audioItem2;
						// A track file has no stream statistics, so its tags are not shown either.
						TrackInfoListener infoListener =
								new TrackInfoListener() {
									public void onTrackInfo(
											TrackInfo trackInfo) {
										infoTask = null;
										pendingItem = null;

										showTrackInfo(audioItem2, ShoutcastInfo.empty());
									}
								};

						if (audioItem2.isAsset()) {
							infoTask = new AssetTrackInfoTask(infoListener);
							AssetTrackInfoTask task =
									(AssetTrackInfoTask) infoTask;
							String fileName = audioItem2.uri;
							String listFolder = playlist != null ? playlist.folder : null;

							if (listFolder != null && !"".equals(listFolder)) {
								// For example, folder "music" and uri "a.mp3" open the asset
								// "music/a.mp3"; a null or empty folder uses the uri as given.
								fileName = listFolder + "/" + fileName;
							}

							try {
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(afd);
							} catch (IOException ioe) {
								ioe.printStackTrace();
								infoTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(audioItem2, ShoutcastInfo.empty());
										}
									});
								}
							}
						} else {
							infoTask = new UrlTrackInfoTask(infoListener);
							infoTask.execute(new String[]{audioItem2.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Checks the radio item that matches the saved shuffle and repeat modes each time the menu is
	 * shown; a repeat mode without a case leaves the off item checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int checkId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				shuffleItem = submenu.findItem(checkId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int checkId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:  checkId = R.id.repeat_mode_single;  break;
					case ALL_TRACKS: checkId = R.id.repeat_mode_all;     break;
				}
				repeatItem = submenu.findItem(checkId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the tone types passed to requestPermissions. A grant applies the
	 * stored row, and every path clears the pending request afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {

		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted.

					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted.

					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted.

					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Applies only to expandable playlists. An EXPANDED status re-expands, and a SAVED status
	 * reloads the file with a 24-hour limit; 86,400,000 fits in an int before it widens to the
	 * long parameter.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus =
					Audio362454_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else
			if (playlistStatus == PlaylistStatus.SAVED) {

				// Expiry 24 hours.

				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the instance is being retained; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate, including "LastBad7Html" as
	 * spelled. The scroll offset is taken from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);

		if (pendingItem != null) {
			saveInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		saveInstanceState.putString("LastBad7Html", lastBadHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear", trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveInstanceState.putString(
				"TrackInfoDescription", trackInfoDescription);
		saveInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
		saveInstanceState.putBoolean("NeedRefreshAction", (needRefreshAction));
		saveInstanceState.putBoolean("PlaylistIsExpandable", (playlistExpandable));
		saveInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service with the START action and player type 0 unless a bind is already
	 * under way, registers the three local receivers, then refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Check the current audio preferences.

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service, creating it if needed.

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"net.mivorio.dev710560.app829175.audio.action.START", null, this, AudioService.class);

			intent.putExtra(
					"net.mivorio.dev710560.app829175.extra.PLAYER_TYPE",
					0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter(
							"net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");

			broadcastFilter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter(
							"net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");

			broadcastFilter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter bcFilter =
					new IntentFilter("net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.PLAYLIST_LOADED");

			bcFilter.addAction("net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			bcFilter.addAction("net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcFilter.addAction("net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			bcFilter.addAction("net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.ERROR");
			bcFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, bcFilter);
			}
		}

		refreshControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels cache syncing, unbinds, unregisters the receivers and drops the cached views, so
	 * onStart finds them again.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable
				&& !(Audio362454_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bottomToolbarColor, int textColor) {
		// -1 means the swatch has no colour, so the controls bar keeps its background; the text
		// colour still goes to applyTheme.
		if (bottomToolbarColor != -1) {
			toolbarColor = bottomToolbarColor;

			LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(textColor);
	}

	/**
	 * The empty body means nothing extra runs when the user leaves the screen.
	 */
	@Override
	protected void onUserLeaveHint() {
		// ignore
	}

	/**
	 * Brings the cache entries of the owner's playlist into line with the files on disk and with
	 * what the service plays. owner must be set before execute, because doInBackground reads its
	 * fields off the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {
        Audio362454 owner;

		/**
		 * With a service present, each row's cache state is checked and the playing row is marked
		 * as streaming, playing or paused; without a service, only the downloaded flags are
		 * checked against the files. Cancellation is checked between rows, and the result tells
		 * onPostExecute whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (owner.playlist != null && owner.audioCache != null) {
				boolean keepCached = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownload();

				if (owner.audioService != null) {
					boolean samePlaylist =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// On a different playlist, rows are matched against an empty item, so
					// serviceIsCurrent is meant to stay false.
					AudioItem serviceItem =
							samePlaylist
									? owner.audioService.getCurrentItem()
									: AudioItem.empty();

					int listSize = owner.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem currentItem = owner.playlist.get(i);
						if (currentItem == null) {
							continue;
						}
						String currentUrl = currentItem.uri;

						boolean serviceIsCurrent = currentItem.matches(serviceItem);

						if (owner.audioCache.hasItem(currentUrl)) {
							CacheItem cacheItem = owner.audioCache.getItem(currentUrl);
							if (cacheItem.downloaded) {
								// The downloaded flag is cleared when caching is off or the file
								// is gone.
								if (!keepCached || !owner.isFileCached(cacheItem.filePath)) {
									owner.audioCache.setDownloaded(currentUrl, false);
									changed = true;
								}
							} else {
								// A DOWNLOADED state without the flag gets the flag back when the
								// file exists, and is reset to NONE otherwise.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Don't allow a downloaded item to coexist with
									// a deleted cache file.

									if (keepCached && owner.isFileCached(cacheItem.filePath)) {
										owner.audioCache.setDownloaded(currentUrl, true);
									} else {
										owner.audioCache.setState(
												currentUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued rows start downloading only with auto-download on and a
							// cacheable, non-live source.
							if (autoDownload
									&& cacheState == CacheItem.CacheState.QUEUED) {
								if (currentItem.isCacheable()
										&& !currentItem.source.isLive()) {
									owner.audioCache.startDownload(currentItem.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// A row still marked playing or streaming that the service is not
								// on is marked STOPPED.
								if (!samePlaylist || !serviceIsCurrent) {
									owner.audioCache.setState(
											currentUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						if (samePlaylist && serviceIsCurrent) {
							if (owner.audioService.isPlaying()) {
								owner.audioCache.setState(
										currentUrl,
										owner.audioService.isStreaming()
												? CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCache.setState(
										currentUrl, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// audioService is null.

					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.get(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;

						if (owner.audioCache.hasItem(url)) {
							CacheItem cacheItem = owner.audioCache.getItem(url);
							if (cacheItem.downloaded) {
								if (!keepCached || !owner.isFileCached(cacheItem.filePath)) {
									owner.audioCache.setDownloaded(url, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Don't allow a cached item to coexist with a deleted
									// cache file.

									if (keepCached && owner.isFileCached(cacheItem.filePath)) {
										owner.audioCache.setDownloaded(url, true);
									} else {
										owner.audioCache.setState(
												url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService audioCache = owner.audioCache;
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when something changed and the task was not cancelled.
			boolean changed = ((Boolean) result).booleanValue();

			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter recyclerAdapter =
							owner.recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
			}
		}

    }

	/**
	 * Updates the controls from service broadcasts and ignores every broadcast while another
	 * playlist is playing. Preparing shows the new title and resets the position, Playing
	 * refreshes the controls, Paused starts the blink, and Stopped resets progress and blanks the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore the broadcast if the activity playlist is
			// not the same as the service playlist.

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");

				intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name; valueOf throws for null or
				// unknown text.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}

						updateControls(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						refreshControls();
						updateControls(true);
						stopBlink();
						break;

					case Paused:
						updateControls(false);

						if (blinkController != null) {
							blinkController.start();
						}
						break;

					case Stopped:

						resetProgress();
						updateControls(false);
						stopBlink();
						// Blanks the title unless it already shows no_track.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position =
							intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text =
						intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. While the service is stopped and the title shows
				// something else, the text is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if ("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
				String text =
						intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");

				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else
			if ("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
	 * with the saved modes and refresh the list and indicators; LOADED also saves and refreshes
	 * the controls. NOT_LOADED starts an expansion, and only an expanding error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// If the audio service has the same playlist as we do,
				// hand it the new playlist.

				boolean samePlaylist =
                        audioService != null &&
								(audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));

				// samePlaylist is computed above, before the field is replaced, so it compares the
				// service with the old playlist; a service without a playlist counts as the same.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist currentPlaylist =
						Audio362454_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					savePlaylistToFile();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshControls();

					// Handle the case where the service is active but
					// has been paused.

					if (audioService != null
							&& isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}
			else
			if ("net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else
			if ("net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// If the audio service has the same playlist as we do,
				// hand it the new playlist.

				boolean samePlaylist =
                        audioService != null &&
								(audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist currentPlaylist =
						Audio362454_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stops the animation even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else
			if ("net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// no-op

			}
			else
			if ("net.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText hides the field of the same name and holds a
				// PlaylistStatus name that valueOf parses.
				String statusText = intent.getStringExtra(
						"net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(statusText);

					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:

							stopRefreshAnimation();

							break;
					}
				}
			}
		}
	}
}
