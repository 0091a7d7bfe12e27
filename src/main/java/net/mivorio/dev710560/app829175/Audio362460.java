/*
 * Shows one fixed playlist of audio tracks with player controls, handing playback to a bound
 * AudioService and downloads to AudioCacheService. The playlist is either built at once from
 * resource arrays or loaded and expanded by the Audio362460_PlaylistManager service. That service
 * reports back through local broadcasts, which PlaylistManagerReceiver uses to swap in the new
 * list and align it with the service's copy. Commands go to the service as intents, and
 * AudioServiceReceiver broadcasts plus direct service calls update the seek bar, times, title and
 * buttons. Binding and receivers are set up in onStart and undone in onStop; shuffle and repeat
 * modes persist in shared preferences.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is its own listener for the control buttons and for PlaylistAdapter. Row taps reach
 * onItemClick and long-press menus reach onItemContextMenu, so every user action on the list or
 * the controls passes through the methods below.
 */
public class Audio362460 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about this activity with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a resource array rather than code, so they
        // can change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    private static boolean firstLaunch = true;
    /**
     * Put with the value 0 on every play intent this activity builds, and on the bind intent in
     * onStart.
     */
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev710560.app829175.extra.PLAYER_TYPE";
    /**
     * Key under which the download-then-play intent in onContextItemSelected carries a
     * PendingIntent that makes the playlist manager reload the playlist file.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing, and is
     * saved in instance state. Several handlers compare it with R.string.no_track to decide
     * whether a real title is showing and may be replaced.
     */
    private String statusText;
    /**
     * Set in audioServiceConnection and cleared only in onDestroy, so it can stay non-null after a
     * disconnect; serviceBound tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled in by cacheServiceConnection. While it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with DOWNLOAD or DELETE
     * intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Passed to AppUtils.getAppName when a share text has to fall back to the app's name.
     */
    int defaultArtworkRes = -1;
    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState while the dialog
     * shows and reapplied by onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the content of dialog 2. They are filled by the lookup callbacks, read by
     * onPrepareDialog and saved in instance state, so the dialog can be rebuilt after the activity
     * is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. A non-null value
     * restored from saved state means a lookup was cut short, and onCreate then asks for a fresh
     * playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. The progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri equal to this value skips the metadata fetch (see isNewHtml). Being volatile, a
     * write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    private boolean playlistExpandable;
    /**
     * pendingRequestCode holds a context-menu group from 1 to 3 and pendingRequestType holds the
     * chosen track position. They carry a ringtone request across the settings screen or
     * permission prompt, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick taps on shuffle or repeat replace the shown text
     * instead of queueing toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start at a fixed default; applyToolbarTheme replaces them, and the indicator
     * methods read them to mark on and off states.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind twice and
     * onStop still unbinds when the connection callback has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both the entry added in onItemContextMenu and the matching action in
     * onContextItemSelected; as initialised, only sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Set true when the activity hands over state for a configuration change and reset in the next
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressRunning remembers that the refresh spinner should show once the menu item exists.
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item at all. Both are
     * saved in instance state.
     */
    private boolean progressRunning;
    private boolean needRefresh;
    /**
     * Toggled by each progressBlinker tick; it decides whether the next tick shows or hides the
     * current time.
     */
    private boolean progressVisible = false;
    /**
     * True while track info dialog 2 is meant to be visible; the dialog's OK button and cancel
     * listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * A Handler made with no arguments binds to the looper of the constructing thread, here the
     * main thread, so lookup callbacks can post UI work through it.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private CacheClient playlistTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationValue = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Auto-play requests are consumed once, by onServiceConnected or refreshPlaylistView,
     * whichever finds both a playlist and a service. autoPlayTrack comes from the launch intent's
     * "AutoPlayTrack" extra, and -1 means none.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * On connection the UI is refreshed first, then the activity and service agree on one playlist
     * object, and only then any pending auto-play starts. Starting a track before the playlist is
     * handed over would play from whatever list the service held.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            // The service instance is read out of the binder's reference; every later use checks
            // audioService for null.
            audioService = (AudioService) serviceBinder.service.get();
            serviceBound = true;
            refreshPlayerUi();
            // A service already paused on this playlist gets the blinking time display at once,
            // matching what the Paused broadcast would do.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that isSameAs ours, its instance is
                // adopted so both sides share one object and one current index. If it holds none
                // or an empty one, ours is handed over. A different non-empty list is left alone.
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // startIndex and resume are reset together, as everywhere else in this
                        // class where a playlist is handed to the service.
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            // The adapter must follow the swap, or rows would show the replaced
                            // object's current index and states.
                            recyclerViewAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                }
                // A specific track from the launch intent wins over "play the first track"; both
                // requests are cleared once one of them runs.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // The indicators are refreshed even without a playlist, because the modes come from
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference, so playTrack rebinds
            // when it sees !serviceBound.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is switched to the shared file "audio_cache.dat" first, and
     * then the older per-activity file is merged into it and deleted. In the other order, the
     * merged entries would go to the previous file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.service.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio362460_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropped with the connection because it depends on the cache service.
            playlistTask = null;
        }
    };
    /**
     * Each run flips the current-time label between shown and hidden, so repeated runs make it
     * blink while playback is paused. The blinker is started on Paused and stopped by
     * stopProgressBlink.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (progressVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A swatch colour equal to 0xFFFFFFFF leaves the controls' background unchanged; the title
        // colour is applied either way.
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    /**
     * accentColor comes from titleColor, or from the toolbar theme's text colour when titleColor
     * is 0xFFFFFFFF; if that theme attribute does not resolve, the previous accent is kept.
     * tintColor is the theme's tint derived from the accent, or the accent itself without a theme.
     */
    private void applyToolbarTheme(int titleColor) {
        if (titleColor == 0xFFFFFFFF) {
            int toolbarThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                accentColor = ThemeUtils.textColorFor(ThemeUtils.themeFor(this, toolbarThemeRes));
            }
        } else {
            accentColor = titleColor;
        }
        tintColor = accentColor;
        int toolbarThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            tintColor = ThemeUtils.tintFor(ThemeUtils.themeFor(this, toolbarThemeRes), accentColor);
        }

        // Each control is looked up and skipped if absent, so layouts without some of them still
        // work.
        ImageView playerImage = (ImageView) findViewById(R.id.play);
        if (playerImage != null) {
            playerImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playerImage = (ImageView) findViewById(R.id.pause);
        if (playerImage != null) {
            playerImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playerText = (TextView) findViewById(R.id.track_title);
        if (playerText != null) {
            playerText.setTextColor(accentColor);
        }
        playerText = (TextView) findViewById(R.id.time_current);
        if (playerText != null) {
            playerText.setTextColor(accentColor);
        }
        playerImage = (ImageView) findViewById(R.id.prev);
        if (playerImage != null) {
            playerImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playerImage = (ImageView) findViewById(R.id.next);
        if (playerImage != null) {
            playerImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the tint colour; the indicator methods switch them to the
        // accent when a mode is active.
        playerImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playerImage != null) {
            playerImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        playerImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (playerImage != null) {
            playerImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        playerText = (TextView) findViewById(R.id.time_total);
        if (playerText != null) {
            playerText.setTextColor(accentColor);
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio362460_activity_title);
    }

    /**
     * True when the service's list isSameAs this activity's list, whether that list is playing,
     * paused or stopped; false if either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
               (playlist != null) &&
               (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The label is looked up once and cached; setTrackTitle and setTotalTime cache theirs the same
     * way.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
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
     * statusText is updated even when no title view exists, so later comparisons against the
     * placeholder still work.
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
     * Redraws the player area from the service. When the service is not on this playlist,
     * everything resets to the idle "no track" display and the list is redrawn. Otherwise the seek
     * bar range, position, times and title follow the service, and the one-second progress loop
     * starts if it is playing.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, since onStop clears the cached seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingThis = false;
            if (audioService != null) {
                playingThis = isPlayingThisPlaylist();
            }
            if (!playingThis) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String title = getString(R.string.no_track);
                setTrackTitle(title);
                stopProgressBlink();
                // The list is redrawn so row highlights for the playing track disappear too.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is read from the service only when no real title is showing: no view
                // cached yet, no status, or the placeholder. playTrack clears titleView to force
                // this, while a title set by a broadcast, such as an error, stays in place.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getTitle();
                    setTrackTitle(title);
                }
                int currentPosition = audioService.getPosition();
                String formatted;
                // A position of -1 means the service has none; the bar and label then show 0 and
                // "0:00", and a duration of -1 is shown the same way.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    formatted = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    formatted = "0:00";
                }
                setCurrentTime(formatted);
                duration = audioService.getDuration();
                if (duration != -1) {
                    formatted = TimeFormatter.format(duration);
                } else {
                    formatted = "0:00";
                }
                setTotalTime(formatted);
                if (audioService.isPlaying()) {
                    // Starts the progressUpdater loop one second from now; the loop reschedules
                    // itself only while the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on each refresh. Only user drags act: they seek the
            // service when it is on this playlist, and always update the time label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if ((fromUser) && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String formatted = TimeFormatter.format(progress);
                        setCurrentTime(formatted);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // audioService is non-null here, because playingThis could only be true with a
            // service.
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of another playlist counts as not playing here, so this screen then offers
        // Play.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play and pause are shown one at a time; the hidden one uses GONE so it takes no
            // space.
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
     * Runs once a second while the service reports playing: it moves the seek bar and the time
     * label, then stops rescheduling itself as soon as playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int currentPosition = audioService.getPosition();
                String formatted;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    formatted = TimeFormatter.format(currentPosition);
                } else {
                    // A position of -1 is passed to the bar as is, while the label shows "0:00".
                    seekBar.setProgress(currentPosition);
                    formatted = "0:00";
                }
                setCurrentTime(formatted);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. The title comes first, then whichever of artist, album and year are
     * non-empty, in parentheses; the uri follows if the item is shareable. Example: title "Song",
     * artist "Band", album "Live" gives "Song (Band, Live)". With only album "Live" and year "Y"
     * it gives "Song (Live, Y)". Without a title, the uri alone is used, shareable or not. The
     * result goes through R.string.listening_to unless empty, as for a null item.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // With only a year the suffix is just that year, e.g. title "Song" and year "Y"
                // give "Song (Y)"; with no artist, album or year, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += (", " + year);
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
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
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The text is wrapped in the R.string.listening_to format only when there is something to
        // show, so callers can test for an empty result.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Control buttons: play, pause and stop go to the service as intents. Previous and next go
        // to the service only when it is on this playlist, and otherwise move this list's own
        // cursor without playing. Shuffle toggles, and repeat steps through its three modes.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this list and starts at its current index, or at 0 without
                    // a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int savedTrackId = 0;
                    // The intent targets the runtime class of the bound service, so the start
                    // command reaches the same service the activity is bound to.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        savedTrackId = playlist.currentIndex();
                    }
                    playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", savedTrackId);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Without playback the cursor is moved locally and rows are redrawn, so the
                    // highlighted track changes while nothing plays.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two states, each tap flips between them and reports the new state in a toast.
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    playlistMode = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(playlistMode, text);
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(playlistMode, text);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String text = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, text);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, text);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, text);
                        break;
                }
            }
        }
    }

    /**
     * The stored preference wins, defaulting to SEQUENTIAL when unset. The playlist, the service
     * and the SEQUENTIAL default are only consulted if no preferences object is returned. A stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, under the key "REPEAT_MODE" with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Sets the mode on this list and on the service's list, reshuffling each for SHUFFLE, then
     * updates the button, stores the mode and shows an optional toast. The service's list is
     * written directly rather than through a service method.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    // When isSameOrder reports the service's list already matches this one, a
                    // second shuffle is skipped, so the two lists keep the order just produced.
                    if (audioPlaylist.isSameOrder(playlist)) {
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String str = mode.name();
                editor.putString("PLAYLIST_MODE", str);
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL, and any other value, resets the icon and uses the plain tint; SHUFFLE
            // keeps the icon and uses the accent to show the mode is on.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Resources resources = getResources();
                    Drawable icon = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Resources defaultResources = getResources();
                    Drawable defaultIcon = defaultResources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(defaultIcon);
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to this list's field, then to the
     * button and preferences. The order matches setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String str = mode.name();
                editor.putString("REPEAT_MODE", str);
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // OFF shows the plain repeat icon in the tint colour. ONE_TRACK uses the repeat-one
            // icon and ALL_TRACKS the plain icon, both in the accent colour.
            switch(repeatMode) {
                case OFF:
                    Resources resources = getResources();
                    Drawable icon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(icon);
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Resources resources2 = getResources();
                    Drawable icon2 = resources2.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    iv.setImageDrawable(icon2);
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Resources resources3 = getResources();
                    Drawable icon3 = resources3.getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(icon3);
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(colorPrimary);
                    // The later SRC_IN filter replaces the one set a line before, so the accent
                    // colour is what shows.
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Resources resources4 = getResources();
                    Drawable icon4 = resources4.getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(icon4);
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One private preferences file holds both "PLAYLIST_MODE" and "REPEAT_MODE". savePlaylistState
     * uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            // Created once with empty text and then only re-texted, so a new message replaces the
            // one on screen.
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
     * Item ids are track positions, set by onItemContextMenu. Group ids pick the action: 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info, 11 download with play
     * intent, 12 queue download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 restart
     * from zero, 19 delete cached file. Handled groups return true even when their action was not
     * allowed, so super only sees unknown groups and items with id -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int which = item.getItemId();
        // Items built by onItemContextMenu carry the track position as their id; an id of -1 goes
        // straight to the superclass.
        if (which != -1) {
            boolean isPlaying = false;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Ringtone, notification and alarm share one path. Without write-settings
                    // access, the settings screen is requested first and onActivityResult resumes
                    // the request; with it, the storage permission is checked next.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetRingtonePermission(1, which);
                        } else {
                            requestWriteSettingsPermission(1, which);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetRingtonePermission(2, which);
                        } else {
                            requestWriteSettingsPermission(2, which);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetRingtonePermission(3, which);
                        } else {
                            requestWriteSettingsPermission(3, which);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    // Shares the formatted text for the chosen row, falling back to "listening to"
                    // plus the app name when the item gives no text. Missing list or item produces
                    // an error toast instead.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        int errorRes = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(which);
                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    String appTitle = AppUtils.getAppName(this, defaultArtworkRes);
                                    nowPlaying = getString(R.string.listening_to, appTitle);
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                errorRes = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorRes = R.string.error_no_playlist;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        } else {
                            if (errorRes != 0) {
                                Toast toast = Toast.makeText(this, errorRes, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    result = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(which);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // the progress dialog reads pendingTrackItem to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    // Download then play: cacheable, non-live items only. The play intent names
                    // the track, playlist id, manager prefix and optional title, plus a
                    // PendingIntent that reloads the playlist file. It is wrapped in a
                    // PendingIntent that the cache service fires once the download completes.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(which);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                boolean isLiveStream = audioItem.source.isLive();
                                if (!isLiveStream) {
                                    // Separate request codes keep the two PendingIntents distinct;
                                    // Android matches PendingIntents without looking at extras, so
                                    // a shared code could reuse an older one with stale extras.
                                    int requestCode = RequestCodes.next();
                                    Playlist audioPlaylist = playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", which);
                                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                                    if (audioPlaylist != null) {
                                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", audioPlaylist.id);
                                    }
                                    String prefix = Audio362460_PlaylistManager.getActionPrefix();
                                    playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                                    if ((title != null) && (!title.isEmpty())) {
                                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio362460_PlaylistManager.createLoadIntent(this, "Audio362460_playlist.json");
                                    int requestCode2 = RequestCodes.next();
                                    PendingIntent pendingLoad = PendingIntent.getService(this, requestCode2, loadIntent, 0);
                                    playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pendingLoad);
                                    PendingIntent pendingIntent2 = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent2 != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // same request goes to AudioCacheService as a DOWNLOAD
                                        // intent with AUTOPLAY true and the play intent attached.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false, true, pendingIntent2);
                                        } else {
                                            Intent intent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                                            intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT", pendingIntent2);
                                            startService(intent);
                                        }
                                        String eventName = getEventName();
                                        String activityTitle = getActivityTitleForAnalytics();
                                    } else {
                                        Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 12:
                    // Queue download only: the same cacheable, non-live checks as above, but with
                    // no auto-play intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(which);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                boolean isLiveStream = audioItem.source.isLive();
                                if ((!isLiveStream)) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri);
                                    } else {
                                        Intent intent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // here.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.get(which);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                case 14:
                case 15:
                    playTrack(which);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause is sent only when the service's list is this playlist and the
                            // chosen row is playable.
                            isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(which);
                            // Pause and stop below use the same test: the service must hold this
                            // list and the chosen row must be playable.
                            if (isPlaying) {
                                audioService.startIndex = 0;
                                audioService.setResume(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(which);
                            if (isPlaying) {
                                audioService.startIndex = 0;
                                audioService.setResume(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Restart from zero. If the row belongs to the service's current list
                            // and is playable, playback seeks to 0; either way the cache service's
                            // stored progress for that track id is reset to 0 when bound.
                            // isPlaying is reused as a "something changed" flag that triggers the
                            // redraw.
                            isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(which);
                            if (isPlaying) {
                                audioService.startIndex = 0;
                                audioService.setResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.idAt(which), 0);
                                }
                                isPlaying = true;
                            } else {
                                isPlaying = false;
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.idAt(which), 0);
                                    isPlaying = true;
                                }
                            }
                            if (isPlaying) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(which);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent with the item's uri is sent to AudioCacheService.
                                audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Reports telephony unless the manager says PHONE_TYPE_NONE; a device returning no manager is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Group id selects the action and item id carries
        // the position; onContextItemSelected decodes both. An invalid position adds nothing, and
        // groups 11 to 19 are not added by this method.
        if (playlist != null) {
            boolean audioItemIsValid = playlist.isValidIndex(position);
            if (audioItemIsValid) {
                AudioItem audioItem = playlist.get(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // A ringtone entry is offered only on devices with telephony, matching the
                    // check in setAsRingtone.
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's cursor, then hands the list to the service and sends a play intent for the
     * position. This happens only when the adapter has an item there and a service reference
     * exists. Clearing titleView makes the next refreshPlayerUi read the new title from the
     * service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter row at this position is assumed to be the playlist entry at the same
            // position.
            item = ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", position);
                startService(playIntent);
                titleView = null;
                // After a disconnect the reference is still set but the binding is gone, so the
                // play intent is reused to bind, and onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio362460_activity_title);

        // The control bar is inflated from a stub. NO_ID keeps the id declared on the inflated
        // layout's root instead of assigning the stub's inflated id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control is wired to onClick if present; a layout lacking one simply leaves it out.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the list's own size, which lets RecyclerView skip relayout when items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needBackPress = false;
        // Restores track info, refresh and title state. A restored pending lookup or an open info
        // dialog forces the playlist load below to ignore the cached file age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needBackPress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }
        Intent intent = getIntent();
        autoPlayFirst = false;
        autoPlayTrack = -1;
        if (intent != null) {
            // Taken once from the launch intent; refreshPlaylistView or onServiceConnected plays
            // it when both the list and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // If the manager is not already loading, an expandable playlist is loaded from its JSON
        // file, and a fixed one is built at once from resource arrays and shown. If a load is
        // running, only the flags are restored and the spinner shown while expanding.
        if (!Audio362460_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio362460_track_types, R.array.Audio362460_track_files);
            if (playlistExpandable) {
                // 86,400,000 ms is 24 hours; 0 is used when a dialog was open or a lookup was
                // interrupted.
                long maxAgeMillis = 86400000L;
                needRefresh = true;
                if (showingTrackInfo) {
                    maxAgeMillis = 0;
                } else if (needBackPress) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio362460/playlist_829175_710560_362460";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio362460_track_files,
                        R.array.Audio362460_track_titles,
                        R.array.Audio362460_track_descriptions,
                        R.array.Audio362460_track_types);
                // Built with the stored shuffle and repeat modes and the activity's class name as
                // id; that id is what the download intent sends as PLAYLIST_ID.
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they come from saved
            // state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio362460_track_types, R.array.Audio362460_track_files);
                needRefresh = playlistExpandable;
            }
            boolean expanding = Audio362460_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshItem();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showIn(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // 0xFFFFFFFF makes applyToolbarTheme take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarTheme(0xFFFFFFFF);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the playlist file if it is newer than maxAgeMillis. The answer
        // comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.action.LOAD", null, this, Audio362460_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362460_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an action button, or removed when shareMenuVisible is false.
        if (shareMenuVisible) {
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
        // The refresh item is kept only when the playlist can be refreshed. If showRefreshItem ran
        // before the menu existed, progressRunning makes it expand now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showIn(this, contentAdLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        Playlist.ShuffleMode currentMode;
        int shuffleModeResId;
        // Checks the submenu entry matching the stored shuffle mode; the same variables are then
        // reused for the repeat submenu.
        if (shuffleItem != null) {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
            if (shuffleModeMenu != null) {
                currentMode = getShuffleMode();
                switch (currentMode) {
                    case SEQUENTIAL:
                        shuffleModeResId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        shuffleModeResId = R.id.shuffle_mode_on;
                        break;
                    default:
                        shuffleModeResId = R.id.shuffle_mode_on;
                        break;
                }
                shuffleItem = shuffleModeMenu.findItem(shuffleModeResId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        shuffleModeResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        shuffleModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        shuffleModeResId = R.id.repeat_mode_all;
                        break;
                    default:
                        shuffleModeResId = R.id.repeat_mode_off;
                        break;
                }
                shuffleItem = shuffleModeMenu.findItem(shuffleModeResId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int which = item.getItemId();
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;
        switch (which) {
            // Saves the scroll and track state before expanding, so the refreshed list can return
            // to the same spot.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                // This item always answers with the "no current track" toast.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // The shuffle items leave consumed false, so the superclass is also offered them.
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat items act only with a playlist; without one nothing changes and the
                // superclass is offered the item.
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // When the service has a track, its title and, for streams, its uri are shared,
                // even if the service is on another playlist. Otherwise the text comes from this
                // list's current item. An empty text falls back to "listening to" plus the app
                // name.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String text = audioService.getTitle();
                    if ((text != null) && (text.length() > 0)) {
                        if (!text.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, text);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isStream()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.currentIndex() != -1)) {
                        AudioItem audioItem = playlist.current();
                        nowPlaying = formatNowPlaying(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    String appTitle = AppUtils.getAppName(this, defaultArtworkRes);
                    nowPlaying = getString(R.string.listening_to, appTitle);
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                consumed = true;
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code the write-settings screen was started with. Once settings can be
        // written, the pending ringtone request moves on to the storage-permission check; if not,
        // it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    requestSetRingtonePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * requestCode is the menu group, 1 to 3, and which is the track position. With storage
     * permission granted, group 3 maps to type 4, the value getRingtoneTypeName knows as alarm.
     * Otherwise the request is stored and the permission asked for, using the group as the
     * permission request code.
     */
    private void requestSetRingtonePermission(int requestCode, int which) {
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsRingtone(which, 1);
                    break;
                case 2:
                    setAsRingtone(which, 2);
                    break;
                case 3:
                    setAsRingtone(which, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        } else {
            pendingRequestCode = requestCode;
            pendingRequestType = which;
            // When Android says a rationale should be shown, the explanation dialog comes first.
            // Only its OK button asks for the permission; every other outcome clears the pending
            // request.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio362460.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                // Without a rationale, the permission is asked for at once under the group number,
                // which onRequestPermissionsResult's cases 1 to 3 map back.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the button constant; cancelling
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Stores the pending request and explains why settings access is needed. OK opens the system
     * "modify system settings" screen for this package, started for result 50; any other outcome
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int which) {
        pendingRequestCode = requestCode;
        pendingRequestType = which;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime grant for system settings, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is under way; onPause resets the flag.
        configChanging = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable playlist is refreshed according to the
        // manager's saved status. EXPANDED re-expands it, SAVED reloads it if under 24 hours old,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio362460_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * The manager receives, through setLoadedPlaylist, a base playlist carrying path, modes and id, plus
     * the resource ids of files, titles, descriptions and types. It saves the result to the list
     * file after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio362460_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio362460/playlist_829175_710560_362460";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // The base playlist travels through the manager's static slot, not the intent, so it must
        // be set before the service starts. The spinner shown afterwards is hidden on
        // PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        Audio362460_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", R.array.Audio362460_track_files);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio362460_track_titles);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio362460_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio362460_track_types);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362460_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it leaves
     * progressRunning true, so onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshItem() {
        boolean startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        progressRunning = startProgressWhenReady;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is kept, or 0 when no row is fully visible (-1). With a
            // playlist, its playback state name and current track are stored too, in the
            // activity's own preferences.
            int indexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (indexToSave == -1) {
                indexToSave = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", indexToSave);
                    if (playlist != null) {
                        String s = playlist.playbackState.name();
                        editor.putString("playerState", s);
                        int trackIndexToSave = playlist.currentIndex();
                        editor.putInt("currentTrack", trackIndexToSave);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list is handed to the manager's static setLoadedPlaylist before the service is started to
     * write it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.action.SAVE", null, this, Audio362460_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362460_playlist.json");
        Audio362460_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, which keeps the
        // RecyclerView's adapter and layout manager in place.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio362460));
        } else {
            PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Returns to the row saved by savePlaylistState, or row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play never interrupts: it starts only when the service is preparing, or paused on
        // another playlist. autoPlayTrack is used at most once.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlaylistPlaying))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayFirst) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlaylistPlaying))) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested, so there is nothing to clear. When the service is not
                    // yet bound, this whole block is skipped and onServiceConnected handles
                    // auto-play instead.
                    return;
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * These equal context-menu groups 1 to 3 and are used as permission request codes, so a
     * permission answer maps straight back to the menu action.
     */
    static final private int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    static final private int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    static final private int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRequestType holds the track position saved when the permission was
                    // requested; types 1, 2 and 4 select ringtone, notification and alarm.
                    setAsRingtone(pendingRequestType, 1);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, 2);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any answer, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-live source,
     * and for ringtone type 1 a telephony device. Each failure shows its own long toast. If all
     * pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int which, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        Toast toast = null;
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(which)) {
                    item = playlist.get(which);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (hasTelephony() || (type != 1)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Accepts only types 1, 2 and 4, the values setAsRingtone is called with in this class; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeRes;
        switch (type) {
            case 1:
                typeRes = R.string.ringtone;
                break;
            case 2:
                typeRes = R.string.notification_sound;
                break;
            case 4:
                typeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String result = getString(typeRes);
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        AlertDialog.Builder builder;
        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can
            // fill it and onSaveInstanceState can read its scroll position.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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
                        });
                result = builder.create();
                break;
            // Dialog 3 is an indeterminate progress dialog. Cancelling it stops a running lookup
            // and removes the dialog, so the next showDialog(3) builds a new one and
            // onPrepareDialog starts a new lookup.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show. The title falls back to "no title", and the artist,
        // album, year, stream status and description rows each show heading, divider and text only
        // when their field is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleString = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null) {
                        if (trackInfoTitle.length() > 0) {
                            titleString = trackInfoTitle;
                        }
                    }
                    titleText.setText(titleString);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean showArtistText = false;
                if (trackInfoArtist != null) {
                    if (trackInfoArtist.length() > 0) {
                        showArtistText = true;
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
                }
                if (!showArtistText) {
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
                boolean showAlbumText = false;
                if (trackInfoAlbum != null) {
                    if (trackInfoAlbum.length() > 0) {
                        showAlbumText = true;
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
                }
                if (!showAlbumText) {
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
                boolean showYearText = false;
                if (trackInfoYear != null) {
                    if (trackInfoYear.length() > 0) {
                        showYearText = true;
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
                }
                if (!showYearText) {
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
                View siHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View siLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView siText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean showSiText = false;
                if (trackInfoShoutcast != null) {
                    if (trackInfoShoutcast.length() > 0) {
                        showSiText = true;
                        if (siHeading != null) {
                            siHeading.setVisibility(View.VISIBLE);
                        }
                        if (siLine != null) {
                            siLine.setVisibility(View.VISIBLE);
                        }
                        if (siText != null) {
                            siText.setText(trackInfoShoutcast);
                            siText.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (!showSiText) {
                    if (siHeading != null) {
                        siHeading.setVisibility(View.GONE);
                    }
                    if (siLine != null) {
                        siLine.setVisibility(View.GONE);
                    }
                    if (siText != null) {
                        siText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean showDescriptionText = false;
                if (trackInfoDescription != null) {
                    if (trackInfoDescription.length() > 0) {
                        showDescriptionText = true;
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the description text has been
                                // laid out; scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                if (!showDescriptionText) {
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
        } else {
            // Showing dialog 3 starts the lookup for pendingTrackItem. Live streams use
            // MetadataTask, assets read tags from the asset file, and other items read them from
            // the uri. Each path ends in dialog 3 being removed and dialog 2 shown.
            if (id == 3) {
                AudioItem track = pendingTrackItem;
                if (track != null) {
                    if (track.source.isLive()) {
                        // A stream uri equal to lastBadHtml skips the network fetch and shows the
                        // dialog with empty stream info.
                        if (isNewHtml(track.uri)) {
                            pendingTrackItem = track;
                            MetadataTask.PickerListener shoutcastListener = new MetadataTask.PickerListener() {
                                @Override
                                public void onStatus(String html, int responseCode) {
                                }

                                @Override
                                public void onInfo(ShoutcastInfo info) {
                                    showTrackInfo(track, info);
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(shoutcastListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                        return;
                    }
                    pendingTrackItem = track;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            pendingTrackItem = null;
                            trackInfoTask = null;
                            removeDialog(3);
                            // An empty fetched title falls back to the playlist's title for the
                            // track; a lookup that read no tags leaves artist, album and year blank.
                            String title = (trackInfo != null) ? trackInfo.title : null;
                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : track.title;
                            trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                            trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                            trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = track.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            // Assets in a playlist folder are opened as folder/uri, e.g. folder
                            // "songs" and uri "a.mp3" open "songs/a.mp3".
                            if ((folderName != null) && (!"".equals(folderName))) {
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with only
                            // playlist data. It is posted because onPrepareDialog is still running
                            // for dialog 3.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(track, null);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    UrlTrackInfoTask remoteTask = new UrlTrackInfoTask(metadataListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{track.uri});
                } else {
                    // With nothing pending, for example after cancellation, dialog 3 is removed in
                    // a posted runnable rather than while it is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml; while lastBadHtml is null, every non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if ((html != null)) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * May be called from a lookup callback. Task state is cleared at once, and the UI work is
     * posted to the main thread, where dialog 3 is replaced by dialog 2.
     */
    void showTrackInfo(AudioItem track, ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfoLabel = "";
                    // Info that is null or the very instance returned by ShoutcastInfo.empty()
                    // gives just the track title. Otherwise the stream name follows the title
                    // after two line breaks, and the status, listeners, peak, maximum and bitrate
                    // fill the stream section one per line.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineBreak = System.getProperty("line.separator");
                        String title = track.title;
                        if (info.getStreamName().length() > 0) {
                            title += (lineBreak + lineBreak + info.getStreamName());
                        }
                        trackInfoTitle = title;
                        // A non-zero online field selects the "online" string and zero selects
                        // "offline".
                        shoutcastInfoLabel = getString(info.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.totalListeners) +
                                lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcastInfoLabel;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String html = track.uri;
                    isNewHtml(html);
                }
            });
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and
     * the player state in a worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads this activity's fields from the worker
         * thread.
         */
        Audio362460 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] paramss) {
            // Turns true whenever a cache entry is changed, and onPostExecute then redraws the
            // list.
            Object result = false;

            // With the service bound, each item's cache entry is reconciled with its file, queued
            // downloads may start, and stale playing marks are cleared before the current item is
            // marked. Without the service, only the file reconciliation runs.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() when the service plays another playlist, so no item of this
                    // one counts as current.
                    AudioItem currentTrack = isPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Example: when the service plays another list, currentTrack is the empty
                    // item, isCurrent is false everywhere, and every PLAYING or STREAMING entry
                    // here becomes STOPPED.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentTrack);
                            boolean isQueued = activity.audioCacheService.hasItem(uri);
                            if (isQueued) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A download flag is cleared unless caching is on and the file
                                // exists; with caching off, the flag is cleared even if the file
                                // is present.
                                if (cacheItem.downloaded) {
                                    boolean setStopped = true;
                                    if (cacheEnabled && (activity.audioCacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)) {
                                        File cacheFile = new File(activity.audioCacheService.getCacheFilePath(cacheItem.filePath));
                                        setStopped = !cacheFile.exists();
                                    }
                                    if (setStopped) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean setDownloaded = false;
                                    if (cacheEnabled && (activity.audioCacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)) {
                                        File cacheFile = new File(activity.audioCacheService.getCacheFilePath(cacheItem.filePath));
                                        setDownloaded = cacheFile.exists();
                                    }
                                    if (setDownloaded) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is cacheable and not live.
                                if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    boolean isLiveStream = item.source.isLive();
                                    if ((item.isCacheable()) && (!isLiveStream)) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        ((!isPlaylistPlaying) || (!isCurrent))) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item of this playlist is then marked STREAMING or
                            // PLAYING while the service plays, or PAUSED while it is paused.
                            boolean isTrackPlaying = isPlaylistPlaying && isCurrent;
                            if (isTrackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    CacheItem.CacheState state =
                                            isStreaming ? CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(uri, state);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isQueued = activity.audioCacheService.hasItem(uri);
                            if (isQueued) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean setStopped = true;
                                    if (cacheEnabled && (activity.audioCacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)) {
                                        File cacheFile = new File(activity.audioCacheService.getCacheFilePath(cacheItem.filePath));
                                        setStopped = !cacheFile.exists();
                                    }
                                    if (setStopped) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                    } else {
                                        // A downloaded entry whose file is still there needs no
                                        // change, so the loop moves on without setting the result.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean setDownloaded = false;
                                    if (cacheEnabled && (activity.audioCacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)) {
                                        File cacheFile = new File(activity.audioCacheService.getCacheFilePath(cacheItem.filePath));
                                        setDownloaded = cacheFile.exists();
                                    }
                                    if (setDownloaded) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean((boolean) result);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles local broadcasts sent by service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
                int playerTypeId = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                String nowPlaying = "";
                // The STATE extra is expected to name an AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // On Stopped, a real title is replaced by the empty string, e.g. "Song"
                        // becomes "", while the placeholder is left as it is.
                        if (statusText != null) {
                            String title = getString(R.string.no_track);
                            if (!statusText.equals(title)) {
                                setTrackTitle(nowPlaying);
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            nowPlaying = audioService.getTitle();
                            setTrackTitle(nowPlaying);
                        }
                        // Preparing already shows Pause, so the user can stop a track that is
                        // still loading.
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlayerUi re-reads title, times and range and restarts the
                        // one-second progress loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change, so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.
                            getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formatted = TimeFormatter.format(position);
                    setCurrentTime(formatted);
                }
            } else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.
                        getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Non-empty text arriving while the service is
                // stopped blanks a real title instead of showing the new text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                String title = getString(R.string.no_track);
                                if (!statusText.equals(title)) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message from the service takes the place of the title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Handles results of local broadcasts sent by Set Ringtone Service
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
     * Handles local broadcasts sent by cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles local broadcasts sent by the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // startPlaying is decided against the list in use before the swap: true when the
                // service has no list or holds one that isSameAs it.
                boolean startPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        startPlaying = true;
                    } else {
                        startPlaying = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                // Modes come from preferences and override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio362460_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service may still hold an older instance of the same logical playlist.
                    // If the service's list is a different object but isSameAs the loaded one, the
                    // current track is carried over. The service's own index is kept when, in the
                    // loaded list, it points at the item the service is playing. Otherwise the
                    // playing item is looked up in the loaded list, first by identity and then by
                    // uri, so a reloaded copy of the same track still matches. If the service
                    // plays an unrelated playlist, the block is left and the service keeps that
                    // playlist.
                    syncPlaylist: {
                        Playlist loadedPlaylist2 = playlist;
                        if ((audioService != null) && (loadedPlaylist2 != null)) {
                            Playlist currentServicePlaylist = audioService.getPlaylist();
                            if (currentServicePlaylist != null) {
                                Playlist.resetLoadState();
                                boolean isDifferentPlaylist = !currentServicePlaylist.isEqualTo(playlist);
                                if (isDifferentPlaylist) {
                                    boolean isSamePlaylist = currentServicePlaylist.isSameAs(loadedPlaylist2);
                                    if (!isSamePlaylist) {
                                        break syncPlaylist;
                                    }
                                    int currentIndex = currentServicePlaylist.currentIndex();
                                    if ((currentIndex == -1) || (!AudioItem.sameTrack(loadedPlaylist2.get(currentIndex), audioService.getCurrentItem()))) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentIndex = loadedPlaylist2.indexOf(currentItem);
                                            if (currentIndex == -1) {
                                                currentIndex = loadedPlaylist2.indexOfId(currentItem.uri);
                                            }
                                        } else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (loadedPlaylist2.isValidIndex(currentIndex)) {
                                        loadedPlaylist2.setCurrentIndex(currentIndex);
                                    }
                                }
                                // The loaded list takes the service's playback state whenever the
                                // service had a list and the block was not left early.
                                loadedPlaylist2.playbackState = audioService.getPlaybackState();
                            }

                            // Reached also when the service held no list, so it then receives the
                            // loaded one.
                            audioService.setPlaylist(loadedPlaylist2);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, with its modes and index set, is written back through the
                    // manager.
                    savePlaylist();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the swap the player area and the paused blink are refreshed, as in
                    // onServiceConnected.
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources by expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap and service alignment as PLAYLIST_LOADED. The list is not saved again,
                // since expandPlaylist asked the manager to save after expanding, and the player
                // area is not refreshed.
                boolean startPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        startPlaying = true;
                    } else {
                        startPlaying = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio362460_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist: {
                        Playlist loadedPlaylist2 = playlist;
                        if ((audioService != null) && (loadedPlaylist2 != null)) {
                            Playlist currentServicePlaylist = audioService.getPlaylist();
                            if (currentServicePlaylist != null) {
                                Playlist.resetLoadState();
                                boolean isDifferentPlaylist = !currentServicePlaylist.isEqualTo(playlist);
                                if (isDifferentPlaylist) {
                                    boolean isSamePlaylist = currentServicePlaylist.isSameAs(loadedPlaylist2);
                                    if (!isSamePlaylist) {
                                        break syncPlaylist;
                                    }
                                    int currentIndex = currentServicePlaylist.currentIndex();
                                    if ((currentIndex == -1) || (!AudioItem.sameTrack(loadedPlaylist2.get(currentIndex), audioService.getCurrentItem()))) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentIndex = loadedPlaylist2.indexOf(currentItem);
                                            if (currentIndex == -1) {
                                                currentIndex = loadedPlaylist2.indexOfId(currentItem.uri);
                                            }
                                        } else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (loadedPlaylist2.isValidIndex(currentIndex)) {
                                        loadedPlaylist2.setCurrentIndex(currentIndex);
                                    }
                                }
                                loadedPlaylist2.playbackState = audioService.getPlaybackState();
                            }

                            audioService.setPlaylist(loadedPlaylist2);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager has no list to hand over.
                hideRefreshItem();
            } else if ("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error hides the spinner; saving and loading errors leave
                    // the screen as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Collapses the spinner if the menu item exists and clears the pending flag, so a later
     * onCreateOptionsMenu does not show it again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;

    }

    private void stopProgressBlink() {
        if (progressBlinker != null) {
            // The time label is made visible again, so stopping the blink during a hidden phase
            // does not leave it blank; this needs the label to be cached already.
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action is asked for once; serviceBinding blocks a second bind
        // until onStop clears it.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent streamIntent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null, this, AudioService.class);
                streamIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(streamIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered once with LocalBroadcastManager, which delivers only
        // broadcasts sent inside this app. onStop unregisters them and nulls the fields, so the
        // next onStart registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Redraws from whatever service reference is still held; a new connection refreshes again
        // when it arrives.
        refreshPlayerUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the last stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and current track are stored on every pause, ready for
        // refreshPlaylistView.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written back when the activity stops, unless the manager is
        // already saving.
        if (playlistExpandable) {
            if (!Audio362460_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers a bind still in progress as well as a completed one.
        if (serviceBound || serviceBinding) {

            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled before the activity goes away, so its callback does not
        // show a dialog on a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
