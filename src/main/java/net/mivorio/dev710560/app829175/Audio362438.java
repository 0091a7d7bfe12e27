/*
 * Shows a playlist of audio tracks with player controls that drive a bound AudioService, plus a
 * track-info dialog reached from each row's context menu. The playlist is either built at once
 * from four resource arrays or requested from the Audio362438_PlaylistManager service, whose load,
 * expand and save results come back as local broadcasts to PlaylistManagerReceiver; that receiver
 * swaps in the new playlist, reconciles it with the service's own playlist and refreshes the list
 * adapter. Playback commands go to the service as intents, and its state returns through
 * AudioServiceReceiver and a once-a-second position poll. Shuffle and repeat modes are kept in
 * shared preferences, and setting a track as a system sound chains a write-settings check, a
 * storage permission request and SetRingtoneService.
 */
package net.mivorio.dev710560.app829175;

import android.annotation.TargetApi;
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
 * Acts as the click listener for the control buttons and as the adapter's item and context-menu
 * listener; refreshAdapter passes this activity to PlaylistAdapter three times for those roles.
 */
public class Audio362438
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
  /**
   * Ids handed to showDialog and removeDialog; onCreateDialog builds the dialog for each id and
   * onPrepareDialog fills it on every show.
   */
  private static final int CREATE_TRACK_INFO_DIALOG = 2;
  /**
   * The progress dialog shown while a track-info lookup runs; preparing it is what starts the
   * lookup.
   */
  private static final int CREATE_SHOUTCAST_NETWORK_PROGRESS_DIALOG = 3;
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, passed as the maximum age when asking the playlist
   * manager to load the saved playlist.
   */
  private static final int MAX_REFRESH_AGE_MILLISECONDS = 1000 * 60 * 60 * 24; // 24 hours
  /**
   * Each of these three codes serves both as the runtime permission request code and as the marker
   * of which sound type to set once storage permission is granted.
   */
  private static final int REQUEST_CODE_READ_SDCARD_RINGTONE = 1;
  private static final int REQUEST_CODE_READ_SDCARD_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_CODE_READ_SDCARD_ALARM_SOUND = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to resume
   * the set-as-sound chain.
   */
  private static final int REQUEST_CODE_USER_ACCESS_SETTINGS = 50;
  private static MivorioActivity.ParentChecker parentChecker = (new MivorioActivity.ParentChecker());
  private static boolean enabled = true;
  /**
   * The playlist shown in the list; it can be replaced by the service's own instance when the
   * service connects, or by a playlist the manager has loaded or expanded.
   */
  private Playlist playlist;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * When true, track 0 is played once the service connects or the adapter is refreshed; onCreate
   * resets it to false.
   */
  private boolean autoPlayPending;
  /**
   * Passed to AppUtils.getAppName to build the fallback share text when no track text is
   * available.
   */
  int fallbackTrackIndex = -1;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheClient cacheStateListener;
  /**
   * Created with the activity, so runnables posted from lookup callbacks run on the thread that
   * created the activity.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Both hold -1 when no set-as-sound request is pending; between them they carry the sound type
   * and track index across the write-settings screen and the runtime permission prompt.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;
  /**
   * True when the playlist is managed by the playlist manager service rather than built directly
   * from resources; saved across recreation.
   */
  private boolean playlistExpandable;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  private int accentColor = 0xdfffffff;
  private int iconColor = 0xdfffffff;
  /**
   * serviceBound is set once the connection callback arrives, serviceBinding as soon as
   * bindService is called, so onStart binds only once and onStop unbinds if either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean retainingInstance = false;
  /**
   * These flags decide which context-menu entries onItemContextMenu adds and whether
   * onContextItemSelected acts on them; with the defaults only the share entry is offered.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Flipped on each blinker tick so the current-time text alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; it is consumed
   * by the first of service connection or adapter refresh that finds both a playlist and a
   * service.
   */
  private int pendingAutoPlayTrack = -1;
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied after
   * the description is laid out.
   */
  int trackInfoScrollY;
  /**
   * Track-info dialog fields; onPrepareDialog hides the heading, divider and text of any section
   * whose value is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null while the progress dialog work is in flight, and
   * parcelled into the saved state so recreation can report it.
   */
  AudioItem pendingItem;
  /**
   * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * Uri of the last live stream whose lookup produced empty info; hasNewHtml compares against it
   * so a repeat request for the same stream skips the network fetch.
   */
  volatile String lastHtml;
  /**
   * True while the info dialog is up; cleared by both its OK button and cancel, and read in
   * onCreate to decide the playlist refresh age.
   */
  boolean showingTrackInfo;
  /**
   * Runnable driven by BlinkController that toggles the current-time view; it does nothing until
   * that view has been looked up.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  }
  );
  /**
   * Polls the service once per second while it is playing, moving the seek bar and time text; it
   * stops rescheduling itself once playback stops or the seek bar field is cleared in onStop.
   */
  private Runnable progressTicker = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none yet, so the time is shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // Rescheduling only while playing keeps exactly one pending tick chain; bindPlayerState
          // and the Playing broadcast start a new chain.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressTicker, 1000L);
          }
        }
      }
    }
  };
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null when the menu has no refresh entry, which is how startRefreshAnimation knows to defer the
   * animation.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
   * once the item is available.
   */
  private boolean needProgress;
  /**
   * Whether the refresh entry stays in the options menu; true only for a manager-backed playlist.
   */
  private boolean needRefreshAction;
  private int toolbarColor;
  /**
   * On connection this takes the service from the binder, refreshes the controls, then reconciles
   * the activity's playlist with the service's and honours any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // binder.service.get() may give null, which is why every later use of audioService below is
      // guarded.
      audioService = (AudioService) binder.service.get();
      serviceBound = true;
      // Runs before the playlist reconciliation, so the controls first reflect whatever the
      // service is already playing.
      bindPlayerState();
      if (audioService != null) {
        // A paused service on this same playlist restarts the time blink so the paused state stays
        // visible after reconnecting.
        if (isPlayingCurrentPlaylist()) {
          AudioService.PlaybackState state = audioService.getPlaybackState();
          if (state == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no playlist or an empty one is given the activity's playlist, with start
        // index 0 and resume off.
        if (servicePlaylist == null ||
            servicePlaylist.size() == 0) {
          // Audio service has no playlist
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setResume(false);
        }
        else if (playlist.isSameAs(servicePlaylist)) {
          // Activity and service have matching playlists. Switch to the service playlist.
          playlist = servicePlaylist;
          // When both playlists match, the activity adopts the service's instance so the list and
          // the service share one object, and its current index and state show in the adapter.
          audioService.startIndex = 0;
          audioService.setResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit track from the launching intent wins over the generic autoplay of track 0;
        // both flags are cleared once used.
        if (pendingAutoPlayTrack >= 0) {
          playTrack(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Brings the indicator icons in line with the persisted modes, whichever branch ran above.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy sets it
      // to null.
      serviceBound = false;
    }
  };
  /**
   * On connection, switches the cache service to audio_cache.dat and then folds the records of
   * Audio362438_cache.dat into it; the switch must come first so the merge has a target.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.service.get();
      cacheBound = true;
      cacheService.switchFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio362438_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // The cache listener reference is dropped together with the bound flag.
      cacheBound = false;
      cacheStateListener = null;
    }
  };
  private CacheSyncTask cacheSyncTask;

  private static String getEventName() {
    // Gives "audio_event"; the literal is lower-cased before the suffix is appended.
    return "Audio".toLowerCase() + "_event";
  }

  private SharedPreferences getPrefs() {
    // Preferences file private to the app, holding the REPEAT_MODE and PLAYLIST_MODE keys written
    // by setRepeatMode and setShuffleMode.
    return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the persisted repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException if
   * a stored string names no constant.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    // valueOf never returns null, so this fallback to the playlist, then the service, then OFF is
    // reached only when no preferences object was obtained.
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio362438_activity_title);
    // A one-element array so the flag can be set in the restore block and read later when choosing
    // the refresh age.
    final boolean[] infoRestored = {false};
    // Control initialization
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    // The stub is inflated with the controls layout; NO_ID as the inflated id lets the inflated
    // view keep the id from its own layout, and a null result hides the stub.
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controlsInflated = controlsStub.inflate();
      if (controlsInflated == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // Play and pause are cached in fields because updatePlayPauseButtons toggles their visibility
    // on every state change.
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
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    // List initialization
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Rows have a fixed size, so the list skips re-measuring when its content changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Restores the lookup and dialog state; each key must match the one written in
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A non-null saved item means a lookup was in flight when the previous instance was saved.
      infoRestored[0] = (pendingItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the status line so the title is not blank before the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      needProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack gives -1 when the intent has no such extra, which leaves autoplay off.
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // From here the source of the playlist is chosen: when the manager is already loading, no new
    // load is started and only the expandability and refresh-menu flags are set on first creation,
    // with the spinner shown if it is expanding; otherwise the branches below run.
    autoPlayPending = false;
    // If playlist manager is loading or expanding factor that into our initialization
    if (Audio362438_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio362438_track_types, R.array.Audio362438_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio362438_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    else {
      // Checks the track type and file arrays to decide whether this playlist is manager-backed.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio362438_track_types, R.array.Audio362438_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Normally the load accepts a saved playlist up to 24 hours old; a restored lookup or open
        // info dialog passes 0 instead.
        long maxRefreshAge = (!infoRestored[0] && !showingTrackInfo) ? MAX_REFRESH_AGE_MILLISECONDS : 0;
        startPlaylistLoad(maxRefreshAge);
      }
      else {
        // A plain playlist is built in place from the file, title, description and type arrays,
        // with the persisted shuffle and repeat modes and the class name as its id.
        Playlist.PlaylistExpander builder = (new Playlist.PlaylistExpander(this));
        builder.path = "Audio362438/playlist_829175_710560_362438";
        builder = builder.addTracks(this,
            R.array.Audio362438_track_files,
            R.array.Audio362438_track_titles,
            R.array.Audio362438_track_descriptions,
            R.array.Audio362438_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        // Installs the adapter and handles autoplay at once, since no manager broadcast will
        // follow for this case.
        refreshAdapter();
      }
    }
    // Hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Create an ad.
    AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager winMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = winMgr.getDefaultDisplay();
    if (display != null) {
      // Stays -1 when no default display is available.
      displayRotation = display.getRotation();
    }
    // -1 tells applyToolbarColors to derive the control colours from the toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  protected void setContentView() {
    // Layout for this screen, holding the list, the controls stub, the seek bar and the ad
    // container.
    setContentView(R.layout.audio_main);
  }

  /**
   * Sets accentColor from the argument, or from the toolbar theme's text colour when the argument
   * is -1; iconColor is then tinted from it for the shuffle and repeat indicators, while every
   * other control uses accentColor.
   */
  private void applyToolbarColors(int defaultColor) {
    // Opaque white is the int -1, so passing it also takes the theme path; when the theme
    // attribute is missing, accentColor keeps its previous value.
    if (defaultColor == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context primaryDark = ThemeUtils.themeFor(this, toolbarTheme);
        defaultColor = ThemeUtils.textColorFor(primaryDark);
        accentColor = defaultColor;
      }
    }
    else {
      accentColor = defaultColor;
    }
    iconColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context primaryDark = ThemeUtils.themeFor(this, toolbarTheme);
      // Without a toolbar theme iconColor simply equals accentColor.
      iconColor = ThemeUtils.tintFor(primaryDark, accentColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int newToolbarColor, int textColor) {
    if (newToolbarColor != -1) {
      toolbarColor = newToolbarColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == CREATE_TRACK_INFO_DIALOG) {
      // Both the flag and the view from onCreateDialog are needed; otherwise the dialog keeps
      // whatever it showed last.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty or null title is replaced by the track_has_no_title string rather than
          // leaving the title blank.
          String trackInfoTitle = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
          titleView.setText(trackInfoTitle);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section follows the same rule: heading, divider and text are shown only for a
        // non-empty value, and are otherwise GONE so no empty heading appears.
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
            // The scroll is posted so it runs after the new description has been laid out;
            // scrolling immediately would be clamped to the old content height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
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
    else if (id == CREATE_SHOUTCAST_NETWORK_PROGRESS_DIALOG) {
      // pendingItem is set by the context menu just before showDialog; without it the branch at
      // the end only closes the progress dialog.
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams get station metadata; a fetch is made only for a uri other than the one in
        // lastHtml, otherwise empty info is shown at once.
        if (item.source.isLive()) {
          if (hasNewHtml(item.uri)) {
            pendingItem = item;
            // The status callback is ignored; only onInfo leads to the dialog, through
            // showTrackInfoLater.
            MetadataTask metadataTask = new MetadataTask(new MetadataTask.PickerListener() {
              @Override
              public void onStatus(String html, int responseCode) {
              }

              @Override
              public void onInfo(ShoutcastInfo info) {
                showTrackInfoLater(item, info);
              }
            });
            pendingTask = metadataTask;
            metadataTask.execute(item.uri);
          }
          else {
            showTrackInfoLater(item, ShoutcastInfo.empty());
          }
        }
        else {
          // Non-live items get their tags read by a task; the callback posts to the handler so
          // dialog changes happen on the handler's thread.
          pendingItem = item;
          final TrackInfoListener callback = new TrackInfoListener() {
            @Override
            public void onTrackInfo(final TrackInfo trackInfo) {
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(CREATE_SHOUTCAST_NETWORK_PROGRESS_DIALOG);
                    // The shared lookup gives null when no tags could be read.
                    String title = trackInfo != null ? trackInfo.title : null;
                    // Example: a tag title of "" or null falls back to the playlist item's title,
                    // while an empty artist, album or year hides that section in the dialog.
                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(CREATE_TRACK_INFO_DIALOG);
                  }
                });
              }
            }
          };
          // Asset tracks are opened from the app's assets, prefixed by the playlist folder when
          // set: folder "music" and uri "a.mp3" give "music/a.mp3".
          if (item.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
            pendingTask = assetTask;
            try {
              String uri = item.uri;
              String folderPath = playlist != null ? playlist.folder : null;
              if (folderPath != null && !"".equals(folderPath)) {
                uri = folderPath + "/" + uri;
              }
              AssetFileDescriptor afd = getAssets().openFd(uri);
              assetTask.execute(afd);
            }
            catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(CREATE_SHOUTCAST_NETWORK_PROGRESS_DIALOG);
                    fillTrackInfo(item, null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(CREATE_TRACK_INFO_DIALOG);
                  }
                });
              }
            }
          }
          else {
            // Any other item is looked up from its uri.
            UrlTrackInfoTask remoteTask = new UrlTrackInfoTask(callback);
            pendingTask = remoteTask;
            remoteTask.execute(item.uri);
          }
        }
      }
      else if (handler != null) {
        // Posted rather than run inline, so the dialog is removed after the current prepare call
        // returns.
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(CREATE_SHOUTCAST_NETWORK_PROGRESS_DIALOG);
          }
        });
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case CREATE_TRACK_INFO_DIALOG:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder scBuilder = new AlertDialog.Builder(this);
        scBuilder.setTitle(R.string.track_info_dialog_title);
        scBuilder.setView(trackInfoView);
        // Both closing paths clear the flag, so a later recreation does not reopen the dialog.
        scBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }
        );
        scBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }
        );
        dialog = scBuilder.create();
        break;
      case CREATE_SHOUTCAST_NETWORK_PROGRESS_DIALOG:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling with a task running stops it and drops the dialog so the next request builds
        // a fresh one; with no task the dialog just closes.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(CREATE_SHOUTCAST_NETWORK_PROGRESS_DIALOG);
            }
          }
        }
        );
        dialog = pd;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio362438_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(MAX_REFRESH_AGE_MILLISECONDS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio362438_activity_title);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case REQUEST_CODE_USER_ACCESS_SETTINGS: {
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 &&
              pendingTrackIndex != -1) {
            requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
          }
        }
        else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item is written only when present; on restore getParcelable then yields null, which
    // marks no lookup in flight.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", needProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    // Cleared here and set again by onRetainCustomNonConfigurationInstance when the activity is
    // being retained across a configuration change.
    retainingInstance = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu items for use in the action bar
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuShown) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // refreshMenuItem must be assigned before startRefreshAnimation, which otherwise would only
    // defer again.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (needProgress) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off :
            R.id.shuffle_mode_on;
        item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF: {
            itemId = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            itemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            itemId = R.id.repeat_mode_all;
            break;
          }
        }
        item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    String msg = "";
    switch (item.getItemId()) {
      case R.id.share:
        msg = "";
        if (audioService != null && audioService.hasTrack()) {
          String status = audioService.getTitle();
          // The no_track placeholder is not shared as a title. Example: title "Song" on a stream
          // yields the listening_to text followed by a space and the stream uri.
          if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, status);
          }
          AudioItem shoutcastItem = audioService.getCurrentItem();
          if (shoutcastItem != null && shoutcastItem.isStream()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += shoutcastItem.uri;
          }
        }
        else if (playlist != null && playlist.currentIndex() != -1) {
          // buildNowPlayingText already wraps its result in listening_to, so it is used as is.
          AudioItem audioItem = playlist.current();
          msg = buildNowPlayingText(audioItem);
        }
        // Falls back to the app name from AppUtils when neither source produced text.
        if (msg.length() == 0) {
          String catStr = AppUtils.getAppName(this, fallbackTrackIndex);
          msg = getString(R.string.listening_to, catStr);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(shareIntent);
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.shuffle_mode_off:
        // Shuffle entries apply the mode and still return the base class result.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        return super.onOptionsItemSelected(item);
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        return super.onOptionsItemSelected(item);
      case R.id.repeat_mode_off: {
        // Repeat entries are applied only when a playlist exists; without one they fall to the
        // base class.
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          break;
        }
        return super.onOptionsItemSelected(item);
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          break;
        }
        return super.onOptionsItemSelected(item);
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          break;
        }
        return super.onOptionsItemSelected(item);
      }
      case R.id.stop:
        // Stop goes through the service's stop action as an intent instead of a direct call.
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;
      case R.id.refresh:
        // Saves the list position before the expand request so the list can be restored when the
        // expanded playlist arrives.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the "material" argument.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent screen class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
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
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that this instance is being retained across a configuration change.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad() {
    // Shows the ad again once the base class signals its delayed load.
    super.onDelayedAdLoad();
    // Create an ad.
    AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      // Set before bindService so a second onStart before the connection arrives does not bind
      // twice.
      serviceBinding = true;
      Intent startIntent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      // Player broadcasts for state, now-playing text, position, track change and error, all
      // handled by AudioServiceReceiver.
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
      // Result and error actions broadcast by SetRingtoneService.
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      // Load, not-loaded, save, expand and error results from the playlist manager, handled by
      // PlaylistManagerReceiver.
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    // With no service yet, this resets the controls to the idle state until the connection
    // callback calls it again.
    bindPlayerState();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio362438_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The binding flag is included so a bind still waiting for its callback is released too.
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
    // Cleared views are looked up again on next use; a null title view also makes bindPlayerState
    // take its title from the service.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_READ_SDCARD_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The track index was stored by requestStoragePermissionThenSet before the prompt.
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_CODE_READ_SDCARD_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_CODE_READ_SDCARD_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    // Runs for unrelated codes too, so any set-as-sound request is cleared after any permission
    // result.
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist the index falls back to 0.
          int trackIndex = playlist != null ? playlist.currentIndex() : 0;
          startIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", trackIndex);
          startIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
          startService(startIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (id == R.id.prev) {
        // When the service plays another playlist or none, only the local cursor moves and the
        // list is redrawn; nothing starts playing.
        if (isPlayingCurrentPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes, with a toast naming the new state.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          String msg = getString(R.string.audio_shuffle_is_on);
          setShuffleMode(shuffleMode, msg);
        }
        else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          String msg = getString(R.string.audio_shuffle_is_off);
          setShuffleMode(shuffleMode, msg);
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: a tap while
        // ONE_TRACK is set switches to ALL_TRACKS and shows repeating_all_songs.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF: {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            String msg = getString(R.string.repeating_current_song);
            setRepeatMode(repeatMode, msg);
            break;
          }
          case ONE_TRACK: {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            String msg = getString(R.string.repeating_all_songs);
            setRepeatMode(repeatMode, msg);
            break;
          }
          case ALL_TRACKS: {
            repeatMode = Playlist.RepeatMode.OFF;
            String msg = getString(R.string.repeat_is_off);
            setRepeatMode(repeatMode, msg);
            break;
          }
        }
      }
    }
  }

  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.get(index);
      if (item != null) {
        String menuTitle = item.title;
        menu.setHeaderTitle(menuTitle);
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed) {
        // Ringtone is offered only on devices with a phone radio.
        if (hasTelephony()) {
          menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groups = item.getGroupId();
    AudioItem audioItem;
    switch (groups) {
      // Track info stores the item and shows the progress dialog; the lookup itself starts in
      // onPrepareDialog.
      case 6:
        // Track info
        if (playlist != null) {
          audioItem = playlist.get(position);
          if (audioItem != null) {
            audioItem.source.isLive();
            pendingItem = audioItem;
            showDialog(CREATE_SHOUTCAST_NETWORK_PROGRESS_DIALOG);
          }
        }
        return true;
      // Setting a sound first needs the write-settings grant on API 23 and later, then storage
      // permission, then setAsSound.
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(REQUEST_CODE_READ_SDCARD_RINGTONE, position);
          }
          else {
            requestWriteSettingsThenSet(REQUEST_CODE_READ_SDCARD_RINGTONE, position);
          }
        }
        return true;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(REQUEST_CODE_READ_SDCARD_NOTIFICATION_SOUND, position);
          }
          else {
            requestWriteSettingsThenSet(REQUEST_CODE_READ_SDCARD_NOTIFICATION_SOUND, position);
          }
        }
        return true;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(REQUEST_CODE_READ_SDCARD_ALARM_SOUND, position);
          }
          else {
            requestWriteSettingsThenSet(REQUEST_CODE_READ_SDCARD_ALARM_SOUND, position);
          }
        }
        return true;
      // Shares the selected track's text, falling back to the app name when the item yields no
      // text.
      case 4:
        // Share track
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            audioItem = playlist.get(position);
            if (audioItem != null) {
              String msg = buildNowPlayingText(audioItem);
              if (msg.length() == 0) {
                String catStr = AppUtils.getAppName(this, fallbackTrackIndex);
                msg = getString(R.string.listening_to, catStr);
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      // Download then play: a PLAY intent for the service, carrying the track index, playlist id,
      // manager prefix, optional title and a pending load intent, is wrapped as a PendingIntent
      // for the cache service to fire when the download finishes.
      case 11:
        // Download, then play when done
        if (playlist != null) {
          audioItem = playlist.get(position);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
            // Each PendingIntent gets its own code from RequestCodes.next so the load and play
            // intents are not merged with earlier ones.
            int requestCode = RequestCodes.next();
            Playlist p = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", position);
            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
            if (p != null) {
              playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", p.id);
            }
            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX", Audio362438_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", title);
            }
            Intent loadIntent = Audio362438_PlaylistManager.createLoadIntent(this, "Audio362438_playlist.json");
            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise the same request is sent to
            // AudioCacheService as a DOWNLOAD intent.
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, true, autoplayIntent);
            }
            else {
              Intent downloadIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
              downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      // Plain download of a cacheable, non-live item, directly or through a DOWNLOAD intent with
      // autoplay off.
      case 12:
        // Download
        if (playlist != null) {
          audioItem = playlist.get(position);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
            if (cacheService != null) {
              cacheService.startDownload(audioItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        return true;
      // Cancelling needs the bound cache service; without it nothing happens.
      case 13:
        // Cancel download
        if (playlist != null && cacheService != null) {
          audioItem = playlist.get(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      // Both play groups start the chosen track.
      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when the service plays this playlist and the chosen item is
      // playable.
      case 16:
        // Pause
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(position)) {
          audioService.startIndex = 0;
          audioService.setResume(false);
          Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(service);
        }
        return true;
      case 17:
        // Stop
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(position)) {
          audioService.startIndex = 0;
          audioService.setResume(false);
          Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(service);
        }
        return true;
      // Resets the position: for the item the service is on, it seeks to 0 and zeroes the stored
      // progress; for another item only the stored progress keyed by the playlist's id at that
      // index is zeroed.
      case 18:
        // Reset playback position
        if (audioService != null && playlist != null) {
          boolean handled = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(position)) {
            audioService.startIndex = 0;
            audioService.setResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(playlist.idAt(position), 0);
            }
            handled = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress2(playlist.idAt(position), 0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      // Deletes the cached file, directly or through a DELETE intent to AudioCacheService.
      case 19:
        // Delete from cache
        if (playlist != null) {
          audioItem = playlist.get(position);
          if (audioItem != null) {
            String uri = audioItem.uri;
            if (cacheService != null) {
              cacheService.deleteFromCache(uri);
            }
            else {
              Intent deleteIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", uri);
              startService(deleteIntent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Builds "title (artist, album, year)" with only the non-empty parts, appends the uri for
   * streams, and uses the uri alone when there is no title. Example: title "Song", artist "A",
   * album "B" gives "Song (A, B)".
   */
  private String buildNowPlayingText(AudioItem item) {
    StringBuilder sb = new StringBuilder();
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        sb.append(item.title);
        String artist = item.artist;
        boolean hasArtist = artist != null && artist.length() > 0;
        String album = item.album;
        boolean hasAlbum = album != null && album.length() > 0;
        String year = item.year;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          sb.append(" (");
          if (hasArtist) {
            sb.append(artist);
            if (hasAlbum) {
              sb.append(", ").append(album);
            }
            if (hasYear) {
              sb.append(", ").append(year);
            }
          }
          else {
            if (hasAlbum) {
              sb.append(album);
              if (hasYear) {
                sb.append(", ").append(year);
              }
            }
            else {
              if (hasYear) {
                sb.append(year);
              }
            }
          }
          sb.append(")");
        }
        if (item.isStream()) {
          if (sb.length() > 0) {
            sb.append(" ");
          }
          sb.append(item.uri);
        }
      }
      else if (item.uri != null && item.uri.length() > 0) {
        // Without a title, the uri is used even for non-stream items, and no stream suffix is
        // added.
        sb.append(item.uri);
      }
    }
    // The result is wrapped in the listening_to string, unless item is null or the
    // inner text is empty.
    String msg = sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
    return msg;
  }

  /**
   * With station info, the title becomes the item title, two line separators and the stream name,
   * and the station text lists status, current and total listeners, peak, max and bitrate; the tag
   * fields are cleared.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcastText;
    // info is compared by reference with ShoutcastInfo.empty(); null and that value both take the
    // plain branch.
    if (info != null && info != ShoutcastInfo.empty()) {
      String newline = System.getProperty("line.separator");
      // An empty stream name leaves the item's title unchanged.
      trackInfoTitle = info.getStreamName().length() > 0 ? item.title + newline + newline + info.getStreamName() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners))).append(newline)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the lookup state and posts the dialog switch to the handler, since it can be called
   * from a task callback.
   */
  private void showTrackInfoLater(final AudioItem item, final ShoutcastInfo info) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(CREATE_SHOUTCAST_NETWORK_PROGRESS_DIALOG);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(CREATE_TRACK_INFO_DIALOG);
          // Remembering a stream whose info came back empty makes hasNewHtml skip the fetch the
          // next time that stream is asked for.
          if (info == ShoutcastInfo.empty()) lastHtml = item.uri;
        }
      });
    }
  }

  private boolean hasNewHtml(String uri) {
    // A null uri gives false, so no fetch is made and empty info is shown.
    return uri != null && !uri.equals(lastHtml);
  }

  private boolean cachedFileExists(String fileName) {
    // Needs the bound cache service to resolve the path; a missing service or an empty name counts
    // as not cached.
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
  }

  /**
   * Hands a newly loaded playlist to the service, keeping the service's current track when the
   * service is playing the same playlist in another instance.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.resetLoadState();
        // A service playlist equal to the activity's needs no index work; one that is unrelated to
        // the new playlist is left alone and the service keeps it.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int servicePosition = servicePlaylist.currentIndex();
          // The stored index is trusted only if, in newPlaylist, it points at the item the
          // service is playing. Otherwise the item is looked up in newPlaylist, first as an item
          // and then by uri. If the item is not found, servicePosition stays -1 and the index is
          // left unchanged.
          if (servicePosition == -1 || !AudioItem.sameTrack(newPlaylist.get(servicePosition), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              servicePosition = newPlaylist.indexOf(item);
              if (servicePosition == -1) {
                servicePosition = newPlaylist.indexOfId(item.uri);
              }
            }
            else {
              servicePosition = -1;
            }
          }
          // Example: the service is on index 3 playing X while X sits at index 5 in the new
          // playlist; the lookup finds 5 and the new playlist's index becomes 5.
          if (newPlaylist.isValidIndex(servicePosition)) {
            newPlaylist.setCurrentIndex(servicePosition);
          }
        }
        // The new playlist takes over the service's playback state before replacing the service's
        // playlist.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void startPlaylistLoad(long maxAge) {
    // Asks the manager to load the saved JSON playlist, accepting one no older than maxAge; the
    // result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    Intent loadIntent = new Intent("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.action.LOAD",
    null, Audio362438.this, Audio362438_PlaylistManager.class);
    loadIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362438_playlist.json");
    loadIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  private void showPermissionDialog(String msg, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
    // The same listener serves OK and Cancel, telling them apart by the which argument.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(msg);
    builder.setPositiveButton(android.R.string.ok, handler);
    builder.setNegativeButton(android.R.string.cancel, handler);
    builder.setOnCancelListener(cancelHandler);
    builder.create().show();
  }

  @TargetApi(Build.VERSION_CODES.M)
  private boolean canWriteSettings() {
    // Before API 23 writing system settings needs no grant, so this is always true there.
    boolean allowed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    return allowed;
  }

  private void requestWriteSettingsThenSet(int requestType, int pendingTrackIndex) {
    // Stores the request, then offers the system write-settings screen for this package; its
    // result returns through onActivityResult with REQUEST_CODE_USER_ACCESS_SETTINGS.
    pendingPermissionRequest = requestType;
    this.pendingTrackIndex = pendingTrackIndex;
    String msg = getString(R.string.write_settings_permission_request);
    showPermissionDialog(msg, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
            startActivityForResult(intent, REQUEST_CODE_USER_ACCESS_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          // Declining or an unknown button clears the pending request, as does cancelling below.
          default: {
            pendingPermissionRequest = -1;
            Audio362438.this.pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        Audio362438.this.pendingTrackIndex = -1;
      }
    }
    );
  }

  private void requestStoragePermissionThenSet(int requestType, int trackIndex) {
    // When storage permission is held the sound is set at once; otherwise a rationale dialog or
    // the system prompt asks for it, with the request type as the code so
    // onRequestPermissionsResult knows the sound type.
    pendingPermissionRequest = requestType;
    pendingTrackIndex = trackIndex;
    String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio362438.this, permission)) {
        String msg = getString(R.string.file_save_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // The request code is read from the field at click time, so it must still hold the
                // type stored above.
                ActivityCompat.requestPermissions(Audio362438.this, new String[] {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                  }, pendingPermissionRequest);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
              }
              default: {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        }
        );
      }
      else {
        ActivityCompat.requestPermissions(Audio362438.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
    }
    else {
      // An unmatched type sets nothing, but the pending state is still cleared.
      switch (requestType) {
        case REQUEST_CODE_READ_SDCARD_RINGTONE:
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_CODE_READ_SDCARD_ALARM_SOUND:
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
        case REQUEST_CODE_READ_SDCARD_NOTIFICATION_SOUND:
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  private void setAsSound(int trackIndex, int ringtoneType) {
    // Requires mounted external storage, a valid track, a non-live item, and for ringtones a phone
    // radio; each failure shows its own toast and stops.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) : null;
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The item, the playlist folder and the sound type go to SetRingtoneService, whose
          // outcome is broadcast to SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private String getSoundTypeName(int ringtoneType) {
    // Maps the three RingtoneManager types to display names; any other type throws
    // IllegalArgumentException.
    int res = -1;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        res = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        res = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        res = R.string.alarm_sound;
        break;
      }
      default:
        throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
    }
    String msg = getString(res);
    return msg;
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as GSM, so only an explicit PHONE_TYPE_NONE means no
    // telephony.
    int phoneType = tm != null ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_GSM;
    boolean hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    return hasTelephony;
  }

  private void startRefreshAnimation() {
    // Expands the refresh item's action view, or remembers the request in needProgress until the
    // menu is created.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      needProgress = false;
    }
    else {
      needProgress = true;
    }
  }

  private void stopRefreshAnimation() {
    // Always clears the deferred request, even without a menu item.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    needProgress = false;
  }

  private void expandPlaylist() {
    // Gives the manager a base playlist carrying the current modes and id, then asks it to expand
    // the resource arrays into it and save the result; setLoadedPlaylist must run before
    // startService so the manager finds the base.
    Intent storageIntent = new Intent("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio362438_PlaylistManager.class);
    Playlist.PlaylistExpander builder = (new Playlist.PlaylistExpander(this));
    builder.path = "Audio362438/playlist_829175_710560_362438";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Playlist p = builder.build();
    Audio362438_PlaylistManager.setLoadedPlaylist(p);
    storageIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", R.array.Audio362438_track_files);
    storageIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio362438_track_titles);
    storageIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio362438_track_descriptions);
    storageIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio362438_track_types);
    storageIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362438_playlist.json");
    storageIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(storageIntent);
    startRefreshAnimation();
  }

  /**
   * Stores the first fully visible row, 0 when none is, in this activity's own preferences,
   * together with the playlist's playback state and current track; commit writes synchronously.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences playlistPrefs = getPreferences(Context.MODE_PRIVATE);
      if (playlistPrefs != null) {
        SharedPreferences.Editor edit = playlistPrefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", index);
          if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.currentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  private void savePlaylist() {
    // The playlist is handed to the manager through a static slot before the SAVE request, which
    // the manager writes to the JSON file.
    Intent saveIntent = new Intent("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.action.SAVE",
    null, this, Audio362438_PlaylistManager.class);
    saveIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362438_playlist.json");
    Audio362438_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
   * scroll row, then handles autoplay.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio362438);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences playlistPrefs = getPreferences(Context.MODE_PRIVATE);
    if (playlistPrefs != null) {
      int index = playlistPrefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if (playlist != null) {
      if (audioService != null) {
        if (pendingAutoPlayTrack >= 0) {
          boolean sync = playlist.isSameAs(audioService.getPlaylist());
          // Autoplay starts only when the service is stopped, or paused on another playlist; a
          // paused service on this playlist is left paused, yet the flags are cleared either way.
          if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
            playTrack(pendingAutoPlayTrack);
          }
          pendingAutoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          boolean sync = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    // Applies the mode to the service and the playlist, updates the icon, persists it under
    // REPEAT_MODE and shows the optional message.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    // OFF shows the plain icon in iconColor; ONE_TRACK shows the single-track icon and ALL_TRACKS
    // the plain icon, both in accentColor.
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          imageView.setColorFilter(colorPrimary);
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
    // Shuffling a local playlist reorders it at once; switching back to SEQUENTIAL only changes
    // the mode field.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist p = audioService != null ? audioService.getPlaylist() : null;
    if (p != null) {
      p.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's playlist is shuffled only if its order differs from the local one; when
        // both are the same object it was already shuffled above and is not shuffled twice.
        boolean shuffled = playlist != null ? p.isSameOrder(playlist) : false;
        if (!shuffled) {
          p.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    // SEQUENTIAL resets the shuffle icon in iconColor; SHUFFLE keeps the current drawable and
    // switches to accentColor.
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = iconColor;
          break;
        }
        case SHUFFLE: {
          color = accentColor;
          break;
        }
        default: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void showToast(String msg) {
    // One Toast is reused, so rapid taps replace the text instead of queueing several toasts.
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void playTrack(int index) {
    // The current index is set on the playlist, but the item is taken from the adapter, so
    // playback starts only when the adapter holds a row at that index.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        // The playlist is handed over before the play intent so the service plays this playlist
        // from the given index.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setResume(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio362438.this, audioService.getClass());
        startIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", index);
        startService(startIntent);
        // Clearing the title view makes the next bindPlayerState take the title from the service.
        trackTitleView = null;
        // A service reference without an active binding is bound again; otherwise the controls are
        // refreshed at once.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          bindPlayerState();
        }
      }
    }
  }

  private void setCurrentTimeText(String value) {
    // The time and title views are looked up lazily and cached until onStop clears them.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(value);
    }
  }

  private void setTotalTimeText(String value) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(value);
    }
  }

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
   * When the service plays this playlist, enables the seek bar, sets its range to the track
   * duration, shows the title and times and starts the position poll; otherwise resets everything
   * to the idle no-track state.
   */
  private void bindPlayerState() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          String statusString;
          seekBar.setMax(audioService.getDuration());
          // The title is replaced by the service's only when none is shown, no status exists, or
          // the status is the no_track placeholder.
          if (trackTitleView == null ||
              statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            statusString = audioService.getTitle();
            setTrackTitle(statusString);
          }
          int currentTime = audioService.getPosition();
          // -1 from getPosition or getDuration is shown as 0:00.
          if (currentTime != -1) {
            statusString = TimeFormatter.format(currentTime);
            seekBar.setProgress(currentTime);
          }
          else {
            statusString = "0:00";
            seekBar.setProgress(0);
          }
          setCurrentTimeText(statusString);
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            statusString = TimeFormatter.format(totalTime);
          }
          else {
            statusString = "0:00";
          }
          setTotalTimeText(statusString);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressTicker, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // A listener is installed on each call; only user drags seek, and only while the service
        // plays this playlist, though the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            ;
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            ;
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        }
        );
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
      }
      else {
        // The idle state also redraws the list so no row keeps a stale playing mark.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        startBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's result and error actions.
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
   * Applies results from the playlist manager: a loaded or expanded playlist replaces the current
   * one, a missing saved playlist triggers expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or holds
        // one matching the old playlist, so the service can be moved onto the new one.
        boolean sync = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio362438_PlaylistManager.getLoadedPlaylist();
        if (p != null) {
          playlist = p;
          // The persisted modes override whatever the loaded playlist carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded playlist is saved again through the manager.
          savePlaylist();
          if (sync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          bindPlayerState();
          // A paused service on this playlist restarts the time blink, as on service connection.
          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              AudioService.PlaybackState state = audioService.getPlaybackState();
              if (state == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
          }
        }
      }
      else if ("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist was usable, so it is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, minus the save and control refresh, since the manager saves
        // after expanding; the spinner stops whether or not a playlist arrived.
        boolean sync = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio362438_PlaylistManager.getLoadedPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (sync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
      else if ("net.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.ERROR".equals(action)) {
        // valueOf throws for a status string that names no PlaylistStatus; only an expansion error
        // changes the screen.
        String statusStr = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
          }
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
   * Ignores every player broadcast unless the service is playing this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
        // The state extra must name a PlaybackState constant, or valueOf throws.
        String stateValue = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
        intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
        switch (state) {
          case Stopped: {
            // Stopped resets the seek bar and time, shows play, and blanks the title unless it
            // already shows no_track.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            startBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Preparing: {
            // Preparing shows the new track's title and the pause button with the time reset to
            // 0:00.
            if (audioService != null) {
              String title = audioService.getTitle();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            startBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Playing: {
            // Playing rebinds the controls, which also restarts the position poll.
            bindPlayerState();
            updatePlayPauseButtons(true);
            startBlinking();
            break;
          }
          case Paused: {
            // Paused shows play and starts the blinking time.
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          }
          default: {
            break;
          }
        }
        // Every state change redraws the list so row indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates move the seek bar and time only while the seek bar field is set.
        if (seekBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text shows no_track; while stopped, a real title is blanked instead.
        String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
        // A player error message replaces the title line.
        String errorMsg = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
        if (errorMsg != null) {
          setTrackTitle(errorMsg);
        }
      }
    }
  }

  private void updatePlayPauseButtons(boolean showPause) {
    // Pause is shown only when requested and the service plays this playlist; exactly one of the
    // two buttons is visible afterwards.
    showPause = showPause && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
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
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void startBlinking() {
    // Stops the blinker and leaves the time text visible; nothing happens until the time view has
    // been looked up.
    if (blinker != null) {
      if (timeCurrentView != null) {
        blinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // Compares playlists only and does not check whether the service is actually playing.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Background task that reconciles cache records with files on disk and with the player state,
   * returning whether the list needs a redraw; the activity field must be set before execute.
   */
  final class CacheSyncTask
      extends AsyncTask {
    Audio362438 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean updateList = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // The cache settings are read once for the whole pass.
        boolean isCachingEnabled = CachePreferences.isCacheEnabled();
        boolean isAutomaticDownloadingEnabled = CachePreferences.isAutoDownload();
        if (activity.audioService != null) {
          boolean sync = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // Out of sync, a placeholder item is used for comparison, so the current-item updates
          // further down are skipped.
          AudioItem currentItem = sync ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          // The loop checks isCancelled on each iteration so a cancel from onStop ends the pass
          // early.
          for (int index = 0; index < trackCount && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.get(index);
            if (audioItem == null) {
              continue;
            }
            String uri = audioItem.uri;
            boolean isCurrent = audioItem.matches(currentItem);
            if (activity.cacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.cacheService.getItem(uri);

              if (cacheItem.downloaded) {
                // A record marked downloaded is cleared when caching is off or its file is gone.
                boolean fileIsReallyDownloaded = isCachingEnabled && activity.cachedFileExists(cacheItem.filePath);
                if (!fileIsReallyDownloaded) {
                  activity.cacheService.setDownloaded(uri, false);
                  updateList = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // A DOWNLOADED state without the flag is confirmed when the file exists, otherwise
                // reset to NONE.
                boolean fileIsReallyDownloaded = isCachingEnabled && activity.cachedFileExists(cacheItem.filePath);
                if (fileIsReallyDownloaded) {
                  activity.cacheService.setDownloaded(uri, true);
                }
                else {
                  activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                updateList = true;
              }
              if (cacheItem.state == CacheItem.CacheState.QUEUED) {
                // Queued items start downloading only with automatic downloading on and only for
                // cacheable, non-live tracks.
                if (isAutomaticDownloadingEnabled) {
                  if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                    activity.cacheService.startDownload(audioItem.uri);
                  }
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) {
                // A PLAYING or STREAMING mark is kept only for the item the service is currently
                // on; any other becomes STOPPED.
                boolean currentTrackIsPlaying = sync && isCurrent;
                if (!currentTrackIsPlaying) {
                  activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  updateList = true;
                }
              }
            }
            // The service's current item gets STREAMING, PLAYING or PAUSED according to the
            // player.
            if (sync && isCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                }
                else {
                  activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
                updateList = true;
              }
              else if (activity.audioService.isPaused()) {
                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                updateList = true;
              }
            }
          }
        }
        else {
          // Without a player only the on-disk checks run.
          int trackCount = activity.playlist.size();
          for (int index = 0; index < trackCount && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.get(index);
            if (audioItem == null) {
              continue;
            }
            String uri = audioItem.uri;
            if (activity.cacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.cacheService.getItem(uri);
              if (cacheItem.downloaded) {
                boolean fileIsReallyDownloaded = isCachingEnabled && activity.cachedFileExists(cacheItem.filePath);
                if (!fileIsReallyDownloaded) {
                  activity.cacheService.setDownloaded(uri, false);
                  updateList = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileIsReallyDownloaded = isCachingEnabled && activity.cachedFileExists(cacheItem.filePath);
                if (fileIsReallyDownloaded) {
                  activity.cacheService.setDownloaded(uri, true);
                }
                else {
                  activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                updateList = true;
              }
            }
          }
        }
      }
      // The flag is boxed because the task uses raw Object types.
      return new Boolean(updateList);
    }

    @Override
    protected final void onPostExecute(Object o) {
      Boolean updateList = (Boolean) o;
      // Skipped after a cancel or when the list has no adapter.
      if (!isCancelled() && updateList && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
