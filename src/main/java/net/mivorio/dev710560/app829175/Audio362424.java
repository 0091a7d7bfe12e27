/*
 * Runs an audio player screen that shows a playlist in a RecyclerView and drives AudioService in
 * two ways: it sends play, pause, stop, previous and next intents, and it calls the bound instance
 * directly. The list is either built at once from resource arrays or, when it is expandable,
 * loaded or expanded by Audio362424_PlaylistManager. The manager hands the list over through a
 * static slot and announces it by local broadcast, and the receiver then reconciles it with the
 * player's list and redraws. Playback state comes back through AudioServiceReceiver and a
 * once-a-second progress runnable, which keep the seek bar, time labels, title and play or pause
 * buttons current. Long-press entries set a track as ringtone, notification or alarm sound after
 * permission steps, share it as text, manage its cached copy, or open a track info dialog filled
 * by background tasks.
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

public class Audio362424
        extends MivorioActivity
        implements android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener
{
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" variant.
     */
    private static ParentChecker sLegacyHelper = new ParentChecker();
    private static boolean defaultFlag = true;
    /**
     * Passed with the context to AppUtils.getAppName when the share text has no track to name and
     * falls back to the app's name; it starts at -1.
     */
    int themeIndex = -1;

    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it while
     * the dialog is showing, onCreate restores it, and onPrepareDialog reapplies it once the
     * description is laid out. Each new fetch resets it to 0, so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what dialog 2 displays. fillTrackInfo fills them for live
     * streams, and TrackInfoCallback or TrackInfoFallback fill them otherwise. They survive
     * recreation through the saved-instance bundle, and onPrepareDialog shows a section only when
     * its field is non-null and non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the track info dialog. It is set before
     * showDialog(3) because onPrepareDialog(3) reads it to choose and start a task, and it is
     * cleared when a result, fallback or cancel arrives. A non-null value is saved under
     * "GettingTrackInfo", and onCreate then requests the saved playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The background fetch in flight, kept so cancelling the progress dialog or destroying the
     * activity can stop it; the result callbacks and the cancel path set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last value passed to TrackInfoPicker.onStatus with result -3 or -1. isNewTrackInfoHtml
     * compares a stream's URI against it, and onPrepareDialog skips the metadata fetch when they
     * match. Being volatile, a write from one thread is seen by another without locking; it is
     * also saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Cache state refresher; onStop cancels it and drops the reference so a finished or cancelled
     * task is not reused.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheClient cacheListener;
    /**
     * Set when playerServiceConnection connects and cleared in onDestroy; onServiceDisconnected
     * leaves it in place and clears only serviceBound. Code here checks it for null before each
     * call, since taps, menus and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. When it is null, most cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent; cancel then
     * does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list this screen shows and edits. It is replaced wholesale in two cases: when the
     * playlist manager broadcasts a loaded or expanded list, and when onServiceConnected finds the
     * player holds the same playlist. The adapter is pointed at the new object each time.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView titleBlinkView;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a quick series of mode changes replaces the visible
     * message instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Icon and text colors for the control bar. defaultIconColor tints play, pause, previous, next
     * and the time and title labels; activeIconColor tints the shuffle and repeat indicators when
     * those modes are off. Both start as the same ARGB value, and applyThemeColors recomputes them
     * from the toolbar theme.
     */
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    /**
     * True when the track list has to be built by Audio362424_PlaylistManager rather than read
     * straight from the resource arrays. It selects the load path in onCreate and gates the save
     * in onStop and the reload in onRestart; it is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoplay track is pending, refreshPlaylistView or onServiceConnected starts
     * track 0 (the first only if the player allows it), then clears the flag.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * Whichever of refreshPlaylistView and onServiceConnected acts on it first resets it to -1, so
     * the track is started at most once.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested becomes true as soon
     * as bindService is called. onStart binds only when neither is set, and onStop unbinds when
     * either is set, so a bind still pending at stop is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set when progress was requested before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for an expandable
     * playlist. Saved as "NeedRefreshAction".
     */
    private boolean refreshAvailable;
    private boolean cacheServiceBound;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when refresh is unavailable or the menu
     * is not built yet; the progress helpers check it before expanding or collapsing its action
     * view.
     */
    private MenuItem refreshMenuItem;
    private boolean shareMenuShown = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several handlers
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved as "StatusText".
     */
    private String statusText;
    /**
     * These flags gate both the context menu entries and their handlers, so an entry is neither
     * offered nor acted on while its flag is false. Ringtone, notification and alarm start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean blinkVisible = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same value
     * serves as the runtime permission request code, so onRequestPermissionsResult can tell which
     * sound to set. pendingPermissionTrack holds the playlist position, and both return to -1 once
     * the request is finished, refused or dismissed.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Whether the track info dialog is up. It is package-private because the static nested result
     * classes set it, and it is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;
    private int displayRotation = -1;

    /**
     * The no-argument Handler binds to the Looper of the thread constructing the activity, the
     * main thread, so runnables posted to it may touch views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Keeps the seek bar and elapsed-time label in step with the player. Each run reads the
     * position once and reposts itself 1000 ms later only while the service reports playing.
     * Pausing or stopping therefore ends the chain, and updatePlaybackUi starts a new one. onStop
     * nulls seekBar, which also ends the chain on its next run.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // A position of -1 means the service has none to report; the label then shows 0:00
            // instead of a formatted -1.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year are
     * non-empty, in that order, inside one pair of parentheses. Streams get their URI appended
     * after a space. Example: title "Song", no artist, album "Best", year "1999" gives "Song
     * (Best, 1999)". With no title, the URI alone is used without the stream suffix, and the
     * result is wrapped by the listening_to format string.
     */
    private String nowPlayingText(AudioItem item)
    {
        String trackName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackName = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of the three parts is present, so a
                // title with no metadata stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    trackName += " (";
                    if (haveArtist) {
                        trackName += artist;
                        if (haveAlbum) {
                            trackName += ", " + album;
                        }
                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        trackName += album;
                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (item.isStream()) {
                    if (trackName.length() > 0) trackName += " ";
                    trackName += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                trackName = item.uri;
            }
        }
        // A null item or an empty track name produces an empty string.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Carries out a ringtone, notification or alarm request once external storage may be written.
     * The type and position are stored first, because the permission result arrives later through
     * onRequestPermissionsResult. Without the grant, it explains first when the platform says a
     * rationale should be shown, or else asks directly with the type as request code. With the
     * grant, it calls setAsSound at once.
     */
    private void ensureStoragePermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // showPermissionDialog wires this listener to both buttons, so it
                                // tells OK from Cancel by the which argument; only OK goes on to
                                // request the permission.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio362424.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type outside 1 to 3 does nothing here except clear the pending state.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing how old the saved
     * copy may be. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast:
     * PlaylistManagerReceiver adopts the list on the first and starts an expand on the second.
     * Callers pass one day, or 0 when the track info dialog was open or being fetched.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.action.LOAD", null,
                this, Audio362424_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362424_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a two-button dialog where OK and Cancel share one click listener, and the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onOkClick,
                                      DialogInterface.OnCancelListener onCancel)
    {
        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog adlg = adb.setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkClick)
                .setNegativeButton(android.R.string.cancel, onOkClick)
                .setOnCancelListener(onCancel)
                .create();
        adlg.show();
    }

    /**
     * Fills the track info fields for a live stream. A Shoutcast block is built only when info is
     * non-null and is not the object ShoutcastInfo.empty() returns, since the check is by
     * reference. The title then gets the stream name after a blank line when that name is
     * non-empty. The block lists status, current and total listeners, peak listeners, maximum
     * listeners and bitrate, one per line. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // First, check for ShoutCast info
        if (info != null && info != ShoutcastInfo.empty()) {
            // The platform line separator, used both for the blank line after the title and
            // between the Shoutcast lines.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (info.getStreamName().length() > 0) {
                trackInfoTitle += separator + separator + info.getStreamName();
            }
            String current = getString(info.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            current += separator;
            current += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.totalListeners));
            current += separator;
            current += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
            current += separator;
            current += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
            current += separator;
            current += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
            trackInfoShoutcast = current;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for stream results, called by TrackInfoPicker.onInfo and by onPrepareDialog when
     * a stream fetch is skipped. Task state is cleared at once, while the dialog work is posted to
     * the main thread: remove the progress dialog, fill the fields, reset the scroll and show
     * dialog 2. Posting also defers that work until the current callback, which may be
     * onPrepareDialog itself, has returned.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Example: with lastBadHtml
     * null, any non-null URI is new. With lastBadHtml equal to a stream's URI, that stream is not
     * new, and onPrepareDialog shows it with empty Shoutcast info instead of fetching.
     */
    private boolean isNewTrackInfoHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used instead of ensureStoragePermission when canWriteSettings is false, which happens only
     * on API 23 and later. It always explains first. OK opens the system screen that lets this
     * package modify settings, using request code 50, and onActivityResult then resumes with the
     * storage check for the stored type and position. Any other outcome drops the pending request.
     */
    private void ensureWriteSettingsPermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Null or empty text is ignored. The toast is created once and then only retargeted, so its
     * text changes in place.
     */
    private void showToast(String text)
    {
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
     * Reconciles a freshly loaded playlist with the one the player holds, then hands it to the
     * player. When the player has no list, the loaded one is handed over untouched. When the
     * player's list equals this screen's current list, the index is left as loaded. Otherwise the
     * index is adjusted only if the player's list is the same playlist as the loaded one; an
     * unrelated list makes the method return without handing anything over.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Fixup saved index
                Playlist.resetLoadState();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // Only fixup if the two playlists are the same playlist
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The player's index is kept when, in the loaded list, it points at the
                    // item the player is actually on. If it is -1 or stale, the current item is
                    // looked up in the loaded list, first by identity and then by URI.
                    int position = currentPlaylist.currentIndex();
                    // If the active index has changed, find the correct item
                    if (position == -1 || !AudioItem.sameTrack(loadedPlaylist.get(position), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            position = loadedPlaylist.indexOf(trackItem);
                            if (position == -1) {
                                // Try looking up based on file URI
                                position = loadedPlaylist.indexOfId(trackItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the loaded list's own
                    // current index in place. Example: the player is on item A at index 3, while
                    // in the loaded list index 3 holds B and A sits at 5. sameTrack fails, indexOf
                    // finds 5, and the loaded list's current index becomes 5.
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            // startIndex is set to 0 at every point where this class hands a playlist to the
            // service.
            audioService.startIndex = 0;
        }
    }

    /**
     * Recomputes the control bar colors. A value of -1 asks for the text color of the toolbar
     * theme, and the previous defaultIconColor is kept if no toolbar theme resolves; any other
     * value is used directly. activeIconColor is then the theme's tint of that color, or equal to
     * it without a toolbar theme. Views missing from the layout are skipped, and
     * updateRepeatIndicator and updateShuffleIndicator later repaint their indicators by mode.
     */
    private void applyThemeColors(int defaultColor)
    {
        if (defaultColor == -1) {
            int toolbarStyle = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                defaultColor = ThemeUtils.textColorFor(ThemeUtils.themeFor(this, toolbarStyle));
                defaultIconColor = defaultColor;
            }
        }
        else {
            defaultIconColor = defaultColor;
        }
        activeIconColor = defaultIconColor;
        int toolbarStyle = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            activeIconColor = ThemeUtils.tintFor(ThemeUtils.themeFor(this, toolbarStyle), defaultIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultIconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(defaultIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Validates the request and passes it to SetRingtoneService, whose outcome comes back as a
     * RINGTONE_SET or ERROR broadcast. Checks run in order: external storage mounted, a playlist
     * present, a valid position, not a live stream, and telephony for ringtones. Each failure
     * shows a long toast and stops. The intent carries the item, the playlist's asset folder and
     * the RingtoneManager type.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.get(position);
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.source.isLive()) {
                    String rType = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, rType), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtones need telephony; notification and alarm sounds can still be set on
                // a device without a phone radio.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // Send request to service
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String rType = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, rType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop leaves this cache alone, unlike the title and
     * seek bar caches.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays one track by index. The local list's current index moves first, so the row is marked
     * even when nothing can play. The item is read through the adapter, and playback starts only
     * with both an item and a service: the list is handed over, resume is switched off and the
     * play action is sent with the index. Clearing trackTitleView makes the next setTrackTitle
     * look the view up again. Without a binding, the same intent binds, and onServiceConnected
     * then refreshes the UI.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Caches the current-time label in titleBlinkView, which is also the view titleBlinker
     * toggles, so pausing makes the elapsed time blink.
     */
    private void setCurrentTimeText(String time)
    {
        if (titleBlinkView == null) {
            titleBlinkView = (TextView) findViewById(R.id.time_current);
        }
        if (titleBlinkView != null) {
            titleBlinkView.setText(time);
        }
    }

    /**
     * Returns "audio_event", built from a fixed word, for the analytics call sites.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException, and the callers here only pass the three supported types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeText;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeText = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeText = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeText = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeText;
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered even when the layout
     * has no title view.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onItemClick(int i)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (i < 0) return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts a fresh build of the playlist from the four resource arrays. An empty expander
     * playlist is placed in the manager's static slot before the service starts, since the manager
     * reads it from there; it carries the current shuffle and repeat modes and this class's name
     * as id. The manager is told to save the result, and the refresh progress stays on until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void requestPlaylistExpand()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio362424_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio362424/playlist_829175_710560_362424";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // Hand the playlist to the manager before expanding
        Audio362424_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio362424_track_files);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio362424_track_titles);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio362424_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio362424_track_types);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362424_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use and retargeting
     * it afterwards, then restores the scroll position saved by savePlaylistState. A pending
     * autoplay, or failing that a needed refresh, starts a track only when the player is stopped,
     * or paused on another playlist. Example: autoPlayTrack 2 with the player paused on a
     * different list plays track 2, while a playing player is left alone. The pending request is
     * dropped either way.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio362424);
            recyclerView.setAdapter(adapter);
        }
        else {
            // Just update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own file, separate from the named file getPrefs uses
        // for shuffle and repeat; "listIndex" lives here and is written by savePlaylistState.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If there's a pending autoplay operation, do it
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean pendingStart = false;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    pendingStart = true;
                }
                if (pendingStart) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsPlaylistRefresh = false;
            }
            else if (needsPlaylistRefresh) {
                boolean pendingStart = false;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    pendingStart = true;
                }
                if (pendingStart) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when nothing is stored. Enum valueOf throws for an unknown
     * name instead of returning null. The fallback chain (the playlist, then the service, then
     * OFF) therefore applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row (0 when none is fully visible), the playlist's playback
     * state name and its current index. commit writes synchronously, so the values are stored
     * before onPause returns. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * True only when the service is bound and holds a playlist that isSameAs reports as this one.
     * Previous, next, the pause button and every AudioServiceReceiver branch depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the row position, which onContextItemSelected decodes. The info entry needs a non-null
     * item, the ringtone entry also needs telephony, and the rest follow their allow flags. An
     * invalid position or a missing playlist leaves the menu empty.
     */
    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.get(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);

                    contextMenu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        contextMenu.add(1, position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    contextMenu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio362424_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sLegacyHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so this returns true and the
     * write-settings dialog never appears there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a null TelephonyManager is treated as telephony
     * present, so the ringtone entry and action stay available.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present, expanding its action view shows the progress; otherwise the
     * request is remembered for onCreateOptionsMenu. Example: an expand started while no menu item
     * is held sets refreshInProgress to true, and the progress appears once the menu is built.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if there is one and always forgets any deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Rebuilds the control bar from the service, looking the seek bar up on each call because
     * onStop drops the cached one. When the player holds this playlist and has a track, the bar's
     * maximum is the duration and the title is replaced only when unset or reading no_track.
     * Positions and durations of -1 show as 0:00, and the progress loop restarts while playing. In
     * any other case, the bar is disabled and everything reads as idle.
     */
    private void updatePlaybackUi()
    {
        // Update play/pause buttons and current/total/seekpoint
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))){
                        setTrackTitle(audioService.getTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on each call. Only user drags are acted on, so
                // progress set by progressUpdater and by broadcasts never seeks; the label follows
                // the drag even when the player holds another list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService == null) {
                                return;
                            }
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String noTrack = getString(R.string.no_track);
                setTrackTitle(noTrack);
                stopTitleBlink();
                // All rows rebind so they redraw against the idle player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the list from its static slot, so setLoadedPlaylist must run before
     * startService; the outcome arrives as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.action.SAVE", null,
                this, Audio362424_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362424_playlist.json");

        // Hand the playlist to the manager before saving
        Audio362424_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Routes control bar taps. Play hands this list to the service and starts it at the list's
     * current index, or 0 without a list; pause and stop reach the service only when bound.
     * Previous and next go to the service only when it holds this list; otherwise they move the
     * local cursor and redraw without playing. Shuffle toggles between sequential and shuffle, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.currentIndex() : 0);
            intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Context menu items encode the track position as the item id and the action as the group
        // id (see onItemContextMenu). An id of -1 is not a track and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set the sound types. Each is rechecked against its allow flag. It goes
            // straight to the storage permission when system settings may already be written, or
            // through the write-settings dialog first.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    }
                    else {
                        ensureWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    }
                    else {
                        ensureWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    }
                    else {
                        ensureWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the row as plain text, using the app name when nowPlayingText returns
            // nothing. Toasts explain a missing playlist or item, and the send starts only when an
            // intent was built.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.get(position);
                        if (item != null) {
                            String nowPlaying = nowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The item is stored before showDialog(3) because onPrepareDialog reads
            // pendingTrackItem for that id to start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.get(position);
                    if (item != null) {
                        item.source.isLive();
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it when done. The play intent names
            // the track index, the playlist id, the manager's action prefix and the title, and
            // carries a PendingIntent that reloads the saved playlist. Both PendingIntents get
            // fresh request codes from RequestCodes, because PendingIntent matching ignores
            // extras. Reusing a code for an equal intent would return an earlier PendingIntent
            // still holding its old extras under flags 0.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.get(position);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist activePlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio362424_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio362424_PlaylistManager.createLoadIntent(this,
                                "Audio362424_playlist.json");
                        int activityRequestCode = RequestCodes.next();
                        PendingIntent trackLoader = PendingIntent.getService(this, activityRequestCode,
                                playlistIntent, 0);
                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT", trackLoader);
                        PendingIntent queueIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (queueIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, queueIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                                "net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT", queueIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only; when the cache service is not bound, the DOWNLOAD intent goes out
            // with AUTOPLAY false and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.get(position);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                            "net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback, so the entry
            // does nothing when it is missing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.get(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups play the row exactly as a tap on it does.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and rewind act only when the player holds this playlist and the
                    // chosen position is playable. Otherwise they do nothing.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(position);
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Same guard as the pause entry, sending the stop action instead.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(position);
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind seeks the player to 0 when it holds this list and the row is playable. In
            // either case, the cache progress for the row's id is reset to 0 when the cache
            // service is bound, and the rows redraw only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(position);
                    boolean refresh = false;
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        // Set cache progress to 0 as well
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.idAt(position), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        // Set cache progress to 0
                        audioCacheService.setProgress2(playlist.idAt(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file through the bound cache service, or with a DELETE
            // intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.get(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                            "net.mivorio.dev710560.app829175.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unhandled groups go to the superclass; each handled group returns true, even when
            // its guard skipped the action.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by ensureWriteSettingsPermission. The
     * grant is rechecked with canWriteSettings rather than read from the result code. When
     * granted, the stored request continues to the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }

    /**
     * Sets up the screen in a fixed order: inflate the control bar, wire its buttons, create the
     * list, restore saved state, read the autoplay request, then choose how the playlist arrives.
     * Service binding and broadcast receivers are left to onStart. A playlist or autoplay decided
     * here therefore acts only once onServiceConnected or a manager broadcast runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio362424_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
            // layout.
            stub.setInflatedId(-1);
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
        // The list is required: it is used without a null check here and in several handlers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local shadows the field of the same name; both get the restored value, and the
        // local feeds the max-age choice below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Bundle keys must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title now keeps the previous text visible until the service reconnects
            // and updatePlaybackUi decides whether to replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;
        // When the manager is idle, an expandable list is loaded from its saved file and arrives
        // by broadcast. A fixed list is instead built here from the four resource arrays and shown
        // at once.
        if (!Audio362424_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio362424_track_types,
                    R.array.Audio362424_track_files);
            if (playlistExpandable) {
                // Try to load saved playlist
                refreshAvailable = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a max age of 0 is chosen when the
                // track info dialog was open or its fetch was pending.
                long maxAgeMillis = (!(showingTrackInfo || gettingTrackInfo)) ?
                        24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio362424/playlist_829175_710560_362424";
                expander = expander.addTracks(this, R.array.Audio362424_track_files,
                        R.array.Audio362424_track_titles, R.array.Audio362424_track_descriptions,
                        R.array.Audio362424_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Playlist is being loaded or expanded right now
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation they came back from the
                // bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio362424_track_types,
                        R.array.Audio362424_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio362424_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; showDialog creates each once per id, and onPrepareDialog
     * fills it on every show. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * fetch and removes the dialog, so the next request builds it anew. Dialog 2 wraps the
     * inflated track info layout, and both OK and cancel clear showingTrackInfo so saved state no
     * longer reports it open.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog alertDialog = adb.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return alertDialog;
            }
        }
        return super.onCreateDialog(id);

    }

    /**
     * Inflates the options menu. Share is pinned to the action bar when shareMenuShown is true and
     * removed otherwise. Refresh is kept only when refreshAvailable is set, and a progress request
     * made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any track info fetch and clears the service reference, so later callbacks on this
     * instance skip service calls.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items need a playlist, share builds its text from the
     * service's current track when there is one, and stop reaches the service only when bound. The
     * shuffle items leave match false, so the superclass also sees them and its answer becomes the
     * return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean match = false;
        Playlist.ShuffleMode shuffleMode;
        int id = menuItem.getItemId();
        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                match = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                match = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                match = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            // Always answers with the no_current_track toast and does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            match = true;
        }
        else if (id == R.id.refresh) {
            savePlaylistState();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            match = true;
        }
        else if (id == R.id.share) {
            // With a service track, its title is used unless it equals no_track, and a stream's
            // URI is appended. Example: a no_track title on a stream leaves the URI alone as the
            // text. Without a service track, the local current item goes through nowPlayingText,
            // and an empty result falls back to the app name.
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getTitle();
                if (trackName != null && trackName.length() > 0) {
                    if (!trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null) {
                    if (item.isStream()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += item.uri;
                    }
                }
            }
            else if (playlist != null && playlist.currentIndex() != -1) {
                nowPlaying = nowPlayingText(playlist.current());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            match = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            match = false;
        }
        else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            match = false;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            match = true;
        }
        if (!match) {
            if (super.onOptionsItemSelected(menuItem)) {
                match = true;
            }
        }
        return match;
    }

    /**
     * Saves the scroll position and playback summary each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2, the artist, album, year,
     * Shoutcast and description sections each appear only when their field is non-empty, with
     * heading, divider and text together. The title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(trackTitle);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would be limited by the old content height.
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
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // A live stream's info is read from the stream URI by MetadataTask. A local asset
                // is read through an AssetFileDescriptor, and anything else by UrlTrackInfoTask.
                // Each task is kept in trackInfoTask so it can be cancelled.
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A stream whose URI equals lastBadHtml is not fetched again.
                        // showTrackInfo is called with ShoutcastInfo.empty(), which fillTrackInfo
                        // compares by reference before building a Shoutcast block.
                        if (!isNewTrackInfoHtml(item.uri)) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                            break;
                        }
                        pendingTrackItem = item;
                        TrackInfoPicker cb = new TrackInfoPicker(this, item);
                        MetadataTask mdt = new MetadataTask(cb);
                        trackInfoTask = mdt;
                        mdt.execute(new String[] {item.uri});
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoCallback cb = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask aif = new AssetTrackInfoTask(cb);
                            trackInfoTask = aif;
                            try {
                                String uri = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Assets are read relative to the playlist folder when one is set:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    uri = audioFolder + '/' + uri;
                                }
                                aif.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                            }
                            catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            UrlTrackInfoTask rmt = new UrlTrackInfoTask(cb);
                            trackInfoTask = rmt;
                            rmt.execute(new String[] {item.uri});
                        }
                    }
                }
                else {
                    // With no item to fetch, the progress dialog is removed and a failure toast is
                    // shown.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoFailure(this));
                    }
                }
            }
        }
    }

    /**
     * Runs before each display of the menu and checks the shuffle and repeat radio items that
     * match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem sub = menu.findItem(R.id.shuffle_mode);
        if (sub != null) {
            SubMenu submenu = sub.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        sub = menu.findItem(R.id.repeat_mode);
        if (sub != null) {
            SubMenu submenu = sub.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type, so 1, 2 and 3 map to ringtone, notification and alarm.
     * An empty result array, as from an interrupted request, counts as a refusal. The pending pair
     * is cleared afterwards for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable list, rereads the manager's stored status. EXPANDED triggers a fresh
     * expand, SAVED loads the saved file with a one-day max age, and any other status leaves the
     * current list.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio362424_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll is sampled only while the info dialog
     * is showing; otherwise no scroll value is written and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service with a START intent when no bind is active or pending, registers
     * the three local receivers that are not yet registered, then refreshes the control bar.
     * BIND_AUTO_CREATE creates the service if it is not running, and updatePlaybackUi runs again
     * from onServiceConnected once the binding exists.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound) {
            if (! serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Releases what onStart set up. An expandable list is saved unless the manager is already
     * saving; the cache sync is cancelled, the binding released and the receivers unregistered.
     * Dropping the cached title and seek bar views forces fresh lookups and stops progressUpdater
     * on its next run. The refresh progress is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio362424_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        hideRefreshProgress();
    }

    /**
     * A color of -1 means none was produced, leaving the control bar background unchanged; the
     * icon colors are recomputed either way from the theme value passed to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int multipliedAccentColor, int theme)
    {
        if (multipliedAccentColor != -1) {
            toolbarColor = multipliedAccentColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);

        }
        applyThemeColors(theme);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Refreshes the cache state of every playlist item against the cache service and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads; doInBackground dereferences it
         * without a check, so it must be assigned before execute.
         */
        Audio362424           activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread and redraws rows only when the scan changed something and the
         * task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean needsRefresh = (Boolean) result;
            if (!isCancelled()) {
                if (needsRefresh.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Runs on a worker thread and walks the playlist, reconciling each item the cache knows
         * against the disk and the player. A downloaded item loses its downloaded flag when its
         * file is missing, or when caching is off, since the file is then not checked. Queued
         * items restart when auto-download is on. The Boolean result says whether any cache state
         * changed.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean refresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean resumeQueued = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player holds another list, activeTrack is AudioItem.empty(), and
                    // matches decides per item whether that counts as the current track.
                    AudioItem activeTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize; ++index) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.get(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(activeTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                                // Example: an item is marked downloaded, caching is on and the
                                // file path is set, but no file exists at getCacheFilePath;
                                // setDownloaded(false) follows and the rows redraw.
                                if (cachedItem.downloaded) {
                                    boolean cacheFileExists = false;
                                    if (keepCached && activity.audioCacheService != null) {
                                        String cachePath = cachedItem.filePath;
                                        if (cachePath != null && cachePath.length() > 0) {
                                            String targetPath = activity.audioCacheService.getCacheFilePath(cachePath);
                                            File targetFile = new File(targetPath);
                                            cacheFileExists = targetFile.exists();
                                        }
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                }
                                else {
                                    // The opposite mismatch: state DOWNLOADED without the flag
                                    // becomes downloaded when the file exists and NONE when it
                                    // does not, and a redraw follows either way.
                                    if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = false;
                                        if (keepCached && activity.audioCacheService != null) {
                                            String cachePath = cachedItem.filePath;
                                            if (cachePath != null && cachePath.length() > 0) {
                                                String targetPath = activity.audioCacheService.getCacheFilePath(cachePath);
                                                File targetFile = new File(targetPath);
                                                cacheFileExists = targetFile.exists();
                                            }
                                        }
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cachedItem.state;
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else {
                                    // Items shown as playing or streaming that are not the
                                    // player's current track are marked STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!(isPlaying && isCurrentTrack)) {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            refresh = true;
                                        }
                                    }
                                }
                            }
                            // Runs whether or not the cache knew the item: the current track gets
                            // STREAMING, PLAYING or PAUSED from the player, and a stopped player
                            // changes nothing.
                            if (isPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the file checks run; queue and playback states are
                    // left alone.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize; ++index) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.get(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                                if (cachedItem.downloaded) {
                                    boolean cacheFileExists = false;
                                    if (keepCached && activity.audioCacheService != null) {
                                        String cachePath = cachedItem.filePath;
                                        if (cachePath != null && cachePath.length() > 0) {
                                            String targetPath = activity.audioCacheService.getCacheFilePath(cachePath);
                                            File targetFile = new File(targetPath);
                                            cacheFileExists = targetFile.exists();
                                        }
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                }
                                else {
                                    if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = false;
                                        if (keepCached && activity.audioCacheService != null) {
                                            String cachePath = cachedItem.filePath;
                                            if (cachePath != null && cachePath.length() > 0) {
                                                String targetPath = activity.audioCacheService.getCacheFilePath(cachePath);
                                                File targetFile = new File(targetPath);
                                                cacheFileExists = targetFile.exists();
                                            }
                                        }
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(refresh);
        }
    }

    /**
     * Applies the audio service's broadcasts to the control bar, and nothing happens unless the
     * player holds this playlist. Preparing shows the title and pause button and zeroes the time.
     * Stopped zeroes the time and blanks the title, Playing rebuilds through updatePlaybackUi, and
     * Paused starts the blinking time; rows redraw after each state. Position updates move the
     * bar, now-playing text replaces the title, and errors show their message there.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name, so the service must send one of
                // PlaybackState's names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getTitle();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it does not already read no_track, which
                        // keeps that text visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi(); // Updates seekbar if playing
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                if (title != null) {
                    // Empty or missing text shows no_track. Non-empty text while the player is
                    // stopped blanks the title, unless the title reads no_track, in which case the
                    // incoming text replaces it.
                    if (title.length() == 0) {
                        title = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            }
            else if (!"net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Each tick flips titleBlinkView, the elapsed-time label, between visible and invisible, and
     * blinkVisible records which state comes next. It is started when the player pauses and
     * stopped by stopTitleBlink.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (titleBlinkView != null) {
                titleBlinkView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Does nothing before setCurrentTimeText has found the label. Otherwise it stops the blinker
     * and forces the label visible, so the label cannot stay hidden mid-blink.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker == null) return;
        if (titleBlinkView == null) return;
        titleBlinker.stop();
        titleBlinkView.setVisibility(View.VISIBLE);
    }

    /**
     * Exactly one of play and pause is visible: pause appears only when the caller says playing
     * and the player holds this list. Example: a playing player on another list still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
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

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local list, the indicator and
     * the "REPEAT_MODE" preference that getRepeatMode reads. Menu callers pass a null message, so
     * only the indicator tap shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The color filter applied after the switch sets the final tint for the three named modes. OFF
     * uses activeIconColor, ONE_TRACK and ALL_TRACKS use defaultIconColor, and ONE_TRACK also
     * swaps in the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list, the indicator and the
     * "PLAYLIST_MODE" preference. Turning shuffle on reshuffles the local list, while turning it
     * off sets the mode without any shuffle call.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only reshuffle the player's playlist when it isn't already in the same order as ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * In SHUFFLE the drawable is left as set and tinted defaultIconColor; in SEQUENTIAL the plain
     * icon is set and tinted activeIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = defaultIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; onReceive
     * only reads and compares the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the local one,
     * takes the stored shuffle and repeat modes, is reconciled with the player and shown. A loaded
     * list is also saved back and the playback UI refreshed, while an expanded one ends the
     * refresh progress. NOT_LOADED starts an expand, and among errors only ERROR_EXPANDING hides
     * the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap, since afterwards playlist is the new list; a player
                // with no list counts as holding this one, so it receives the loaded list too.
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Attempt to re-sync with current list and player
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio362424_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list, now with the current modes and the reconciled index, is
                    // written back through the manager.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) titleBlinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists, initiate a new expand operation
                requestPlaylistExpand();
            }
            else if ("net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Attempt to re-sync with current list and player
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio362424_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if (!"net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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
     * The binder carries a reference whose get() returns the AudioService. On connect, this marks
     * the binding, refreshes the bar and starts the blink for a paused player on this list, then
     * syncs lists. An empty player receives this list, and a player on the same playlist lends its
     * instance to this screen and the adapter. A player on another list is left alone, then a
     * pending autoplay or refresh starts its track and the indicators follow the stored modes.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                boolean isPlaying = isPlayingThisPlaylist();
                if (isPlaying) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // Sync with the playlist the player already holds
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    // Sharing the service's instance means index and state changes made by the
                    // player show in the adapter without copying.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                }
                else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy, and onStop
            // still unbinds while serviceBindRequested is set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Switches the cache service to the shared "audio_cache.dat" file, then calls
            // mergeAndDelete with this screen's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio362424_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Receives results of the asset and URL metadata tasks, holding the activity explicitly
     * because the class is static. On a result, it closes the progress dialog and clears the fetch
     * state. It copies artist, album and year, or blanks them for a null result, and takes the
     * title and description from the item. It then stops the blink and shows dialog 2.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        private final Audio362424 owner;

        private final AudioItem item;

        TrackInfoCallback(Audio362424 audio362424, AudioItem item) {
            owner = audio362424;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(3);
            owner.pendingTrackItem = null;
            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.stopTitleBlink();
            owner.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened; shows dialog 2 with only the item's title and
     * description.
     */
    static final class TrackInfoFallback implements Runnable {

        private final Audio362424 owner;

        private final AudioItem item;

        TrackInfoFallback(Audio362424 audio362424, AudioItem item) {
            owner = audio362424;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.pendingTrackItem = null;
            owner.trackInfoTask = null;
            owner.stopTitleBlink();
            // Set up "fallback" values.
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when there is no item to fetch: it closes the progress dialog and shows a toast
     * without opening the info dialog.
     */
    static final class TrackInfoFailure implements Runnable {

        private final Audio362424 owner;

        TrackInfoFailure(Audio362424 audio362424) {
            owner = audio362424;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Listener for the live stream metadata task. onStatus stores the reported value in
     * lastBadHtml for result codes -3 and -1, which makes onPrepareDialog skip the fetch for a
     * stream whose URI equals it. onInfo passes the result to showTrackInfo, which posts the
     * dialog work to the main thread.
     */
    static final class TrackInfoPicker implements MetadataTask.PickerListener {

        private final Audio362424 owner;
        private final AudioItem item;

        TrackInfoPicker(Audio362424 audio362424, AudioItem item) {
            owner = audio362424;
            this.item = item;
        }

        @Override
        public final void onStatus(String html, int result) {
            if (result == -3 || result == -1) owner.lastBadHtml = html;
        }

        @Override
        public final void onInfo(ShoutcastInfo info) {
            owner.showTrackInfo(item, info);
        }
    }
}
