/*
 * Runs an audio playlist screen: it builds a playlist from resource arrays or has
 * Audio362464_PlaylistManager load or expand one, lists the tracks in a RecyclerView and drives
 * playback through a bound AudioService. Requests go out as started-service intents, and results
 * come back as local broadcasts to the inner receivers and through the ServiceConnection
 * callbacks. The playlist field, audioService and the shuffle and repeat modes stored in
 * SharedPreferences are shared by nearly every method. isCurrentPlaylistPlaying gates service
 * actions on the service holding this playlist. Binding and receiver registration happen in
 * onStart and are undone in onStop.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Listens for clicks on its own control buttons and for the adapter's item-click and context-menu
 * callbacks. onCreate registers it on each button, and refreshList passes it to the
 * PlaylistAdapter constructor as both listeners.
 */
public class Audio362464
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {

    /**
     * Static, so every instance shares one checker; isParentReachable queries it with the fixed
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean unusedFlag = true;

    /**
     * Returns the analytics event name for this activity.
     *
     * @return A string representing the name of the event to log when handling events for an analytics provider.
     */
    private static String analyticsEventName() {
        // Lower-casing the fixed word gives "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Created in onCreate. savePlaylistState reads the first fully visible row from it, and
     * refreshList scrolls back to that stored row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set true when the framework requests retained non-configuration state, and reset to false in
     * each onPause.
     */
    private boolean retainedInstance;
    // RecyclerView
    protected RecyclerView recyclerView;

    /**
     * Play and pause buttons are looked up lazily and cached; updatePlayPauseButtons keeps one of
     * the two visible and the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Cached label views; each setter looks its view up on first use. playTrack and onStop null
     * trackTitleView, and onStop also nulls seekBar, so the next use finds them again in the
     * current layout.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * ARGB white at alpha 0xdf (223 of 255, about 87 percent opaque) until applyThemeColors
     * replaces it. It tints the play, pause, previous and next buttons and the time and title
     * labels.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Holds the last text given to setTrackTitle, even when the view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;

    /**
     * Tint for the shuffle and repeat indicators in their off state. applyThemeColors derives it
     * from activeColor through the toolbar theme, or sets it equal to activeColor when that theme
     * attribute is absent.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Obtained in onCreate, which runs before onStart registers the three receivers with it;
     * onStop unregisters them through the same instance.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bound from onStart with the START action, and from playTrack when no bind exists. On connect
     * it reconciles this activity's playlist with the service's and consumes any pending auto-play
     * request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands itself over through ServiceBinder.service. The null checks
            // below allow for that reference yielding null.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            // The flag is set before refreshControls and the auto-play steps, so playTrack sees an
            // existing bind and does not bind a second time.
            serviceBound = true;
            refreshControls();
            // A service paused on this same playlist is shown by blinking the current-time label,
            // as the broadcast receiver does for a Paused state.
            if (audioService != null
                    && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            // There are three cases. An empty service gets this playlist. A service holding an
            // equivalent playlist (isSameAs) is kept, and its instance replaces the local one. A
            // service on some other playlist is left untouched. In the first two cases the
            // service's startIndex is set to 0 and resume is switched off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Sharing one instance means index and mode changes made here are seen by the
                    // service. The adapter is repointed so its rows read the same object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An auto-play track from the starting intent wins over the generic pending flag.
                // Both are cleared once used, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Both indicators are redrawn from the stored modes on every connect.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference, so code guarded by
            // audioService != null still reaches the old instance.
            serviceBound = false;
        }
    };

    private boolean autoPlayPending;

    /**
     * On connect it records the cache service and hands it the current cache file name, then the
     * older file name to merge. On disconnect it clears the bound flag and any pending playlist
     * task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.switchFile(CACHE_FILENAME);
            cacheService.mergeAndDelete(CACHE_FILENAME_OLD);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingPlaylistTask = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * Only drags by the user act. Programmatic setProgress calls from the updater and the
     * receivers pass fromUser false and are ignored. The service seeks only when it holds this
     * playlist, but the time label follows the drag in either case.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Nothing to do
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Nothing to do
        }
    };

    /**
     * Reads the stored name, defaulting to OFF, and maps it with valueOf, which throws
     * IllegalArgumentException for a stored name that is not a constant. Because valueOf never
     * returns null, the fallback to the playlist, then the service, then OFF is reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String name = prefs.getString(PODCAST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The activity's copy of the tracks. It is replaced by the service's instance on connect when
     * the two match, and by the manager's loaded or expanded playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheClient pendingPlaylistTask;
    /**
     * Refresh menu item whose action view shows progress. It is null until onCreateOptionsMenu
     * runs, and also when needRefresh is false and the item is removed.
     */
    private MenuItem refreshItem;

    /**
     * Records a request to show refresh progress made while refreshItem was null.
     * onCreateOptionsMenu replays it, and it survives recreation through instance state.
     */
    private boolean progressStartPending;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set true
     * when the playlist is expandable and is saved in instance state.
     */
    private boolean needRefresh;

    /**
     * True when the resource tracks need expansion by the playlist manager; it governs saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Passed to AppUtils.getAppName when building the fallback share text.
     */
    int fallbackIcon = -1;

    /**
     * Keys inside the PODCAST_PREFS file. The shuffle mode is stored under "PLAYLIST_MODE", so
     * renaming a key would lose the stored choices.
     */
    private static final String PODCAST_REPEAT_MODE = "REPEAT_MODE";
    private static final String PODCAST_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Shared preferences file for the two mode keys. The list position and playback state go to
     * the activity's own getPreferences file instead.
     */
    private static final String PODCAST_PREFS = "net.mivorio.dev710560.app829175.AudioActivity";
    /**
     * Keys of the instance state bundle, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_DOWNLOADER = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String LIST_INDEX = "listIndex";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * On connect the cache service is switched to the first name and given the second name to
     * merge.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME_OLD = "Audio362464_cache.dat";
    /**
     * File that the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_FILENAME = "Audio362464_playlist.json";
    /**
     * Used as the expander path when the playlist is built from resources.
     */
    private static final String PLAYLIST_CACHE_KEY = "Audio362464/playlist_829175_710560_362464";

    /**
     * Extra keys on intents sent to AudioService.
     */
    private static final String PLAYLIST_ID = "net.mivorio.dev710560.app829175.extra.PLAYLIST_ID";

    private static final String PLAYER_TYPE = "net.mivorio.dev710560.app829175.extra.PLAYER_TYPE";
    private static final String TRACK_INDEX = "net.mivorio.dev710560.app829175.extra.TRACK_INDEX";

    // Context menu groups
    private static final int MENU_SHARE = 4;
    /**
     * Group ids that onContextItemSelected switches on. They must stay distinct from the request
     * codes 1 to 3, which also serve as the group ids of the sound-setting entries.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_NOW = 12;
    private static final int MENU_CANCEL_CACHE = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_SELECT_TRACK = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_START_OVER = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    private int toolbarColor;

    /**
     * True once the playback connection reports connected; cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;

    /**
     * True from the bindService call until onStop; onServiceConnected does not clear it. Together
     * with serviceBound it stops onStart from binding twice and tells onStop that unbindService is
     * needed.
     */
    private boolean serviceBinding = false;

    /**
     * Switches for the three sound-setting entries. While one is false its context entry is not
     * added, and a matching selection falls through without action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Each code has three roles: the context-menu group id, the value kept in pendingRingtoneType,
     * and the requestCode of the storage permission request. This lets onRequestPermissionsResult
     * map a result back to the sound type.
     */
    private static final int READ_RINGTONE_REQUEST = 1;
    private static final int READ_NOTIFICATION_REQUEST = 2;
    private static final int READ_ALARM_REQUEST = 3;
    /**
     * Registered in onStart and unregistered in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The sound type and track index waiting on a permission or settings round trip; -1 in either
     * means nothing is pending. The dialogs' cancel paths and onRequestPermissionsResult reset
     * both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Controls whether the share entry is offered in the context menu and acted on when chosen.
     */
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;
    private AudioServiceReceiver audioReceiver;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when that screen returns.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Reusable blink controller

    private Toast toast = null;

    /**
     * Toggled on each blink tick. The value before the flip decides whether the label is shown or
     * hidden on that tick.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick alternates the current-time label between visible and invisible. start is called
     * when playback of this playlist is paused, and stopTitleBlink ends the blinking with the
     * label visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Dynamic UI text

    private final Handler handler = new Handler();
    /**
     * Polls the service for its position and updates the seek bar and time label. It reposts
     * itself one second later only while the service reports playing, so the chain ends on its own
     * once playback stops. A position of -1 shows 0:00 on the label.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;
            int seconds = audioService.getPosition();
            if (seconds != -1) {
                seekBar.setProgress(seconds);
                setCurrentTimeText(TimeFormatter.format(seconds));
            } else {
                seekBar.setProgress(seconds);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(positionUpdater, 1000);
        }
    };

    /**
     * Display rotation, read once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Text for the details dialog, filled by applyTrackInfo or the callback classes and read in
     * onPrepareDialog. Each value is saved in instance state so an open dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the details dialog. It is captured in onSaveInstanceState, reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever new details arrive.
     */
    int trackInfoScrollY;

    /**
     * True while the details dialog should be open. Its OK and cancel handlers clear it, and
     * onCreate uses it to request a load with no age limit.
     */
    boolean showingTrackInfo;

    /**
     * Track whose details are being fetched. It is set before showDialog for the progress dialog
     * so onPrepareDialog knows what to fetch, parcelled into instance state, and cleared when
     * details or an error arrive.
     */
    AudioItem pendingItem;

    /**
     * The running fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Last string reported with a failing status by MetadataCallback; hasNewHtml refuses that
     * exact string, so it is not fetched again. volatile makes a write from any thread visible to
     * later reads.
     */
    volatile String lastBadHtml;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * onServiceConnected or refreshList can act first consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it, either a
     * rationale dialog comes before the system request or the request is made directly, with the
     * sound type as request code so onRequestPermissionsResult finishes the job. When the
     * permission is already granted, the sound is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check if we need permission justification
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still holds the type stored above, since
                                // only the dismissal paths reset it.
                                ActivityCompat.requestPermissions(Audio362464.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // OK and Cancel share one listener and are told apart by the button id. Dismissing
                // the dialog with back goes to the cancel listener instead.
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio362464.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // An unknown type sets nothing, but the pending values are still cleared below.
            switch (type) {
                case READ_RINGTONE_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case READ_NOTIFICATION_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case READ_ALARM_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit in
     * milliseconds as an extra. onCreate passes 0 when a details dialog is being restored and one
     * day otherwise. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.action.LOAD", null,
                this, Audio362464_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same listener handles OK and Cancel, so callers switch on the button id; the dialog is
     * built and shown immediately.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Example: title "Song", album "A", artist empty, year "1999" gives "Song (A, 1999)". For a
     * sharable item, a space and its URL are appended. An item without a title falls back to its
     * URL. A null item, or one with neither title nor URL, yields an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Artist "B" and year "2001" with no album give "Song (B, 2001)", and a year alone gives
        // "Song (2001)". The URL is appended only when isStream() is true. The final text is
        // wrapped in the listening_to string, while an empty result stays empty so callers can
        // substitute the app name.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year appear in that order inside one pair of parentheses,
                // separated by ", ". Missing parts are skipped without leaving stray commas.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Builds the details text for a live stream. The comparison with ShoutcastInfo.empty() is by
     * reference, so only that exact object counts as no info. With a stream name, the title
     * becomes the item title, a blank line, then the name. The stream section has five lines:
     * online status, current and total listeners, peak, maximum and bitrate. Artist, album and
     * year are always cleared.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        final String newline = System.getProperty("line.separator");
        if (info != null && info != ShoutcastInfo.empty()) {
            trackInfoTitle = (info.getStreamName().length() > 0) ?
                    item.title + newline + newline + info.getStreamName() : item.title;
            trackInfoShoutcast =
                    getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Reached from the metadata task's callback. It clears the fetch state at once and posts the
     * dialog work to the handler, which was created with the activity, so the block runs on the
     * main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;

        // Must do this on the activity's main thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the details dialog is shown, so the
                    // two never appear together.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * newMode must not be null, since a switch on a null enum throws NullPointerException.
     * SEQUENTIAL resets the icon and uses the inactive tint, and SHUFFLE keeps the current icon
     * with the active tint. Any other value gets the inactive tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's, then to the indicator and the
     * preferences, and shows the toast only when its text is non-empty. The local list is shuffled
     * first. The service's list is shuffled again only when there is no local playlist or
     * isSameOrder reports a different order, so a shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toast) {
        // Update the local playlist
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Update the service
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // Update the indicator
        updateShuffleIndicator(newMode);
        // Update the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PODCAST_SHUFFLE_MODE, newMode.name());
                // commit returns after the write completes, so a following loadShuffleMode reads
                // the new value.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Picks the icon for each mode: repeat-one for ONE_TRACK and plain repeat otherwise. OFF uses
     * the inactive tint and both repeating modes use the active tint. As with the shuffle
     * indicator, newMode must not be null.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (newMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the service first, then the local playlist, the indicator and the stored preference. A
     * null or empty toast text shows nothing. With no service or playlist those steps are skipped,
     * but the preference is still written, so loadRepeatMode returns the new mode later.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PODCAST_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The caller's flag is ANDed with isCurrentPlaylistPlaying, so the pause button appears only
     * when the service holds this playlist. Example: if the service plays another playlist,
     * passing true still leaves play visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml. Example: with lastBadHtml
     * "x", passing "x" gives false and "y" gives true; with lastBadHtml null, any non-null string
     * gives true.
     */
    private boolean hasNewHtml(String newHtml) {
        boolean newHtmlAvailable = false;
        if (newHtml != null) {
            if (!newHtml.equals(lastBadHtml)) {
                newHtmlAvailable = true;
            }
        }
        return newHtmlAvailable;
    }

    /**
     * Used when the system write-settings grant is missing. The pending type and index are stored,
     * and OK opens the system screen for this package with WRITE_SETTINGS_REQUEST, so
     * onActivityResult can continue with the storage-permission step. Cancel or dismissal clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {

        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of the shown one instead of
     * queuing another toast. Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service without disturbing other playback. If the
     * service holds a different playlist (not the same instance and not isSameAs), it
     * returns and the service is left untouched. If the service holds the same playlist, its
     * current track is carried into the new copy and its playback state is copied across. If the
     * service has no playlist yet, the new one is set directly with its own state.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. Every path that reaches setPlaylist
        // also resets startIndex to 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetLoadState();

                // When the service's playlist isEqualTo the local one, the index search is skipped
                // and only the playback state is copied across.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing some other playlist; leave it alone.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Re-establish the current track of the service in the new playlist.
                    int newIndex = servicePlaylist.currentIndex();
                    // The service's own index is kept only while the item at that index in the new
                    // playlist matches the service's current item. Otherwise the track is searched for in
                    // the new playlist, first as an item and then by URL, because a reloaded
                    // playlist may hold equal tracks at other positions.
                    if (!newPlaylist.isValidIndex(newIndex) || !AudioItem.sameTrack(newPlaylist.get(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfId(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 from a failed search fails isValidIndex, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Borrow the play state of the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Switch the service to use the newly loaded playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Maps the cache key to a file path through the cache service and checks that the file exists.
     * It returns false without a bound cache service or for a null or empty path.
     */
    private boolean isCachedFile(String path) {
        if (cacheService != null && path != null && path.length() > 0) {
            String cachedPath = cacheService.getCacheFilePath(path);
            return (new File(cachedPath)).exists();
        }
        return false;
    }

    /**
     * A color of -1 means none was given, so the text color of the toolbar theme is used when that
     * attribute resolves. inactiveColor is derived from activeColor through tintFor, and equals it
     * when the theme attribute is missing. The active color goes to the playback buttons and the
     * time and title labels; the inactive one goes to the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {

        // Without an explicit color, take the primary color of the toolbar theme.
        if (color != -1) {
            activeColor = color;
        } else {
            int attr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context styleRes = ThemeUtils.themeFor(this, attr);
                activeColor = ThemeUtils.textColorFor(styleRes);
            }
        }

        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context styleRes = ThemeUtils.themeFor(this, attr);
            inactiveColor = ThemeUtils.tintFor(styleRes, activeColor);
        }

        // Override button image colors with toolbar colors
        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream. A ringtone also needs telephony, while notification and alarm
     * sounds skip that check. Each failure shows a long toast. On success SetRingtoneService is
     * started with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the label up on first use and ignores the call when the layout has none.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The local current index is set first, even when the method then returns. The item comes from
     * the adapter, so an index the adapter cannot resolve, or a missing service, stops here. The
     * service gets this playlist and then a play intent carrying the index. Binding follows only
     * when no bind exists; otherwise the controls are refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(TRACK_INDEX, trackIndex);
        startService(intent);
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value; setRingtone passes only those three.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Expansion runs in the manager service. A playlist built from the expander settings and the
     * stored modes is placed in the manager's static slot, then the EXPAND intent names the four
     * resource arrays and asks the manager to save after expanding. Progress stays visible until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio362464_PlaylistManager.class);

        // Hand an unexpanded playlist to the playlist manager for background expansion.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_CACHE_KEY;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = getClass().getName();
        Playlist unexpandedPlaylist = expander.build();

        Audio362464_PlaylistManager.setLoadedPlaylist(unexpandedPlaylist);

        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", R.array.Audio362464_track_files);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio362464_track_titles);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio362464_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio362464_track_types);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshButton();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaylistState. With a playlist, a service and a pending auto-play, the track
     * plays when the service is stopped, or paused on a different playlist. && binds tighter than
     * ||, so a service paused on this playlist is left alone. The request is consumed either way.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio362464));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity's own file, separate from PODCAST_PREFS; row 0 is used
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a playlist or a service the auto-play request is kept, so onServiceConnected can
        // act on it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Opens the private preferences file that holds the shuffle and repeat keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PODCAST_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Follows the same scheme as loadRepeatMode, with SEQUENTIAL as the default. An unknown stored
     * name throws IllegalArgumentException from valueOf, and the fallback chain runs only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String name = prefs.getString(PODCAST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) mapped to 0, plus the
     * playback state name and current index when a playlist exists. Nothing is written while
     * layoutManager is null.
     */
    private void savePlaylistState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs the local one, whether audio is
     * running, paused or stopped. It is false with no service or no local playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 this grant does not exist, so the answer there is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE, as on devices
     * without a radio, counts as none, and that blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Basic UI stuff

    private void showRefreshButton() {
        // Expanding the refresh item's action view shows progress. Before the menu exists, the
        // request is only recorded in progressStartPending.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * The pending flag is cleared even with no menu item, so a later onCreateOptionsMenu does not
     * show progress again.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * The seek bar is found again on each call. When the service holds this playlist, the bar gets
     * the duration as maximum and the current position, the position updater starts while playing,
     * and the seek listener is attached. Otherwise the bar is disabled, the times show 0:00, the
     * title shows no_track and the list is redrawn.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing or no_track is shown, so text
                    // already set from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the local playlist to the manager through its static slot, then sends the SAVE intent
     * with the playlist file name; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.action.SAVE", null,
                this, Audio362464_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio362464_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only once the time label has been looked up, and forces it visible so a blink does not
     * leave it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Outbound calls -- from the adapter

    @Override
    public void onItemClick(int id) {
        // Negative positions such as -1 are ignored.
        if (id < 0) {
            return;
        }
        playTrack(id);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The track index becomes the menu item id and the group id selects the action, which is how
     * onContextItemSelected finds the track. Entries are added only for a valid index. The details
     * entry also needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.get(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(READ_RINGTONE_REQUEST, id, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(READ_NOTIFICATION_REQUEST, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(READ_ALARM_REQUEST, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(net.mivorio.dev710560.app829175.R.string.Audio362464_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * Returns an array of fully qualified names of all possible parent classes.
     *
     * @return An array of fully qualified names of all possible parent classes.
     */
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

        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case net.mivorio.dev710560.app829175.R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra(TRACK_INDEX, currentIndex);
                    intent.putExtra(PLAYER_TYPE, 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case net.mivorio.dev710560.app829175.R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case net.mivorio.dev710560.app829175.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case net.mivorio.dev710560.app829175.R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(Audio362464.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case net.mivorio.dev710560.app829175.R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case net.mivorio.dev710560.app829175.R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // This will be the id of the context item that was clicked.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Only the target is recorded here; onPrepareDialog for the progress dialog starts the
            // actual fetch.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(id);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_SELECT_TRACK:
                playTrack(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_PAUSE:
                // Pause and stop act only when the service holds this playlist and the item is
                // playable; the selection counts as handled either way.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isItemPlayable(id)) {
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_STOP:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isItemPlayable(id)) {
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // When the service is on this playlist with a playable item, start over rewinds it to
            // 0 and resets that id's stored progress in the cache service. On another playlist
            // only the stored progress is reset. Without a cache service the stored progress is
            // left as it is.
            case MENU_START_OVER:
                if (audioService != null &&
                        playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isItemPlayable(id)) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.idAt(id), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.idAt(id), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Only cacheable, non-live items are fetched. A bound cache service is called
            // directly; otherwise an intent starts the cache service with autoplay off.
            case MENU_DOWNLOAD_NOW:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(id);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                }
                return true;
            case MENU_CANCEL_CACHE:
                // Cancelling needs a bound cache service; without one, the selection is still
                // reported as handled.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.get(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Without a bound cache service, the delete request goes as an intent to a started
            // cache service.
            case MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            // For a cacheable, non-live item, a play intent for AudioService carries the track,
            // the playlist id, the manager's action prefix, the title and a PendingIntent that
            // reloads the playlist file. The play intent is then wrapped in its own PendingIntent
            // and handed to the cache service with the download request, either directly or
            // through an intent with autoplay on. Separate request codes from RequestCodes.next
            // keep the two PendingIntents apart.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(id);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.source.isLive()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra(TRACK_INDEX, id);
                                playIntent.putExtra(PLAYER_TYPE, 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra(PLAYLIST_ID, currentPlaylist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX", Audio362464_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio362464_PlaylistManager.createLoadIntent(Audio362464.this, PLAYLIST_FILENAME);
                                playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio362464.this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (intent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, intent);
                                    } else {
                                        // Let the cache service download the track and then start playback.
                                        Intent serviceIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT", intent);
                                        startService(serviceIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Audio362464.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                            .show();
                                }
                                return true;
                            }
                        }
                    }
                }
                return true;
            // With the write-settings grant, the storage-permission step runs at once. Without it,
            // the settings step runs first and onActivityResult continues afterwards. The
            // notification and alarm entries follow the same pattern.
            case READ_RINGTONE_REQUEST:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(READ_RINGTONE_REQUEST, id);
                    } else {
                        requestWriteSettingsPermission(READ_RINGTONE_REQUEST, id);
                    }
                    return true;
                }
                break;
            case READ_NOTIFICATION_REQUEST:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(READ_NOTIFICATION_REQUEST, id);
                    } else {
                        requestWriteSettingsPermission(READ_NOTIFICATION_REQUEST, id);
                    }
                    return true;
                }
                break;
            case READ_ALARM_REQUEST:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(READ_ALARM_REQUEST, id);
                    } else {
                        requestWriteSettingsPermission(READ_ALARM_REQUEST, id);
                    }
                    return true;
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    String shareBody;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(id);
                        if (audioItem != null) {
                            shareBody = buildNowPlayingText(audioItem);
                            // An item with neither title nor URL yields an empty string, so the
                            // app name is shared instead.
                            if (shareBody.length() == 0) {
                                shareBody = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIcon));
                            }
                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        } else {
                            Toast.makeText(Audio362464.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the activity onCreate
     *
     * @param savedInstanceState Saved instance state bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Wires the controls, restores the dialog and refresh state and reads the auto-play extra.
        // It then builds or requests the playlist unless the manager is already busy. The recycler
        // and layout manager must exist before refreshList runs, and showingTrackInfo and
        // pendingItem must be restored before the load age is chosen.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(net.mivorio.dev710560.app829175.R.string.Audio362464_activity_title);
        ViewStub stub = (ViewStub) findViewById(net.mivorio.dev710560.app829175.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(net.mivorio.dev710560.app829175.R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since it is used without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackInfoDialog = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfoDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(TRACK_INFO_DOWNLOADER);
            // A fetch in progress also counts as a dialog being restored.
            showingTrackInfoDialog = pendingItem != null || showingTrackInfoDialog;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 means no auto-play was requested.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Don't conflict with a playlist reload/expansion already in progress
        if (!Audio362464_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded from the saved file, with no age limit when a
            // details dialog is being restored and up to one day otherwise, and the refresh item
            // is enabled. A non-expandable playlist is built synchronously from the four resource
            // arrays with the stored modes and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio362464_track_types, R.array.Audio362464_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || showingTrackInfoDialog ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_CACHE_KEY;
                expander = expander.addTracks(this, R.array.Audio362464_track_files,
                        R.array.Audio362464_track_titles, R.array.Audio362464_track_descriptions,
                        R.array.Audio362464_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation they come from the
            // saved state. Progress is shown while the manager is still expanding.
            if (savedInstanceState == null) {
                needRefresh = Playlist.isExpandable(this, R.array.Audio362464_track_types, R.array.Audio362464_track_files);
                playlistExpandable = needRefresh;
            }
            if (Audio362464_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }
        // Colors come from the toolbar theme until onToolbarSwatchReady supplies explicit ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog infoDialog = builder.setTitle(R.string.track_info_dialog_title)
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
                return infoDialog;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                trackInfoProgressDialog.setMessage(message);
                trackInfoProgressDialog.setIndeterminate(true);
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return trackInfoProgressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev710560.app829175.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item1 = menu.findItem(R.id.share);
            if (item1 != null) {
                item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item1 != null) {
                    item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item1.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Optional menu item for controlling the progress display
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio362464.this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem item1 = playlist.current();
                    shareText = buildNowPlayingText(item1);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIcon));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled &&
                super.onOptionsItemSelected(item)) {
            return true;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(trackTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the text has been laid out;
                                // scrolling at once would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.source.isLive()) {
                        // Live streams: fetch the stream metadata page.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataCallback callback = new MetadataCallback(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            // A URL that last reported a failing status is not fetched again; the
                            // dialog opens with no stream info.
                            final ShoutcastInfo info = ShoutcastInfo.empty();
                            showTrackInfo(item, info);
                        }
                    } else {
                        TrackInfoCallback callback;
                        pendingItem = item;
                        callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            currentTask = task;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder, when set, prefixes the asset path: folder
                                // "music" and URI "a.mp3" open "music/a.mp3".
                                if (folder != null && !folder.equals("")) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                // An asset that cannot be opened still leads to the details
                                // dialog, with title and description, through the posted error
                                // runnable.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no target track, the progress dialog is removed and a toast reports the
                    // failure.
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu sub = shuffleMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu sub = repeatMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_RINGTONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case READ_NOTIFICATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case READ_ALARM_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio362464_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingItem is stored only while a fetch is in progress. The scroll position is read
        // from the live view only while the details dialog is open; otherwise no scroll key is
        // written and onCreate restores 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(TRACK_INFO_DOWNLOADER, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, progressStartPending);
        outState.putBoolean(REFRESH_NEEDED, needRefresh);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null, Audio362464.this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshControls();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. Unbinding happens
     * whenever a bind is established or still pending. Cached views are dropped so they are looked up
     * again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio362464_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // A running cache pass is cancelled so it does not redraw the list after the activity has
        // stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and set to null, so the next onStart registers a fresh
        // one.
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
        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarTextColor, int toolbarDetailTextColor) {
        if (toolbarTextColor != -1) {
            toolbarColor = toolbarTextColor;

            LinearLayout controls = (LinearLayout) findViewById(net.mivorio.dev710560.app829175.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The detail color is applied to the control buttons either way
        applyThemeColors(toolbarDetailTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev710560.app829175.R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. A load swaps in the manager's playlist with the stored
     * modes, adopts it into the service, redraws, saves it back and refreshes the controls. A
     * failed load falls back to expanding from resources. An expansion swaps the playlist the same
     * way and hides progress, and errors hide progress only for expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, since it compares the service's playlist with the old
                // local one; a service without a playlist also counts.
                boolean alreadyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Swap out the current version of the playlist for the
                // newly loaded version
                Playlist loadedPlaylist = Audio362464_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    savePlaylist();

                    // When the service was on this playlist or had none, it is pointed at the new
                    // instance as well.
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so the playlist is rebuilt from resources
                // through expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean alreadyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Swap out the current version of the playlist for the
                // newly loaded version
                Playlist loadedPlaylist = Audio362464_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshButton();
            } else if ("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Intentionally left blank

            } else if ("net.mivorio.dev710560.app829175.Audio362464.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the service is playing. It returns whether anything changed, so onPostExecute can
     * redraw the list. The activity field must be assigned before execute, since doInBackground
     * dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio362464 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean listChanged = false;

            // With no playlist or no cache service nothing is reconciled, and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {

                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownload();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is compared instead, so no track
                    // matches as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.get(i);
                        if (track == null)
                            continue;
                        String key = track.uri;
                        boolean isCurrentItem = track.matches(currentItem);
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem item = activity.cacheService.getItem(key);
                            // A downloaded flag with no file on disk, or with caching off, is
                            // cleared.
                            if (item.downloaded) {
                                boolean isCached = cacheEnabled && activity.isCachedFile(item.filePath);
                                if (!isCached) {
                                    activity.cacheService.setDownloaded(key, false);
                                    listChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                // Update indicator, the cached file may have been removed
                                boolean isCached = cacheEnabled && activity.isCachedFile(item.filePath);
                                if (isCached) {
                                    activity.cacheService.setDownloaded(key, true);
                                } else {
                                    activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // Queued items start downloading only with auto-download on, and only
                            // when they are cacheable and not live.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable() && !track.source.isLive()) {
                                    activity.cacheService.startDownload(track.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on a track that is not the
                                // service's current one becomes STOPPED.
                                if (!samePlaylist || !isCurrentItem) {
                                    activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        // The current track takes its state from the service: STREAMING or PLAYING
                        // while playing and PAUSED while paused. A stopped service leaves it
                        // unchanged.
                        if (samePlaylist && isCurrentItem) {
                            CacheItem.CacheState playbackState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playbackState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playbackState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                playbackState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setState(key, playbackState);
                            listChanged = true;
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.get(i);
                        if (track == null)
                            continue;
                        String key = track.uri;
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem item = activity.cacheService.getItem(key);
                            if (item.downloaded) {
                                boolean isCached = cacheEnabled && activity.isCachedFile(item.filePath);
                                if (!isCached) {
                                    activity.cacheService.setDownloaded(key, false);
                                    listChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                // Update indicator, the cached file may have been removed
                                boolean isCached = cacheEnabled && activity.isCachedFile(item.filePath);
                                if (isCached) {
                                    activity.cacheService.setDownloaded(key, true);
                                } else {
                                    activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(listChanged);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // A cancelled task, an unchanged list or a missing list view skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Ignores every broadcast while the service holds another playlist. STATE_CHANGED updates the
     * controls for each state and redraws the list, POSITION_CHANGED moves the seek bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Don't respond to messages generated by some other playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE, 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared only when it does not already show no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);    // do this immediately so we don't see the wrong icon
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);   // do this immediately so we don't see the wrong icon
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar and the label to 0.
                    int position = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a title other than
                // no_track is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)) {

                // Intentionally left blank

            } else if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives tag details for non-live tracks, fills the dialog fields and shows the details
     * dialog; a null result blanks artist, album and year.
     */
    static final class TrackInfoCallback implements TrackInfoListener
    {

        TrackInfoCallback(Audio362464 audio362464, AudioItem audioitem)
        {
            owner = audio362464;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            if(trackinfo != null)
            {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.currentTask = null;
            owner.showDialog(TRACK_INFO_DIALOG);
        }

        final AudioItem item;
        final Audio362464 owner;
    }

    /**
     * Status codes -3 and -1 record the string as lastBadHtml, so hasNewHtml rejects it next time;
     * other codes are ignored. onInfo passes the result to showTrackInfo, which moves the work to
     * the main thread.
     */
    static final class MetadataCallback implements MetadataTask.PickerListener
    {

        MetadataCallback(Audio362464 audio362464, AudioItem audioitem)
        {
            owner = audio362464;
            item = audioitem;
        }

        @Override
        public final void onStatus(String s, int i)
        {
            if(i == -3 || i == -1)
                owner.lastBadHtml = s;
        }

        @Override
        public final void onInfo(ShoutcastInfo shoutcastinfo)
        {
            owner.showTrackInfo(item, shoutcastinfo);
        }

        final AudioItem item;
        final Audio362464 owner;
    }

    /**
     * Posted when an asset cannot be opened; it shows the details dialog with only the title and
     * description.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {

        TrackInfoErrorRunnable(Audio362464 audio362464, AudioItem audioitem)
        {
            owner = audio362464;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            owner.pendingItem = null;
            owner.currentTask = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(TRACK_INFO_DIALOG);
        }

        final AudioItem item;
        final Audio362464 owner;
    }

    /**
     * Posted when no track was pending; it removes the progress dialog and shows a long toast.
     */
    static final class NoTrackRunnable implements Runnable {

        NoTrackRunnable(Audio362464 audio362464) { owner = audio362464; }

        @Override
        public final void run()
        {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio362464 owner;
    }
}
