/*
 * Runs the audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback by binding to AudioService and sending it action
 * intents, while the bottom controls follow service state received as local broadcasts. A playlist
 * comes either straight from resource arrays or, when expandable, from
 * Audio362452_PlaylistManager, whose LOAD and EXPAND results arrive as broadcasts that swap in the
 * new playlist and pass it to the service. The service binding and three local receivers are set
 * up in onStart and released in onStop, so the playlist and service fields are only linked while
 * the screen is started. Context-menu actions reach AudioCacheService for downloads and
 * SetRingtoneService for system sounds; the sound actions pass through write-settings and storage
 * permission steps whose pending type and index are held in fields between the callbacks.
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
 * Implements the adapter's click and context-menu callbacks, so a row tap starts playback and a
 * long press builds the per-row menu; the activity is also the click listener for every bottom
 * control button wired in onCreate.
 */
public class Audio362452 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    protected RecyclerView recycler;
    /**
     * The list shown on screen. Once the service connects and holds a playlist that isSameAs this
     * one, the field is replaced by the service's own object, so index and state changes made by
     * either side then show in both.
     */
    private Playlist playlist;
    private CacheClient loader;
    private AudioService service;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set true when a non-configuration instance is retained and set back to false in onPause.
     */
    private boolean retainInstance;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onServiceConnected and refreshList clear it after that single attempt, and onCreate starts
     * it as false.
     */
    private boolean autoPlayFirst;
    /**
     * Remembers a request to show the refresh animation made before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation and clears the flag. It is saved and restored with
     * the instance state.
     */
    private boolean pendingRefresh;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true only for
     * an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Chooses the playlist source: true means the playlist manager loads, expands and saves it,
     * false means it is built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * The fields from here to trackInfoDescription hold what the track info dialog (id 2) shows;
     * they live in fields and in the saved instance state so onPrepareDialog can rebuild the
     * dialog after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The url isNewHtml compares against; a live item whose uri equals it is shown without a new
     * stream lookup.
     */
    volatile String lastHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running track-info lookup, kept so onDestroy or a cancelled progress dialog can cancel
     * it.
     */
    TrackInfoTask metadataTask;
    /**
     * The item whose info is being looked up; onPrepareDialog for dialog 3 reads it to pick the
     * lookup, and it is saved so a recreated screen reopens the info flow.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    private Toast toast = null;
    private boolean blinkVisible = false;
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Track index taken from the AutoPlayTrack intent extra, -1 when none was given;
     * onServiceConnected or refreshList plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    protected LinearLayoutManager layoutManager;
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen asks the same checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * These flags decide which entries onItemContextMenu adds and whether onContextItemSelected
     * acts on the matching group; as initialised, only sharing is on.
     */
    private boolean canRingtone = false;
    private boolean canNotification = false;
    private boolean canAlarm = false;
    private boolean canShare = true;
    private boolean showShare = true;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The three sound codes are used as runtime permission request codes, as values of pendingType
     * and as switch keys in checkStorageAndSet and onRequestPermissionsResult; 50 is the request
     * code for the write-settings screen, so the four must stay distinct.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * pendingType and pendingIndex carry the chosen sound action and row through the permission
     * dialogs and results; every path that finishes or refuses the action puts both back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private int rotation = -1;
    /**
     * Index handed to AppUtils.getAppName when share text falls back to the app name.
     */
    int titleIndex = -1;

    // UI styling
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next and the three text labels; applyColors overwrites it once a
     * theme or toolbar colour is known.
     */
    private int mainColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyColors derives it
     * from mainColor.
     */
    private int accentColor = -536870913;

    /**
     * Delegates to the static checker shared by all instances, passing the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Looks the label up on first use and caches it; when the layout has no such view the call
     * does nothing.
     */
    private void setTimeTotal(String total) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(total);
    }

    private void setCurrentTime(String current) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * Stops the pause blinker and forces the current-time label visible, because the blinker may
     * have left it INVISIBLE mid-cycle. Nothing happens if the label has never been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text inside the listening_to string. For example, title Song, artist Band,
     * no album, year 1999 and a url give "Song (Band, 1999)" followed by a space and the url.
     * Without a title only the url is used. A null item or empty text gives an empty string.
     */
    private String trackDescription(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The bracketed part lists artist, album and year in that order, comma separated,
                // skipping empty ones; for example album Live and year 2001 with no artist give "
                // (Live, 2001)", and artist Band with album Live give " (Band, Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear)
                                text += ", " + year;
                        } else
                        if (hasYear)
                            text += year;
                    }
                    text += ")";
                }
                // With a title, the url is added only when isStream is true. Without a title, any
                // non-empty url is used alone.
                if (item.isStream()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }

        // listening_to is a format string that receives text as its argument; empty text yields an
        // empty result so each caller can fall back to the app name.
        String description = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return description;
    }

    /**
     * Records the request, then runs the sound action at once if external storage write is already
     * granted; otherwise it asks for that permission with which as the request code so
     * onRequestPermissionsResult can resume it. When a rationale is due, a dialog is shown first
     * and refusing or cancelling it clears the pending pair.
     */
    private void checkStorageAndSet(int which, int index) {
        pendingType = which;
        pendingIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType, the which value stored
                                        // above, so the answer lands in the matching case of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio362452.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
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
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }
            // Returns while the permission request is open; pendingType and pendingIndex stay set
            // for the result callback.
            return;
        }
        switch (which) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            // An unknown code runs no action but still clears the pending pair below.
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls and then reconciles
     * playlists: an empty service playlist receives ours, a service playlist that isSameAs ours
     * replaces our field so both share one object, and a different one is left as it is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on the binder being the ServiceBinder handed out by AudioService;
            // the service reference inside it is read through get().
            ServiceBinder sb = (ServiceBinder)binder;
            AudioService theService = (AudioService) sb.service.get();
            service = theService;
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar and buttons first reflect
            // whatever the service already plays.
            refreshPlayback();

            // A paused service on this playlist starts the time label blinking, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if (service != null && isPlayingCurrent() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setResume(false);
                } else {
                    // Adopting the service's object means its current index and playback state win
                    // over the freshly built list, and the adapter is pointed at the same object
                    // so rows show them.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.startIndex = 0;
                        service.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play index takes priority over autoPlayFirst; both are cleared so
                // a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playIndex(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else
                if (autoPlayFirst) {
                    playIndex(0);
                    autoPlayFirst = false;
                }
            }
            // Icons are set from the stored preferences rather than from the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each time the cache service connects, it is switched to audio_cache.dat and then asked to
     * merge and delete the screen-specific file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            AudioCacheService theService = (AudioCacheService) sb.service.get();
            cacheService = theService;
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio362452_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, with blinkVisible
     * holding the state for the next run; when and how often it runs is up to BlinkController.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so
     * runnables posted from lookup callbacks run their dialog and toast calls on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio362452_activity_title);
    }

    /**
     * Returns "audio_event": the base name lower-cased with "_event" appended.
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playIndex(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true there;
     * from API 23 the system is asked.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * Reports whether the device has a phone radio: PHONE_TYPE_NONE gives false, and a missing
     * TelephonyManager is treated as true.
     */
    private boolean isMobileNetwork() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            return true;
    }

    /**
     * Inflates the controls, wires the listeners, restores saved dialog and refresh state, then
     * either asks the playlist manager to load the playlist or builds it from resources straight
     * away. The service is not bound here; onStart binds it and playback waits for
     * onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio362452_activity_title);

        // Inflate the music controls.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated layout's own root id in place instead of
        // overriding it; a failed inflation hides the stub.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // Play and pause buttons.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous and next controls.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        // Shuffle and repeat indicators.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // The layout must provide R.id.recycler; refreshList checks it for null, while other
        // methods use it directly.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean needShowInfo = false;
        // Reads back what onSaveInstanceState wrote; an open info dialog or a lookup in progress
        // sets needShowInfo, which changes the load request made below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo)
                needShowInfo = true;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                needShowInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is pushed into the title view right away.
            if (statusText != null)
                setTrackTitle(statusText);
            pendingRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to auto-play, if the intent asks for one.
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; the index is played once the service and playlist
            // are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is still loading, no new request is made; only expandability and the
        // refresh animation are restored in the else branch.
        if (!Audio362452_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio362452_track_types,
                    R.array.Audio362452_track_files);
            // An expandable playlist is loaded by the manager with a maximum age of 24*60*60*1000
            // = 86,400,000 ms, or with 0 when an info dialog has to be shown again.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 24*60*60*1000L;
                if (!needShowInfo)
                    requestLoad(maxAgeMillis);
                else
                    requestLoad(0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // takes the stored shuffle and repeat modes, and is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio362452/playlist_829175_710560_362452";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio362452_track_files,
                        R.array.Audio362452_track_titles,
                        R.array.Audio362452_track_descriptions,
                        R.array.Audio362452_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start during loading, expandability is worked out again; after recreation
            // the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio362452_track_types,
                        R.array.Audio362452_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh item may not exist yet, so startRefreshAnimation can only mark the
            // animation as pending.
            if (Audio362452_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Adjust the hardware volume button.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.showIn(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remembers the display rotation at creation time.
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            rotation = d.getRotation();

        // -1 makes applyColors derive the colours from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showIn(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup with interruption and drops the references to it, the pending item
     * and the service before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while a lookup
     * runs; any other id goes to the superclass. The inflated info view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag keeps the dialog from being reopened after
                            // recreation.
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
        } else
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);
            progress.setMessage(message);
            progress.setIndeterminate(true);
            // Cancelling the progress aborts the lookup, drops the pending item and removes dialog
            // 3 so the next showDialog(3) builds it afresh.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progress;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Clears the lookup state at once, then posts the UI work to the handler: remove the progress,
     * fill the info fields from the item and any stream details, and open dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoShoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference and means there are no stream
                    // details. When the stream title is non-empty, the title becomes the item
                    // title, two line separators, then the stream title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (info.getStreamName().length() > 0)
                            trackInfoTitle += newLine + newLine + info.getStreamName();

                        // Fill in empty fields for now.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // online is read as a flag: any non-zero value gives the online text.
                        trackInfoShoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The stream section becomes five lines, separated by the system line
                        // separator: status, current and total listeners, peak listeners, maximum
                        // listeners and bitrate, each formatted by its string resource.
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.totalListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);

                        trackInfoDescription = item.description;
                    }
                    else {
                        // Without stream details only the item's own title and description are
                        // shown; trackInfoShoutcast stays empty, so onPrepareDialog hides that
                        // section.
                        trackInfoTitle = item.title;
                        // Fill in empty fields for now.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }
                    // A newly shown dialog starts at the top; a dialog restored after recreation
                    // keeps the offset read in onCreate.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Share is forced into the action bar with its icon when showShare is set and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a refresh
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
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

        // Add in a refresh button.
        if (needRefreshAction) {
            // Stored so startRefreshAnimation and stopRefreshAnimation can expand or collapse its
            // action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (pendingRefresh)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores the
     * mode name under REPEAT_MODE, the key getRepeatMode reads first; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (service != null)
            service.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shuffles the local list first, then shuffles the service list only when
     * sp.isSameOrder(playlist) says their orders differ, as when the service holds a separate
     * list. When both fields hold one object it has just been shuffled and is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist sp = (service != null ? service.getPlaylist() : null);
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !sp.isSameOrder(playlist))
                    sp.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the repeat icon in the accent tint, ONE_TRACK the repeat-one icon in mainColor,
     * and ALL_TRACKS the repeat icon in mainColor. The default branch only handles values outside
     * these three.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tintColor;
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tintColor = accentColor;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tintColor = mainColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tintColor = mainColor;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            // This final filter replaces the colorPrimary filter set in the ALL_TRACKS case, so
            // that mode ends up tinted mainColor as well.
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon with the accent tint; SHUFFLE keeps the current drawable
     * and only changes its tint to mainColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) { // there's an indicator in the UI
            int tintColor;
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tintColor = accentColor;
                break;

            case SHUFFLE:
                tintColor = mainColor;
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * bindRequested keeps onStart from binding twice before onServiceConnected arrives; onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Reads the player type, binds to AudioService (creating it if needed), registers the three
     * local receivers once each and refreshes the controls; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio362452.this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0 as an extra.
            Intent startService = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null, this, AudioService.class);
            startService.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
            bindService(startService, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so each receiver is registered at most once per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Uses whatever service reference is held at this point; with none, refreshPlayback shows
        // the idle controls until onServiceConnected refreshes them again.
        refreshPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position, playback state and current index before the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        // Now the Activity has been paused we are no longer retaining the instance.
        retainInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
     * task, unbinds the service and unregisters all three receivers. titleView and seekBar are
     * dropped so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist away in case anything changed.
        if (playlistExpandable) {
            if (!Audio362452_PlaylistManager.isSaving(this))
                savePlaylistToFile();
        }

        // Cancel the cache sync task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only the request was made, matching the bindService call in onStart or
        // playIndex.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Returns true for handled items and passes the rest to the superclass. The shuffle items do
     * not set processed, so after being applied they also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track: {
                processed = true;
                // Only shows a toast; the list is not scrolled.
                Toast.makeText(Audio362452.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.refresh: {
                // Saves the scroll position before the expand so refreshList can scroll back to it
                // when the expanded list arrives.
                savePosition();
                expandPlaylist();
                processed = true;
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            // Share text is taken, in order, from the service's title plus the url of a stream
            // item, then from the local playlist's current item via trackDescription, and finally
            // from the app name.
            case R.id.share: {
                String description = "";
                if (service != null && service.hasTrack()) {
                    String encTitle = service.getTitle();
                    // The no_track placeholder title is never shared.
                    if (encTitle != null && encTitle.length() > 0 && !encTitle.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, encTitle);
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isStream()) {
                            if (description.length() > 0)
                                description += " ";
                            description += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.currentIndex();
                        if (index != -1) {
                            AudioItem currentItem = playlist.current();
                            description = trackDescription(currentItem);
                        }
                    }
                }

                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, titleIndex));

                processed = true;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(share);
                break;
            }

            // Stop is sent as a started-service command built from the service's own stop action
            // and class.
            case R.id.stop:
                if (service != null)
                    startService(new Intent(service.getStopAction(), null, this,
                            service.getClass()));
                processed = true;
                break;
        }

        if (!processed) {
            boolean originalResult = super.onOptionsItemSelected(item);
            return originalResult;
        } else {
            return true;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks shuffle-on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubMenu = shuffle.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem submenuItem = shuffleSubMenu.findItem(itemId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubMenu = repeat.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // repeat_mode_off is preset, so a mode outside the three cases still checks the
                // off entry.
                switch (repeatMode) {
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
                MenuItem submenuItem = repeatSubMenu.findItem(itemId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, acts on what the manager finished while the screen was stopped:
     * EXPANDED starts a new expand, SAVED a load with the 24-hour limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio362452_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24*60*60*1000L;
                requestLoad(maxAgeMillis);
            }
        }
    }

    /**
     * The dialog scroll offset is read from the live view only while the info dialog shows;
     * otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is pending, so a null value after restore means none was
        // running.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", pendingRefresh);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 the title always shows, falling back to track_has_no_title; each of the
        // artist, album, year, stream and description sections shows its heading, line and text
        // only when its field is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String info = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        info = trackInfoTitle;
                    else
                        info = getString(R.string.track_has_no_title);
                    tv.setText(info);
                }

                View infoView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoView != null) infoView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) infoView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                infoView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoView != null) infoView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) infoView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                infoView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoView != null) infoView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) infoView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoView != null) infoView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) infoView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                infoView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoView != null) infoView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the view has gone through its
                            // pending layout pass.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoView != null) infoView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else
        if (id == 3) {
            // The lookup for pendingItem starts each time the progress dialog is prepared. Live
            // items use MetadataTask with the stream url, assets use AssetTrackInfoTask with a file
            // descriptor, and all other items use UrlTrackInfoTask. Every failure path removes
            // the progress and shows a toast.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live url equal to lastHtml is not fetched again. The dialog shows at once
                    // with ShoutcastInfo.empty(), so the stream fields stay empty.
                    boolean newAddress = isNewHtml(item.uri);
                    if (newAddress) {
                        pendingItem = item;
                        // onInfo chooses between success and error using the code onStatus stored
                        // earlier, so it relies on onStatus arriving first.
                        MetadataTask.PickerListener callback = new MetadataTask.PickerListener() {
                            int status;

                            @Override
                            public void onStatus(String html, int responseCode) {
                                status = responseCode;
                            }

                            @Override
                            public void onInfo(ShoutcastInfo info) {
                                if (status == MetadataTask.STATUS_OK)
                                    showTrackInfo(item, info);
                                else
                                    onTrackInfoError(item);
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Info text was already loaded. Show it now.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // A null TrackInfo counts as failure; a non-null one opens the dialog with the
                    // item's own fields only, since showTrackInfo gets no stream details here.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info == null) {
                                onTrackInfoError(item);
                                return;
                            }
                            showTrackInfo(item, null);
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        metadataTask = task;
                        try {
                            String filePath = item.uri;
                            // Assets in a playlist folder are opened as folder/uri; for example
                            // folder music and uri a.mp3 give music/a.mp3, while a null or empty
                            // folder leaves the uri alone.
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder))
                                filePath = folder + "/" + filePath;

                            // openFd throws IOException when the asset is missing or stored
                            // compressed in the package, which sends control to the catch block.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clears the lookup state and posts the progress removal and failure
                            // toast to the handler, as the other failure paths do.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        String message = getString(R.string.audio_track_info_failed, "");
                                        showToast(message);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress is removed and the generic failure toast
                // is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            String message = getString(R.string.audio_track_info_failed, "");
                            showToast(message);
                        }
                    });
                }
            }
        }
    }

    /**
     * Drops the pending item and posts removal of the progress dialog plus a toast naming the
     * failed item's uri.
     */
    private void onTrackInfoError(final AudioItem badItem) {
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String message = getString(R.string.audio_track_info_stream_failed, badItem.uri);
                    showToast(message);
                }
            });
        }
    }

    /**
     * A null url is never new; any other url that differs from lastHtml, including when lastHtml
     * is null, is.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * The sound action runs only when slot 0 of the results holds a grant; an empty array, as for
     * an interrupted request, skips it. The pending pair is cleared in every case, including codes
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On return from the write-settings screen the grant is checked again instead of reading
     * resultCode; with a grant and a complete pending pair it continues to the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    checkStorageAndSet(pendingType, pendingIndex);
            } else {
                // Operation cancelled.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request and explains it in a dialog; OK opens the system write-settings screen
     * for this package, with the answer arriving in onActivityResult under code 50, and Cancel or
     * back clears the pending pair.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
                                startActivityForResult(intent,
                                        PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id, which
     * onContextItemSelected decodes. Group 6 is track info, 1 to 3 are the sound targets and 4 is
     * share; the ringtone entry also needs a phone radio, and an invalid position adds nothing.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (canRingtone && isMobileNetwork())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (canNotification)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (canAlarm)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Play hands the local playlist to the service and asks it to start at the playlist's current
     * index, or 0 without a playlist, with player type 0.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause) {
                if (service != null)
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
            } else
            if (id == R.id.stop) {
                if (service != null)
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            } else
            if (id == R.id.prev) {
                // When the service is not on this playlist, prev and next only move the local
                // current index and redraw the list; nothing starts playing.
                if (isPlayingCurrent()) {
                    startService(new Intent(service.getPrevAction(), null, this, service.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else
            if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else
            if (id == R.id.indicator_shuffle) {
                // The indicator toggles between two modes; any mode other than SEQUENTIAL counts
                // as on and goes back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the playlist position and the group id selects the action, matching
        // the menu.add calls in onItemContextMenu. An item id of -1 goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        boolean processed = false;

        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // pendingItem has to be set before showDialog(3), because onPrepareDialog
                        // reads it to choose and start the lookup.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                processed = true;
                break;

            // Only cacheable, non-live items are handled. A PendingIntent that plays this row is
            // built and given to the cache service to fire when the file is ready; the play intent
            // itself carries a second PendingIntent that loads the saved playlist file.
            case 11: { // download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes, so it
                        // does not match an existing PendingIntent built from an equal intent.
                        int requestCode1 = RequestCodes.next();
                        Playlist plist = playlist;
                        String eventTitle = audioItem.title;

                        // Prepare any intents needed by the service.
                        Intent playIntent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);

                        if (plist != null) {
                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", plist.id);
                        }

                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio362452_PlaylistManager.getActionPrefix());

                        if (eventTitle != null && !eventTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", eventTitle);
                        }

                        // This load intent names the same JSON file that savePlaylistToFile and
                        // requestLoad use.
                        Intent loadIntent = Audio362452_PlaylistManager.createLoadIntent(
                                this,
                                "Audio362452_playlist.json");
                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio362452.this, RequestCodes.next(), loadIntent, 0));

                        // Create the PendingIntent needed by the caching service to start the
                        // AudioService with the selected song.
                        PendingIntent notifySongAvailable = PendingIntent.getService(
                                Audio362452.this, requestCode1, playIntent, 0);
                        if (notifySongAvailable != null) {
                            // Download the selected track and notify our service.
                            Intent cacheIntent;
                            // Uses the bound cache service directly when there is one; otherwise
                            // it starts the service with a DOWNLOAD intent carrying the url,
                            // autoplay on and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true,
                                        notifySongAvailable);
                            }
                            else {
                                cacheIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT",
                                        notifySongAvailable);
                                startService(cacheIntent);
                            }

                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio362452.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                processed = true;
                break;
            }

            // Same route as the download-and-play case, but with autoplay off and no
            // PendingIntent.
            case 12: { // cache track in background if not cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.source.isLive()) {
                        // Download the selected track.
                        Intent cacheIntent;
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        }
                        else {
                            cacheIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                processed = true;
                break;
            }

            // Cancelling needs the bound cache service; without the binding nothing happens.
            case 13: { // cancel the download
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                processed = true;
                break;
            }

            case 14: // play next
            case 15: { // start playing if not playing
                // These two options currently do the same thing.
                playIndex(position);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                processed = true;
                break;
            }

            // Pause, stop and reset act on the service only when it is on this playlist and the
            // row is playable; startIndex and resume are reset before each.
            case 16: { // pause if playing
                if (service != null && playlist != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    boolean playingThis = (playlist.isSameAs(servicePlaylist)
                            && playlist.isItemPlayable(position));

                    if (playingThis) {
                        service.startIndex = 0;
                        service.setResume(false);
                        Intent pauseIntent = new Intent(service.getPauseAction(), null,
                                this, service.getClass());
                        startService(pauseIntent);
                    }
                }
                processed = true;
                break;
            }

            case 17: { // stop if playing
                if (service != null && playlist != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    boolean playingThis = (playlist.isSameAs(servicePlaylist)
                            && playlist.isItemPlayable(position));

                    if (playingThis) {
                        service.startIndex = 0;
                        service.setResume(false);
                        Intent stopIntent = new Intent(service.getStopAction(), null, this,
                                service.getClass());
                        startService(stopIntent);
                    }
                }
                processed = true;
                break;
            }

            // The row's stored progress is reset to 0 in the cache service whether or not it is
            // playing, and the service seeks to 0 only when it is. The list redraws only if one of
            // these happened.
            case 18: { // reset progress to the start
                if (service != null && playlist != null) {
                    boolean needRefresh = false;
                    Playlist servicePlaylist = service.getPlaylist();
                    boolean playingThis = (playlist.isSameAs(servicePlaylist)
                            && playlist.isItemPlayable(position));

                    if (playingThis) {
                        service.startIndex = 0;
                        service.setResume(false);

                        service.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.idAt(position), 0);
                        needRefresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.idAt(position), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                processed = true;
                break;
            }

            case 19: { // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                processed = true;
                break;
            }

            // Sound actions pass two checks in order: the write-settings grant, asked for by
            // requestWriteSettings, then storage, handled by checkStorageAndSet. The pending pair
            // carries the choice between them.
            case 1: { // ringtone
                if (canRingtone)  {
                    if (canWriteSettings()) {
                        checkStorageAndSet(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                    else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                processed = true;
                break;
            }

            case 2: { // notification
                if (canNotification)  {
                    if (canWriteSettings()) {
                        checkStorageAndSet(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    }
                }
                processed = true;
                break;
            }

            case 3: { // alarm
                if (canAlarm)  {
                    if (canWriteSettings()) {
                        checkStorageAndSet(PERMISSION_REQUEST_SET_ALARM, position);
                    }
                    else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, position);
                    }
                }
                processed = true;
                break;
            }

            // The share text comes from trackDescription; an item with neither title nor url falls
            // back to the app name.
            case 4: { // share
                if (canShare) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null) {
                            String description = trackDescription(audioItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to, AppUtils.getAppName(this, titleIndex));
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, description);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    if (share != null)
                        startActivity(share);
                }
                processed = true;
                break;
            }
        }

        // Groups not handled above go to the superclass.
        if (!processed)
            return super.onContextItemSelected(item);

        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; back or touching outside goes to the separate cancel
     * listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener resultListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, resultListener)
                .setNegativeButton(android.R.string.cancel, resultListener)
                .setOnCancelListener(cancelListener)
                .create();
        builder.show();
    }

    /**
     * Checks in turn that external storage is mounted, that there is a playlist, that the index
     * holds an item, that the item is not live and, for ringtones, that the device has a phone
     * radio; each failed check shows its own toast. Otherwise the item, folder and type go to
     * SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(index)
                        ? playlist.get(index)
                        : null);
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),  Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isMobileNetwork()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Throws IllegalArgumentException for any value other than the three RingtoneManager types;
     * the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int description = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                description = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                description = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                description = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ type);
        }
        return getString(description);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else
            if ("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored modes, merge service state and redraw; LOADED also saves and refreshes the
     * controls, NOT_LOADED falls back to expanding, and an expand error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list; a service with no playlist counts as playing it.
                boolean playingThis = (service != null
                        && (service.getPlaylist() == null
                        || (service.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio362452_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeLoaded(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves straight after loading, passing the merged list back to the manager.
                    savePlaylistToFile();

                    if (playingThis) {
                        // Hand the loaded playlist to the service.
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    refreshPlayback();

                    // Start blinking if the loaded playlist was playing and was paused.
                    if (service != null && isPlayingCurrent() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else
            if ("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so expand the playlist.
                expandPlaylist();
            }
            else
            if ("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = (service != null
                        && (service.getPlaylist() == null
                        || (service.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio362452_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeLoaded(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThis) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else
            if ("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do at this point
            } else
            if ("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the extra is not the name of a
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

        // Carry the service's current track and playback state over to the loaded playlist.
        private void mergeLoaded(Playlist loaded) {
            if (service != null && loaded != null) {
                Playlist current = service.getPlaylist();
                if (current != null) {
                    Playlist.resetLoadState();
                    // The callers have just set playlist to loaded, so this compares the service
                    // list with the loaded one. If they are equal, no index search is made; if the
                    // service list is not the same playlist at all, the method returns without
                    // handing loaded to the service.
                    if (!current.isEqualTo(playlist)) {
                        if (!current.isSameAs(loaded))
                            return;
                        // The service playlist's own index is used only when the item at that
                        // index in loaded matches the item the service is playing. Otherwise the
                        // playing item is looked up in loaded, first as an item and then by url.
                        // If both lookups give -1, or there is no current item, isValidIndex
                        // rejects the index and loaded keeps its own.
                        int index = current.currentIndex();
                        if (index == -1 || !AudioItem.sameTrack(loaded.get(index), service.getCurrentItem())) {
                            AudioItem currentItem = service.getCurrentItem();
                            if (currentItem != null) {
                                index = loaded.indexOf(currentItem);
                                if (index == -1)
                                    index = loaded.indexOfId(currentItem.uri);
                            } else {
                                index = -1;
                            }
                        }
                        if (loaded.isValidIndex(index))
                            loaded.setCurrentIndex(index);
                    }
                    // Carries the service's playback state into the loaded list, so savePosition
                    // later stores it.
                    loaded.playbackState = service.getPlaybackState();
                }
                // Reached whenever the method did not return early, including when the service had
                // no playlist.
                service.setPlaylist(loaded);
                service.startIndex = 0;
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is on this playlist. STATE_CHANGED updates
     * buttons, seek bar, blinking and title for the new state and then redraws the list;
     * POSITION_CHANGED moves the seek bar; the now-playing and error broadcasts set the title
     * line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrent()) {
                if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing.
                    AudioService.PlaybackState playstate = AudioService.PlaybackState.valueOf(state);
                    switch (playstate) {
                        case Preparing:
                            // Update track info.
                            if (service != null)
                                setTrackTitle(service.getTitle());
                            updatePlayButtons(true);
                            // Preparing resets progress to 0:00 and stops any blinking; the title
                            // was read from the service just before.
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            refreshPlayback();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows the play button and blinks the time label until another
                        // state stops it.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;

                        case Stopped:
                            // Reset controls.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            stopBlinking();
                            // Stopped blanks the title unless it already shows the no_track text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Applied only when the seek bar has already been looked up; the position
                        // uses the same units as the maximum set from getDuration and is formatted
                        // by TimeFormatter.
                        int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else
                if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text while the service is
                    // stopped blanks the title instead, unless the title already shows no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (service != null
                                && service.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else
                if ("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)) {

                } else
                if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
                    final String error = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    /**
     * playing only counts when the service is on this playlist; the play and pause buttons take
     * opposite visibilities, so at most one of them shows.
     */
    private void updatePlayButtons(boolean playing) {
        playing = (playing && isPlayingCurrent());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            int visibility = View.VISIBLE;
            if (playing)
                visibility = View.GONE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            int visibility = View.GONE;
            if (playing)
                visibility = View.VISIBLE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
     * latest text.
     */
    private void setTrackTitle(String currentTitle) {
        statusText = currentTitle;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(currentTitle);
    }

    /**
     * Without a menu item yet, pendingRefresh stays true and onCreateOptionsMenu starts the
     * animation later; with one, the action view expands at once and the flag is cleared.
     */
    private void startRefreshAnimation() {
        pendingRefresh = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pendingRefresh = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        pendingRefresh = false;
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing, so the loop ends on the
     * first tick after playback stops. A position of -1 is passed to setProgress, which clamps it
     * to the bar's minimum, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int seekPosition = service.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Keep updating while playing.
                    if (service.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Rebuilds the controls from the service. When it is on this playlist the seek bar is enabled
     * with duration, position, both times and a fresh listener; otherwise everything returns to
     * 0:00 and no_track and the list redraws.
     */
    private void refreshPlayback() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The service title is used only when there is no title yet or it is the
                    // no_track text, so a now-playing text already shown is kept.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(service.getTitle());

                    String time = "0:00";
                    int seekPosition = service.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        time = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);

                    // A duration of -1 shows 0:00 as the total.
                    time = "0:00";
                    int duration = service.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTimeTotal(time);

                    // Keep the progress updated while playing.
                    if (service.isPlaying()) {
                        // Starts the once-a-second updater while audio plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek; setProgress calls from the updater arrive
                // with fromUser false and are ignored. The service seeks only when it is on this
                // playlist, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (service != null) {
                                if (isPlayingCurrent()) {
                                    service.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist reaches the manager through a static setter rather than the intent, so
     * setLoadedPlaylist has to come before startService.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.action.SAVE", null, this, Audio362452_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362452_playlist.json");
        Audio362452_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the saved listIndex, then
     * triggers a pending auto-play only if the service is stopped, or paused on another playlist.
     */
    private void refreshList() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio362452));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            // Restore last position.
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }

        if (playlist != null && service != null) {
            Playlist servicePlaylist;
            boolean playingThis;
            // autoPlayTrack is cleared even when playback is not started, so it is tried only
            // once.
            if (autoPlayTrack >= 0) {
                servicePlaylist = service.getPlaylist();
                playingThis = playlist.isSameAs(servicePlaylist);
                if (service.isStopped()
                        || (service.isPaused() && !playingThis)) {
                    playIndex(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            if (autoPlayFirst) {
                servicePlaylist = service.getPlaylist();
                playingThis = playlist.isSameAs(servicePlaylist);
                if (service.isStopped()
                        || (service.isPaused() && !playingThis)) {
                    playIndex(0);
                }
            } else {
                // With no auto-play pending the method returns here; autoPlayFirst is already
                // false on this path.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, in this activity's own
     * preferences together with the playback state name and current index; refreshList reads
     * listIndex back.
     */
    private void savePosition() {
        // Save the current scroll position.
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION)
                scrollIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);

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
     * Preferences decide when they exist: the stored name, or OFF by default, is parsed, and
     * valueOf throws on an unknown name. The playlist or service fallback is reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if (service != null)
                repeatMode = service.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name, SEQUENTIAL by default, and the
     * playlist or service fallback only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (service != null)
                shuffleMode = service.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The modes live in a named preferences file, separate from the per-activity preferences that
     * hold scroll and track position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved JSON file with the given maximum age;
     * PlaylistManagerReceiver handles the broadcasts that report the outcome.
     */
    private void requestLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.action.LOAD", null, this, Audio362452_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362452_playlist.json");
        loadIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands the manager a template playlist through the static setter and puts the four resource
     * array ids in the intent; SAVE_AFTER_EXPANDING asks for the result to be written to the same
     * file requestLoad reads.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev710560.app829175.Audio362452.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio362452_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio362452/playlist_829175_710560_362452";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Hand the playlist template to the manager.
        Audio362452_PlaylistManager.setLoadedPlaylist(builder.build());

        // How the manager should expand the playlist.
        // Here we are using the array from the resources.
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", R.array.Audio362452_track_files);
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio362452_track_titles);
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio362452_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio362452_track_types);

        // Then where to save any final playlist.
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362452_playlist.json");
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    private boolean isPlayingCurrent() {
        // Compares by isSameAs, not object identity, and says nothing about whether audio is
        // actually playing.
        boolean playingThis = (service != null && playlist != null
                && (playlist.isSameAs(service.getPlaylist())));
        return playingThis;
    }

    /**
     * Static so the background task can call it with the activity. It needs a bound cache service
     * and a non-empty path, then checks that the resolved cache file exists on disk.
     */
    private static boolean isCachedFile(Audio362452 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Walks the playlist in the background to bring the cache records in line with the files on
     * disk and with what the service is playing, and returns whether any record changed so
     * onPostExecute redraws the list once. The activity field has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio362452 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean queryRequired = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                AudioCacheService cacheService = activity.cacheService;
                // With caching off, isCachedFile is never consulted and every downloaded record is
                // treated as missing.
                boolean autoCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();

                AudioService theService = activity.service;
                if (theService != null) {
                    boolean playingThis = activity.playlist.isSameAs(theService.getPlaylist());
                    AudioItem theCurrentItem
                            = (playingThis ? theService.getCurrentItem() : AudioItem.empty());
                    int cnt = activity.playlist.size();
                    for (int index = 0; index < cnt && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.get(index);
                        if (item == null)
                            continue;
                        String filename = item.uri;
                        boolean currentItem = item.matches(theCurrentItem);
                        if (cacheService.hasItem(filename)) {
                            CacheItem cacheItem = cacheService.getItem(filename);
                            // A pinned record whose file is gone, or any pinned record while
                            // caching is off, loses its downloaded flag. A DOWNLOADED state
                            // without the flag is pinned if the file exists and reset to NONE
                            // otherwise.
                            if (cacheItem.downloaded) {
                                // Pinned file that is no longer available.
                                if (!(autoCache && Audio362452.isCachedFile(activity, cacheItem.filePath))) {
                                    cacheService.setDownloaded(filename, false);
                                    queryRequired = true;
                                }
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && Audio362452.isCachedFile(activity, cacheItem.filePath))
                                    cacheService.setDownloaded(filename, true);
                                else
                                    cacheService.setState(filename, CacheItem.CacheState.NONE);
                                queryRequired = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued cacheable, non-live items start downloading when
                            // auto-download is on; PLAYING or STREAMING records that are not the
                            // service's current track drop to STOPPED.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    cacheService.startDownload(item.uri);
                                }
                            } else
                            if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) {
                                if (!playingThis || !currentItem) {
                                    cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                    queryRequired = true;
                                }
                            }
                        }

                        // The current track's record follows the live service: STREAMING or
                        // PLAYING while it plays, PAUSED while it is paused; any other service
                        // state leaves the record unchanged.
                        if (playingThis && currentItem) {
                            if (theService.isPlaying()) {
                                if (theService.isStreaming())
                                    cacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                else
                                    cacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                queryRequired = true;
                            } else
                            if (theService.isPaused()) {
                                cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                queryRequired = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; nothing touches the playing
                    // states.
                    int cnt = activity.playlist.size();
                    for (int index = 0; index < cnt && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.get(index);
                        if (item == null)
                            continue;

                        String filename = item.uri;
                        if (cacheService.hasItem(filename)) {
                            CacheItem cacheItem = cacheService.getItem(filename);
                            if (cacheItem.downloaded) {
                                // Pinned file that is no longer available.
                                if (!(autoCache && Audio362452.isCachedFile(activity, cacheItem.filePath))) {
                                    cacheService.setDownloaded(filename, false);
                                    queryRequired = true;
                                }
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && Audio362452.isCachedFile(activity, cacheItem.filePath))
                                    cacheService.setDownloaded(filename, true);
                                else
                                    cacheService.setState(filename, CacheItem.CacheState.NONE);
                                queryRequired = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return Boolean.valueOf(queryRequired);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean queryRequired = (Boolean)result;
            // A result that arrives after cancellation is ignored.
            if (!isCancelled() && queryRequired) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A bgColor of -1 keeps the controls' background unchanged, and an fgColor of -1 makes
     * applyColors derive the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyColors(fgColor);
    }

    /**
     * mainColor tints play, pause, prev, next and the three text labels; accentColor, derived from
     * mainColor when a toolbar theme exists, tints the shuffle and repeat indicators. With -1 and
     * no toolbar theme, mainColor keeps its earlier value.
     */
    private void applyColors(int color) {
        if (color == -1) {
            // Derive the colour from the toolbar theme.
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.themeFor(this, toolbarTheme);
                mainColor = ThemeUtils.textColorFor(toolbarContext);
            }
        } else
            mainColor = color;

        // accentColor starts equal to mainColor and stays so when no toolbar theme resolves.
        accentColor = mainColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.themeFor(this, toolbarTheme);
            accentColor = ThemeUtils.tintFor(toolbarContext, mainColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(mainColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(mainColor);

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(mainColor);
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queueing another
     * toast; null or empty messages are dropped.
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
     * Sets the local current index, then needs the adapter to return an item at that index. With a
     * service it hands over the playlist and sends PLAY with the index; titleView is reset so the
     * next title update finds the view again. Without a service reference only the index changes.
     */
    private void playIndex(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        if (audioItem != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setResume(false);
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                // When not bound yet, it binds with the same play intent so onServiceConnected can
                // finish the setup; otherwise the controls refresh at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                    refreshPlayback();
            }
        }
    }
}
