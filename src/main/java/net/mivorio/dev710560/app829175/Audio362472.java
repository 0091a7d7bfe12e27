/*
 * Shows a list of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a seek bar, time labels, play/pause, previous/next, shuffle and repeat
 * controls. The list is built in one of two ways: onCreate reads it straight from resource arrays,
 * or the Audio362472_PlaylistManager service loads or expands it and reports back through local
 * broadcasts to PlaylistManagerReceiver. onStart binds the service through playlistConnection and
 * registers three receivers, and onStop undoes both. AudioServiceReceiver reflects playback
 * broadcasts only while the service holds this activity's playlist. Context-menu actions for track
 * info, sharing, caching and setting sounds run through managed dialogs and permission callbacks
 * that share pending fields.
 */
package net.mivorio.dev710560.app829175;

import android.Manifest;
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
 * Activity to show list of audio tracks
 */
public class Audio362472 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Request codes for the three ways a track can be set as a system sound.
     * handleStoragePermission and onRequestPermissionsResult each map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and the permission request
     * carries the same code through the system dialog.
     */
    private final static int REQUEST_CODE_SET_RINGTONE = 1;
    private final static int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * finished track-info panel, and the indeterminate progress dialog shown while track info is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches it before it resumes the pending sound request.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;
    /**
     * Intent extra keys shared with the audio service broadcasts and with the play intents built
     * here; the receiver reads the seek position and state from them.
     */
    private static final String STATE_CHANGED_SEEK_POSITION = "net.mivorio.dev710560.app829175.extra.SEEK_POSITION";
    private static final String STATE_CHANGED_STATE = "net.mivorio.dev710560.app829175.extra.STATE";
    /**
     * Launch-intent extra naming a playlist position to start playing automatically; onCreate
     * copies it into autoPlayTrack, with -1 when it is absent.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev710560.app829175.extra.TRACK_INDEX";
    private static final String STATE_CHANGED_PLAYER_TYPE = "net.mivorio.dev710560.app829175.extra.PLAYER_TYPE";
    /**
     * Source id passed to AppUtils.getAppName when a share text falls back to the app name; stays
     * -1 unless changed from outside this class.
     */
    int sourceId = -1;
    /**
     * Pending sound request, held while permission dialogs and the system settings screen are
     * open; -1 in both fields means nothing is pending. pendingRingtoneType holds the playlist
     * position of the chosen track, not a RingtoneManager type: onContextItemSelected passes the
     * menu item id, and setAsSound receives it as the track index.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons and text, set by applyToolbarColors from the toolbar theme or
     * swatch; the shuffle and repeat indicators switch between the two as their mode turns on or
     * off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Obtained in onCreate; every receiver this activity registers goes through it, so only in-app
     * broadcasts reach them.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called. Together they stop onStart from binding twice and tell onStop whether
     * unbindService must be called; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The service taken from the binder in onServiceConnected. It stays null until the first
     * connection and is cleared in onDestroy, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered, from onStart to onStop; the null check in onStart stops a
     * second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service reference set by cacheConnection; null means callers fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Feature switches for the context menu: each one decides whether onItemContextMenu adds an
     * entry and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareMenuVisible decides in onCreateOptionsMenu whether the share action is pinned to the
     * toolbar or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Next visibility the blinker applies to the current-time label; flipped on each blink tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on the main thread; dialog
     * changes from task callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track list comes from the playlist manager rather than directly from
     * resources. It picks the loading path in onCreate and controls the reload in onRestart and
     * the save in onStop; it is also kept across recreation.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    /**
     * Track position from the launch intent, waiting to be played; consumed by whichever comes
     * first with a playlist and a service, onServiceConnected or refreshList, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start position 0 automatically; only read when autoPlayTrack is negative, and
     * cleared after use the same way.
     */
    private boolean autoPlayPending;
    /**
     * Set while the instance is being retained across a configuration change, cleared again in
     * onPause.
     */
    private boolean retainedInstance;
    private int toolbarColor;
    private Audio362472.SetRingtoneReceiver setRingtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The refresh action item, or null before the options menu exists or when the item was
     * removed. showRefreshItem and hideRefreshItem expand or collapse its action view as a
     * progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can show it once the menu is built; saved in instance state.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; set in showTrackInfo, cleared by its OK button or
     * cancel, and saved with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list and controls show. It may be replaced by the service's own object when
     * both are the same list, so later changes through either reference are shared.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;
    /**
     * View references looked up lazily by the setters below and cached; onStop drops seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * a real title may replace it, and is saved in instance state.
     */
    private String statusText;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    private static boolean ready = true;
    /**
     * Shared helper that isParentReachable asks whether a parent screen exists.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Create a share description of the given track
     */
    private String describeTrack(AudioItem audioItem) {
        // Builds "title (album, artist, year)" from the non-empty parts, appends the URI for
        // streams, and wraps the result in the listening_to string. Example: title "Song", album
        // "A", no artist, year "1999" gives "Song (A, 1999)"; if the item is a stream, " " plus
        // its uri follows. An item with no title uses its uri alone.
        String title = "";
        if (audioItem != null) {
            String item = audioItem.title;
            if (item != null && item.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only if at least one part is present, and the parts are
                // joined in the fixed order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    item += " (";
                    if (hasAlbum) {
                        item += album;
                        if (hasArtist) {
                            item += ", " + artist;
                        }
                        if (hasYear) {
                            item += ", " + year;
                        }
                    } else if (hasArtist) {
                        item += artist;
                        if (hasYear) {
                            item += ", " + year;
                        }
                    } else if (hasYear) {
                        item += year;
                    }
                    item += ")";
                }
                if (audioItem.isStream()) {
                    if (item.length() > 0) {
                        item += " ";
                    }
                    item += audioItem.uri;
                }
                title = item;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        // An empty result is returned as "" instead of a formatted string, so callers can detect
        // it and fall back to the app name.
        return title.length() > 0 ? getString(net.mivorio.dev710560.app829175.R.string.listening_to, title) : "";
    }

    /**
     * Lower-cases "Audio", so the result is "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets a track as a sound once external-storage write permission is held. The request is
     * stored in the pending fields first, because the answer may only arrive later in
     * onRequestPermissionsResult. There are three paths: no permission and a rationale is due, so
     * explain first; no permission, so request it at once; already granted, so set the sound now
     * and clear the pending fields.
     */
    private void handleStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(Audio362472.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio362472.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(net.mivorio.dev710560.app829175.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so which tells them
                                // apart; the positive button reuses the stored request code so the
                                // permission result maps back to the right sound type.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio362472.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // The system permission dialog answers in onRequestPermissionsResult with this
                // request code; that method also clears the pending fields.
                ActivityCompat.requestPermissions(Audio362472.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code chooses the RingtoneManager type; ringtoneType carries the playlist
            // position and is passed to setAsSound as its index.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only on this direct path; on the other paths the pending values must survive
            // until the permission callback runs.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks Audio362472_PlaylistManager to load the playlist saved in Audio362472_playlist.json,
     * passing maxAgeMillis as its age limit. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.action.LOAD", null,
                this, Audio362472_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362472_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a two-button alert. The positive and negative buttons share one listener, and
     * dismissing it with back or a touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when content is non-null and differs from lastBadHtml; null content gives false.
     * onPrepareDialog uses it to decide whether a live stream's metadata is fetched.
     */
    private boolean isNewBadHtml(String content) {
        if (content != null && !content.equals(lastBadHtml))
            return true;
        else
            return false;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * that a file exists at the path the cache service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Finds the label on first use; if the layout lacks it, the reference stays null and the call
     * does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(net.mivorio.dev710560.app829175.R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Same lazy lookup as setTotalTime, for the elapsed-time label that the blinker also toggles.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(net.mivorio.dev710560.app829175.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * statusText is recorded before the view check, so the text survives into saved state and
     * later comparisons even when the label is missing.
     */
    private void setTrackTitle(String now_playing_text) {
        statusText = now_playing_text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(net.mivorio.dev710560.app829175.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(now_playing_text);
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when isPlaying is true
     * and the service holds this playlist; with isPlaying true for a different playlist, play
     * stays visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // You can only pause if this playlist is being played - in which case isPlaying
        // indicates if it's playing or paused.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlayingThisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes the first fully visible row to the activity's own preferences, using 0 when none is
     * fully visible, together with the playlist's playback state name and current index.
     * refreshList reads listIndex back to restore the scroll. These preferences come from
     * getPreferences, a different file from getPrefs, and commit writes them synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Rebuilds the controls from the service. When the service holds this playlist and has a
     * track, the seek bar range becomes the duration, the position and both times are shown, and a
     * one-second refresh starts if playback is running. Otherwise everything resets to the "no
     * track" state and the list rows are redrawn.
     */
    private void updateControls() {
        // Looked up again on every call, because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(net.mivorio.dev710560.app829175.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when no title label is cached yet, no
                    // status is known, or the status is still the no_track string, so an error or
                    // newer broadcast text is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(net.mivorio.dev710560.app829175.R.string.no_track)))
                        setTrackTitle(audioService.getTitle());
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means unknown, so the bar and label show the start.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the progressUpdater loop, which posts itself again each second while
                    // playback continues.
                    if (audioService.isPlaying()) // Playing
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by this class and the
                        // updater, so only a drag by the user seeks the service. The time label
                        // follows the drag even when seeking is not possible.
                        if (fromUser && audioService != null) {
                            // You can only seek if the playlist is playing in the service.
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // The disabled branch runs when the service is missing or holds another playlist;
                // startTimeBlinking leaves the time label steadily visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(net.mivorio.dev710560.app829175.R.string.no_track));
                startTimeBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Refreshes the seek bar and elapsed time once per second while playing. The loop ends when
     * playback stops, the service reference is cleared or seekBar is null, which happens after
     * onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Post another update if still playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Applies the mode to this activity's playlist and to the service's list, reshuffling where
     * SHUFFLE is chosen. It then updates the indicator, stores the mode under PLAYLIST_MODE in
     * getPrefs and shows message as a toast; menu paths pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service list is reshuffled only when isSameOrder says it is not already in the
            // local list's order, or when there is no local list.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.isSameOrder(playlist) : true))
                serviceList.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = null;
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The stored preference wins, and SEQUENTIAL is the default when nothing is stored.
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
     * constant. The playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = null;
        prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        if (mode == null) {
            // Get shuffle mode from the playlist
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon with the inactive tint; SHUFFLE keeps the current
     * drawable and tints it active; any other value resets it and returns early with the inactive
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageBtn = (ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.indicator_shuffle);
        if (imageBtn != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageBtn.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app829175.R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageBtn.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app829175.R.drawable.ic_shuffle_black_24dp));
                    imageBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, so the chosen modes outlive
     * this activity instance.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The service receives the mode before the local playlist and the indicator, so a running
     * track follows it at once. The mode is then persisted under REPEAT_MODE, and a message shows
     * as a toast when given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the repeat mode on the service as well
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = null;
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Mirrors getShuffleMode: the stored REPEAT_MODE wins, with OFF as default; valueOf throws on
     * an unknown name; the other fallbacks apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = null;
        prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeat);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active and ALL_TRACKS the
     * repeat icon active. In the ALL_TRACKS case the colorPrimary filter is replaced by the SRC_IN
     * active filter set after the switch, because a view keeps a single color filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageBtn = (ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.indicator_repeat);
        if (imageBtn != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageBtn.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app829175.R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageBtn.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app829175.R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageBtn.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app829175.R.drawable.ic_repeat_black_24dp));
                    imageBtn.setColorFilter(ThemeUtils.resolveColor(this, net.mivorio.dev710560.app829175.R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageBtn.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app829175.R.drawable.ic_repeat_black_24dp));
                    imageBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Compared by isNewBadHtml and saved and restored with the instance state. Volatile because
     * task callbacks may read it off the main thread.
     */
    private volatile String lastBadHtml;
    /**
     * Explains why system-settings write access is needed and, on OK, opens the system screen for
     * this package. The answer comes back in onActivityResult under REQUEST_CHANGE_WRITE_SETTINGS,
     * which continues to handleStoragePermission with the pending values. For that reason the
     * positive button keeps them, while cancel and the negative button clear them.
     */
    private void handleWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(net.mivorio.dev710560.app829175.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
                                startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * The playlist is not put in the intent. It is handed over through the static
     * setLoadedPlaylist before the service starts, and the same file name as loadPlaylist is used,
     * so a later load reads this save.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.action.SAVE", null,
                this, Audio362472_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362472_playlist.json");
        Audio362472_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Mirrors service broadcasts in the controls. It returns at once unless the service holds this
     * playlist, which also covers an unbound service, so another playlist's playback never changes
     * this screen. It handles state changes, position updates, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String now_playing_text;
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra(STATE_CHANGED_STATE);
                intent.getIntExtra(STATE_CHANGED_PLAYER_TYPE, 0);
                // The state extra must hold a PlaybackState constant name; valueOf throws if it is
                // missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing already shows the pause button and resets the elapsed time, before
                    // any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayButtons(true);
                        startTimeBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // On Stopped the seek bar may not be cached yet, so it is looked up here. A
                    // real title is blanked, while the no_track text is kept.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(net.mivorio.dev710560.app829175.R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startTimeBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(net.mivorio.dev710560.app829175.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing rebuilds the controls fully, which also restarts the one-second
                    // progress loop.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        startTimeBlinking();
                        break;
                    // Paused makes the elapsed time blink, where the other states stop the
                    // blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;
                }
                // Refresh the list when the state changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(STATE_CHANGED_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                now_playing_text = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service is Stopped and the current title is a real one. For example, "Song"
                // arriving after a stop while "Old" is shown leaves an empty title.
                if (now_playing_text == null || now_playing_text.length() == 0) {
                    now_playing_text = getString(net.mivorio.dev710560.app829175.R.string.no_track);
                } else if (audioService != null &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(net.mivorio.dev710560.app829175.R.string.no_track)))) {
                    now_playing_text = "";
                }
                setTrackTitle(now_playing_text);
            } else if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message changes
                // nothing.
                String error = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
            if (!"net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Links the activity to AudioService and reconciles the two playlists. The order matters:
     * controls and blinking are set first, then the playlists are matched, and autoplay runs last
     * so it acts on the list the service really holds.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is reached through the binder's service reference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null)
                    timeBlinker.start();
            }
            if (playlist != null && audioService != null) {
                // Check if service has a playlist
                Playlist serviceList = audioService.getPlaylist();
                // An empty service is given this playlist. A service holding the same list is
                // kept, and this activity adopts the service's object so both share current index
                // and state. A different playlist in the service is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    // Set our playlist in the audio service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Since they're equal, use the service's copy of the playlist
                    // to maintain the same state.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // A specific autoplay track wins over autoPlayPending; both are consumed here, so
                // refreshList will not start them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference, which playTrack relies
        // on to bind again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is stored and switched to audio_cache.dat, and the
     * per-activity Audio362472_cache.dat file is merged into it and deleted, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio362472_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A disconnected cache service drops pendingLoader as well.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Sets up the screen, restores saved state and starts getting the playlist. Broadcast manager
     * and controls come first, then restore, then the playlist source is chosen. If the manager is
     * not already loading, an expandable list is requested from it and a fixed list is built from
     * resources and shown at once. If it is already loading, only the flags are rebuilt and the
     * result arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers receivers through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(net.mivorio.dev710560.app829175.R.string.Audio362472_activity_title);
        // Inflates the music controls into the stub's place. NO_ID leaves the inflated view with
        // the id from its own layout, which onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub) findViewById(net.mivorio.dev710560.app829175.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(net.mivorio.dev710560.app829175.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // All control buttons send their clicks to onClick, which tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageBtn = (ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.prev);
        if (imageBtn != null)
            imageBtn.setOnClickListener(this);
        imageBtn = (ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.next);
        if (imageBtn != null)
            imageBtn.setOnClickListener(this);
        imageBtn = (ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.indicator_shuffle);
        if (imageBtn != null)
            imageBtn.setOnClickListener(this);
        imageBtn = (ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.indicator_repeat);
        if (imageBtn != null)
            imageBtn.setOnClickListener(this);
        // The adapter is attached later by refreshList, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(net.mivorio.dev710560.app829175.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // A saved pendingTrackItem means a track-info fetch was running, so the restore counts as
        // showing track info even if the dialog was not yet open.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, the expandable case loads the saved playlist and shows refresh
        // progress. The age limit is 24 hours normally and 0 while track info is being shown or
        // restored.
        if (!Audio362472_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev710560.app829175.R.array.Audio362472_track_types,
                    net.mivorio.dev710560.app829175.R.array.Audio362472_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Builds the list from four parallel resource arrays of files, titles,
                // descriptions and types under a fixed path. Stored modes are applied, and the id
                // is the class name, as in expandPlaylist, so both building paths give the same
                // id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio362472/playlist_829175_710560_362472";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        net.mivorio.dev710560.app829175.R.array.Audio362472_track_files,
                        net.mivorio.dev710560.app829175.R.array.Audio362472_track_titles,
                        net.mivorio.dev710560.app829175.R.array.Audio362472_track_descriptions,
                        net.mivorio.dev710560.app829175.R.array.Audio362472_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already loading, for example after recreation. Only a fresh start
            // recomputes the flags, because a restore already brought them back.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        net.mivorio.dev710560.app829175.R.array.Audio362472_track_types,
                        net.mivorio.dev710560.app829175.R.array.Audio362472_track_files);
            }
            if (Audio362472_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showIn(this, (LinearLayout) findViewById(net.mivorio.dev710560.app829175.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 tells applyToolbarColors to take the colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Runs when the user returns from the system write-settings screen. The result code is not
     * trusted; canWriteSettings is checked again, and only a granted write with a full pending
     * request goes on to the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission was granted
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    handleStoragePermission(pendingRequestCode, pendingRingtoneType);
            } else {
                // Permission was denied
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) there is no runtime grant for system settings, so write access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control clicks by view id. Play gives this playlist to the service and starts at
     * the current index, or 0 without a playlist. Prev and next move the service when it holds
     * this playlist, otherwise only the local selection. Shuffle toggles between two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Play, pause and stop need a bound service and
     * do nothing without one.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == net.mivorio.dev710560.app829175.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra(STATE_CHANGED_PLAYER_TYPE, 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == net.mivorio.dev710560.app829175.R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == net.mivorio.dev710560.app829175.R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == net.mivorio.dev710560.app829175.R.id.prev) {
                // isPlayingThisPlaylist is true only with a non-null service, so the direct
                // service calls in this branch are covered.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without service playback, only the highlighted track moves and the rows are
                    // redrawn; no sound starts.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == net.mivorio.dev710560.app829175.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == net.mivorio.dev710560.app829175.R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev710560.app829175.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev710560.app829175.R.string.audio_shuffle_is_off));
                }
            } else if (id == net.mivorio.dev710560.app829175.R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev710560.app829175.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev710560.app829175.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev710560.app829175.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as a row no longer bound to an item, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at position through the service. The current index is set first so the list
     * highlights it. The item comes from the adapter, so a position with no adapter row plays
     * nothing. trackTitleView is cleared so the next title update looks the label up again. If the
     * connection was lost but a service reference remains, the service is bound again.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The group ids (1 ringtone, 2 notification, 3 alarm,
     * 4 share, 6 track info) are the ones onContextItemSelected switches on. Each item id is the
     * playlist position, so the handler can find the track. An invalid position leaves the menu
     * empty, and the ringtone entry also needs telephony.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        int ringtoneGroup = 1;
        int notificationGroup = 2;
        int alarmGroup = 3;
        int shareGroup = 4;
        int trackInfoGroup = 6;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.get(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(trackInfoGroup, position, 0, net.mivorio.dev710560.app829175.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(net.mivorio.dev710560.app829175.R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony())
                    menu.add(ringtoneGroup, position, 0, net.mivorio.dev710560.app829175.R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(notificationGroup, position, 0, net.mivorio.dev710560.app829175.R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(alarmGroup, position, 0, net.mivorio.dev710560.app829175.R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(shareGroup, position, 0, net.mivorio.dev710560.app829175.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs are created once per id, and onPrepareDialog fills them on every show. The
     * track-info view is kept in trackInfoView for that. The progress dialog's cancel stops the
     * running fetch and removes the dialog, so the next request builds a fresh one and starts a
     * new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(net.mivorio.dev710560.app829175.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(net.mivorio.dev710560.app829175.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(net.mivorio.dev710560.app829175.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Pins share to the toolbar with its icon or removes it. The refresh item is kept and stored
     * only for expandable playlists, and progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev710560.app829175.R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(net.mivorio.dev710560.app829175.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(net.mivorio.dev710560.app829175.R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(net.mivorio.dev710560.app829175.R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(net.mivorio.dev710560.app829175.R.id.refresh);
            if (progressRunning)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev710560.app829175.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The ad container is filled again once a delayed ad is ready.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showIn(this, (LinearLayout) findViewById(net.mivorio.dev710560.app829175.R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and service reference before
     * the activity goes.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * modeSet marks an item as handled here; unhandled items go to super. The shuffle entries
     * leave modeSet false and are also passed to super after the mode changes. The repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean modeSet = false;
        switch (item.getItemId()) {
            case net.mivorio.dev710560.app829175.R.id.refresh: {
                // The scroll position is stored before the list is rebuilt, so refreshList can
                // restore it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                modeSet = true;
                break;
            }
            case net.mivorio.dev710560.app829175.R.id.share:
                modeSet = true;
                String description = "";
                // The share text prefers the service's title, skipping the no_track text, plus the
                // stream URI. Without a service track it describes this playlist's current item,
                // and with nothing at all it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(net.mivorio.dev710560.app829175.R.string.no_track))) {
                        description += getString(net.mivorio.dev710560.app829175.R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (description.length() > 0)
                            description += " ";
                        description += item2.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem item2 = playlist.current();
                    description += describeTrack(item2);
                }
                if (description.length() == 0) {
                    description = getString(net.mivorio.dev710560.app829175.R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;
            case net.mivorio.dev710560.app829175.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case net.mivorio.dev710560.app829175.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case net.mivorio.dev710560.app829175.R.id.repeat_mode_off:
                if (playlist != null) {
                    modeSet = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case net.mivorio.dev710560.app829175.R.id.repeat_mode_all:
                if (playlist != null) {
                    modeSet = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case net.mivorio.dev710560.app829175.R.id.repeat_mode_single:
                if (playlist != null) {
                    modeSet = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case net.mivorio.dev710560.app829175.R.id.goto_current_track:
                Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.no_current_track, Toast.LENGTH_LONG).show();
                modeSet = true;
                break;
            case net.mivorio.dev710560.app829175.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                modeSet = true;
                break;
        }

        if (!modeSet) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Contents of the track-info dialog, written by showTrackInfo and read by onPrepareDialog.
     * They go into instance state so a recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The fetch in progress, cancelled from the progress dialog or onDestroy and cleared by
     * showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * Track whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable so a fetch can start again after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Fills a managed dialog just before it shows. For the track-info dialog, each optional
     * section shows its heading, separator and text only when its value is non-empty. For the
     * progress dialog, the fetch is started according to the track's kind, and each fetch callback
     * ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                TextView textView;

                // Title
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.title_text);
                if (textView != null) {
                    // A missing or empty title falls back to the track_has_no_title string.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(net.mivorio.dev710560.app829175.R.string.track_has_no_title);
                    textView.setText(text);
                }

                // Artist
                view = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.artist_heading);
                View line = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Album
                view = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.album_heading);
                line = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Year
                view = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.year_heading);
                line = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Shoutcast
                view = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Description
                view = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.description_heading);
                line = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset applies after the description has
                            // been laid out and the ScrollView has a height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // This listener passes null info, so asset and URL tracks show only the playlist
                // item's own title and description.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        showTrackInfo(item, null);
                    }
                };
                // Live streams fetch metadata only when isNewBadHtml accepts the URI; otherwise
                // the dialog shows at once with empty metadata.
                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask metadataTask = new MetadataTask(new MetadataTask.PickerListener() {
                            @Override
                            public void onStatus(String html, int responseCode) {
                            }

                            @Override
                            public void onInfo(ShoutcastInfo metaInfo) {
                                showTrackInfo(item, metaInfo);
                            }
                        });
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        // Show track info without bitrate and other media metadata
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            // Assets are opened relative to the playlist folder; for example,
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String filename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !assetFolder.equals(""))
                                filename = assetFolder + "/" + filename;
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and an error is shown. The
                            // dialog removal is posted so it runs after onPrepareDialog has
                            // returned.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String error = getString(net.mivorio.dev710560.app829175.R.string.error_track_info);
                                        error += "\n\n" + getString(net.mivorio.dev710560.app829175.R.string.error_unable_to_open_audio_file,
                                                item.title);
                                        showMessage(net.mivorio.dev710560.app829175.R.string.message, error, null, null, null, true, true);
                                    }
                                });
                        }
                    } else {
                        UrlTrackInfoTask fileInfoTask = new UrlTrackInfoTask(listener);
                        currentTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item is pending any more, so just remove the progress dialog.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
            }
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use and then only
     * gets new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Runs a context-menu choice: the item id is the playlist position and the group id chooses
     * the action; id -1 goes to super. For the sound groups the write-settings check comes first,
     * from API 23, then storage permission. Groups 11 to 19 handle downloading, playing, pausing,
     * stopping, progress reset and cache deletion, and group 6 opens track info. Unknown groups
     * are passed to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AudioItem audioItem;
        Intent intent;
        int itemId = item.getItemId();
        boolean itemProcessed = true;
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: // Ringtone group
                        // Each sound entry is honoured only while its feature flag is on. Without
                        // settings write access, the settings step runs first and later continues
                        // with the storage step.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(REQUEST_CODE_SET_RINGTONE, itemId);
                            } else {
                                handleWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                            }
                        }
                        break;
                    case 2: // Notification sound group
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                            } else {
                                handleWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                            }
                        }
                        break;
                    case 3: // Alarm sound group
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                            } else {
                                handleWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                            }
                        }
                        break;
                    case 4: // Share group
                        if (shareEnabled) {
                            // description stays null when no playlist or item exists, so nothing
                            // is shared and only the toast appears. An empty description is
                            // replaced by the app-name text.
                            String description = null;
                            if (playlist != null) {
                                audioItem = playlist.get(itemId);
                                if (audioItem != null) {
                                    description = describeTrack(audioItem);
                                } else {
                                    Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (description != null) {
                                if (description.length() == 0) {
                                    description = getString(net.mivorio.dev710560.app829175.R.string.listening_to, AppUtils.getAppName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11: // Download and play group
                        if (playlist != null) {
                            audioItem = playlist.get(itemId);
                            // Downloads a cacheable, non-live track and plays it when done. The
                            // play PendingIntent names the track index, playlist id, manager
                            // action prefix and title, plus a load PendingIntent so the playlist
                            // can be loaded for it. Each PendingIntent gets its own code from
                            // RequestCodes.next(), so they do not replace one another. A bound
                            // cache service downloads directly; otherwise a DOWNLOAD intent starts
                            // it.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                // For now, download immediately and start playing when done.
                                int requestCode = RequestCodes.next();
                                String title = audioItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                                playIntent.putExtra(STATE_CHANGED_PLAYER_TYPE, 0);
                                if (playlist != null)
                                    playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio362472_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", title);
                                Intent loadIntent = Audio362472_PlaylistManager
                                        .createLoadIntent(Audio362472.this, "Audio362472_playlist.json");
                                int requestCode2 = RequestCodes.next();
                                PendingIntent loadedPlaylist = PendingIntent.getService(this, requestCode2,
                                        loadIntent, 0);
                                playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT",
                                        loadedPlaylist);
                                PendingIntent playTrack = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                                if (playTrack != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playTrack);
                                    } else {
                                        intent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT", playTrack);
                                        startService(intent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12: // Download group
                        if (playlist != null) {
                            audioItem = playlist.get(itemId);
                            // Same eligibility as group 11, but AUTOPLAY is false, so the file is
                            // only cached.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri);
                                } else {
                                    intent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 13: // Cancel download group
                        // Cancelling needs a bound cache service; without one the choice does
                        // nothing.
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.get(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14: // Play group
                    case 15: // Stream group
                        // Play and stream both go through playTrack, so the service receives this
                        // playlist.
                        playTrack(itemId);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        break;
                    case 16: // Pause group
                        if (audioService != null && playlist != null) {
                            // Pause and stop act only if the service holds this playlist and the
                            // item is playable, so they never stop another screen's playback.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setResume(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    case 17: // Stop group
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setResume(false);
                                Intent itemStopIntent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(itemStopIntent);
                            }
                        }
                        break;
                    case 18: { // Clear resume group
                        boolean refresh = false;
                        // Resets the stored progress of the track to 0 by its id. If this playlist
                        // is in the service, the player also seeks to the start. The rows are
                        // redrawn only when something was reset.
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setProgress2(playlist.idAt(itemId), 0);
                                refresh = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.idAt(itemId), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case 19: // Delete from cache group
                        if (playlist != null) {
                            audioItem = playlist.get(itemId);
                            if (audioItem != null) {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent starts AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFromCache(audioItem.uri);
                                } else {
                                    intent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        itemProcessed = false;
                        break;
                }
            } else {
                // Group 6 is the track info item. Its item id is the playlist position, as for
                // every group built in onItemContextMenu.
                if (playlist != null) {
                    audioItem = playlist.get(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // The item is kept as pending before the progress dialog is shown, because
                        // onPrepareDialog reads it to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
        } else {
            itemProcessed = false;
        }
        // Choices not handled here, such as an unknown group or an item id of -1, are passed to
        // super.
        if (!itemProcessed)
            return super.onContextItemSelected(item);
        else
            return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. A repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(net.mivorio.dev710560.app829175.R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        net.mivorio.dev710560.app829175.R.id.shuffle_mode_off :
                        net.mivorio.dev710560.app829175.R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(net.mivorio.dev710560.app829175.R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = net.mivorio.dev710560.app829175.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = net.mivorio.dev710560.app829175.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = net.mivorio.dev710560.app829175.R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a sound request after the system permission dialog: on grant, the sound is set for
     * the track position held in pendingRingtoneType. An empty grantResults, as when the request
     * is interrupted, sets nothing. The pending fields are cleared in all cases, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only for expandable playlists, ads resume and the list is refreshed from the manager's last
     * status. EXPANDED expands again, SAVED reloads with a 24-hour age limit, and any other status
     * leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio362472_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list becomes this activity's
     * playlist, gets the stored modes and is handed to the service when the service was following
     * this list. A loaded list is also saved and the controls rebuilt. The expanded and error
     * paths hide refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it means that the service had no list
                // or had the old one.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio362472_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    expandInto(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        if (timeBlinker != null)
                            timeBlinker.start();
                }
            } else if ("net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Force a download
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As for loading, whether the service follows is judged against the old playlist
                // before replacement.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio362472_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    expandInto(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, because valueOf throws on
                // anything else. Only ERROR_EXPANDING changes the screen.
                String error = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }

        /**
         * Hands the new list to the service while keeping its current track. When the service
         * holds the same list under a different state, the service's track is found in the new
         * list: first at the service's index, then by item, then by uri used as id. For example,
         * if the service is at index 3 but that track is now at 5, indexOf gives 5. A service
         * holding an unrelated list is left unchanged.
         */
        private void expandInto(Playlist basePlaylist) {
            if (audioService != null && basePlaylist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.resetLoadState();
                    if (!serviceList.isEqualTo(playlist)) {
                        if (!serviceList.isSameAs(basePlaylist))
                            return;
                        // Select the service's current track in the new playlist.
                        int trackIndex = serviceList.currentIndex();
                        if (trackIndex == -1 ||
                                !AudioItem.sameTrack(basePlaylist.get(trackIndex), audioService.getCurrentItem())) {
                            AudioItem trackAudioItem = audioService.getCurrentItem();
                            if (trackAudioItem != null) {
                                trackIndex = basePlaylist.indexOf(trackAudioItem);
                                if (trackIndex == -1)
                                    trackIndex = basePlaylist.indexOfId(trackAudioItem.uri);
                            } else {
                                trackIndex = -1;
                            }
                        }
                        if (basePlaylist.isValidIndex(trackIndex))
                            basePlaylist.setCurrentIndex(trackIndex);
                    }
                    // The new list takes over the service's playback state.
                    basePlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(basePlaylist);
                audioService.startIndex = 0;
            }
        }

    }

    /**
     * Attaches an adapter the first time, otherwise swaps in the playlist, then restores the
     * scroll position saved by savePlaybackState. Pending autoplay is consumed only when a
     * playlist and a service are present. It plays only if the service is stopped, or paused on
     * another playlist, so a paused track of this list is not restarted. The autoplay flags are
     * cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, net.mivorio.dev710560.app829175.R.layout.audio_list_row_audio362472));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    // Nothing is playing (or it's a different playlist so we're not sure), or paused.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    // Nothing is playing (or it's a different playlist so we're not sure), or paused.
                    playTrack(0);
                }
                autoPlayPending = false;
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

    /**
     * Marks a configuration-change retention; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending fetch item, the dialog texts, flags and status
     * text. The dialog's scroll offset is read from its ScrollView at this moment while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects to AudioService and the broadcast sources each time the activity becomes visible.
     * bindRequested blocks a second bind until onStop, even before the connection arrives. Each
     * receiver is registered only if its field is null, so a second onStart without onStop does
     * not register twice. Controls are drawn now and again when the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(STATE_CHANGED_PLAYER_TYPE, 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = null;
            filter = new IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio362472.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Setup the seekbar, etc. This will be configured again in
        // updateControls() when we get the playlist from the service.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task
     * and unbinds if a bind was requested, even if it never connected. Receivers are unregistered
     * and nulled so onStart registers fresh ones. Cached views are dropped, which also ends the
     * progress loop at its next tick, and refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio362472_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Stops the blinker and leaves the elapsed time steadily visible; it needs both the blinker
     * and the label. The Paused state starts blinking directly instead.
     */
    private void startTimeBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A primary color of -1 means no swatch color, so the controls' background stays; the text
     * colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(net.mivorio.dev710560.app829175.R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(bodyTextColor);
    }

    /**
     * With -1 the active color comes from the toolbar theme's text color, and stays unchanged if
     * the theme attribute is missing. The inactive color is the theme's tint of the active one, or
     * equal to it without a theme. Playback buttons and texts get the active color, and the
     * shuffle and repeat indicators start inactive until their update methods run.
     */
    private void applyToolbarColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, net.mivorio.dev710560.app829175.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.textColorFor(ThemeUtils.themeFor(this, toolbarTheme));
            }
        } else
            activeColor = bodyTextColor;
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, net.mivorio.dev710560.app829175.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.tintFor(ThemeUtils.themeFor(this, toolbarTheme), activeColor);
        }

        ImageView imageBtn = (ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.play);
        if (imageBtn != null)
            imageBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageBtn = (ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.pause);
        if (imageBtn != null)
            imageBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(net.mivorio.dev710560.app829175.R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(net.mivorio.dev710560.app829175.R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageBtn = (ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.prev);
        if (imageBtn != null)
            imageBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageBtn = (ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.next);
        if (imageBtn != null)
            imageBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageBtn = (ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.indicator_shuffle);
        if (imageBtn != null)
            imageBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageBtn = (ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.indicator_repeat);
        if (imageBtn != null)
            imageBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(net.mivorio.dev710560.app829175.R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout hook used by the base activity, not the framework overload.
        setContentView(net.mivorio.dev710560.app829175.R.layout.audio_main);
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the track at playlist position id as the given RingtoneManager type, through
     * SetRingtoneService. External storage must be mounted, the position valid and the track not
     * live, and a ringtone also needs telephony. Each failure shows its own toast instead. The
     * item, playlist folder and type go to the service in the intent.
     */
    private void setAsSound(int id, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(id))
                    item = playlist.get(id);
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        CharSequence message = getString(net.mivorio.dev710560.app829175.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence message = getString(net.mivorio.dev710560.app829175.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = net.mivorio.dev710560.app829175.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = net.mivorio.dev710560.app829175.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = net.mivorio.dev710560.app829175.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible; BlinkController
     * decides when ticks happen.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Toggle the visibility.
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev710560.app829175.R.string.Audio362472_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev710560.app829175.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Rebuilds the playlist from its resource arrays through the manager service. A base playlist
     * with the same path, id and stored modes as onCreate's is handed over through
     * setLoadedPlaylist. The EXPAND intent carries the four resource ids and the file name, and
     * asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED, and refresh progress
     * shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362472.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio362472_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio362472/playlist_829175_710560_362472";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio362472_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev710560.app829175.R.array.Audio362472_track_files);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev710560.app829175.R.array.Audio362472_track_titles);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev710560.app829175.R.array.Audio362472_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev710560.app829175.R.array.Audio362472_track_types);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362472_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * With the menu item available, its action view is expanded as progress and the deferred flag
     * cleared. Otherwise the request is remembered so onCreateOptionsMenu can show it later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else
            progressRunning = true;
    }

    /**
     * Always clears the deferred flag, even when no menu item exists yet.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    /**
     * Ends a track-info fetch: the task and pending item are cleared at once, and the dialog work
     * is posted to the main-thread handler. Metadata other than the empty value, compared by
     * reference, adds the stream name after a blank line and lines for status, listeners and
     * bitrate. Example: title "Radio" with stream name "Jazz" gives "Radio", a blank line, then
     * "Jazz". Artist, album and year are blanked so those sections hide; showDialog then runs
     * onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, ShoutcastInfo info) {
        final ShoutcastInfo shoutcastInfo = info;
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastMessage = "";
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (shoutcastInfo.getStreamName().length() > 0)
                            trackInfoTitle += lineSeparator + lineSeparator + shoutcastInfo.getStreamName();
                        shoutcastMessage = getString(shoutcastInfo.online != 0 ?
                                net.mivorio.dev710560.app829175.R.string.metadata_status_online :
                                net.mivorio.dev710560.app829175.R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(net.mivorio.dev710560.app829175.R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.totalListeners) +
                                lineSeparator +
                                getString(net.mivorio.dev710560.app829175.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                lineSeparator +
                                getString(net.mivorio.dev710560.app829175.R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                lineSeparator +
                                getString(net.mivorio.dev710560.app829175.R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastMessage;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Synchronises the cache states of the playlist's tracks with the cache files and the player.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute; every read goes through it, including activity fields read
         * from the background thread.
         */
        Audio362472 activity;

        /**
         * Walks the playlist and corrects each cached entry. With a service, a downloaded flag is
         * cleared when caching is off or the file is gone, and a DOWNLOADED state without the flag
         * becomes downloaded or NONE. Queued items start downloading, and stale playing states
         * stop. The current track then takes the service's play state. Without a service only the
         * download fixes run. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is used as the current item, so no
                    // row here matches it.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only with auto-download on and for
                                // cacheable, non-live tracks.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track copies the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves the entry
                            // untouched.
                            if (isThisPlaylist && isCurrent) {
                                CacheItem.CacheState playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // In this branch, continue skips entries that need no fix, so
                                    // changed turns true only for real corrections.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only if the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
