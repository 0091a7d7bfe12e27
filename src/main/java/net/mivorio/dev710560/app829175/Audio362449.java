/*
 * Shows a playlist of audio tracks in a RecyclerView with a transport bar (play, pause, previous,
 * next, seek bar, shuffle and repeat), and drives playback through a bound AudioService. The
 * playlist is either built straight from resource arrays or, when expandable, loaded, expanded and
 * saved as JSON by a PlaylistManager service that answers through local broadcasts handled by
 * PlaylistManagerReceiver. Player state comes back through AudioServiceReceiver broadcasts and a
 * one-second progress poll, which update the seek bar, time labels, title and play/pause buttons.
 * Shuffle and repeat modes are kept in shared preferences and pushed to both the activity's
 * playlist and the service's playlist. Long-pressing a row opens a context menu for ringtone
 * setting behind permission flows, sharing, cache actions and an asynchronously filled track info
 * dialog. Binding and receiver registration happen in onStart and are undone in onStop.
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

public class Audio362449 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    private static boolean enabledFlag = true;

    /**
     * A single checker held statically and shared by every instance; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last non-default color from onToolbarSwatchReady, painted as the background of the music
     * controls layout.
     */
    private int toolbarColor;

    /**
     * Text most recently passed to setTrackTitle, stored even when the title view is not found.
     * Other methods compare it with the no_track string to decide whether the service title may
     * overwrite it. It is saved under "StatusText" and reapplied in onCreate.
     */
    private String statusText;

    /**
     * Set by playerConnection once the binding completes and cleared only in onDestroy, so most
     * callers null-check it because clicks and broadcasts can arrive before the service is
     * connected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection; when cacheService is null, the context menu actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and sets the field back to null, so the null check is what prevents double
     * registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once per dialog creation in onCreateDialog for id 2 and filled again on each
     * onPrepareDialog call.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it from the live view
     * and onPrepareDialog reapplies it after layout; showing fresh info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Fields filled by fillTrackInfo and read by onPrepareDialog; a null or empty value hides that
     * section's heading, divider line and text. All of them survive recreation through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value is saved as "GettingTrackInfo", and after
     * recreation onCreate treats it as restoring track info, which changes the playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value a metadata fetch reported with a non-OK response code. isNewHtml compares an
     * item's uri against it, and a match skips the network fetch for that live item.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expanding through the PlaylistManager service. It decides
     * between loading and building the playlist in onCreate, and whether onStop saves and
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playing from track 0 once both a playlist and the service are present;
     * onServiceConnected and updatePlaylistView consume and clear it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, non-null only after onCreateOptionsMenu kept it; the refresh spinner is
     * shown by expanding its action view.
     */
    private MenuItem refreshItem;
    /**
     * Marks a spinner request made before refreshItem existed, so onCreateOptionsMenu can start it
     * later; saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. When the service already holds an equivalent playlist, this field
     * is replaced by the service's instance so both share one object.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheClient playlistLoader;

    /**
     * Views looked up lazily on first use; onStop clears seekBar and trackTitleView so they are
     * found again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource passed to AppUtils.getAppName when share text falls back to the application name;
     * -1 is handed over as is.
     */
    int fallbackTitleRes = -1;

    /**
     * Request code (1 ringtone, 2 notification sound, 3 alarm sound) and track index waiting for a
     * permission outcome; -1 in either means nothing is pending, and onActivityResult resumes only
     * when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another.
     */
    private Toast toast = null;

    /**
     * Starting tints only; applyThemeColors replaces primaryColor when it has a color or toolbar
     * theme to work from, and sets accentColor from the primary color every time it runs.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound only when the
     * connection arrives; onStart binds only when both are false, and onStop unbinds when either
     * is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Gates for the context menu entries: onItemContextMenu adds an entry only when its flag is
     * true, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the current time blink, flipped on every blinker tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created during construction on the main thread, so runnables posted from task callbacks
     * remove and show dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or updatePlaylistView first sees both a playlist and the service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the player service; it reconciles playlists, refreshes the UI and runs any
     * pending auto-play once the service is available.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Unwraps the service reference carried by the binder; the result is null-checked
            // below before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist starts the time label blinking right away,
            // matching what a Paused broadcast would do.
            if ((audioService != null) && isCurrentPlaylistActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                blinkWhilePaused();
            }
            // Reconciles playlists: a non-empty service playlist that isSameAs ours replaces our
            // object and is pushed to the adapter, an empty or missing one receives ours, and a
            // non-empty different one is left untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service gets our playlist and is told to start from index 0 without
                    // resuming, so a later play request uses the track index in the intent.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                }
                // An explicit track from the launching intent takes precedence over the generic
                // start-from-zero request, and both are cleared so auto-play happens once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are refreshed after binding because getShuffleMode and getRepeatMode fall
            // back to the service when preferences are missing.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; no bindService call for it appears in this class.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // switchFile runs before mergeAndDelete, so the merge of the activity-specific cache
            // file happens against the newly selected shared file.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio362449_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Losing the cache service also drops the playlist loader.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows the label when titleBlinkOn is true and hides it otherwise, then
            // flips the flag; starting from false the label goes hidden, visible, hidden on
            // successive ticks.
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once per second; it reschedules itself only while the service
     * reports playing, so a pause or stop ends the loop, and refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int progress = audioService.getPosition();
                String timeText;
                // A position of -1 means the service has none; the bar is given -1 (ProgressBar
                // clamps it to its range) and the label shows 0:00.
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    timeText = TimeFormatter.format(progress);
                }
                else
                {
                    seekBar.setProgress(progress);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Records the first fully visible row, the playlist's playback state name and its current
     * index in this activity's private preferences. It runs from onPause and before a manual
     * refresh, and updatePlaylistView reads "listIndex" back to restore the scroll position.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            // NO_POSITION is returned when no row is fully visible, such as during layout or with
            // an empty list, and is stored as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            // getPreferences(0) is the per-activity file, separate from the named file used by
            // getPrefs for the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, shared by every screen that
     * opens the same name.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", 0);
    }

    /**
     * Reads the stored enum name and parses it with valueOf, defaulting to SEQUENTIAL when nothing
     * is stored. The playlist, service and SEQUENTIAL fallbacks below apply only when no
     * preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the accent tint, and SHUFFLE only switches the tint to
     * the primary color and keeps whatever drawable is showing.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * indicator, persists the choice and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (this.audioService != null)
        {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            // The service playlist is shuffled only when it differs in order from ours; when both
            // fields hold the same object, shuffling ours already reordered it, and isSameOrder
            // keeps it from being shuffled a second time.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || !serviceList.isSameOrder(this.playlist)))
            {
                serviceList.shuffle();
            }
        }
        // The indicator is driven by the argument, not by re-reading preferences, so it is correct
        // before the commit below.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Options menu callers pass null and get no toast; the indicator button passes a message.
        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent tint, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, updates the indicator, persists the
     * name under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * Both indicators are driven from the persisted modes, which is why they are redrawn after
     * binding and after a playlist load.
     */
    private void updateIndicators()
    {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Same lookup as getShuffleMode: the stored name parsed with valueOf and defaulting to OFF,
     * with the object fallbacks used only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * True only when the service is connected and its playlist isSameAs ours. It gates seeking,
     * routes previous and next to the service and filters every player broadcast.
     */
    private boolean isCurrentPlaylistActive()
    {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Shows exactly one of the two buttons; pause appears only while playing and while our
     * playlist is the service's one, so playback started by another screen leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && this.isCurrentPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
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
     * Creates the adapter on first use or hands it the current playlist, restores the saved scroll
     * row, then runs any pending auto-play request.
     */
    private void updatePlaylistView()
    {
        if (this.recyclerView == null)
        {
            return;
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null)
        {
            PlaylistAdapter playlistAdapter =
                new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio362449);
            this.recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            playlistAdapter.setPlaylist(this.playlist);
        }
        // "listIndex" is the first fully visible row recorded by savePlaybackState.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // playback in progress is not interrupted. The request is cleared either way: with
        // autoPlayTrack 3 and the service paused on this playlist, nothing plays and autoPlayTrack
        // becomes -1.
        if ((this.playlist != null) && (this.audioService != null))
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.pendingAutoPlay = false;
            }
            else if (this.pendingAutoPlay)
            {
                boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Rebinds the seek bar and brings every playback control in line with the service.
     */
    private void refreshPlaybackUi()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // With no service or another playlist active, the controls are reset to an idle look:
            // disabled bar, 0:00 times, the no_track title, a steady time label and refreshed
            // rows.
            if ((this.audioService == null) || !isCurrentPlaylistActive())
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                // This path reads recyclerView without a null check, so it relies on onCreate
                // having found the recycler view.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack())
            {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service title is applied only when there is no title view yet or the title
                // is empty or shows no_track, so an error or status message set from a broadcast
                // is not overwritten.
                if ((this.trackTitleView == null) || (this.statusText == null) || this.statusText.equals(getString(R.string.no_track)))
                {
                    String nowPlayingText = this.audioService.getTitle();
                    setTrackTitle(nowPlayingText);
                }
                int position = this.audioService.getPosition();
                String text;
                // Position and duration of -1 mean the service has no value; both are shown as
                // 0:00 and the bar as 0.
                if (position != -1)
                {
                    this.seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                }
                else
                {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);
                int duration = this.audioService.getDuration();
                if (duration != -1)
                {
                    text = TimeFormatter.format(duration);
                }
                else
                {
                    text = "0:00";
                }
                setTotalTime(text);
                // Restarts the one-second poll only for a playing track; a paused track shows a
                // static position.
                if (this.audioService.isPlaying())
                {
                    this.seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                this.seekBar.setProgress(0);
            }
            // The listener is attached again on each refresh; because it acts only when fromUser
            // is true, the poll's own setProgress calls never trigger a seek.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Dragging while another playlist is active still moves the label but sends no
                    // seek to the service.
                    if (fromUser && (audioService != null))
                    {
                        if (isCurrentPlaylistActive())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // Final play/pause state comes from the service, which updatePlayPauseButtons combines
            // with isCurrentPlaylistActive.
            boolean playing = this.audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Derives the primary and accent colors and tints the transport controls; onCreate calls it
     * with -1 and onToolbarSwatchReady with the swatch's vibrant color.
     */
    private void applyThemeColors(int toolbarColor)
    {
        // -1 means no color was supplied, so the primary color becomes the text color of the
        // toolbar theme when one is set; without a theme the previous primary color stays.
        if (toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toolbarColor = ThemeUtils.textColorFor(ThemeUtils.themeFor(this, toolbarTheme));
                this.primaryColor = toolbarColor;
            }
        }
        else
        {
            this.primaryColor = toolbarColor;
        }
        // The accent starts equal to the primary color and is replaced by a theme-based tint when
        // a toolbar theme exists.
        this.accentColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.accentColor = ThemeUtils.tintFor(ThemeUtils.themeFor(this, toolbarTheme), this.primaryColor);
        }
        // Play, pause, previous, next, the title and both time labels use the primary color, while
        // the shuffle and repeat indicators use the accent.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }
    }

    /**
     * Asks the PlaylistManager service to read the saved JSON playlist; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.action.LOAD", null, this, Audio362449_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362449_playlist.json");
        // Callers pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day, or 0 from onCreate
        // while track info is being shown or restored.
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Asks the PlaylistManager service to rebuild the playlist from the resource arrays, save it
     * afterwards and report PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio362449_PlaylistManager.class);
        // The expander starts from the playlist path with the persisted shuffle and repeat modes
        // and this class name as id; the resulting playlist is handed to the manager through its
        // static setter before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio362449/playlist_829175_710560_362449";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist pl = expander.build();
        Audio362449_PlaylistManager.setLoadedPlaylist(pl);
        // The four array resource ids tell the service where the track files, titles, descriptions
        // and types come from.
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", R.array.Audio362449_track_files);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio362449_track_titles);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio362449_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio362449_track_types);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362449_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped again by the PLAYLIST_EXPANDED broadcast or by an ERROR with
        // status ERROR_EXPANDING.
        startRefreshSpinner();
    }

    /**
     * Collapses the refresh action view and drops any pending start request.
     */
    private void stopRefreshSpinner()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressStartPending = false;
    }

    /**
     * Expands the refresh action view to show progress.
     */
    private void startRefreshSpinner()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressStartPending = false;
        }
        else
        {
            // The refresh action isn't ready yet, so start it once the menu exists
            this.progressStartPending = true;
        }
    }

    /**
     * Passes the current playlist to the manager through its static setter, then asks the service
     * to write it to the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.action.SAVE", null, this, Audio362449_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362449_playlist.json");
        // The playlist is set before startService so the service finds it when it handles the SAVE
        // action.
        Audio362449_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Makes position the current track and, when the adapter has an item there and the service is
     * connected, hands our playlist to the service and sends it a play request for that index.
     */
    private void playTrack(int position)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }
        // With no adapter item or no service, only the playlist's current index changes and
        // nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }
        if ((item != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setResume(false);
            // The intent is sent as a start command and, when not yet bound, reused for
            // bindService so the connection callback refreshes the UI.
            Intent intent =
                new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", position);
            startService(intent);
            // Forgetting the title view forces the next setTrackTitle to look it up again.
            trackTitleView = null;
            if (!this.serviceBound)
            {
                this.serviceBindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track
     * selected in it and copying the service's playback state.
     */
    private void mergePlaylistState(Playlist newPlaylist)
    {
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist current = this.audioService.getPlaylist();
            if (current != null)
            {
                // Load state is reset only when the service already has a playlist.
                Playlist.resetLoadState();
                // When the service's playlist isEqualTo ours, the index search is skipped and only
                // the playback state is copied.
                if (!current.isEqualTo(this.playlist))
                {
                    // A service playlist that is not the same as the new one means another
                    // screen's playback; the method returns without touching the service.
                    if (!current.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist
                    int index = current.currentIndex();
                    // The service's own index is kept when the new playlist has the same track
                    // there; otherwise the current item is searched by value and then by uri.
                    // Example: the service plays uri X at index 2 and the new list has X at index
                    // 5, so the new playlist's index becomes 5.
                    if ((index == -1) || !AudioItem.sameTrack(newPlaylist.get(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfId(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the path
     * the service resolves.
     */
    private boolean cacheFileExists(String cacheFile)
    {
        return (this.cacheService != null) && (cacheFile != null) && (cacheFile.length() > 0)
            && new File(this.cacheService.getCacheFilePath(cacheFile)).exists();
    }

    /**
     * Zeroes the bar and the current time label, looking up the bar first if it was dropped in
     * onStop.
     */
    private void resetSeekBar()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies player broadcasts to this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless our playlist is the service's one, so playback
            // started from another screen does not change these controls.
            if (!isCurrentPlaylistActive())
            {
                return;
            }
            // The state extra is parsed with valueOf, so the service must send one of
            // PlaybackState's names.
            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Playing refreshes everything from the service, which restarts the progress
                    // poll, and stops any pause blink.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                    }
                    break;

                    // Stopped zeroes the position and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // Paused keeps the position on screen and starts blinking the time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        blinkWhilePaused();
                    }
                    break;

                    // Preparing shows the new title and the pause button immediately and zeroes
                    // the position before the track starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String nowPlayingText = audioService.getTitle();
                            setTrackTitle(nowPlayingText);
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    default:
                        break;
                }
                // Rows are redrawn after any state change so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra defaults to 0 when absent.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTime(text);
                }
            }
            else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty title falls back to no_track, and a title arriving while the service is
                // stopped is blanked unless no_track is showing, matching the Stopped case.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action))
            {
                // Error text from the service replaces the title; a missing message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Validates the request and starts SetRingtoneService for the selected track; each rejection
     * shows a long toast naming the sound type.
     */
    private void setRingtone(int track, int ringtoneType)
    {
        // External storage must be mounted before anything else is checked.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // The index is range-checked through isValidIndex, so an out-of-range track gives the
        // could-not-get-item toast.
        if (this.playlist != null)
        {
            AudioItem item = this.playlist.isValidIndex(track) ? this.playlist.get(track) : null;
            if (item != null)
            {
                // Live streams are refused for every sound type; the telephony check applies only
                // to the ringtone type.
                if (item.source.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type constant.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; callers pass only the ringtone,
     * notification and alarm types.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            // Any other type is a programming error and throws rather than returning a blank name.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Reports telephony unless the manager says PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as telephony present.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
        {
            hasTelephony = true;
        }
        else
        {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Stores the text before touching the view so statusText stays current even when the view is
     * missing.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Looks up and caches the current time label on first use.
     */
    private void setCurrentTime(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Looks up and caches the total time label on first use.
     */
    private void setTotalTime(String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blinker and forces the time label visible so it is not left hidden mid-blink; it
     * does nothing while the label has not been looked up yet.
     */
    private void startTitleBlink()
    {
        if ((this.titleBlinker != null) && (this.currentTimeView != null))
        {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinker, whose ticks toggle the current time label.
     */
    private void blinkWhilePaused()
    {
        if (this.titleBlinker != null)
        {
            this.titleBlinker.start();
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Class names of parent activities come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return Audio362449.parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio362449_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Applies the PlaylistManager service's load, expand, save and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist: auto-assign happens when the service has no playlist
                // or already plays ours.
                boolean autoPlay = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the loaded playlist through a static getter; a null
                // result leaves the current playlist untouched.
                Playlist pl = Audio362449_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    // The persisted shuffle and repeat modes override whatever the loaded file
                    // contained.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging runs before the view update so the current index chosen from the
                    // service is what the adapter and scroll restore see.
                    mergePlaylistState(playlist);
                    updatePlaylistView();
                    updateIndicators();
                    // Saving right after a load writes the playlist back with the persisted modes
                    // applied.
                    savePlaylist();
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After a load the controls are refreshed and a paused service starts the
                    // blink, as on binding.
                    refreshPlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        blinkWhilePaused();
                    }
                }
            }
            else if ("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sequence as a load, without saving here, since the expand request asked the
                // manager to save after expanding, and without a UI refresh.
                boolean autoPlay = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio362449_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    updatePlaylistView();
                    updateIndicators();
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was handed over.
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect; a missing status extra is ignored.
                String statusStr = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * service's playback, then redraws the rows if any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground reads it without a null check.
         */
        Audio362449 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Cache preferences are read once per run, so a change during the loop applies on
                // the next run.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Without our playlist in the service the comparison item is
                    // AudioItem.empty(), so no row counts as the current one.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded loses the flag when caching is off or
                                // its file is gone; a DOWNLOADED state without the flag gains the
                                // flag when the file exists and is reset to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.filePath)))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.filePath))
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only with auto-download on and only
                                // when cacheable and not live.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not the service's current one is set to STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged while stopped.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file reconciliation runs and no playback states
                    // change.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.filePath)))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.filePath))
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Rows are redrawn only for a finished run that changed something and while the recycler
         * view exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the row's context menu: the group id encodes the action and the item id carries the
     * row index, so onContextItemSelected can recover both. Example: long-pressing row 4 with
     * sharing allowed adds an entry with group 4 and id 4.
     */
    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int index)
    {
        // An invalid index produces an empty menu.
        if ((this.playlist == null) || !this.playlist.isValidIndex(index))
        {
            return;
        }
        AudioItem item = this.playlist.get(index);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            // Group 6 is the track info entry, offered only when the row has an item.
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check setRingtone makes.
        if (this.ringtoneAllowed && hasTelephony())
        {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed)
        {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed)
        {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed)
        {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onItemContextMenu, using the item id as the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // An item id of -1 carries no track index, so the base class handles it.
        int index = menuItem.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        boolean logEvent = false;
        switch (menuItem.getGroupId())
        {
            // Groups 1 to 3 need write-settings access first; when it is missing, the permission
            // request remembers the group and track so the action resumes later.
            case 1:
            {
                if (this.ringtoneAllowed)
                {
                    // The group number doubles as the request code that applyWithPermission and
                    // onRequestPermissionsResult map back to a sound type.
                    if (canWriteSettings())
                    {
                        applyWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            }
            break;

            case 2:
            {
                if (this.notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            }
            break;

            case 3:
            {
                if (this.alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            }
            break;

            // Sharing sends plain text built by describeItem, or the listening_to text with the
            // application name when the description is empty.
            case 4:
            {
                if (this.shareAllowed)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.get(index);
                        if (item != null)
                        {
                            String message = describeItem(item);
                            if (message.length() == 0)
                            {
                                message =
                                    getString(R.string.listening_to,
                                        AppUtils.getAppName(this, this.fallbackTitleRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            // Track info stores the item and shows progress dialog 3; onPrepareDialog for that
            // dialog starts the fetch.
            case 6:
            {
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.get(index);
                    if (item != null)
                    {
                        item.source.isLive();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
            }
            break;

            // Download-and-play: builds a play intent for the track with the playlist id, the
            // manager's action prefix and the title, wraps it in a PendingIntent and hands it to
            // the cache service to fire after the download.
            case 11:
            {
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.get(index);
                    if ((item != null) && item.isCacheable() && !item.source.isLive())
                    {
                        // Fresh request codes keep this PendingIntent and the load PendingIntent
                        // distinct, since PendingIntents whose intents differ only in extras would
                        // otherwise be matched as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist list = this.playlist;
                        String title = item.title;
                        Intent intent =
                            new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                        if (list != null)
                        {
                            intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio362449_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            intent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that loads the saved playlist
                        // file, for use by the service.
                        Intent loadIntent = Audio362449_PlaylistManager.createLoadIntent(this, "Audio362449_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent action = PendingIntent.getService(this, requestCode, intent, 0);
                        if (action != null)
                        {
                            // A connected cache service is called directly; otherwise the download
                            // and the autoplay intent are sent to AudioCacheService as a DOWNLOAD
                            // command.
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(item.uri, false, true, action);
                            }
                            else
                            {
                                Intent downloadIntent =
                                    new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT",
                                    action);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Download only, without autoplay, limited to cacheable items that are not live.
            case 12:
            {
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.get(index);
                    if ((item != null) && item.isCacheable() && !item.source.isLive())
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.startDownload(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs a connected cache service; without one nothing happens.
            case 13:
            {
                if ((this.playlist != null) && (this.cacheService != null))
                {
                    AudioItem item = this.playlist.get(index);
                    if (item != null)
                    {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
            }
            break;

            // Groups 14 and 15 both start playback at the row.
            case 14:
            case 15:
            {
                playTrack(index);
                logEvent = true;
            }
            break;

            // Pause and stop act only when our playlist is the service's one and the row's item is
            // playable.
            case 16:
            {
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && this.playlist.isItemPlayable(index);
                    if (isCurrentTrack)
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setResume(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 17:
            {
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && this.playlist.isItemPlayable(index);
                    if (isCurrentTrack)
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setResume(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            // Rewind: with our playlist active the service seeks to 0, and in every case with a
            // cache service the stored progress for that track id is reset.
            case 18:
            {
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean changed = false;
                    boolean playlistActive = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isItemPlayable(index);
                    if (playlistActive)
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress2(this.playlist.idAt(index), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setProgress2(this.playlist.idAt(index), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when a service seek or a progress reset happened.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deleting from the cache goes directly to the cache service or, without one, through
            // a DELETE intent.
            case 19:
            {
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.get(index);
                    if (item != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteFromCache(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        if (logEvent)
        {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, then either loads, builds or waits for
     * the playlist before applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio362449_activity_title);
        // The music controls are inflated from a stub into the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Each transport button and indicator sends its clicks to onClick, which dispatches on the
        // view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; it is used without a null check here and in
        // many methods.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Restoring track info or a pending info fetch switches the playlist load below to a
            // maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            // The spinner request and menu and expandability flags are restored so
            // onCreateOptionsMenu rebuilds the same menu.
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // The launch intent can name a track to play once the service and playlist are both
            // ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When no load is running, an expandable playlist is loaded from the saved file and a
        // plain one is built at once from resource arrays.
        if (!Audio362449_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio362449_track_types, R.array.Audio362449_track_files);
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                // Normally a saved playlist up to one day old (86400000 ms) is requested; during
                // track info restoration 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // The non-expandable path builds the playlist synchronously with the persisted
                // modes and shows it without any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio362449/playlist_829175_710560_362449";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio362449_track_files,
                    R.array.Audio362449_track_titles,
                    R.array.Audio362449_track_descriptions,
                    R.array.Audio362449_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                this.playlist = resourceExpander.build();
                updatePlaylistView();
            }
        }
        else
        {
            // A load is already running; a fresh start recomputes the flags, while a recreation
            // keeps the restored ones, and the result arrives by broadcast once onStart registers
            // the receiver.
            if (savedInstanceState == null)
            {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio362449_track_types,
                    R.array.Audio362449_track_files);
            }
            // An expansion in progress shows the spinner, deferred until the menu exists if
            // necessary.
            if (Audio362449_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(3);
        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }
        // Colors are first derived from the toolbar theme; onToolbarSwatchReady may replace them
        // later.
        applyThemeColors(-1);
    }

    /**
     * Applies colors taken from the toolbar swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int selectedColor, int vibrantColor)
    {
        // -1 means no selected color, so the controls background is left unchanged.
        if (selectedColor != -1)
        {
            this.toolbarColor = selectedColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The vibrant color is passed even when it is -1, in which case applyThemeColors derives
        // the color from the theme.
        applyThemeColors(vibrantColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Plays the tapped row; negative positions, such as RecyclerView's NO_POSITION of -1, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the managed dialogs: id 2 is the track info dialog and id 3 the indeterminate
     * progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dismissing the info dialog by OK or by cancelling clears showingTrackInfo, so it is
            // not saved as open.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request builds a fresh one; with no task running the cancel does nothing
                // further.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch when the progress
     * dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each section (title, artist, album, year, stream status, description) is shown only
            // when its field is non-empty; otherwise the heading, divider and text are hidden.
            if (this.showingTrackInfo && (this.trackInfoView != null))
            {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                    {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the dialog
                        // has laid out the description.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The fetch starts each time the progress dialog is prepared, using the item stored by
            // the context menu.
            final AudioItem item = this.trackInfoItem;
            if (item != null)
            {
                // Live items fetch stream metadata unless their uri matches the last failed fetch,
                // in which case basic info is shown at once.
                if (item.source.isLive())
                {
                    boolean changed = isNewHtml(item.uri);
                    if (changed)
                    {
                        this.trackInfoItem = item;
                        // A failed fetch records the reported value first so the next request for
                        // the same stream skips the network.
                        MetadataTask.PickerListener listener = new MetadataTask.PickerListener()
                        {
                            @Override
                            public void onInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(item, (info != null) ? info : ShoutcastInfo.empty());
                            }

                            @Override
                            public void onStatus(String html, int responseCode)
                            {
                                // A failed fetch is followed by onInfo with empty info, which
                                // shows the dialog.
                                if (responseCode != MetadataTask.STATUS_OK)
                                {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Non-live items go through a TrackInfoListener whose callback shows the
                    // item's own fields, whatever the task found.
                    this.trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    // Bundled assets are opened as file descriptors and other items are read from
                    // their uri.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try
                        {
                            String filename = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name: folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if ((folder != null) && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the progress dialog is replaced by
                            // the info dialog with the item's basic fields.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        fillTrackInfo(item, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // With no item to fetch, the progress dialog is removed in a posted runnable.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * True when the value is non-null and differs from the last failed fetch.
     */
    private boolean isNewHtml(final String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Copies the item, and any stream metadata, into the fields the info dialog shows.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Stream metadata is used only when info is present and is not the object returned by
        // ShoutcastInfo.empty().
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            // Parts are joined with the platform line separator; a non-empty stream name goes
            // under the title after a blank line.
            String crlf = System.getProperty("line.separator");
            if (info.getStreamName().length() > 0)
            {
                this.trackInfoTitle = item.title + crlf + crlf + info.getStreamName();
            }
            else
            {
                this.trackInfoTitle = item.title;
            }
            // The status block lists online state, current over total listeners, peak, maximum and
            // bitrate, one per line.
            this.trackInfoShoutcast =
                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so those sections stay hidden; the
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, so a late cancel does nothing and no fetch is saved, then
     * swaps the progress dialog for the info dialog on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null)
        {
            // Posting lets task callbacks call this from any thread while the dialog work runs on
            // the main thread.
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Inflates the options menu and keeps the share and refresh items only when enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is kept and given an icon only when shareMenuEnabled is true; otherwise
        // it is removed.
        if (this.shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(2);
                if (item != null)
                {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Keeping the refresh item makes it available to the spinner, and a spinner requested
        // before the menu existed is started now.
        if (this.refreshNeeded)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // Without a refresh action the reference is dropped so spinner calls only record a
            // pending request.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Scroll position and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Marks that the activity is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fetch, dialog contents, menu flags and title so onCreate can restore
     * them.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only while a fetch is running, and its presence is what onCreate
        // checks.
        if (this.trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured from the live dialog only while it is showing; otherwise
        // nothing is written and onCreate reads 0.
        if (this.showingTrackInfo && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the player service, registers the local broadcast receivers and refreshes the
     * controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START intent binds with BIND_AUTO_CREATE, and serviceBindRequested is set first so a
        // later onStart does not bind again before the connection arrives.
        if (!this.serviceBound && !this.serviceBindRequested)
        {
            this.serviceBindRequested = true;
            Intent intent =
                new Intent("net.mivorio.dev710560.app829175.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so they get only broadcasts sent inside this
        // process.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The controls are refreshed even before the binding completes, which shows the idle state
        // until the connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels background work, unbinds the service and unregisters
     * receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saving is skipped while the manager is already saving, so two saves are not queued.
        if (this.playlistExpandable && !Audio362449_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also covers a binding that was requested but not yet connected.
        if (this.serviceBound || this.serviceBindRequested)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these views makes the next access look them up again after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs a user grant; earlier versions allow
     * it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Remembers the pending action and asks the user to grant write-settings access in the system
     * settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int track)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionArg = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The settings screen is opened for this package with request code 50,
                        // which onActivityResult checks before resuming.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    // Any other button clears the pending action, as does cancelling the dialog.
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
            };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Runs the pending sound action once storage permission is granted, or requests the
     * permission, first showing an explanation when the platform says one is due.
     */
    private void applyWithPermission(int requestCode, int track)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionArg = track;
        // With permission already granted the action runs now and the pending pair is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionArg = -1;
        }
        else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // The group number is used as the request code, which onRequestPermissionsResult maps
            // back to a sound type.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            // When an explanation is due, the request is made only after the user confirms the
            // dialog.
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            ActivityCompat.requestPermissions(Audio362449.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                        }
                        break;

                        default:
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionArg = -1;
                        }
                    }
                }
            };
            DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                };
            showPermissionDialog(message, onClickListener, onCancelListener);
        }
    }

    /**
     * Shows a two-button dialog; both buttons share one listener that tells them apart by the
     * which argument.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Resumes a pending sound action after returning from the write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // The action resumes only when both the request code and the track were recorded,
                // and it then goes through the storage permission check.
                if ((this.pendingPermissionRequest != -1) && (this.pendingPermissionArg != -1))
                {
                    applyWithPermission(this.pendingPermissionRequest, this.pendingPermissionArg);
                }
            }
            else
            {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the permission request code back to a sound type and applies it to the remembered track
     * when granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // The pending pair is cleared after every result, granted or not.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionArg = -1;
    }

    /**
     * On return to an expandable playlist, the manager's last status decides whether to expand
     * again or reload the saved file.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.resume();
            // EXPANDED leads to a new expansion and SAVED to a load accepting a file up to a day
            // old (86400000 ms); other statuses do nothing.
            PlaylistStatus status = Audio362449_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the new text.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Dispatches transport and indicator clicks by view id.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int vId = v.getId();
            if (vId == R.id.play)
            {
                // Play hands our playlist to the service and plays its current index, or 0 without
                // a playlist.
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    i.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.currentIndex() : 0));
                    i.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (vId == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
            }
            else if (vId == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
            }
            else if (vId == R.id.prev)
            {
                // Previous and next go to the service only when it plays our playlist; otherwise
                // they just move the playlist's current index and redraw the rows.
                if (this.isCurrentPlaylistActive())
                {
                    Intent i = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vId == R.id.next)
            {
                if (this.isCurrentPlaylistActive())
                {
                    Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vId == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vId == R.id.indicator_repeat)
            {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * Builds the share text as title plus the non-empty parts in parentheses. Example: title
     * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". URL items get their uri
     * appended after a space, and an item without a title falls back to its uri. The result is
     * passed through the listening_to format unless empty.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The first present part opens the parentheses and each later one is prefixed with
                // a comma: artist "B" and year "2001" without album give "Song (B, 2001)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    description = item.title + " (";
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += (", " + artist);
                        }
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }
                    description += ")";
                }
                else
                {
                    description = item.title;
                }
                if (item.isStream())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                description = item.uri;
            }
        }
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return description;
    }

    /**
     * Handles the options menu; items not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // This entry only shows a toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // The repeat entries apply only when a playlist exists.
            case R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            // Refresh saves the scroll position first, then expands the playlist again with the
            // spinner shown.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // The share text comes from the service's track when it has one, otherwise from the
            // playlist's current item, and otherwise falls back to the application name.
            case R.id.share:
            {
                String message = "";
                // The service title is used unless it is empty or equals no_track, and a stream's
                // uri is appended after a space.
                if ((this.audioService != null) && this.audioService.hasTrack())
                {
                    String trackName = this.audioService.getTitle();
                    if ((trackName != null) && (trackName.length() > 0)
                        && !trackName.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isStream())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.currentIndex() != -1))
                {
                    // Without a service track the playlist's current item is described;
                    // describeItem already applies the listening_to format.
                    AudioItem currentItem = this.playlist.current();
                    message = describeItem(currentItem);
                }
                if (message.length() == 0)
                {
                    message =
                        getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            // Stop sends the service's stop action and counts as handled even without a service.
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
                handled = true;
            }
            break;

            default:
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Cancels any track info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the persisted modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(resId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF is the default check and is replaced only for ONE_TRACK or ALL_TRACKS.
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
