/*
 * Shows an audio playlist and keeps its player controls in step with a bound AudioService. The
 * list comes from resource arrays or, when Playlist.isExpandable holds, from
 * Audio362185_PlaylistManager, which loads, expands and saves it and answers through local
 * broadcasts. playlist and audioService are the shared state, and most UI updates check
 * isCurrentPlaylistActive, so the controls mirror playback only while the service plays a list
 * that isSameAs this one. onStart binds and registers receivers, and onStop saves, unbinds and
 * unregisters. Context menu groups set ringtones behind permission prompts, share, manage cache
 * downloads and open a track info dialog filled by background tasks.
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
 * Activity that shows an audio playlist together with the player controls.
 */
public class Audio362185 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it about the "material" key, with this
     * activity as context.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    // permission request codes, also used as context menu group ids
    private static final int PERM_REQUEST_WRITE_FOR_RINGTONE = 1;
    /**
     * Codes 1 to 3 also serve as the type argument of startRingtoneSet and as requestPermissions
     * codes, so onRequestPermissionsResult can tell which sound a grant was for; startRingtoneSet
     * maps 1, 2 and 3 to RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND.
     */
    private static final int PERM_REQUEST_WRITE_FOR_NOTIFICATION = 2;
    private static final int PERM_REQUEST_WRITE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3; onActivityResult
     * checks only this code before retrying the pending ringtone request.
     */
    private static final int PERM_REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    // ringtone types passed to the SetRingtoneService
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    /**
     * ALARM_SOUND is 4 while its request code is 3, so request codes can't go to setRingtone
     * directly: getRingtoneTypeName would throw for 3. Every caller maps the code through a switch
     * first.
     */
    private static final int ALARM_SOUND = 4;

    /** player type */
    private static final int AUDIO = 0;

    /**
     * Background color from onToolbarSwatchReady, painted onto the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Compared with R.string.no_track to decide whether refreshPlayerUi and the Stopped state may
     * replace the title; saved and restored under StatusText.
     */
    private String statusText;      // status text of the current track
    /**
     * Set when playerConnection connects and set to null only in onDestroy; onServiceDisconnected
     * and onStop change serviceBound but leave this reference as it is.
     */
    private AudioService audioService;
    /**
     * Each receiver field is registered in onStart only while null, and unregistered and nulled in
     * onStop, so a start after a stop registers a fresh instance and none is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and cacheService are set by cacheConnection; the cache actions in
     * onContextItemSelected call cacheService when present and otherwise start AudioCacheService
     * with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate; the three receivers are registered on it in onStart, so they only get
     * broadcasts sent through LocalBroadcastManager within this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; the loops in doInBackground check isCancelled on every row,
     * so a cancelled sync stops between rows.
     */
    private CacheSyncTask cacheTask;

    // track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog: captured in onSaveInstanceState while the dialog
     * shows, reapplied in onPrepareDialog and reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by setShoutcastTrackInfo or by the TrackInfoListener in
     * onPrepareDialog and read by onPrepareDialog for dialog 2, where an empty or null string
     * hides that section; all of them round-trip through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // the track to show information about
    AudioItem pendingTrackItem;
    // the running track info task
    TrackInfoTask audioInfoTask;
    /**
     * Read by isNewUrl: a live item whose uri equals it gets empty stream info instead of a new
     * MetadataTask. Saved under the key LastBad7Html. Being volatile, a write on one thread is
     * seen by reads on others.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable over the track type and file arrays; when true the list goes
     * through Audio362185_PlaylistManager, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, onServiceConnected or refreshList start track 0, and
     * both clear it once acted on. onCreate sets it to false.
     */
    private boolean resumePending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;

    /**
     * Looked up in onCreate without a null check; playTrack, onClick and the receivers call
     * recyclerView.getAdapter directly, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Reads the first fully visible row in saveListState and scrolls back to it in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    /** refresh menu item: shows progress while the playlist is expanded or loaded */
    private MenuItem refreshItem;
    /**
     * Records that the refresh progress must start once the options menu exists: updateRefreshItem
     * sets it while refreshItem is null, and onCreateOptionsMenu calls updateRefreshItem again
     * when it is set. Saved under StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists and saved
     * under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to show; OK or cancel clears it. When it is restored as true,
     * onCreate loads the saved playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list; onServiceConnected may replace it with the service's own instance when
     * they are isSameAs, so index moves made by the service show in the adapter.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheClient progressPoller;
    /**
     * The view fields are found lazily on first use; onStop and playTrack null some of them so the
     * next call looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to AppUtils.getAppName for the share text when no track text can be built.
     */
    int streamId = -1;
    /**
     * -1 in both means no ringtone request is waiting; they are set before any prompt and reset
     * after every outcome, including cancel, denial and a refused write-settings grant.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** the last toast shown: will be reused */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColor runs: themeColor paints active controls and enabled mode
     * icons, inactiveColor paints modes that are off.
     */
    private int themeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindRequested is set when bindService is called and serviceBound once it connects; onStart
     * binds only while both are false, and onStop unbinds when either is true, so a bind still in
     * progress is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries onItemContextMenu adds and are checked again
     * in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped by the blinker runnable on each run, so the current time alternates between shown
     * and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; task
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken in onCreate.
     */
    private int lastRotation = -1;  // last device rotation

    /*
    position of the track in the playlist we should play as soon as we can
    -1 means we don't have a track position pending
    */
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service, refreshes the controls, then reconciles the lists: a
     * non-empty service list that isSameAs ours is adopted, an empty or null one is replaced by
     * ours, and a different list is left alone. Pending playback then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Later code checks audioService for null, so a binder whose service.get() yields null
            // leaves the controls in their idle state.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Runs before the lists are reconciled below, so isCurrentPlaylistActive here sees the
            // lists as they were at connect time.
            refreshPlayerUi();
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Paused: the current time is blinking
                startBlink();
            }

            // make sure we're using the same playlist as the service
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // if there are no tracks in the audio service set the current playlist
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // use the audio service's copy of the playlist
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        // update the PlaylistAdapter with the playlist instance
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Taken when the service's list is null or empty, for example on a fresh
                    // service, so the service plays this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                }

                // An explicit autoPlayTrack wins over resumePending; clearing both stops
                // refreshList from starting playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // The icons follow the stored modes, which getPlayOrder and getRepeatMode read from
            // preferences first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last value here; only serviceBound reports the loss.
            serviceBound = false;
        }
    };

    /** the binder between this activity and the cacheService */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On each connect the service is told to use audio_cache.dat before mergeAndDelete is
            // given this activity's own cache file name, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio362185_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            progressPoller = null;
        }
    };

    /** blinks the current time while the player is paused */
    private BlinkController blinker = new BlinkController(new Runnable() {
        // BlinkController drives this runnable; each run toggles currentTimeView, and stopBlink
        // forces the view back to visible.
        @Override
        public final void run() {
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

    /**
     * Reads the position once and reposts itself after 1000 ms only while the service is playing,
     * so the loop ends by itself on pause or stop; refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // -1 means there is no position: the bar gets -1 and the label shows 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    // The repost sits inside the seekBar check, so once onStop nulls seekBar the
                    // next run does nothing and does not post again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share and status text from an item's tags. Title Song with artist A, album B and year
     * 1999 gives Song (A, B, 1999); only album B gives Song (B); only year gives Song (1999); no
     * tags gives Song. A stream then gets a space and its uri appended. The result goes through
     * R.string.listening_to.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // streams get their address appended
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the item's uri is used alone, with no stream suffix.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text goes through R.string.listening_to unless it stays empty for a null
        // item or an item with neither title nor path.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Entry point for ringtone, notification and alarm requests, with type being request code 1 to
     * 3. It stores type and position so the permission result can continue, asks for
     * WRITE_EXTERNAL_STORAGE when it is not granted, and otherwise calls setRingtone with the
     * mapped sound type and forgets the request.
     */
    private void startRingtoneSet(int type, int position) {
        // save the request type and track position in case requestPermissions() has to let the user respond
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // see whether we need to give the user an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Rationale case: the confirmation dialog decides; OK requests the permission,
                // while Cancel, any other button or a dismissal forget the pending request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType equals type at this point, so
                                // onRequestPermissionsResult receives the same code 1 to 3 and
                                // reads pendingTrackPosition.
                                ActivityCompat.requestPermissions(Audio362185.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(message, clickListener, onCancelListener);
                return;
            }
            // No rationale needed: ask at once; the pending fields stay set until
            // onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // have permission: use it
        switch (type) {
            case PERM_REQUEST_WRITE_FOR_RINGTONE:
                setRingtone(position, RINGTONE);
                break;
            case PERM_REQUEST_WRITE_FOR_NOTIFICATION:
                setRingtone(position, NOTIFICATION_SOUND);
                break;
            case PERM_REQUEST_WRITE_FOR_ALARM:
                setRingtone(position, ALARM_SOUND);
                break;
            // An unknown type sets nothing, yet the pending request is still cleared below.
            default:
                break;
        }
        // forget the pending request
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks Audio362185_PlaylistManager to load the saved JSON file, passing maxAgeMillisecs along;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.action.LOAD", null,
                this, Audio362185_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362185_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The same listener serves OK and Cancel, so it must switch on which; cancelListener covers
     * back presses and outside touches, which press neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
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
     * Fills the track info fields for a live stream. info counts as absent when null or when it is
     * the very instance ShoutcastInfo.empty() returns, compared by identity; then only the item
     * title and description are set.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The title becomes the item title, a blank line, then the stream name, when the
            // stream name is not empty.
            trackInfoTitle = info.getStreamName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamName()
                    : item.title;
            // Five lines: online or offline from info.online being non-zero, current and total
            // listeners, peak listeners, max listeners and bitrate, joined by the system line
            // separator.
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Tag fields are cleared so sections from an earlier file track don't show in the stream
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives the MetadataTask result; it drops the task and pending item at once, then posts the
     * dialog switch to the handler so removeDialog and showDialog run on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        audioInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed before info dialog 2 is shown, and the
                    // scroll restarts at the top.
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in inactiveColor, SHUFFLE keeps the current
     * drawable in themeColor, and any other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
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
     * Sets the mode on the activity list and on the service list, then updates the icon, stores
     * the mode name under PLAYLIST_MODE and shows the toast when text is given.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no activity list or isSameOrder
            // returns false, so a list already in the activity's order is not shuffled a second
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit stores the value before returning; getPlayOrder reads it back with
                // ShuffleMode.valueOf, so only enum names are written here.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF draws the plain repeat icon in inactiveColor; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in themeColor through the filter set after the
     * switch; other modes look like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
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
     * Order: service first, then the activity list, the icon, the REPEAT_MODE preference and the
     * toast. Service and list are each skipped when null, yet the preference is stored either way,
     * so the mode carries over to lists built later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Show the pause button while this activity's playlist is playing, else the play button.
     * @param isPlaying whether the player is now playing
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Playing another list counts as not playing here, so this screen shows the play button
        // while the service plays something else.
        boolean isActive = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /** @return true if the url differs from the last one whose info could not be read */
    private boolean isNewUrl(String url) {
        // Also false for a null url, in which case onPrepareDialog shows empty stream info without
        // fetching.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Touches the file system and is called from CacheSyncTask.doInBackground. The path is first
     * mapped through the cache service, so the result is false whenever cacheService is null.
     */
    private boolean isCacheFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Used when canWriteSettings is false. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult then retries startRingtoneSet; Cancel,
     * other buttons and dismissal forget the request.
     */
    private void requestWriteSettings(int type, int position) {
        // save the request type and track position in case the user has to grant the setting
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
                        startActivityForResult(intent, PERM_REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(message, clickListener, onCancelListener);
    }

    /**
     * One Toast is made lazily with empty text and reused, so a new message replaces the shown
     * text instead of adding another toast. Null or empty text shows nothing.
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
     * Hand the new playlist to the audio service, keeping the service's current track
     * selected in it when the lists are the same.
     */
    private void setCurrentPlaylistState(Playlist newPlaylist) {
        // Both must be non-null or nothing is handed over. When the service has no list, the new
        // one is given to it directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.resetLoadState runs whenever the service already holds a list, before
                // the comparisons.
                Playlist.resetLoadState();
                // The shown callers assign playlist to newPlaylist before calling, so this
                // compares the service list with the new one; when isEqualTo holds, index
                // reconciliation is skipped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing some other list keeps it: nothing is handed over and
                        // startIndex is left untouched.
                        return;
                    }
                    // The service's index is reused only while, in the new list, it points at the
                    // item the service is playing. Otherwise the item is searched in the new list,
                    // first as an item and then by path. An index of -1 leaves the new list's
                    // index untouched through isValidIndex.
                    int index = servicePlaylist.currentIndex();
                    // Example: the service plays item X at index 2 while the new list has X at 4.
                    // get(2) is not the same track, indexOf finds 4, and the new list's current
                    // index becomes 4.
                    if (index == -1 || !AudioItem.sameTrack(newPlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfId(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a list, including when the two lists were equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * accentColor -1 means take the text color of the toolbar theme; when that theme resolves to
     * 0, themeColor keeps its earlier value. inactiveColor is themeColor tinted through the same
     * theme, or equal to it without one. Play, pause, title, times, prev and next are then painted
     * in themeColor and the mode icons in inactiveColor.
     */
    private void applyThemeColor(int accentColor) {
        int themeResId;
        if (accentColor == -1) {
            // use the contrast color of the toolbar theme
            themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.textColorFor(ThemeUtils.themeFor(this, themeResId));
                themeColor = accentColor;
            }
        } else {
            themeColor = accentColor;
        }

        int inactive = themeColor;
        themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactive = ThemeUtils.tintFor(ThemeUtils.themeFor(this, themeResId), themeColor);
        }
        inactiveColor = inactive;

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView;
        titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView;
        timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // shuffle icon
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // repeat icon
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
    }

    /**
     * Checks in order mounted external storage, a loaded playlist, a valid position, a non-live
     * item and, for RINGTONE only, a phone radio, toasting the first failure. Then
     * SetRingtoneService gets the item, the playlist folder and ringtoneType, which must be 1, 2
     * or 4 because getRingtoneTypeName throws for anything else.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem chosenItem;
                if (playlist.isValidIndex(position)) {
                    chosenItem = playlist.get(position);
                } else {
                    chosenItem = null;
                }
                if (chosenItem != null) {
                    if (chosenItem.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device whose TelephonyManager reports PHONE_TYPE_NONE can't take a
                    // ringtone, but notification and alarm sounds still pass.
                    if (!isCellularCapable() && ringtoneType == RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", chosenItem);
                    intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                // could not get the item selected from the list
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // no playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // external storage is not mounted: no sense setting the ringtone
        String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The list index is set first, then the item is taken from the adapter rather than the list,
     * so itemIndex must be valid in the adapter. With no item or no service nothing happens. The
     * service gets the list before the play intent, and the title view is dropped so the next
     * refresh takes the service's title.
     */
    private void playTrack(int itemIndex) {
        // make sure the playlist state matches us before actually starting the service
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem chosenItem = adapter != null ? adapter.getItem(itemIndex) : null;
        if (chosenItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            titleView = null;
            // Reached when audioService survives from an earlier binding but the connection is
            // gone, for example after onStop; binding with the play intent lets onServiceConnected
            // refresh the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-casing the literal yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * ALARM_SOUND is tested before the switch; 1 and 2 map to their names, and any other value,
     * including request code 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        if (type != ALARM_SOUND) {
            switch (type) {
                case RINGTONE:
                    id = R.string.ringtone;
                    break;
                case NOTIFICATION_SOUND:
                    id = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            id = R.string.alarm_sound;
        }
        return getString(id);
    }

    /**
     * statusText is set even when the view is absent, so later checks against no_track still see
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts an EXPAND request. An expander with path, modes and id but no tracks is built and
     * stored through setLoadedPlaylist first; the track resource ids travel in the intent with
     * SAVE_AFTER_EXPANDING set. The refresh item shows progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio362185_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio362185/playlist_829175_710560_362185";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Modes come from preferences so the expanded list keeps the last choice made on this
        // screen.
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio362185_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio362185_track_files);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio362185_track_titles);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio362185_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio362185_track_types);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362185_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Show the playlist in the list view, restore the scroll position and start any pending playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context listener;
        // later calls only swap the list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio362185));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore the last scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by saveListState and is 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // start playing if appropriate
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist): a stopped service starts
                // the track, a paused one only when paused on another list, and a playing service
                // is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback didn't start, so the track from the intent is tried
                // only once.
                autoPlayTrack = -1;
            } else {
                if (!resumePending) {
                    // Nothing pending: return before resumePending is touched.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the scroll state lives in the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", 0);
    }

    /**
     * The stored name comes first, defaulting to OFF; the list and service fallbacks are reached
     * only when getPrefs returns null. RepeatMode.valueOf throws IllegalArgumentException if the
     * stored string isn't a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * valueOf behavior for an unknown stored name.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row for refreshList, plus the playback state name and current
     * index when a list exists. Called from onPause and before a refresh expands the list.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list; 0 is
            // stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * @return true if the playlist currently used by the audio service is this activity's playlist
     */
    private boolean isCurrentPlaylistActive() {
        // Uses isSameAs, not identity, so a reloaded copy of the same list still counts as active.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * @return false if running on Android M or above and the WRITE_SETTINGS permission is not granted
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions have no runtime
        // write-settings grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as capable; only PHONE_TYPE_NONE refuses.
     */
    private boolean isCellularCapable() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress, or, before the menu exists, sets
     * progressPending so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshItem() {
        boolean needInitialUpdate;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needInitialUpdate = false;
        } else {
            // no menu item yet: start the progress once the menu is created
            needInitialUpdate = true;
        }
        progressPending = needInitialUpdate;
    }

    /**
     * Used for the Stopped state: zeroes the bar and the time label, looking the bar up first if
     * needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears progressPending so a menu created later doesn't start the progress again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Finds the seek bar on every call and does nothing when it is absent. With the service on
     * this list it enables the bar, shows position, duration and title, restarts progressUpdater
     * while playing and installs the seek listener. Otherwise it resets every control to the idle
     * no_track state, stops blinking and redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when there is no cached title
                    // view, no status text or the no_track text; playTrack nulls titleView so the
                    // next refresh takes the service's title.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int playerPosition = audioService.getPosition();
                    String current;
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        current = TimeFormatter.format(playerPosition);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls from progressUpdater and the
                        // receivers, so only drags seek; a drag while another list plays moves
                        // only the label.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // refresh the list: no adapter item will be in the played state
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ask the PlaylistManager to save this playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.action.SAVE", null,
                this, Audio362185_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362185_playlist.json");
        // The list travels through a static slot on the manager class, so it must be set before
        // startService; the manager answers with PLAYLIST_SAVED or an ERROR status.
        Audio362185_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // stop blinking and make the current time fully visible
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both icons from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlayOrder());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes are ignored, so playTrack only gets 0 or more.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int itemIndex) {
        // The item id carries the row index and the group id the action, which
        // onContextItemSelected decodes. Track info, group 6, needs a non-null item; the ringtone
        // entry needs canSetRingtone and a phone radio, the other entries only their flag.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.get(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isCellularCapable()) {
                menu.add(PERM_REQUEST_WRITE_FOR_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(PERM_REQUEST_WRITE_FOR_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(PERM_REQUEST_WRITE_FOR_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio362185_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen result is handled; resultCode is not read and
        // canWriteSettings is checked directly. When granted, the pending request restarts through
        // startRingtoneSet, which may still ask for storage permission.
        if (requestCode == PERM_REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    startRingtoneSet(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity list to the service and plays its current index, or 0 without a
     * list; pause and stop send the service's actions. Prev and next drive the service when it
     * plays this list, else only move the local current index and redraw the rows. Shuffle toggles
     * and repeat cycles the stored mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Acts only once the service was obtained; before the first connection the tap
                // does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", AUDIO);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // if the audio service plays this playlist manipulate that
                if (isCurrentPlaylistActive()) {
                    // isCurrentPlaylistActive already proved audioService non-null here.
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                // else just move to the previous item in the list
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // if the audio service plays this playlist manipulate that
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                // else just move to the next item in the list
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // toggle shuffle mode
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // cycle repeat mode: off -> single -> all -> off
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * The item id is the row index and the group id the action: 1 to 3 set sounds, 4 shares, 6
     * opens track info, 11 to 19 are cache and playback actions. An id of -1 or an unknown group
     * goes to super; every known group returns true, even when its action is skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int menuId = item.getGroupId();
            if (menuId != 6) {
                Intent intent = null;
                boolean changed = false;
                // menuSwitch labels the outer switch: break menuSwitch skips the getEventName and
                // getActivityTitleForAnalytics calls and returns true at the end, while a plain
                // break inside the inner switch runs those calls and their return true.
                menuSwitch:
                switch (menuId) {
                    case PERM_REQUEST_WRITE_FOR_RINGTONE:
                        // Each sound group checks its flag, then the write-settings grant; without
                        // it requestWriteSettings prompts first and onActivityResult resumes the
                        // request.
                        if (canSetRingtone) {
                            if (canWriteSettings()) {
                                startRingtoneSet(PERM_REQUEST_WRITE_FOR_RINGTONE, itemIndex);
                                return true;
                            }
                            requestWriteSettings(PERM_REQUEST_WRITE_FOR_RINGTONE, itemIndex);
                            return true;
                        }
                        break;
                    case PERM_REQUEST_WRITE_FOR_NOTIFICATION:
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                startRingtoneSet(PERM_REQUEST_WRITE_FOR_NOTIFICATION, itemIndex);
                                return true;
                            }
                            requestWriteSettings(PERM_REQUEST_WRITE_FOR_NOTIFICATION, itemIndex);
                            return true;
                        }
                        break;
                    case PERM_REQUEST_WRITE_FOR_ALARM:
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                startRingtoneSet(PERM_REQUEST_WRITE_FOR_ALARM, itemIndex);
                                return true;
                            }
                            requestWriteSettings(PERM_REQUEST_WRITE_FOR_ALARM, itemIndex);
                            return true;
                        }
                        break;
                    case 4:
                        // share
                        if (canShare) {
                            if (playlist != null) {
                                AudioItem chosenItem = playlist.get(itemIndex);
                                if (chosenItem != null) {
                                    // An item with neither title nor uri gives empty text, so the
                                    // share falls back to the app name for streamId.
                                    String singleLineSummary = buildTrackText(chosenItem);
                                    if (singleLineSummary.length() == 0) {
                                        // no track title: just say what station it is
                                        singleLineSummary = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, streamId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, singleLineSummary);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (menuId) {
                            case 11:
                                // download and play as soon as the file is cached
                                if (playlist != null) {
                                    AudioItem chosenItem = playlist.get(itemIndex);
                                    if (chosenItem != null && chosenItem.isCacheable() && !chosenItem.source.isLive()) {
                                        // Autoplay download: a play intent for this row, carrying
                                        // playlist id, manager prefix, title and a PendingIntent
                                        // that reloads the saved playlist, is wrapped in a
                                        // PendingIntent and handed to the download. Each
                                        // PendingIntent gets its own RequestCodes.next() code,
                                        // since PendingIntents differing only in extras would
                                        // otherwise match and be reused.
                                        int requestCode = RequestCodes.next();
                                        Playlist chosenPlaylist = playlist;
                                        String chosenTitle = chosenItem.title;
                                        Intent playIntent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", itemIndex);
                                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", AUDIO);
                                        if (chosenPlaylist != null) {
                                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID",
                                                    chosenPlaylist.id);
                                        }
                                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio362185_PlaylistManager.getActionPrefix());
                                        if (chosenTitle != null && !chosenTitle.isEmpty()) {
                                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", chosenTitle);
                                        }
                                        Intent playlistIntent = Audio362185_PlaylistManager.createLoadIntent(this,
                                                "Audio362185_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            if (cacheService != null) {
                                                cacheService.download(chosenItem.uri, false, true, pendingIntent);
                                                // This break leaves only the inner switch, so the
                                                // analytics calls run and true is returned.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI",
                                                    chosenItem.uri);
                                            downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when getService returned null; the toast
                                        // reports it and true is returned.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Non-cacheable, live or null items end here and return true
                                // without acting.
                                break menuSwitch;
                            case 12:
                                // download without playing
                                if (playlist != null) {
                                    AudioItem chosenItem = playlist.get(itemIndex);
                                    if (chosenItem != null && chosenItem.isCacheable() && !chosenItem.source.isLive()) {
                                        // Download without autoplay: the bound service is used
                                        // directly, else AudioCacheService is started with
                                        // AUTOPLAY false.
                                        if (cacheService != null) {
                                            cacheService.startDownload(chosenItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", chosenItem.uri);
                                        intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            case 13:
                                // cancel the download
                                if (playlist != null && cacheService != null) {
                                    // Cancelling needs the bound cache service; there is no intent
                                    // route here.
                                    AudioItem chosenItem = playlist.get(itemIndex);
                                    if (chosenItem != null) {
                                        cacheService.cancelDownload(chosenItem.uri);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            case 14:
                            // Both groups play the row, then fall through to the analytics calls.
                            case 15:
                                playTrack(itemIndex);
                                break;
                            case 16:
                                // pause
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(itemIndex)) {
                                    // Pause and stop act only when the service plays this list and
                                    // the row is playable; the row index is not sent, so the
                                    // service's own track is paused or stopped.
                                    audioService.startIndex = 0;
                                    audioService.setResume(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break menuSwitch;
                            case 17:
                                // stop
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(itemIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setResume(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break menuSwitch;
                            case 18:
                                // rewind
                                if (audioService != null && playlist != null) {
                                    // Rewind resets the stored progress for the row's id, and also
                                    // seeks the player to 0 when the service plays this list and
                                    // the row is playable. The adapter is redrawn only when
                                    // something changed, and true is returned either way.
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(itemIndex)) {
                                        audioService.startIndex = 0;
                                        audioService.setResume(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress2(playlist.idAt(itemIndex), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress2(playlist.idAt(itemIndex), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuSwitch;
                            case 19:
                                // remove from cache
                                if (playlist != null) {
                                    // Removal uses the bound service, or starts AudioCacheService
                                    // with a DELETE intent.
                                    AudioItem chosenItem = playlist.get(itemIndex);
                                    if (chosenItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteFromCache(chosenItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", chosenItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // track info
                AudioItem chosenItem = playlist.get(itemIndex);
                if (chosenItem != null) {
                    chosenItem.source.isLive();
                    // The chosen item waits in pendingTrackItem, and showDialog(3) makes
                    // onPrepareDialog start the matching info task.
                    pendingTrackItem = chosenItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls, restores saved state, then gets the playlist. With the manager idle, an
     * expandable list is loaded from its saved file and a plain one is built from resources and
     * shown at once; with the manager busy, its pending broadcast supplies the list. Binding and
     * receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio362185_activity_title);

        // inflate the music controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id set in its own layout file.
            stub.setInflatedId(View.NO_ID);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore the values preserved if the OS had to close this activity
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState;
            // trackInfoPending becomes true when dialog 2 was showing or an info fetch was still
            // waiting; either way the saved playlist is then loaded with maximum age 0.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key LastBad7Html must match the one onSaveInstanceState writes.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack comes from the AutoPlayTrack extra, -1 when absent; onServiceConnected
            // or refreshList play it once both the list and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;
        // While the manager is already working no second request is made; its broadcast reaches
        // the receiver registered in onStart.
        if (!Audio362185_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio362185_track_types,
                    R.array.Audio362185_track_files);
            if (playlistExpandable) {
                // The one-day limit below is 24 × 60 × 60 × 1000 = 86400000 ms; 0 is passed while
                // track info is shown or pending.
                refreshNeeded = true;
                // load the saved playlist: one day old at most unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // not expandable: simply build it and use it
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio362185/playlist_829175_710560_362185";
                expander = expander.addTracks(this,
                        R.array.Audio362185_track_files,
                        R.array.Audio362185_track_titles,
                        R.array.Audio362185_track_descriptions,
                        R.array.Audio362185_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A fresh start computes expandability here; a recreated activity already restored it
            // from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio362185_track_types,
                        R.array.Audio362185_track_files);
            }
            // An expansion still running shows the refresh progress again.
            if (Audio362185_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // contrast color.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is track info, 3 is the progress shown while info is fetched. Dialog 2
     * keeps its view in trackInfoView for onPrepareDialog and onSaveInstanceState; dialog 3's
     * cancel stops a running task and removes the dialog, so the next showDialog(3) builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (audioInfoTask != null) {
                            audioInfoTask.cancel(true);
                            audioInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-shown action with its icon, or is removed when showShareAction is
     * false. The refresh item is kept only for expandable lists, and a progress request made
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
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

    /**
     * Cancels any running info task and drops both the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        // stop a running track info task
        if (audioInfoTask != null) {
            audioInfoTask.cancel(true);
            audioInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled true returns at once; false passes the item to super, whose answer becomes the
     * result. The shuffle items set the mode and still pass on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a loaded list; without one super gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // build the text for the track
                String singleLineSummary = "";
                // Share text prefers the service's track, even when the service plays another
                // list: its title unless empty or no_track, then a space and the uri for a stream.
                // Otherwise the list's current item goes through buildTrackText, and empty text
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        singleLineSummary = getString(R.string.listening_to, title);
                    }
                    // for a stream append its address
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (singleLineSummary.length() > 0) {
                            singleLineSummary = singleLineSummary + " ";
                        }
                        singleLineSummary = singleLineSummary + currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    singleLineSummary = buildTrackText(playlist.current());
                }
                if (singleLineSummary.length() == 0) {
                    // no track title: just say what station it is
                    singleLineSummary = getString(R.string.listening_to, AppUtils.getAppName(this, streamId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, singleLineSummary);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position across leaving and returning.
        saveListState();
        retained = false;
    }

    /**
     * Runs on every showDialog. For 2 it fills each section from the trackInfo fields and hides
     * sections whose text is empty, showing track_has_no_title for an empty title. For 3 it starts
     * the task that fetches info for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without showingTrackInfo or the inflated view the dialog is left as it was.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // the offset is restored only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Live items get stream metadata from MetadataTask unless their uri fails isNewUrl;
            // other items read tags from an asset descriptor or from their uri. Each path keeps
            // its task in audioInfoTask so dialog 3's cancel can stop it.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    if (isNewUrl(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        MetadataTask shoutcastTask = new MetadataTask(new MetadataTask.PickerListener() {
                            @Override
                            public void onStatus(String html, int responseCode) {
                            }

                            @Override
                            public void onInfo(ShoutcastInfo info) {
                                showTrackInfo(trackItem, info);
                            }
                        });
                        audioInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // A uri equal to lastBadHtml, or a null one, skips the fetch and shows the
                    // dialog with empty stream info.
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // The tasks hand over no title, and null when the tags could not be read.
                        final String title = trackItem.title;
                        // A null trackInfo leaves album, artist and year empty, which hides those
                        // sections in dialog 2.
                        final String album = trackInfo != null ? trackInfo.album : "";
                        final String artist = trackInfo != null ? trackInfo.artist : "";
                        final String year = trackInfo != null ? trackInfo.year : "";
                        audioInfoTask = null;
                        pendingTrackItem = null;
                        // Dialog changes are posted to the handler, as in showTrackInfo.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (trackItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    audioInfoTask = assetTask;
                    try {
                        String path = trackItem.uri;
                        // Throwing here reuses the catch block's cleanup when no list, and so no
                        // folder, is loaded.
                        if (playlist == null) {
                            throw new IOException("Playlist not loaded");
                        }
                        String folder = playlist.folder;
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder leaves a.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // Any open failure clears the task and item and posts removal of the
                        // progress dialog so it doesn't stay up.
                        e.printStackTrace();
                        audioInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items read their tags from the uri.
                UrlTrackInfoTask fileTask = new UrlTrackInfoTask(listener);
                audioInfoTask = fileTask;
                fileTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no item to fetch for, the progress dialog is removed through a posted runnable,
            // after the showDialog call that led here returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu is prepared, the submenu entries matching the stored shuffle and repeat
     * modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkTarget = shuffleSubMenu.findItem(getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkTarget != null) {
                    checkTarget.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatModeEnum = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatModeEnum) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkTarget = repeatSubMenu.findItem(menuId);
                if (checkTarget != null) {
                    checkTarget.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps codes 1 to 3 to sound types 1, 2 and 4 and uses the stored position; a denial, or an
     * empty result array from an interrupted request, does nothing. The pending request is cleared
     * for every code, including those handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_REQUEST_WRITE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RINGTONE);
                }
                break;
            case PERM_REQUEST_WRITE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, NOTIFICATION_SOUND);
                }
                break;
            case PERM_REQUEST_WRITE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Only expandable lists are checked: an EXPANDED status runs the expansion again, SAVED
     * reloads the file with the one-day limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            // check the status of the expandable playlist
            PlaylistStatus playlistStatus = Audio362185_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. pendingTrackItem is stored only when set, and the
     * dialog's scroll offset only while it shows and its scroll view exists; otherwise onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // current track info
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds only when no bind is active or pending, with a START intent carrying the AUDIO player
     * type, then registers the three receivers. refreshPlayerUi runs before the connection
     * arrives, using whatever audioService holds, and onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", AUDIO);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so no second SAVE request is sent during
        // one.
        if (playlistExpandable && !Audio362185_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still pending; both flags are reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Dropping the cached views makes the next use find them again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the contrast color, or the
     * toolbar theme when it is -1, recolors them.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contrastColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for when a ringtone has been set by the SetRingtoneService.
     */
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
     * Receiver for broadcasts about the status of the playlist from the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED install the new list with the stored modes; NOT_LOADED falls back to
         * expanding from resources; ERROR stops the refresh progress only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // force the audio service to use the loaded playlist unless it has another one
                boolean forceListChange = true;
                // Checked before playlist is replaced, so it compares the service list with the
                // old activity list: a null service, or one holding a non-null list not isSameAs
                // the old one, blocks the forced handover. The null-service case also keeps the
                // setPlaylist call below from running on null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    forceListChange = false;
                }
                // keep the last-set modes for the new list
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Audio362185_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes from preferences override those stored in the loaded file.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    setCurrentPlaylistState(playlist);
                    refreshList();
                    updateModeIcons();
                    // Saving right after loading writes the list back with the modes just applied.
                    savePlaylist();
                    if (forceListChange) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A paused service on this list starts the time blinking again.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // no saved playlist was loaded
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean forceListChange = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    forceListChange = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlayOrder();
                // Same steps as LOADED, without saving or refreshing the player controls.
                Playlist expandedPlaylist = Audio362185_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    setCurrentPlaylistState(playlist);
                    refreshList();
                    updateModeIcons();
                    if (forceListChange) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no list came back, so the progress ends with any expansion reply.
                stopRefreshAnimation();
                return;
            }
            if (!"net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev710560.app829175.Audio362185.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // PlaylistStatus.valueOf throws for a status name that isn't one of its
                    // constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts about the cache status sent by the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts about track and player state sent by the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored while the service plays another list. STATE_CHANGED updates
         * buttons, blinking, title and bar and redraws the rows; POSITION_CHANGED moves the bar
         * and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore broadcasts unless the service plays this playlist
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button at once, before playback begins, and zeroes
                    // the bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        // A real title is cleared on stop, while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full refresh, which sets the duration and restarts
                        // progressUpdater.
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused keeps the position and blinks the time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // update adapter to change the play/pause indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int time = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
                return;
            }
            if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // the service is stopped: clear a shown title
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // An empty or null text shows no_track.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio362185 activity;

        /**
         * Runs off the main thread and reads the activity's playlist, cacheService and
         * audioService directly. With a service, each row's cache record is matched against the
         * file and the player: downloaded flags follow file presence, queued rows may start
         * downloading, stale PLAYING or STREAMING rows become STOPPED and the current row takes
         * the player's state. Without one only downloaded flags are reconciled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean networkAvailable = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list isn't the service's, currentItem is AudioItem.empty(), and
                    // every use of isCurrent is paired with active, so no row takes a playing
                    // state.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.get(i);
                        if (trackItem != null) {
                            String path = trackItem.uri;
                            boolean isCurrent = trackItem.matches(currentItem);
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // Example: a record marked downloaded whose file is gone, or whose
                                // caching is off, is set back to not downloaded; a record in
                                // DOWNLOADED state without the flag gets the flag when its file
                                // exists, else drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.filePath))) {
                                        activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows start downloading only when auto-download is on and
                                // the row is cacheable and not live.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.source.isLive()) {
                                        activity.cacheService.startDownload(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    // A row still marked PLAYING or STREAMING that isn't the
                                    // service's current track becomes STOPPED.
                                    activity.cacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (active && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped, leaves the
                                    // current row's record as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(path, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.get(i);
                        if (trackItem != null) {
                            String path = trackItem.uri;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // Without a service only the downloaded flag and file presence are
                                // compared; rows whose record already agrees are skipped with
                                // continue and don't set changed.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag tells onPostExecute whether the rows need a redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
