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

public class Audio362190 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {
    /**
     * Shared by every instance of the class. isParentReachable asks it whether the parent screen
     * can be reached, passing the fixed key "material".
     */
    private static MivorioActivity.ParentChecker navigationChecker;
    private static boolean defaultEnabled;

    /**
     * Starts at -1 and is passed to AppUtils.getAppName when a share has no track text, so the
     * shared line names the app instead.
     */
    int brandingId;
    /**
     * Which sound a pending request targets: 1 ringtone, 2 notification, 3 alarm, matching the
     * context-menu group ids, with -1 meaning nothing pending. It has to survive the
     * write-settings screen and the permission dialog so the request can resume after either one
     * returns.
     */
    private int pendingRequestCode;
    /**
     * Despite its name this holds the playlist index of the track to set as a sound, later passed
     * to setRingtone as trackIndex; -1 means nothing pending. It is set and cleared together with
     * pendingRequestCode.
     */
    private int pendingTrackType;
    /**
     * Reread from PodcastPreferences.getPlayerType on every onStart; it starts as
     * PlayerType.STREAM.
     */
    private PlayerType streamType;
    /**
     * One Toast kept for the activity's lifetime, so showToast replaces the text of the visible
     * message instead of queuing a new toast for every call.
     */
    private Toast toast;
    /**
     * Tint for the play, pause, prev and next buttons, the title and time labels, and the shuffle
     * or repeat indicator in its active mode. It is assigned by applyThemeColor, which onCreate
     * calls with -1.
     */
    private int primaryColor;
    /**
     * Tint for the shuffle and repeat indicators in their inactive mode; applyThemeColor derives
     * it from primaryColor through the toolbar theme.
     */
    private int accentColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack binds again
     * whenever it is false.
     */
    private boolean serviceBound;
    /**
     * Set once bindService has been called, so onStart does not bind a second time before the
     * connection callback arrives. onStop unbinds when this flag or serviceBound is set, then
     * clears both.
     */
    private boolean bindRequested;
    /**
     * These three flags gate both the context-menu entries that onItemContextMenu adds and whether
     * onContextItemSelected acts on groups 1, 2 and 3; all three start false.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    /**
     * Gates the per-row share entry, group 4, and its handler; it starts true.
     */
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item. When true, that item is
     * pinned as an action with a share icon.
     */
    private boolean shareMenuEnabled;
    /**
     * Flipped on every blink tick. A tick shows the time label when this is true and hides it when
     * false, then inverts the flag.
     */
    private boolean titleVisible;
    /**
     * Created together with the activity, so it posts onto the thread that constructed it. Task
     * callbacks use it to remove and show dialogs on that thread.
     */
    private final Handler handler;
    /**
     * Rotation read from the default display in onCreate; it stays -1 until then.
     */
    private int displayRotation;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever
     * of onServiceConnected or refreshPlaylistView handles it first resets it to -1, so one value
     * starts playback at most once.
     */
    private int autoPlayTrack;

    /**
     * Connection for AudioService. Its callback adopts or seeds the service's playlist and then
     * performs any pending auto-play.
     */
    private ServiceConnection audioConnection;

    /**
     * Connection for AudioCacheService. On connect it switches the service to "audio_cache.dat"
     * and then passes this screen's "Audio362190_cache.dat" to mergeAndDelete.
     */
    private ServiceConnection cacheConnection;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with R.string.no_track to decide whether a new title may replace it, and it is
     * saved under "StatusText".
     */
    private String statusText;

    // GUI
    private boolean startProgressWhenReady;
    /**
     * Whether the toolbar keeps its refresh item. It is true only for expandable playlists, is set
     * in onCreate and is restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item whose action view is expanded as a progress indicator. It is null before
     * the menu is built or when refresh was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created in onCreate. Every receiver registration in onStart and every unregistration in
     * onStop goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Looked up in onCreate and dereferenced without checks by playTrack, refreshPlaybackUi and
     * the receivers, so it must exist before any of those run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again in refreshPlaybackUi and cleared in onStop, so callbacks that arrive while
     * stopped see null and skip the seek bar.
     */
    private SeekBar seekBar;
    /**
     * Its ticks run the runnable built in the constructor, which blinks the current-time label
     * rather than the title. It is started while playback is paused and stopped through
     * stopTitleBlink.
     */
    private BlinkController titleBlinker;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;

    // Services
    private AudioService audioService;
    /**
     * Set by cacheConnection. Context-menu cache actions call it directly when it is present and
     * otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Tracks the cache connection the way serviceBound tracks the audio one.
     */
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheClient audioCacheHandle;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;

    // Data
    private Playlist playlist;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;

    // Track info
    private View trackInfoView;
    /**
     * URI of the last stream whose status page answered with a non-OK code. isNewUrl compares
     * against it so a repeat request is skipped, and it is saved under the key "LastBad7Html".
     */
    String lastBadUrl;
    /**
     * True while the details dialog, id 2, is meant to be visible. Its OK and cancel handlers
     * clear it, and it is saved across recreation, where onCreate then loads the playlist with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup, if any. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being looked up. It is saved as a parcelable so a recreated activity
     * still treats the lookup as pending, and it is cleared as soon as a result is handled.
     */
    AudioItem trackInfoItem;
    /**
     * These strings feed onPrepareDialog for dialog 2. The title falls back to a fixed string when
     * empty, while each of the other fields hides its whole section when null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details dialog. It is captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    // Playlist manager
    private boolean playlistExpandable;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart and unregistered in onStop. A null value means not registered, which
     * prevents a double registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When set, refreshPlaylistView and onServiceConnected start track 0 and then clear it.
     */
    private boolean refreshPending;
    /**
     * Last toolbar colour other than -1 from onToolbarSwatchReady, applied as the background of
     * the music controls.
     */
    private int toolbarColor;

    static {
        // Runs once per class load, so every instance shares this one checker.
        Audio362190.navigationChecker = new MivorioActivity.ParentChecker();
        Audio362190.defaultEnabled = true;
    }

    /**
     * Puts every field in its starting state. The two service connections and the blinker are
     * built here so they already exist when onStart binds.
     */
    public Audio362190() {
        super();
        this.brandingId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        // Both colours start at a fixed value until applyThemeColor replaces them. With an
        // argument of -1 and no toolbar theme, the primary value stays as set here.
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The null checks that follow cover a binder whose service reference comes back
                // null; serviceBound is set either way.
                Audio362190.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                Audio362190.this.serviceBound = true;
                // Runs before the playlist reconciliation below, so the seek bar reflects whatever
                // playlist the activity already held at bind time.
                Audio362190.this.refreshPlaybackUi();
                // Reconnecting to a paused service for this playlist restarts the time-label
                // blink, which the Paused broadcast would otherwise have started.
                if (Audio362190.this.audioService != null && Audio362190.this.isPlayingThisPlaylist()) {
                    if (Audio362190.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio362190.this.titleBlinker != null) {
                            Audio362190.this.titleBlinker.start();
                        }
                    }
                }
                if (Audio362190.this.playlist != null && Audio362190.this.audioService != null) {
                    final Playlist servicePlaylist = Audio362190.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives this activity's
                    // playlist from the first position with resume turned off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio362190.this.audioService.setPlaylist(Audio362190.this.playlist);
                        Audio362190.this.audioService.startIndex = 0;
                        Audio362190.this.audioService.setResume(false);
                    } else if (Audio362190.this.playlist.isSameAs(servicePlaylist)) {
                        Audio362190.this.playlist = servicePlaylist;
                        Audio362190.this.audioService.startIndex = 0;
                        Audio362190.this.audioService.setResume(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio362190.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A launch-time auto-play takes priority over refreshPending, and either path
                    // clears refreshPending. Example: AutoPlayTrack 2 plays index 2 and resets the
                    // field to -1.
                    if (Audio362190.this.autoPlayTrack >= 0) {
                        Audio362190.this.playTrack(Audio362190.this.autoPlayTrack);
                        Audio362190.this.autoPlayTrack = -1;
                        Audio362190.this.refreshPending = false;
                    } else if (Audio362190.this.refreshPending) {
                        Audio362190.this.playTrack(0);
                        Audio362190.this.refreshPending = false;
                    }
                }
                // The indicators read the stored modes, not the service's, so they match the
                // preferences file.
                Audio362190.this.updateShuffleIndicator(Audio362190.this.getShuffleMode());
                Audio362190.this.updateRepeatIndicator(Audio362190.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag changes here; audioService itself is nulled in onDestroy.
                Audio362190.this.serviceBound = false;
            }
        };
        this.cacheService = null;
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio362190.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                Audio362190.this.cacheServiceBound = true;
                // The shared cache file is selected first, and only then is the per-screen file
                // handed to mergeAndDelete.
                Audio362190.this.cacheService.switchFile("audio_cache.dat");
                Audio362190.this.cacheService.mergeAndDelete("Audio362190_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio362190.this.cacheServiceBound = false;
                // The cache handle is dropped together with the connection.
                Audio362190.this.audioCacheHandle = null;
            }
        };
        this.statusText = null;
        this.startProgressWhenReady = false;
        this.needRefreshAction = false;
        this.refreshMenuItem = null;
        this.localBroadcastManager = null;
        this.seekBar = null;
        this.titleBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the current-time label. With titleVisible false it hides the
                // label and sets the flag true, and the next tick shows the label again. Ticks do
                // nothing until the label has been looked up.
                if (Audio362190.this.currentTimeView != null) {
                    if (Audio362190.this.titleVisible) {
                        Audio362190.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio362190.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio362190.this.titleVisible = !Audio362190.this.titleVisible;
                }
            }
        });
        this.trackTitleView = null;
        this.currentTimeView = null;
        this.totalTimeView = null;
        this.playButton = null;
        this.pauseButton = null;
        this.audioService = null;
        this.playlist = null;
        this.retainingInstance = false;
        this.trackInfoView = null;
        this.lastBadUrl = null;
        this.showingTrackInfo = false;
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        this.trackInfoTitle = null;
        this.trackInfoArtist = null;
        this.trackInfoAlbum = null;
        this.trackInfoYear = null;
        this.trackInfoShoutcast = null;
        this.trackInfoDescription = null;
        this.trackInfoScrollY = 0;
        this.audioServiceReceiver = null;
        this.setRingtoneReceiver = null;
        this.playlistManagerReceiver = null;
        this.refreshPending = false;
    }

    /**
     * Worked example: title "Song", artist "A", year "2001" gives "Song (A, 2001)", and a web link
     * adds " " plus the URI. With no title, the bare URI is used. A null item gives an
     * empty string.
     */
    private String getListeningToText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details are added only when at least one of artist, album or year is non-empty;
                // otherwise the bare title is kept.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (audioItem.isStream()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                // An item with neither title nor URI leaves text empty.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string. Empty input returns "", so
        // share callers can substitute the app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request first, because the permission dialog answers asynchronously. Without
     * WRITE_EXTERNAL_STORAGE it either shows the rationale or asks directly, using
     * pendingRequestCode as the permission request code so onRequestPermissionsResult can map the
     * answer back. With the permission already granted, setRingtone runs at once.
     */
    private void ensureStoragePermissionThenSet(final int pendingRequestCode, final int pendingTrackType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackType = pendingTrackType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field at click time, not from
                                // the parameter.
                                ActivityCompat.requestPermissions(Audio362190.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio362190.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // A negative answer, or any button other than OK, drops the
                                // pending request.
                                Audio362190.this.pendingRequestCode = -1;
                                Audio362190.this.pendingTrackType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio362190.this.pendingRequestCode = -1;
                        Audio362190.this.pendingTrackType = -1;
                    }
                });
            } else {
                // The request code doubles as the sound selector that onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            }
        } else {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any other
            // code sets nothing but still clears the pending state below.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackType = -1;
        }
    }

    /**
     * Asks Audio362190_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as
     * the MAX_AGE extra. onCreate and onRestart pass 86400000 ms, which is 24 hours, and a
     * recreated activity passes 0. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
     * broadcasts registered for that manager.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.action.LOAD", null, this, Audio362190_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362190_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * One listener serves both buttons, so it must tell them apart by its which argument. The
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Clears the pending task and item right away, then posts the dialog swap to handler, so
     * removeDialog and showDialog run on the handler's thread rather than on the thread of the
     * task callback.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio362190.this.removeDialog(3);
                    // Compares by reference with ShoutcastInfo.empty(). A null or empty info
                    // leaves only the item's title and no stream section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio362190.this.trackInfoTitle = audioItem.title;
                        Audio362190.this.trackInfoShoutcast = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // Example: title "Radio" with stream name "Jazz" becomes "Radio", a blank
                        // line, then "Jazz". An empty stream name keeps the title alone.
                        Audio362190.this.trackInfoTitle = ((shoutcastInfo.getStreamName().length() > 0) ? (audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamName()) : audioItem.title);
                        // Five lines: online or offline (an online value of 0 means offline),
                        // current of total listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        Audio362190.this.trackInfoShoutcast = (Audio362190.this.getString((shoutcastInfo.online == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator + Audio362190.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.totalListeners) + lineSeparator + Audio362190.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + Audio362190.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + Audio362190.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                    }
                    // Stream lookups carry no tag data, so these empty strings make
                    // onPrepareDialog hide the artist, album and year sections.
                    Audio362190.this.trackInfoArtist = "";
                    Audio362190.this.trackInfoAlbum = "";
                    Audio362190.this.trackInfoYear = "";
                    Audio362190.this.trackInfoDescription = audioItem.description;
                    Audio362190.this.trackInfoScrollY = 0;
                    Audio362190.this.showingTrackInfo = true;
                    Audio362190.this.showDialog(2);
                    Audio362190.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL and any other
     * mode reset the shuffle drawable and use accentColor. A missing view makes the call a no-op.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, updates the indicator
     * and persists the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled separately only when there is no activity playlist, or
            // when isSameOrder reports an order different from the one just shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so a getShuffleMode call that follows reads the new value.
        final SharedPreferences preferences2 = this.getPreferences2();
        if (preferences2 != null) {
            final SharedPreferences.Editor edit = preferences2.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu callers pass null and get no toast; the shuffle button passes a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
     * with primaryColor. OFF and any other mode use the plain drawable with accentColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The repeat mode is set on the service directly, then mirrored on the activity's playlist,
     * shown on the indicator and persisted under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences2 = this.getPreferences2();
        if (preferences2 != null) {
            final SharedPreferences.Editor edit = preferences2.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service holds this activity's playlist; play shows otherwise. Buttons are looked up lazily
     * and skipped if absent.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or one equal to lastBadUrl, so a stream whose status page failed is not
     * queried again.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    // Whether the cached file with the given name is present on storage.
    private boolean isCachedFileAvailable(final String fileName) {
        // The short-circuit keeps getCacheFilePath from being called without a bound cache service
        // or with an empty name. Existence is the only test made.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Stores the request, then asks the user to grant the system write-settings permission. OK
     * opens this app's MANAGE_WRITE_SETTINGS screen with request code 50, which onActivityResult
     * handles, while cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackType = pendingTrackType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
                        Audio362190.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio362190.this.pendingRequestCode = -1;
                        Audio362190.this.pendingTrackType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio362190.this.pendingRequestCode = -1;
                Audio362190.this.pendingTrackType = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored. The shared toast is created lazily with an empty message and
     * then reused.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    // Keeps the service's playlist position in step with a newly loaded playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds no playlist,
        // the new one is simply handed over; otherwise its position is reconciled first.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // resetLoadState is called whenever the service already holds a playlist, before
                // any comparison.
                Playlist.resetLoadState();
                // When the service's list isEqualTo the activity's previous list, no index lookup
                // is done. Otherwise the service must be playing a list that isSameAs the new one,
                // or the method returns without replacing anything.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when, in the new list, it points at the
                    // item the service reports as current. Otherwise the item is looked up in the
                    // new list, first by equality and then by URI, so a reordered or reloaded list
                    // still lands on the same track. -1 means it was not found.
                    int index = current.currentIndex();
                    if (index == -1 || !AudioItem.sameTrack(newPlaylist.get(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfId(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1, leaves the new
                    // list's own current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new object reports what the service is
                // doing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // startIndex is zeroed here, as in every other place where this activity calls
            // setPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * An argument of -1 means using the toolbar theme's text colour; if that theme cannot be
     * resolved, primaryColor keeps its previous value. accentColor starts equal to primaryColor
     * and is replaced by the theme's tint of it when a toolbar theme exists. The remaining lines
     * tint buttons and labels with primaryColor and the indicators with accentColor.
     */
    private void applyThemeColor(final int primaryColor) {
        if (primaryColor == -1) {
            final int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.textColorFor(ThemeUtils.themeFor(this, themeId));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.accentColor = this.primaryColor;
        final int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.accentColor = ThemeUtils.tintFor(ThemeUtils.themeFor(this, toolbarThemeId), this.primaryColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        final TextView currentTimeLabel = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.primaryColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.primaryColor);
        }
    }

    /**
     * trackIndex is a playlist index and soundType a sound type (1, 2 or 4). External storage must
     * be mounted and live streams are refused. A ringtone (type 1) also needs a cellular radio,
     * while notification and alarm sounds do not.
     */
    private void setRingtone(final int trackIndex, final int soundType) {
        // The storage state must be "mounted" before anything else happens. getSoundTypeName
        // throws IllegalArgumentException for any type other than the three RingtoneManager types,
        // so callers must pass one of them.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            // An out-of-range index gives a null item and the could-not-get-item toast.
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.get(trackIndex);
            }
            if (item != null) {
                if (!item.source.isLive()) {
                    if (this.hasCellularRadio() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist folder and the type go to SetRingtoneService.
                        // SetRingtoneReceiver is registered for that service's RINGTONE_SET and
                        // ERROR actions.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. List position and playback
     * state go to getPreferences instead, which is the activity's own file.
     */
    private SharedPreferences getPreferences2() {
        return this.getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, and the key defaults to OFF, so the fallbacks below apply only when no
     * preferences object comes back. Enum.valueOf throws IllegalArgumentException if the stored
     * string is not a RepeatMode name. Example: a stored "ONE_TRACK" gives ONE_TRACK even when the
     * service uses another mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences2 = this.getPreferences2();
        Playlist.RepeatMode storedMode = null;
        if (preferences2 != null) {
            storedMode = Playlist.RepeatMode.valueOf(preferences2.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode repeatMode = storedMode;
        if (storedMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, but for shuffle: the key defaults to SEQUENTIAL, and an
     * unknown stored name throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences2 = this.getPreferences2();
        Playlist.ShuffleMode storedMode = null;
        if (preferences2 != null) {
            storedMode = Playlist.ShuffleMode.valueOf(preferences2.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode shuffleMode = storedMode;
        if (storedMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's playback state and current index. Does nothing before the layout manager exists.
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only with a service and a playlist, and when isSameAs matches the service's current
     * list. Most playback UI depends on it, and AudioServiceReceiver ignores every broadcast while
     * it is false.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Write-settings is a runtime grant only from API 23; below that it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A null TelephonyManager counts as having a radio, and only PHONE_TYPE_NONE means none.
     * Ringtones require a radio; notification and alarm sounds do not.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu is not built yet, the start is deferred through startProgressWhenReady, which
     * onCreateOptionsMenu checks.
     */
    private void startRefreshProgress() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Also cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds all playback views from the service while it is playing this playlist. Otherwise it
     * resets them to 0:00 and the no-track title.
     */
    private void refreshPlaybackUi() {
        // Looked up again each time because onStop drops the reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title is applied only when no title view is cached, no text was
                    // set, or the text is the no-track string, so a now-playing text from a
                    // broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTitle());
                    }
                    final int position = this.audioService.getPosition();
                    String positionText;
                    // A position of -1 from the service is shown as 0:00 with progress 0, and a
                    // duration of -1 is shown the same way.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop. progressUpdater reschedules itself
                    // only while playing, so the loop ends once playback pauses.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call. Only user drags seek, and only while
                // this playlist is playing; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio362190.this.audioService != null) {
                            if (Audio362190.this.isPlayingThisPlaylist()) {
                                Audio362190.this.audioService.seekTo(progress);
                            }
                            Audio362190.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // Rows are redrawn after the reset.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through a static setter before the SAVE intent starts
     * it, with the JSON filename passed in an extra.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.action.SAVE", null, this, Audio362190_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362190_playlist.json");
        Audio362190_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Forces the label visible after stopping, so a blink halted mid-cycle does not leave the time
     * hidden. Needs both the blinker and the label.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reposts itself every 1000 ms on the seek bar while the service is playing. Once playback
     * stops it is not reposted until refreshPlaybackUi starts it again. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio362190.this.audioService != null) {
                if (Audio362190.this.seekBar != null) {
                    final int position = Audio362190.this.audioService.getPosition();
                    if (position != -1) {
                        Audio362190.this.seekBar.setProgress(position);
                        Audio362190.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio362190.this.seekBar.setProgress(position);
                        Audio362190.this.setCurrentTimeText("0:00");
                    }
                    if (Audio362190.this.audioService.isPlaying()) {
                        Audio362190.this.seekBar.postDelayed(Audio362190.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the row position and group ids choose the action that onContextItemSelected
     * switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info needs a
     * non-null item, and the ringtone entry also needs a cellular radio.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                final AudioItem item = this.playlist.get(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled && this.hasCellularRadio()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons use the
     * intended text.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays. An expander built without addTracks,
     * carrying the stored modes and this class's name as id, is handed to the manager through a
     * static slot. The EXPAND intent names the files, titles, descriptions and types arrays and
     * asks for a save afterwards. The spinner runs until a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio362190_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio362190/playlist_829175_710560_362190";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio362190_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", R.array.Audio362190_track_files);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio362190_track_titles);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio362190_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio362190_track_types);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362190_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist. Then it scrolls to the
     * saved listIndex, defaulting to row 0.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio362190));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the playlist and the service; without them the pending values wait
        // for onServiceConnected.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // The requested track only starts when the service is active, or paused on a different
        // playlist. Playback already running on this playlist is never interrupted. autoPlayTrack
        // is cleared either way.
        if (this.autoPlayTrack >= 0) {
            // Example: the service is paused on another list and autoPlayTrack is 3, so track 3
            // starts. If the service were playing this list, nothing would start and the field
            // would still be reset.
            final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            // Without refreshPending there is nothing to start, and the flag is left as it is.
            if (!this.refreshPending) {
                return;
            }
            final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }
        this.refreshPending = false;
    }

    /**
     * The current index is set before the item is read from the adapter. Nothing starts when the
     * adapter has no item at index or the service is not connected.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView must be set. The adapter's item, not the playlist's, decides whether
        // anything starts.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            // The service gets this playlist from the start with resume off, then the PLAY intent
            // names the index. startService keeps the service running independently of the
            // binding.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackUi apply the service's
            // title.
            this.trackTitleView = null;
            // When not bound, the connection callback refreshes the UI once binding completes;
            // otherwise the UI is refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Lazy lookup; when the view is missing, the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio362190_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio362190.navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds and a request is pending, the flow moves on to the storage permission
     * step; otherwise the pending request is dropped. Every result still reaches super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackType != -1) {
                        this.ensureStoragePermissionThenSet(this.pendingRequestCode, this.pendingTrackType);
                    }
                }
                else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackType = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar: play, pause, stop, prev, next and the two mode indicators. A null
     * view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play hands the activity's playlist to the service and starts it at the playlist's
        // current index, or 0 without a playlist, with PLAYER_TYPE 0. It acts only once
        // audioService is set, and unlike playTrack it neither turns resume off nor binds.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = 0;
                if (this.playlist != null) {
                    trackIndex = this.playlist.currentIndex();
                }
                intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service by intent, whichever playlist the service holds.
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, prev asks the service to move. Otherwise only the
            // local playlist cursor moves and the rows are redrawn, so the next play starts from
            // there.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // advance with the MANUAL reason moves the local cursor in the same way.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes with a confirming toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other stored mode does
            // nothing.
            switch (this.getRepeatMode()) {
                default: {
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
            }
        }
    }

    /**
     * Item ids are playlist positions and group ids select the action, with item id -1 going to
     * super. Groups 11 to 19 are cache and playback actions, 6 is track info, 4 is share, and 1 to
     * 3 are the sound types. Any other group returns super's answer.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        boolean changed = false;
        switch (groupId) {
            default: {
                switch (groupId) {
                    // Download then play. A PLAY intent for this index is wrapped in a
                    // PendingIntent and given to the cache service, either directly or through a
                    // DOWNLOAD intent with AUTOPLAY true. Each PendingIntent gets a fresh request
                    // code from RequestCodes.next, so it is not merged with another pending intent
                    // aimed at the same service.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.get(itemId);
                            // Only cacheable, non-live items are downloaded; any other item
                            // returns true with no action.
                            if (item != null && item.isCacheable() && !item.source.isLive()) {
                                final int playRequestCode = RequestCodes.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", itemId);
                                intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX", Audio362190_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio362190_PlaylistManager.createLoadIntent(this, "Audio362190_playlist.json");
                                // The play intent also carries a PendingIntent that reloads this
                                // screen's saved playlist, along with the playlist id and the
                                // manager's action prefix.
                                intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                final PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                                if (playIntent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(item.uri, false, true, playIntent);
                                        break;
                                    }
                                    final Intent downloadIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    }
                    // Download without playing: directly when the cache service is bound,
                    // otherwise by a DOWNLOAD intent with AUTOPLAY false.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.get(itemId);
                            if (item != null && item.isCacheable() && !item.source.isLive()) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(item.uri);
                                    return true;
                                }
                                final Intent downloadIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        return true;
                    }
                    // Cancelling needs a bound cache service; without one the selection is
                    // consumed with no effect.
                    case 13: {
                        if (this.playlist != null && this.cacheService != null) {
                            final AudioItem item = this.playlist.get(itemId);
                            if (item != null) {
                                this.cacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                    // Both groups start the selected track, then fall through to the shared
                    // analytics lines and return true.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        break;
                    }
                    case 16: {
                        // Pause and stop only apply when the selected row is playable in the
                        // playlist the service is playing.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isItemPlayable(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    case 17: {
                        // Uses the same guard as pause.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isItemPlayable(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    // Rewinds the item. When it is playing in this playlist, the service seeks to
                    // 0 and the cache progress is reset; otherwise only the stored cache progress
                    // is set to 0. Rows are redrawn only when something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isItemPlayable(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setResume(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress2(this.playlist.idAt(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.idAt(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    // Deletes the cached file, directly or through a DELETE intent when the cache
                    // service is not bound.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.get(itemId);
                            if (item != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteFromCache(item.uri);
                                    return true;
                                }
                                final Intent deleteIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        return true;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Stores the item and shows progress dialog 3. onPrepareDialog for that id starts the
            // lookup, so the item must be set before showDialog is called.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.get(itemId);
                    if (item != null) {
                        item.source.isLive();
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Shares the row's listening-to text, or the app name in the same format when that
            // text is empty. Errors show a toast, and the menu still reports the item as handled.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.get(itemId);
                        if (item != null) {
                            final String listeningToText = this.getListeningToText(item);
                            String shareText;
                            if (listeningToText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.brandingId));
                            }
                            else {
                                shareText = listeningToText;
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Groups 3, 2 and 1 set alarm, notification and ringtone sounds, and the group id
            // doubles as the pending request code. On API 23 and later without write-settings
            // permission, that screen is requested first and the storage permission after it. A
            // disabled flag falls through to return true.
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermissionThenSet(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermissionThenSet(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermissionThenSet(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
        }
        return true;
    }

    /**
     * Inflates the player controls, wires their clicks, sets up the list and restores saved state.
     * It then either starts a playlist load, builds the playlist from resources, or attaches to a
     * load already running.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio362190_activity_title);
        final ViewStub musicControlStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id, which onToolbarSwatchReady
            // later looks up.
            musicControlStub.setInflatedId(View.NO_ID);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        // These lookups follow the inflation so that views from the inflated layout can be found.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that changes to its items do not alter its own size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoredInstance;
        // Restores the track-info state. A pending lookup item also counts as restoring, which
        // later makes the playlist load with a max age of 0.
        if (bundle != null) {
            restoredInstance = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredInstance;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoredInstance = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoredInstance = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent has no auto-play extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // When no load is in progress, an expandable playlist is loaded from its saved file with a
        // max age of 24 hours, or 0 when restoring. A fixed playlist is built from the resource
        // arrays here and shown at once.
        if (!Audio362190_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio362190_track_types, R.array.Audio362190_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                if (this.showingTrackInfo || restoredInstance) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.startPlaylistLoad(maxAgeMillis);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio362190/playlist_829175_710560_362190";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio362190_track_files, R.array.Audio362190_track_titles, R.array.Audio362190_track_descriptions, R.array.Audio362190_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio362190_track_types, R.array.Audio362190_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio362190_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showIn(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // An argument of -1 resolves the colours from the toolbar theme; onToolbarSwatchReady may
        // replace them later.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown during a lookup; cancelling it cancels the task
     * and removes the dialog so the next showDialog builds a fresh one. Dialog 2 holds the details
     * view, kept in trackInfoView for onPrepareDialog, and both OK and cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio362190.this.trackInfoTask != null) {
                            Audio362190.this.trackInfoTask.cancel(true);
                            Audio362190.this.trackInfoTask = null;
                            Audio362190.this.trackInfoItem = null;
                            Audio362190.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio362190.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio362190.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps refresh only when the playlist
     * can be expanded. A deferred refresh spinner is started here, now that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showIn(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before super tears the activity
     * down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows the no-current-track toast. Refresh saves the list position
     * first so the reloaded list can scroll back. Repeat items need a playlist and otherwise go to
     * super, and the shuffle items apply the mode but report it unhandled, so super also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String listeningToText = "";
                // With a service track, the text is that track's title in the listening-to format,
                // unless the title is the no-track string, followed by the URI for streams.
                // Example: title "News" on a stream gives the formatted title, a space, then the
                // URI. Otherwise the playlist's current item is formatted by getListeningToText.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        listeningToText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }
                        listeningToText = listeningToText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    listeningToText = this.getListeningToText(this.playlist.current());
                }
                String shareText = listeningToText;
                // An empty text falls back to the app name.
                if (listeningToText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.brandingId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position on every pause and clears the retain flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * metadata lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // The title section is never hidden here; an empty title falls back to the
                    // no-title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }
                    else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                String artist;
                // Artist, album, year, shoutcast and description each show their heading, divider
                // and text only when the value is non-empty, and hide all three otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    artist = this.trackInfoArtist;
                }
                else {
                    artist = null;
                }
                if (artist != null) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                String album;
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    album = this.trackInfoAlbum;
                }
                else {
                    album = null;
                }
                if (album != null) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                String year;
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    year = this.trackInfoYear;
                }
                else {
                    year = null;
                }
                if (year != null) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast;
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    shoutcast = this.trackInfoShoutcast;
                }
                else {
                    shoutcast = null;
                }
                if (shoutcast != null) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                String description;
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    description = this.trackInfoDescription;
                }
                else {
                    description = null;
                }
                if (description != null) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its content;
                        // before that there is nothing measured to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio362190.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Live streams ask the stream's status page for metadata, bundled assets are read from
            // the APK, and other items go through UrlTrackInfoTask. With no pending item, the
            // progress dialog is simply removed.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.source.isLive()) {
                    // Skip the metadata request when this stream's status page failed before
                    if (this.isNewUrl(trackInfoItem.uri)) {
                        // The item is kept while the request runs, so a recreation saves it.
                        this.trackInfoItem = trackInfoItem;
                        // The metadata task reports its response status and the parsed info;
                        // showTrackInfo handles the result through the handler.
                        final MetadataTask metadataTask = new MetadataTask(new MetadataTask.PickerListener() {
                            @Override
                            public final void onStatus(final String html, final int responseCode) {
                                // A failed request marks the URL as failed; the dialog is still
                                // shown with whatever the item itself provides.
                                if (responseCode != MetadataTask.STATUS_OK) {
                                    Audio362190.this.lastBadUrl = trackInfoItem.uri;
                                }
                            }

                            @Override
                            public final void onInfo(final ShoutcastInfo shoutcastInfo) {
                                Audio362190.this.showTrackInfo(trackInfoItem, shoutcastInfo);
                            }
                        });
                        // Stored so that cancelling the progress dialog, or onDestroy, can cancel
                        // it.
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(trackInfoItem.uri);
                        return;
                    }
                    // A stream already known to fail skips the request and shows only the item's
                    // own data.
                    this.showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = trackInfoItem;
                // Shared by the asset and URL lookups. It clears the pending state, then swaps the
                // progress dialog for the details dialog on the handler.
                final TrackInfoListener resultHandler = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        Audio362190.this.trackInfoTask = null;
                        Audio362190.this.trackInfoItem = null;
                        if (Audio362190.this.handler != null) {
                            Audio362190.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio362190.this.removeDialog(3);
                                    // An empty title from the metadata lookup falls back to the
                                    // playlist's title for the item. A lookup that read no tags
                                    // leaves the rest empty.
                                    final String title = trackInfo != null ? trackInfo.title : null;
                                    Audio362190.this.trackInfoTitle = (title != null && title.length() > 0) ? title : trackInfoItem.title;
                                    Audio362190.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                    Audio362190.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                    Audio362190.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                    Audio362190.this.trackInfoShoutcast = "";
                                    Audio362190.this.trackInfoDescription = trackInfoItem.description;
                                    Audio362190.this.trackInfoScrollY = 0;
                                    Audio362190.this.showingTrackInfo = true;
                                    Audio362190.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets open a file descriptor under the playlist folder. Example: folder
                // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder opens
                // "a.mp3".
                if (trackInfoItem.isAsset()) {
                    final AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(resultHandler);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = trackInfoItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // A missing asset clears the lookup and removes the progress dialog
                        // without showing any details.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio362190.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other item is looked up by its URI.
                final UrlTrackInfoTask remoteMetadataTask = new UrlTrackInfoTask(resultHandler);
                this.trackInfoTask = remoteMetadataTask;
                remoteMetadataTask.execute(trackInfoItem.uri);
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio362190.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked; any
     * repeat mode other than the three named ones checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem checkedShuffleItem = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId = 0;
                switch (this.getRepeatMode()) {
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the pendingRequestCode values 1, 2 and 3, and only the first grant
     * result is inspected. pendingTrackType is read here, so it must still hold the index; both
     * pending fields are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
    }

    /**
     * On returning to an expandable playlist, a manager status of EXPANDED expands again and SAVED
     * reloads the file with a 24-hour max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio362190_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being carried across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state and flags that onCreate restores. The scroll position is read
     * from the live view only while the details dialog is showing; otherwise no scroll is saved
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Rereads the player type preference, then binds to AudioService with the START action unless
     * a bind is already in place or requested. Each of the three local receivers is registered
     * once, and the playback views are refreshed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds, unregisters the receivers, drops view references and stops the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio362190_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Either flag means bindService was called, so unbindService has a connection to release.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A toolbar colour of -1 leaves the controls' background unchanged. The text colour goes to
     * applyThemeColor, where -1 means using the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControlStub = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlStub != null) {
                musicControlStub.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on storage and,
     * while a service is connected, with what it is playing. It returns whether any record
     * changed. activity must be assigned before execute, and the loop stops early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio362190 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownload();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, playback is compared against
                    // AudioItem.empty(). The samePlaylist check further down keeps items of this
                    // list from taking on playback states in that case.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.get(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is off or its file is
                                // missing.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live start downloading. Items left PLAYING or STREAMING that are
                                // not the service's current track become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        this.activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED
                            // from the service's state; a stopped service leaves that item
                            // untouched.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService cache;
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cache = this.activity.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cache = this.activity.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache = this.activity.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setState(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags and DOWNLOADED states are
                    // reconciled.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.get(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles broadcasts from the audio service, ignoring all of them unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio362190.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or is not a PlaybackState
                // name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service title and the pause button, stops the blink, and
                    // rewinds the bar and the time label.
                    case Preparing:
                        if (Audio362190.this.audioService != null) {
                            Audio362190.this.setTrackTitle(Audio362190.this.audioService.getTitle());
                        }
                        Audio362190.this.updatePlayPauseButtons(true);
                        Audio362190.this.stopTitleBlink();
                        if (Audio362190.this.seekBar != null) {
                            Audio362190.this.seekBar.setProgress(0);
                        }
                        Audio362190.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and clears the title unless the title already reads
                    // no-track.
                    case Stopped:
                        if (Audio362190.this.seekBar == null) {
                            Audio362190.this.seekBar = (SeekBar) Audio362190.this.findViewById(R.id.seekbar);
                        }
                        if (Audio362190.this.seekBar != null) {
                            Audio362190.this.seekBar.setProgress(0);
                        }
                        Audio362190.this.setCurrentTimeText("0:00");
                        Audio362190.this.updatePlayPauseButtons(false);
                        Audio362190.this.stopTitleBlink();
                        if (Audio362190.this.statusText != null && !Audio362190.this.statusText.equals(Audio362190.this.getString(R.string.no_track))) {
                            Audio362190.this.setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the views from the service, which also restarts the
                    // progress loop.
                    case Playing:
                        Audio362190.this.refreshPlaybackUi();
                        Audio362190.this.updatePlayPauseButtons(true);
                        Audio362190.this.stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the time-label blink.
                    case Paused:
                        Audio362190.this.updatePlayPauseButtons(false);
                        if (Audio362190.this.titleBlinker != null) {
                            Audio362190.this.titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = Audio362190.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio362190.this.seekBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
                    Audio362190.this.seekBar.setProgress(position);
                    Audio362190.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text becomes the no-track string. A non-empty text that arrives while the
            // service is stopped blanks the title, unless the title already reads no-track.
            if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio362190.this.getString(R.string.no_track);
                } else if (Audio362190.this.audioService != null &&
                        Audio362190.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Audio362190.this.statusText != null &&
                        !Audio362190.this.statusText.equals(Audio362190.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio362190.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR changes anything: its message, when present, replaces the title.
            // TRACK_CHANGED is ignored.
            if (!"net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio362190.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list, a missing one, or an
     * error status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean bindPlaylist = true;
                // This is decided before the playlist is replaced. The service receives the loaded
                // list only when it holds none, or its list isSameAs the one this activity held
                // until now.
                if (Audio362190.this.audioService == null || (Audio362190.this.audioService.getPlaylist() != null && !Audio362190.this.audioService.getPlaylist().isSameAs(Audio362190.this.playlist))) {
                    bindPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is taken from the manager's static slot and given the stored
                // modes before it is synced, shown and saved back.
                final Playlist playlist = Audio362190_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio362190.this.playlist = playlist;
                    Audio362190.this.playlist.repeatMode = repeatMode;
                    Audio362190.this.playlist.shuffleMode = shuffleMode;
                    Audio362190.this.syncServicePlaylist(Audio362190.this.playlist);
                    Audio362190.this.refreshPlaylistView();
                    Audio362190.this.updateShuffleIndicator(Audio362190.this.getShuffleMode());
                    Audio362190.this.updateRepeatIndicator(Audio362190.this.getRepeatMode());
                    Audio362190.this.savePlaylist();
                    if (bindPlaylist) {
                        Audio362190.this.audioService.setPlaylist(Audio362190.this.playlist);
                        Audio362190.this.audioService.startIndex = 0;
                    }
                    Audio362190.this.refreshPlaybackUi();
                    if (Audio362190.this.audioService != null && Audio362190.this.isPlayingThisPlaylist()) {
                        if (Audio362190.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (Audio362190.this.titleBlinker != null) {
                                Audio362190.this.titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so one is built from the resource arrays.
                Audio362190.this.expandPlaylist();
            }
            else if ("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that no save follows, since the expand request
                // already asked for one, and the spinner stops even when no list came back.
                boolean bindPlaylist = true;
                if (Audio362190.this.audioService == null || (Audio362190.this.audioService.getPlaylist() != null && !Audio362190.this.audioService.getPlaylist().isSameAs(Audio362190.this.playlist))) {
                    bindPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio362190_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio362190.this.playlist = playlist;
                    Audio362190.this.playlist.repeatMode = repeatMode;
                    Audio362190.this.playlist.shuffleMode = shuffleMode;
                    Audio362190.this.syncServicePlaylist(Audio362190.this.playlist);
                    Audio362190.this.refreshPlaylistView();
                    Audio362190.this.updateShuffleIndicator(Audio362190.this.getShuffleMode());
                    Audio362190.this.updateRepeatIndicator(Audio362190.this.getRepeatMode());
                    if (bindPlaylist) {
                        Audio362190.this.audioService.setPlaylist(Audio362190.this.playlist);
                        Audio362190.this.audioService.startIndex = 0;
                    }
                }
                Audio362190.this.stopRefreshProgress();
            }
            else {
                if ("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                if ("net.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusName = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                        // ERROR_EXPANDING stops the spinner; saving and loading errors, and any
                        // other status, change nothing.
                        switch (playlistStatus) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Audio362190.this.stopRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
