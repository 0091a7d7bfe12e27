/*
 * Runs a playlist screen that lists tracks in a RecyclerView, drives a bound AudioService with
 * start-service intents, and mirrors the service's state in a control bar that has a seek bar,
 * time labels, and play/pause, previous/next, shuffle and repeat buttons. The playlist is either
 * built in onCreate from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio362444_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new list and passes to syncWithService. onStart binds the service and registers
 * three receivers, and onStop undoes both, so service updates reach the UI only while the activity
 * is started. Context menu groups send each track to playback, to the cache, to
 * ringtone/notification/alarm setting behind a two-step permission chain, to sharing, or to a
 * track info dialog filled by background lookups. Shuffle and repeat modes are kept in a private
 * preferences file and applied to both the local and the service playlist.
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

public class Audio362444 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    // Component content
    private Playlist playlist;
    /**
     * Only touched by cacheConnection, which sets it to null when the cache service disconnects.
     */
    private CacheClient loadTask;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // Settings
    private boolean alarmEnabled = false;
    /**
     * Feature switches for the context menu and share action: the ringtone, notification and alarm
     * groups appear only when their flag is set, and sharing only when shareEnabled is set.
     * shareMenuEnabled decides whether the toolbar share item is kept or removed.
     */
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track resources call for the PlaylistManager path (load, expand, save) instead
     * of building the list in place. It is saved across recreation and checked in onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list refresh starts track 0. onCreate clears it,
     * and it is cleared again once it has been acted on.
     */
    private boolean playFirstPending;

    // Data
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed.
     * showRefreshProgress sets it when refreshItem is still null, and onCreateOptionsMenu acts on
     * it once the item is created.
     */
    private boolean refreshAnimating;
    private MenuItem refreshItem;
    /**
     * Decides whether the refresh menu item is kept. It is set only when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * Static, so one ParentChecker serves every instance of this screen. It answers
     * isParentReachable with the "material" key.
     */
    private static ParentChecker themeHelper = new ParentChecker();
    private static boolean defaultFlag = true;

    // Services
    private boolean retainingInstance;
    /**
     * Local broadcast manager for this process. The three receivers are registered with it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * bindRequested marks a bind call that has been made, so onStart does not bind twice while the
     * first bind is still connecting. serviceBound becomes true only in onServiceConnected. onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set by cacheConnection. Most cache actions fall back to sending an explicit intent to
     * AudioCacheService when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Colors
    private int primaryColor = -536870913;
    /**
     * primaryColor tints play, pause, previous, next and the title and time text. secondaryColor
     * tints the shuffle and repeat indicators in their inactive state. Both are replaced by
     * applyToolbarColors.
     */
    private int secondaryColor = -536870913;
    /**
     * Background colour of the control bar, set only when onToolbarSwatchReady receives a value
     * other than -1.
     */
    private int toolbarColor;

    // View components
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle. It survives recreation through the saved state, and the
     * state handlers compare it with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    private ImageButton pauseButton;
    private ImageButton playButton;

    // Misc
    private CacheSyncTask cacheTask;
    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int listenerCode = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
     * permission. A value of -1 in both means nothing is pending. Together they carry the request
     * across the system write-settings screen (request code 50) and the storage permission
     * callback.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;
    private boolean blinkOn = false;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the activity. It is
     * used to post dialog changes so they run after the current callback has returned.
     */
    final private Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * and reset when the service connects, or when refreshList runs while the service is known.
     */
    private int autoPlayTrack = -1;

    // Track info dialog
    String trackInfoTitle;
    /**
     * Contents of the track info dialog (id 2). They are filled by setTrackInfo and the lookup
     * listeners, written to the saved state, and read back in onCreate.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is shown, or null when no
     * lookup is pending. It is saved as a Parcelable so onPrepareDialog can start the lookup again
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * True while the track info dialog should be on screen. The dialog's OK button and cancel
     * clear it, and onSaveInstanceState reads it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * URI of the last live stream whose metadata lookup returned null. hasNewHtml compares against
     * it, so a second request for the same stream skips the network and shows empty info.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog, and it is reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Builds the share text "title (artist, album, year) uri" and leaves out empty parts. For
     * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With no
     * title only the URI is used. The result goes through the listening_to format, unless
     * the description is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                    title = info;
                }
                // Only stream items get the URI appended. For a non-stream item that has a title,
                // the URI is left out entirely.
                if (audioItem.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackDescription = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }
        // An empty description stays empty rather than being formatted, so callers can test its
        // length and pick their own fallback.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    // --------------------------------------------------------
    //
    // Overridden superclass methods - keep these together for
    // easy location.
    //
    // --------------------------------------------------------

    @Override
    public final void onItemClick(int playlistIndex) {
        // A negative index is ignored before any playlist state changes.
        if (playlistIndex < 0) {
            return;
        }
        playTrack(playlistIndex);
        // Analytics
        String eventName = getAnalyticsEvent();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. The group id encodes the action and the item id carries
     * the playlist position, and onContextItemSelected decodes both. Track info (group 6) is
     * offered only when the item exists. Groups 1 to 4 depend on the feature flags, and the
     * ringtone entry also requires hasTelephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.get(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio362444_activity_title);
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
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static themeHelper using the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not consulted; the permission state is
     * queried again instead. If permission is now granted and a request is pending, the storage
     * permission step runs. Otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                        setAudioWithPermission(pendingRequestCode, pendingRequestExtra);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop act only when the service reference is
     * set. Previous and next fall back to moving the local cursor when the service is not playing
     * this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Hands the local playlist to the service and asks it to play the playlist's current
            // index, or 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistIndex = 0;
                    if (playlist != null) {
                        playlistIndex = playlist.currentIndex();
                    }
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Analytics
                    String eventName = getAnalyticsEvent();
                    String screenName = getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service plays this same playlist, the service moves to the previous
                // track. Otherwise only the local cursor moves and the list is redrawn to show the
                // new current row, and no playback starts.
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                // Mirrors the previous button: the service advances when it owns this playlist.
                // Otherwise the local list advances with reason MANUAL and only the rows are
                // redrawn.
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // shuffled, so the toggle turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. setRepeatMode persists each step and
            // shows its toast.
            case R.id.indicator_repeat:
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
                break;
            default:
                break;
        }
    }

    /**
     * Decodes the group id as the action and the item id as the playlist index. Cases that return
     * true consume the event. Cases that break fall through to the final return true. Only item id
     * -1 and unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String eventName;
        String screenName;
        int itemId = item.getItemId();
        // Item id -1 carries no playlist position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound. Without
            // WRITE_SETTINGS the user is first sent to the system screen, and the type and
            // position are stored so onActivityResult can continue.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // When describeTrack returns empty, for example for an item with neither title nor
            // URI, the share text falls back to the listening_to string with the app name.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(itemId);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, listenerCode));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
            }
            return true;
            // Downloads the track into the cache and plays it when the download completes. The
            // play intent goes into a PendingIntent and carries the index, the playlist id, the
            // manager's action prefix, the title when there is one, and a second PendingIntent
            // built from the manager's load intent for Audio362444_playlist.json.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    // Items that are not cacheable, or whose source is live, are skipped. The
                    // break then leads to the final return true.
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLive()) {
                        break;
                    }
                    // Both PendingIntents get their own request codes from RequestCodes.next().
                    int code = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", itemId);
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX", Audio362444_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio362444_PlaylistManager.createLoadIntent(this, "Audio362444_playlist.json");
                    int requestCode = RequestCodes.next();
                    PendingIntent loadPending = PendingIntent.getService(this, requestCode, loadIntent, 0);
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT", loadPending);
                    PendingIntent autoPlayPending = PendingIntent.getService(this, code, intent, 0);
                    // With a cache service reference the download is requested directly. Otherwise
                    // an explicit DOWNLOAD intent carrying the same URI, the autoplay flag and the
                    // PendingIntent starts AudioCacheService.
                    if (autoPlayPending != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoPlayPending);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT", autoPlayPending);
                            startService(downloadIntent);
                        }
                        // If PendingIntent.getService returned null, the toast below is shown and
                        // nothing is downloaded.
                        eventName = getAnalyticsEvent();
                        screenName = getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
            // Queues a plain download with autoplay off, using the same cacheable and non-live
            // checks as the autoplay case.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLive()) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.startDownload(audioItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    return true;
                }
            }
            break;
            // Cancel needs the cache service reference; without it the event is still consumed but
            // nothing is sent.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    } else {
                        break;
                    }
                    return true;
                }
            }
            break;
            // Groups 14 and 15 both simply play the selected position.
            case 14:
            case 15:
                playTrack(itemId);
                // Analytics
                eventName = getAnalyticsEvent();
                screenName = getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when the service plays this playlist and the
            // chosen item is playable. Otherwise no intent is sent.
            case 16: {
                boolean needsChange = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(itemId)) {
                        needsChange = true;
                    }
                    if (needsChange) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                }
            }
            break;
            case 17: {
                boolean needsChange = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(itemId)) {
                        needsChange = true;
                    }
                    if (needsChange) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                }
            }
            break;
            // Rewinds the item. When the service plays this playlist and the item is playable, the
            // service seeks to 0. In either branch, with a cache service, the stored progress for
            // the item's id is reset to 0. The list is redrawn only when one of these happened.
            case 18: {
                boolean needsChange = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.idAt(itemId), 0);
                        }
                        needsChange = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.idAt(itemId), 0);
                        needsChange = true;
                    }
                    if (needsChange) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                    break;
                }
            }
            break;
            // Deletes the cached copy, directly or through a DELETE intent when there is no cache
            // service reference.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
            }
            break;
            // Stores the item and opens the progress dialog. The actual lookup starts in
            // onPrepareDialog for id 3.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true; // Don't let it bubble up the hierarchy
    }

    /**
     * Sets up the control bar, the list and the playlist, restoring dialog, title and refresh
     * state from the saved bundle. It then either starts a background load, builds the list in
     * place, or waits for a load that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set app bar title
        setToolbarTitle(R.string.Audio362444_activity_title);

        // Inflate the ViewStub for the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the music_controls stub. With setInflatedId(-1), which is View.NO_ID, the
        // inflated root keeps the id from its own layout instead of taking one from the stub.
        // onToolbarSwatchReady later finds that root by R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields may already be set, so the lookups run only when they are null. Every
        // control button routes clicks to onClick.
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

        // The result is used without a null check, so audio_main must contain R.id.recycler.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean isPlayable = false;
        // Restores what onSaveInstanceState wrote. The keys must match exactly, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Here isPlayable only means that a track info dialog or a lookup was active. It is
            // used below to choose a load age of 0.
            isPlayable = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isPlayable |= pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view at once, so the bar does not flash the
            // placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The AutoPlayTrack extra defaults to -1, meaning no auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When the manager is not already loading, this either starts a load (expandable) or
        // builds the list synchronously from the resource arrays. If a load is running, its
        // PLAYLIST_LOADED broadcast supplies the list later.
        if (!Audio362444_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio362444_track_types, R.array.Audio362444_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Don't let a stale list be reloaded while track info is being shown
                long maxAge = showingTrackInfo || isPlayable ? 0 : (24 * 60L * 60 * 1000);
                // The normal maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is 0
                // when a dialog or lookup was active.
                loadPlaylist(maxAge);
            } else {
                // The non-expandable path builds the playlist with the saved modes and the class
                // name as id, and shows it at once through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio362444/playlist_829175_710560_362444";
                expander = expander.addTracks(this, R.array.Audio362444_track_files, R.array.Audio362444_track_titles, R.array.Audio362444_track_descriptions, R.array.Audio362444_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here. After recreation the saved values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = needsRefresh = Playlist.isExpandable(this, R.array.Audio362444_track_types, R.array.Audio362444_track_files);
            }
            // If the running job is an expansion, the spinner is shown, or deferred until the menu
            // exists.
            if (Audio362444_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Id 2 builds the track info dialog and keeps its view in trackInfoView, which onPrepareDialog
     * fills each time it is shown. Its button and cancel clear showingTrackInfo. Id 3 is the
     * indeterminate progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) creates it fresh. If no task is set, cancelling only
                        // dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item only when shareMenuEnabled is set. Keeps the refresh item only when
     * needsRefresh is set. A spinner requested before the menu existed is started now that
     * refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshProgress();
            }
        } else {
            // refreshItem is cleared with the item so showRefreshProgress falls back to the
            // deferred flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is shown again in the content ad layout after the superclass's delayed load.
        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the pending item and service reference. The binding
     * itself is released earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. handled=false passes an item on to the superclass after any local
     * work.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                // This item only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Prefers the service's title when it has a track, ignoring the no_track placeholder,
            // and appends the URI for streams. Otherwise it describes the local playlist's current
            // item. The service branch does not check which playlist the service is playing.
            case R.id.share:
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    trackDescription = describeTrack(playlist.current());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, listenerCode));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                break;
            // Saves the scroll position, then asks the manager to rebuild the list from resources.
            // The result arrives as PLAYLIST_EXPANDED, or as ERROR_EXPANDING on failure.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                // Analytics
                String eventName = getAnalyticsEvent();
                String screenName = getActivityTitleForAnalytics();
                break;
            // The shuffle items apply the mode but still report unhandled, so the superclass also
            // sees them. The repeat items are unhandled only when there is no playlist, in which
            // case the mode is not changed here.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and playback cursor each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills dialogs just before they are shown. Id 2 copies the trackInfo fields into the views.
     * Id 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional section, with its heading, divider and text, is shown only when
                // its value is non-empty. A track without tags therefore shows only the title, or
                // the track_has_no_title text when the title is empty too.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                            // The saved offset is applied in a posted Runnable, so the scroll runs
                            // after this prepare call has returned.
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
            case 3:
                // With no pending item there is nothing to fetch. The dialog is removed in a
                // posted Runnable, after this prepare call has returned.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                final AudioItem audioItem = pendingItem;
                // Live streams use the Shoutcast metadata task. A URI that already failed
                // (lastBadHtml) skips the network and shows the dialog at once with empty info.
                if (audioItem.source.isLive()) {
                    if (!hasNewHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    } else {
                        pendingItem = audioItem;
                        MetadataTask task = new MetadataTask(new MetadataTask.PickerListener() {
                            @Override
                            public void onStatus(String html, int responseCode) {
                            }

                            @Override
                            public void onInfo(ShoutcastInfo info) {
                                if (info == null) {
                                    // A null result marks this URI so the next request for it
                                    // skips the lookup.
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, info);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                } else {
                    pendingItem = audioItem;
                    // For files and assets the tag lookup reports through this listener. It clears
                    // the pending state, closes the progress dialog and opens the info dialog at
                    // the top.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            // setTrackInfo runs first because it blanks artist, album and year.
                            // The values from the lookup, null when no tags could be read, are
                            // applied after it, and the title is replaced only when the lookup
                            // found a non-empty one.
                            setTrackInfo(audioItem, null);
                            if (trackInfo != null) {
                                if (trackInfo.title != null && trackInfo.title.length() > 0) {
                                    trackInfoTitle = trackInfo.title;
                                }
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            }
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset tracks are opened from the app's assets, prefixed with the playlist
                    // folder when there is one. For example, folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        AssetFileDescriptor afd = null;
                        try {
                            String filename = audioItem.uri;
                            String prefix = playlist != null ? playlist.folder : null;
                            if (prefix != null && !"".equals(prefix)) {
                                filename = prefix + "/" + filename;
                            }
                            afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other source is looked up by its URI string.
                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes. A mode other than
     * the three known repeat values checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                MenuItem checkedItem = shuffleSubmenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem checkedItem = null;
                Playlist.RepeatMode currentMode = getRepeatMode();
                int idToCheck = R.id.repeat_mode_off;
                switch (currentMode) {
                    case OFF:
                    default:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                }
                checkedItem = repeatSubmenu.findItem(idToCheck);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types that setAudioWithPermission passes as request
     * codes, and pendingRequestExtra holds the position. Both pending fields are cleared after any
     * result, including a denial and codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: { // Write to external storage for ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestExtra, android.media.RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: { // Write to external storage for notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestExtra, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: { // Write to external storage for alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestExtra, android.media.RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * For expandable playlists, resyncs with the manager's stored status. EXPANDED triggers a
     * fresh expansion. SAVED loads the saved file, accepting a copy up to one day old (86,400,000
     * ms). Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio362444_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = (24 * 60L * 60 * 1000); // 24 hours
                loadPlaylist(maxAge);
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
        // Records that the instance is being retained. onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, title and refresh state under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing. Otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Loads the player type, binds AudioService with a START intent, registers the service,
     * ringtone and playlist-manager receivers, and redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Initialize the player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            // Set before bindService so that a second onStart, or playTrack, does not bind again
            // while this bind is connecting.
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null. onStop unregisters it and sets the
        // field to null, so every start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Update the play, pause and seekbar
        refreshControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cacheTask, unbinds
     * the service and unregisters all three receivers. titleView and seekBar are cleared so the
     * next lookup finds the current views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio362444_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only a bind request is outstanding, so a connection still in progress
        // is released.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A backgroundColor of -1 leaves the control bar background alone. The action bar colour is
     * always passed on to applyToolbarColors, where -1 again means the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int actionBarColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(actionBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // --------------------------------------------------------
    //
    // Private methods for this activity
    //
    // --------------------------------------------------------

    // -1 means the colors are taken from the toolbar theme
    private void applyToolbarColors(int actionBarColor) {
        // When toolbar_theme does not resolve (0), primaryColor keeps its previous value.
        if (actionBarColor == -1) {
            Context buttonColor;
            int buttonTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (buttonTheme != 0) {
                buttonColor = ThemeUtils.themeFor(this, buttonTheme);
                actionBarColor = ThemeUtils.textColorFor(buttonColor);
                primaryColor = actionBarColor;
            }
        } else {
            primaryColor = actionBarColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced by a theme-derived tint of
        // it when toolbar_theme resolves.
        secondaryColor = primaryColor;
        int buttonTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (buttonTheme != 0) {
            secondaryColor = ThemeUtils.tintFor(ThemeUtils.themeFor(this, buttonTheme), primaryColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private static String getAnalyticsEvent() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeName(int type) {
        int resId = -1;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Returns true when the telephony service is not available (null), and otherwise only when the
     * phone type is not PHONE_TYPE_NONE. A missing manager therefore does not hide the ringtone
     * option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Earlier versions have no such runtime
     * check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * One listener handles both buttons, and callers switch on which button was pressed. The
     * cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the type and position before showing the dialog. OK opens the system write-settings
     * screen for this package with request code 50. The negative button and cancel clear the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestExtra = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                }
        );
    }

    /**
     * Second step after WRITE_SETTINGS: WRITE_EXTERNAL_STORAGE is needed too. Without it, either a
     * rationale dialog comes before the request or the request is made at once, with the type (1
     * to 3) as request code so onRequestPermissionsResult can map it back. With it, setAudioAs
     * runs immediately and the pending pair is cleared.
     */
    private void setAudioWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestExtra = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the type when OK is
                                        // pressed, since only the negative button or cancel clears
                                        // it.
                                        ActivityCompat.requestPermissions(Audio362444.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestExtra = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that the index is valid, that the source
     * is not live, and that telephony exists for a ringtone. It then hands the item, the playlist
     * folder and the type to SetRingtoneService. Each failed check shows its own toast instead.
     */
    private void setAudioAs(int i, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(i)) {
                    item = playlist.get(i);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent audioIntent = new Intent(this, SetRingtoneService.class);
                        audioIntent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", item);
                        audioIntent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        audioIntent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(audioIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On connect, adopts the service, redraws the controls, and starts blinking if this playlist
     * is paused. It then reconciles playlists: an empty service gets this playlist, and an
     * equivalent service playlist replaces the local one so both share one object. Finally a
     * pending auto-play index, or else playFirstPending, is played once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist havePlaylist = audioService.getPlaylist();
                if (havePlaylist == null || havePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                } else if (playlist.isSameAs(havePlaylist)) {
                    playlist = havePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    // The adapter is pointed at the service's list so the rows reflect the same
                    // object that the service updates.
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(havePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the previous instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Calls switchFile then mergeAndDelete on the service, in that order, with the shared
            // and the per-screen cache file names.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio362444_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // loadTask is also cleared when the cache service goes away.
            cacheBound = false;
            loadTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, so the time flashes at the controller's tick rate.
            // stopBlinking restores VISIBLE.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service plays. It
     * stops once isPlaying is false, or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Continue updating with a delay
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Fills the dialog fields from the item and optional Shoutcast info. Real info is anything
     * other than the shared empty instance, which is compared by reference. With real info, the
     * title gains the stream name after a blank line and the Shoutcast text lists status,
     * current/total listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always blanked, so callers set them afterwards.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        String shoutcastInfo;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamName().length() > 0 ? audioItem.title + newline + newline + info.getStreamName() : audioItem.title;
            shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending lookup state at once, then posts the switch from the progress dialog to
     * the info dialog to handler, so it runs on the handler's looper rather than inside the
     * caller.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * restored later. The view lookup is cached until onStop or playTrack clears it.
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

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Shows pause only when the service is playing this playlist, and shows play otherwise. When
     * both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = isPlaying && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar again on each call. When the service plays this playlist, it sets the
     * maximum from the service duration and updates the position, the time labels and the title if
     * none is shown. It starts the one-second updater while the service plays and attaches a seek
     * listener. Otherwise everything resets to zero and no_track.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    // Use the service for correct max.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when there is no view yet, no recorded
                    // text, or only the placeholder.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    String timeString = null;
                    int position = audioService.getPosition();
                    // A position or duration of -1 means the service does not know it, and "0:00"
                    // is shown.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    String durationString = null;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    } else {
                        durationString = "0:00";
                    }
                    setTotalTime(durationString);
                    if (audioService.isPlaying()) {
                        // Start updating
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only for this playlist. The time
                        // label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so no row stays marked as playing.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinking and leaves the time visible. Nothing happens before the time view has
     * been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's
     * private preferences. With a playlist, it also stores the playback state name and the current
     * index. refreshList scrolls back to listIndex. commit() writes synchronously.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
        }
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isCurrentPlaylist() {
        // True only when the service is known and holds a playlist that isSameAs the local one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCached(String path) {
        // True only when the cache service is present, the path is non-empty, and the file at the
        // service's cache path for it exists on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Collapses the spinner item if it exists and cancels any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * If the menu item has not been created yet, refreshAnimating defers the spinner until
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. Enum.valueOf throws
     * IllegalArgumentException for an unknown name rather than returning null, so the fallback
     * chain below runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same pattern as getShuffleMode, with REPEAT_MODE defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * One named preferences file holds both PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * restores the saved scroll position. With a service present, it plays autoPlayTrack, or track
     * 0 for playFirstPending, but only when the service is stopped or is paused on another
     * playlist. Running playback and a paused copy of this playlist are left alone.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio362444);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listPosition = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is consumed even if the service state blocked playback.
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns without touching playFirstPending.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Moves the local cursor first. Playback starts only when the adapter has an item at that
     * position and the service is known: the playlist is handed over and the play intent carries
     * the index. If the service is not bound, the same intent is used to bind. Otherwise the
     * controls are redrawn.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Start playing the selected item
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Carries the service's current track into a freshly loaded list before giving that list to
     * the service. If the service's list is a different playlist altogether (not isSameAs the
     * loaded one), the method returns without handing anything over. When the service has no list,
     * the loaded one is handed over directly.
     */
    private void syncWithService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.resetLoadState() is called before playlists are compared.
                Playlist.resetLoadState();
                // When the service's list equals the local one, the loaded list keeps its own
                // cursor. Only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The service's own index is trusted only if it is set and, in the loaded
                    // list, points at the item the service reports as current. Otherwise the index
                    // is recomputed from the current item, or becomes -1 when there is none.
                    if (index == -1 || !AudioItem.sameTrack(loadedPlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // For example, if the service index is 3 but item 3 of the loaded list
                            // is a different track, the index is looked up by item and then by URI
                            // id. If both fail it stays -1 and the cursor is left unchanged.
                            index = loadedPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfId(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state, so the rows show the right
                // playing or paused marker.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The playlist travels through the manager's static setLoadedPlaylist slot, which is set just
     * before the SAVE intent is started. The intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent loadIntent = new Intent("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.action.SAVE", null, this, Audio362444_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362444_playlist.json");
        Audio362444_PlaylistManager.setLoadedPlaylist(playlist);
        startService(loadIntent);
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than the given age. The result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillisec) {
        Intent loadIntent = new Intent("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.action.LOAD", null, this, Audio362444_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362444_playlist.json");
        loadIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisec);
        startService(loadIntent);
    }

    /**
     * Seeds the manager's slot with a playlist built with the same path, modes and id as the
     * in-place path in onCreate, but without calling addTracks. The resource array ids travel in
     * the intent for the manager to use. Saving after expanding is requested, and the spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio362444_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio362444/playlist_829175_710560_362444";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio362444_PlaylistManager.setLoadedPlaylist(expander.build());
        expanderIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", R.array.Audio362444_track_files);
        expanderIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio362444_track_titles);
        expanderIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio362444_track_descriptions);
        expanderIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio362444_track_types);
        expanderIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362444_playlist.json");
        expanderIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        showRefreshProgress();
    }

    /**
     * SHUFFLE keeps the current drawable with the primary tint. SEQUENTIAL resets the drawable and
     * uses the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator;
        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat drawable with the secondary tint. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain one, both ending with the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator;
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling when switching to
     * SHUFFLE. The service list is shuffled again only when there is no local list or its order
     * differs from the freshly shuffled local one. The icon, the preference and the optional toast
     * follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsReshuffle = playlist == null;
                if (!needsReshuffle) {
                    needsReshuffle = !servicePlaylist.isSameOrder(playlist);
                }
                if (needsReshuffle) {
                    servicePlaylist.shuffle();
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local list, then updates the icon, the preference
     * (written synchronously) and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one Toast instance and updates its text on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False for null and for the URI stored in lastBadHtml, so only a stream that has not failed
     * before is looked up.
     */
    private boolean hasNewHtml(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Reconciles the cache record of every playlist item with the files on disk and with playback.
     * The activity field must be set before execute, since doInBackground reads the activity's
     * playlist and services from the background thread. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio362444 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean makeCacheConsistent = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and isCurrentItem depends on matches against it.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as downloaded is unflagged when caching is off
                                // or its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(makeCacheConsistent && activity.isCached(cacheItem.filePath))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (makeCacheConsistent && activity.isCached(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live start downloading.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        // This item is no longer the one being played
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }
                            // The item the service is on gets STREAMING, PLAYING or PAUSED. When
                            // the service is neither playing nor paused, continue leaves the
                            // record unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService playbackTarget = null;
                                CacheItem.CacheState newState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackTarget = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackTarget = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    playbackTarget = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                playbackTarget.setState(uri, newState);
                                hasChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and the DOWNLOADED state are
                    // reconciled, with the same rules as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (makeCacheConsistent && activity.isCached(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (makeCacheConsistent && activity.isCached(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            // The Boolean is read back in onPostExecute.
            return new Boolean(hasChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only if something changed and the task was not cancelled.
            Boolean hasChanged = (Boolean) result;
            if (!isCancelled()) {
                if (hasChanged && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // --------------------------------------------------------
    //
    // Private classes for this activity
    //
    // --------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED take the list from the manager's static
     * slot, apply the stored modes, sync it with the service and redraw. LOADED also saves the
     * list, redraws the controls and restarts blinking for a paused track. NOT_LOADED falls back
     * to expansion. ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlaying = false;
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                wasPlaying = true;
                // wasPlaying is computed before playlist is replaced, so it compares the service
                // against the old local list. It stays true when the service exists and has no
                // list or a matching one, and then the new list is handed to the service again.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio362444_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlaying = true;
                // The same wasPlaying test as for LOADED, taken against the list that was local
                // before expansion.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio362444_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("net.mivorio.dev710560.app829175.Audio362444.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for a status name it does not know.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts from the service, ignoring all of them unless the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playerState = null;
                String state = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or unknown.
                switch (playerState = AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, resets the progress and stops blinking
                    // before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // Playing redraws the whole control bar, which also restarts the
                        // one-second updater.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title only when it shows real text, leaving the
                        // no_track placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, defaulting to 0.
                    int position = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text replaces a
                // real title with an empty string instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                // An error message from the service replaces the title text.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
