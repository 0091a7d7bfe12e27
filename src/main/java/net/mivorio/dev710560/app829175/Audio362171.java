/*
 * Shows one playlist of audio tracks and drives a bound playback service from it. The screen has
 * play, pause, previous and next buttons, shuffle and repeat toggles, a seek bar, and a context
 * menu on each track for track info, sharing, ringtone-style sounds and cache actions. The
 * playlist is built at once from resource arrays, or it comes from the playlist manager service as
 * local broadcasts after a load or expand request. syncPlaylist then lines the new list up with
 * the list the service holds, and the rows are redrawn. The service is bound and three receivers
 * are registered in onStart, and all of them are undone in onStop, so the service fields are only
 * dependable between those calls. Track details come from background tasks whose callbacks fill
 * the trackInfo fields and open a dialog, and those fields live through recreation in the
 * instance-state bundle.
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

import net.mivorio.dev710560.app829175.AudioService.PlaybackState;
import net.mivorio.dev710560.app829175.CacheItem.CacheState;
import net.mivorio.dev710560.app829175.Playlist.AdvanceReason;
import net.mivorio.dev710560.app829175.Playlist.LoadMode;
import net.mivorio.dev710560.app829175.Playlist.PlaylistExpander;
import net.mivorio.dev710560.app829175.Playlist.RepeatMode;
import net.mivorio.dev710560.app829175.Playlist.ShuffleMode;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the rows; refreshPlaylistView hands it to PlaylistAdapter in both
 * roles.
 */
public class Audio362171 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Stays at -1 within this class and is passed to AppUtils.getAppName whenever a share message
     * falls back to naming the app.
     */
    int appTitleId = -1;

    /**
     * Shared by all instances because it is static; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Turns a RingtoneManager type into the localized label that setAsRingtone puts into its error
     * toasts. Any value other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws
     * IllegalArgumentException, so callers must pass one of these three, as the request-code
     * switches do.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private static boolean firstRun = true;

    /**
     * Called from MetadataCallback.onInfo with the stream info for a live item. The pending item
     * and task are cleared at once, so a save-state that runs before the dialog opens does not
     * store a lookup that has already finished. The dialog work is posted to handler, which runs
     * it on the thread that built the activity, because dialogs must be handled on that thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        gettingTrackInfo = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast;

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compares by identity with ShoutcastInfo.empty(). The empty instance that
                    // onPrepareDialog passes for a URI it will not fetch again takes the else
                    // branch, which gives a title-only dialog with no stream section.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");

                        // The stream name goes after a blank line. For a title "Jazz" and a stream
                        // name "Radio One", the title becomes "Jazz", two line separators, then
                        // "Radio One".
                        if (shoutcastInfo.getStreamName().length() > 0) {
                            trackInfoTitle = audioItem.title + sep + sep + shoutcastInfo.getStreamName();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        String onlineStatus;
                        if (shoutcastInfo.online != 0) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        } else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }

                        // Builds the stream section from five formatted resource strings, one per
                        // line: the online or offline status, current and total listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        shoutcast = onlineStatus + sep +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.totalListeners) + sep +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    // A stream lookup yields no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their rows. The scroll offset is reset so the new text
                    // opens at the top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds share text as "title (album, artist, year)", leaving out absent parts and the
     * parentheses when all three are absent, and adds the URI after a space for stream items. With
     * no title, the bare URI is used. The result is wrapped in the listening_to string, or "" is
     * returned when there is nothing to describe.
     */
    private String describeItem(AudioItem audioItem) {
        String trackName = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean albumSet = album != null && album.length() > 0;
                boolean artistSet = artist != null && artist.length() > 0;
                boolean yearSet = year != null && year.length() > 0;

                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)". With the album "Live" as well, it gives "Song (Live, Band, 1999)".
                if (albumSet || artistSet || yearSet) {
                    String descr;
                    descr = title + " (";

                    if (albumSet) {
                        descr += album;

                        if (artistSet) {
                            descr += ", " + artist;
                        }

                        if (yearSet) {
                            descr += ", " + year;
                        }
                    } else if (artistSet) {
                        descr += artist;

                        if (yearSet) {
                            descr += ", " + year;
                        }
                    } else if (yearSet) {
                        descr += year;
                    }

                    descr += ")";
                    title = descr;
                }

                trackName = title;

                // Stream items also carry their URI, so someone who receives the share text can
                // open the same stream.
                if (audioItem.isStream()) {
                    String url = audioItem.uri;

                    if (trackName.length() > 0) {
                        trackName += " ";
                    }

                    trackName += url;
                }
            } else {
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    trackName = audioItem.uri;
                }
            }
        }

        // Returning "" instead of a wrapped empty name lets both share paths spot the case and put
        // the app name in its place.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Background pass that lines up the cache service's records for every playlist item with the
     * files on disk and, while an audio service is bound, with the live playback state. It returns
     * a Boolean saying whether any record changed, and onPostExecute redraws the rows only in that
     * case. The activity field must be set before execute, because doInBackground uses it without
     * a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio362171 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without both a playlist and a bound cache service nothing can be checked, and the
            // task returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();

                if (activity.audioService != null) {
                    // When the service holds a different playlist, AudioItem.empty() takes the
                    // place of the current item. isCurrentItem is only used below together with
                    // playlistsMatch, so no item of this list counts as current in that case.
                    boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    boolean isCurrentItem;

                    // isCancelled is checked before each item, so the cancel(true) in onStop stops
                    // a long list part-way instead of running it to the end.
                    for (int index = 0; index < listSize && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.get(index);

                        if (audioItem != null) {
                            String id = audioItem.uri;
                            isCurrentItem = audioItem.matches(currentAudioItem);

                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);

                                // A record flagged as downloaded keeps the flag only while caching
                                // is enabled, its file path is non-empty and the resolved file
                                // exists. Otherwise the flag is cleared. For example, turning the
                                // cache off clears every downloaded flag on the next pass.
                                if (cacheItem.downloaded) {
                                    boolean setDownloaded = false;

                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.filePath));

                                        if (file.exists()) {
                                            setDownloaded = true;
                                        }
                                    }

                                    if (!setDownloaded) {
                                        activity.audioCacheService.setDownloaded(id, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean setDownloaded = false;

                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.filePath));

                                        if (file.exists()) {
                                            setDownloaded = true;
                                        }
                                    }

                                    if (setDownloaded) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setState(id, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState currentState = cacheItem.state;

                                // With auto-download on, a QUEUED record starts downloading, but
                                // only for a cacheable item whose source is not live.
                                if (autoDownload && currentState == CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (currentState == CacheState.PLAYING || currentState == CacheState.STREAMING) {
                                    if (!playlistsMatch || !isCurrentItem) {
                                        activity.audioCacheService.setState(id, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The item the service is playing from this list gets STREAMING,
                            // PLAYING or PAUSED from the service's state. This counts as a change
                            // on every pass while it plays or pauses, so the rows are redrawn each
                            // time.
                            if (playlistsMatch && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheState currentState;

                                    if (activity.audioService.isStreaming()) {
                                        currentState = CacheState.STREAMING;
                                    } else {
                                        currentState = CacheState.PLAYING;
                                    }

                                    activity.audioCacheService.setState(id, currentState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(id, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the downloaded-file checks run, because no
                    // playback state is there to copy.
                    int listSize = activity.playlist.size();

                    for (int index = 0; index < listSize && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.get(index);

                        if (audioItem != null) {
                            String id = audioItem.uri;

                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);

                                if (cacheItem.downloaded) {
                                    boolean setDownloaded = false;

                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.filePath));

                                        if (file.exists()) {
                                            setDownloaded = true;
                                        }
                                    }

                                    if (!setDownloaded) {
                                        activity.audioCacheService.setDownloaded(id, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean setDownloaded = false;

                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.filePath));

                                        if (file.exists()) {
                                            setDownloaded = true;
                                        }
                                    }

                                    if (setDownloaded) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setState(id, CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result is boxed as an Object because the task is declared with the raw AsyncTask
            // type.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;

            // The rows are redrawn only when the task was not cancelled and at least one record
            // changed. This avoids work on the UI thread after onStop or after a pass that changed
            // nothing.
            if (!isCancelled() && boolResult && activity.recyclerView != null) {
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

    /**
     * Ids for the legacy managed-dialog calls. The first opens the dialog that shows the collected
     * details. The second opens a progress dialog, and preparing it in onPrepareDialog is what
     * starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Dialog content. The lookup callbacks fill these fields, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True from the moment the details dialog is shown until OK or cancel closes it. onCreate uses
     * it to ask for a fresh playlist load instead of a cached one.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    AudioItem gettingTrackInfo;     // Persisted in the instance state
    /**
     * The running lookup, if any. It is cancelled in onDestroy or when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the string MetadataCallback.onStatus last reported for a failed status, written from
     * the task's callback. isNewTrackHtml compares a track URI against it so that the same
     * metadata fetch is not repeated.
     */
    volatile String lastBadHtml;

    /**
     * The lookup's item is dropped once its result is shown, so no progress dialog comes back
     * after recreation.
     */
    void dismissTrackInfoDialog() {
        this.gettingTrackInfo = null;
    }

    /**
     * Only forgets the task reference and does not cancel the task, so callers use it after the
     * task has delivered its result.
     */
    void stopTrackInfoRequest() {
        this.trackInfoTask = null;
    }

    /**
     * A newly filled track info dialog opens scrolled to its top.
     */
    void updateTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Text last given to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be replaced or blanked.
     */
    private String statusText;  // Persisted in the instance state

    /**
     * Request code for returning from the system write-settings screen. It is checked in
     * onActivityResult and kept apart from the permission codes 1 to 3 used by the ringtone flows.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Which ringtone-style action and which track are waiting for a permission; -1 in either field
     * means nothing is waiting. Every deny, cancel and completion path sets both back to -1.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;

    /**
     * Button and text colours until applyToolbarColors replaces them with theme-derived values.
     */
    private int defaultColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    /**
     * Set from the parent swatch in onToolbarSwatchReady and used as the background of the control
     * strip.
     */
    private int toolbarColor;

    /**
     * Cancelled and cleared in onStop, so a sync pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * SEQUENTIAL shows the shuffle icon in activeColor, and SHUFFLE keeps whatever drawable the
     * button has and uses defaultColor. Any other value takes the activeColor branch and returns
     * before the shared colour filter call at the end.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            int buttonColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonColor = this.activeColor;

                    break;
                case SHUFFLE:
                    buttonColor = this.defaultColor;

                    break;
                default:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            btn.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and then to the service's list. The service list is
     * shuffled again only when isSameOrder says it differs from the activity list, so a list both
     * sides share is not reshuffled after the first shuffle. The mode is then saved as
     * PLAYLIST_MODE, and an optional toast is shown.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !serviceList.isSameOrder(this.playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes at once, so getShuffleMode, which reads this key first, sees the
                // new value right away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The saved preference wins and defaults to SEQUENTIAL when no value is stored. The playlist
     * and service fallbacks are reached only when getPrefs returns null. valueOf throws
     * IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Pushes the repeat mode to the service first and then to the activity list, so both agree. It
     * then updates the indicator, saves the mode as REPEAT_MODE with a synchronous commit, and
     * shows an optional toast.
     */
    private void setRepeatMode(final RepeatMode newMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        this.updateRepeatIndicator(newMode);

        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in activeColor. ONE_TRACK shows the repeat-one icon in
     * defaultColor. ALL_TRACKS shows the plain icon in defaultColor. Any other value gets
     * activeColor and returns early.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (view != null) {
            int buttonColor;

            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonColor = this.activeColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    buttonColor = this.defaultColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    buttonColor = this.defaultColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            view.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup order as getShuffleMode: the saved REPEAT_MODE value first, defaulting to OFF,
     * and then the playlist, the service, and finally OFF when there are no preferences.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds when either is set
     * and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    private Playlist playlist;
    private CacheClient cacheClient;
    private boolean startProgress;   // Persisted.  True if we should start the progress indicator when the action button becomes available.
    private boolean refreshNeeded;   // Persisted.  True if the refresh menu item is shown.
    /**
     * Set when the activity hands over a non-configuration instance during recreation, and cleared
     * in every onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the resource arrays describe a playlist that has to be expanded by the manager
     * service. It decides whether the refresh item shows, whether onStop saves the list, and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are ready.
     * refreshPlaylistView and onServiceConnected each clear it after trying.
     */
    private boolean playFirstTrack;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance, created lazily, is reused by showToast, which only swaps its text each
     * time.
     */
    private Toast toast = null;
    /**
     * These flags alone decide which sound and share entries onItemContextMenu adds and which
     * matching cases onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;

    /**
     * Visibility toggled by each blink tick; the next tick shows the view when this is true and
     * hides it otherwise.
     */
    private boolean blinkOn = false;

    /**
     * The controller runs this tick while playback is paused. Each run flips the current-time
     * label between visible and invisible. stopBlink sets it back to visible so the label never
     * stays hidden.
     */
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Empty or null messages are ignored, so callers may pass null to change modes without a
     * toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Yields "audio_event", built from the lowercased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A value of -1 means the text colour is taken from the toolbar theme; if no theme resolves,
     * the previous defaultColor stays. activeColor is then a theme tint of defaultColor, or
     * defaultColor itself when there is no theme. defaultColor goes to the transport buttons, the
     * title and both time labels, and activeColor to the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int defaultColor) {
        if (defaultColor == -1) {
            int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                defaultColor = ThemeUtils.textColorFor(ThemeUtils.themeFor(this, themeRes));
                this.defaultColor = defaultColor;
            }
        } else {
            this.defaultColor = defaultColor;
        }

        this.activeColor = this.defaultColor;

        int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            this.activeColor = ThemeUtils.tintFor(ThemeUtils.themeFor(this, themeRes), this.defaultColor);
        }

        ImageView view = (ImageView) this.findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }

        view = (ImageView) this.findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, so
     * refreshPlaylistView can restore the position later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Named preferences file for the shuffle and repeat modes. It is separate from getPreferences,
     * which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row. NO_POSITION, which is returned for an empty list or when
     * no row is fully visible, is saved as 0 so the restore always scrolls to a valid start.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences prefs;

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Saves the playback state name and the current index only when a playlist exists; the
            // list position is saved either way.
            prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its list isSameAs this activity's list. It guards the
     * broadcast receiver, the seek bar and the previous and next buttons.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;

        if (this.audioService != null) {
            if (this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Before API 23 the write-settings grant did not exist, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE. It also counts as a phone
     * when the service is unavailable, so the ringtone entry is only hidden when the device
     * clearly says it has no phone.
     */
    private boolean hasCellularPhone() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) Audio362171.this.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Stores the pending action and track, then asks the user to grant write-settings. OK opens
     * the system page for this package. The return lands in onActivityResult with
     * REQUEST_WRITE_SETTINGS, which resumes the flow through ensureStoragePermission. Cancel,
     * dismiss or any other button clears the pending pair.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingRequestCode = requestType;
        this.pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio362171.this.pendingRequestCode = -1;
                        Audio362171.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
                        Audio362171.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        Audio362171.this.pendingRequestCode = -1;
                        Audio362171.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio362171.this.pendingRequestCode = -1;
                Audio362171.this.pendingTrackIndex = -1;
            }
        };

        this.showPermissionDialog(msg, listener, cancelListener);
    }

    /**
     * Second step of the ringtone flows. If storage permission is missing, the code either
     * explains first and then requests, or requests at once. The request code is the action type,
     * so onRequestPermissionsResult can tell the three actions apart. If permission is already
     * granted, the action runs now and the pending pair is cleared.
     */
    private void ensureStoragePermission(int requestType, int trackIndex) {
        this.pendingRequestCode = requestType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio362171.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending code, which is the requestType saved at
                                // the top of this method, because the listener runs later, after
                                // the dialog is answered.
                                ActivityCompat.requestPermissions(Audio362171.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio362171.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio362171.this.pendingRequestCode = -1;
                                Audio362171.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio362171.this.pendingRequestCode = -1;
                        Audio362171.this.pendingTrackIndex = -1;
                    }
                };

                this.showPermissionDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio362171.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // requestType is one of the REQUEST_SET constants, which line up one to one with the
            // three RingtoneManager types.
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog without a button goes to cancelListener instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for null or for the string last recorded as a failed metadata response.
     * onPrepareDialog then shows the details without fetching again.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current list, then
     * scrolls to the saved first row. If a playlist and a service are both present, autoplay is
     * tried. A pending autoPlayTrack comes before playFirstTrack, and a track only starts when the
     * service is stopped or is paused on a different list.
     */
    private void refreshPlaylistView() {
        RecyclerView.Adapter adapter;

        if (this.recyclerView == null) {
            return;
        }

        adapter = this.recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio362171);
            this.recyclerView.setAdapter(adapter);
        } else {
            // Only this method installs an adapter, and it always installs a PlaylistAdapter, so
            // the cast holds.
            PlaylistAdapter pa = (PlaylistAdapter) adapter;

            if (pa != null) {
                pa.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // The intent's track is cleared whether or not it started, so it plays at most once.
            // Without a playlist or service it stays set until onServiceConnected uses it.
            if (this.autoPlayTrack >= 0) {
                boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis)) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if (this.playFirstTrack) {
                boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis)) {
                    this.playTrack(0);
                }
            } else {
                return;
            }

            this.playFirstTrack = false;
        }
    }

    /**
     * Looks up the view once and caches it. Later calls skip findViewById, and calls made before
     * the view exists do nothing.
     */
    private void setCurrentTime(String text) {
        TextView timeView = this.currentTimeView;

        if (timeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
            timeView = this.currentTimeView;
        }

        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Same lazy lookup and caching as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String text) {
        TextView timeView = this.totalTimeView;

        if (timeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
            timeView = this.totalTimeView;
        }

        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The list goes to the manager through its static loaded-playlist holder, and the intent
     * carries only the SAVE action and the file name. That is why setLoadedPlaylist must run
     * before startService.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.SAVE", null, this, Audio362171_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362171_playlist.json");

        Audio362171_PlaylistManager.setLoadedPlaylist(this.playlist);

        this.startService(intent);
    }

    /**
     * Attaches a freshly loaded or expanded list to the service and keeps the current track when
     * the service already plays an equivalent list. If the service list isEqualTo this activity's
     * list, or the service has no list, nothing is carried over. If the two lists are not
     * isSameAs, the method returns without attaching, so another playlist the service is playing
     * is left alone.
     */
    private void syncPlaylist(Playlist activityPlaylist) {
        if (this.audioService != null && activityPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();

            if (serviceList != null) {
                // Load state is reset before the comparisons, on every path where the service has
                // a list.
                Playlist.resetLoadState();

                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSameAs(activityPlaylist)) {
                        return;
                    }

                    // Example: the service is on index 3, which holds track B, and the new list
                    // has B at index 5. get(3) is not B, so indexOf returns 5 and the new list's
                    // current index becomes 5.
                    int currentIndex = serviceList.currentIndex();

                    // The service's own index is trusted only if the item at that index in the
                    // new list is the service's current item. Otherwise the current item is
                    // looked up in the new list, first as an item and then by its URI.
                    if (currentIndex == -1 || !AudioItem.sameTrack(activityPlaylist.get(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();

                        if (audioItem != null) {
                            currentIndex = activityPlaylist.indexOf(audioItem);

                            if (currentIndex == -1) {
                                currentIndex = activityPlaylist.indexOfId(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range for the new list, leaves the list's own
                    // current index as it was.
                    if (activityPlaylist.isValidIndex(currentIndex)) {
                        activityPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state, so the rows show the right
                // playing or paused marker.
                activityPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // startIndex is reset to 0 each time a list is handed to the service, as it is on
            // every other path that calls setPlaylist here.
            this.audioService.setPlaylist(activityPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Builds an empty list that carries only the path, modes and id, places it in the manager's
     * static holder, and asks the manager to expand it from the four resource arrays and save the
     * result. The expanded list comes back as a PLAYLIST_EXPANDED broadcast. The refresh spinner
     * runs until that broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio362171_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);

        expander.path = "Audio362171/playlist_829175_710560_362171";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();

        Audio362171_PlaylistManager.setLoadedPlaylist(expander.build());
        serviceIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", R.array.Audio362171_track_files);
        serviceIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio362171_track_titles);
        serviceIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio362171_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio362171_track_types);
        serviceIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362171_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(serviceIntent);
        this.startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved list file if it is no older than maxAgeMillis. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand the list from scratch.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.LOAD", null, this, Audio362171_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362171_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        this.startService(intent);
    }

    /**
     * Before the options menu exists there is no item to animate, so startProgress is set and
     * onCreateOptionsMenu starts the animation once the item appears.
     */
    private void startRefreshAnimation() {
        boolean startLater = true;

        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        }

        this.startProgress = startLater;
    }

    /**
     * Also clears startProgress, so a menu created later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgress = false;
    }

    /**
     * The order matters. The controls are inflated and wired and the RecyclerView is set up before
     * refreshPlaylistView can run in the non-expandable branch, and the saved state is restored
     * before choosing how to load, because skipTrackInfo and showingTrackInfo decide the allowed
     * age of the saved list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        this.localBroadcast = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio362171_activity_title);

        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID (-1) as the inflated id, the inflated view keeps the id from its own
            // layout instead of taking a new one.
            viewStub.setInflatedId(-1);

            View controls = viewStub.inflate();

            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // findViewById is not null-checked here, so the audio_main layout must contain the
        // recycler id.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean skipTrackInfo = false;

        // skipTrackInfo becomes true when the details dialog was open or a lookup was pending, and
        // either case makes the playlist load accept only an age of 0.
        if (savedInstanceState != null) {
            skipTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly, odd spelling
            // included.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.gettingTrackInfo != null) {
                skipTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // The saved title is put back at once, so the strip does not flash empty before the
            // service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = this.getIntent();

        if (intent != null) {
            // Track index asked for by the launching intent, or -1 for none. refreshPlaylistView
            // or onServiceConnected uses it up.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstTrack = false;

        // When no load is running, an expandable list is requested from the manager, and a fixed
        // list is built here from the four resource arrays and shown at once. When a load is
        // already running, for example across a recreation, the broadcast will deliver the list,
        // and the flags are only recomputed when there is no saved state to bring them back.
        if (!Audio362171_PlaylistManager.isLoading(this)) {
            boolean expandable;

            expandable = Playlist.isExpandable(this, R.array.Audio362171_track_types, R.array.Audio362171_track_files);
            this.playlistExpandable = expandable;

            if (expandable) {
                this.refreshNeeded = true;
                // Only reload a saved playlist older than one day unless track info is being restored
                this.requestPlaylistLoad(this.showingTrackInfo || skipTrackInfo ? 0L : 86400000L);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);

                expander.path = "Audio362171/playlist_829175_710560_362171";

                PlaylistExpander tracks = expander.addTracks(this, R.array.Audio362171_track_files,
                        R.array.Audio362171_track_titles,
                        R.array.Audio362171_track_descriptions,
                        R.array.Audio362171_track_types);

                tracks.loadMode = LoadMode.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.id = this.getClass().getName();
                this.playlist = tracks.build();

                this.refreshPlaylistView();
            }
        } else {        // The playlist manager is already loading
            if (savedInstanceState == null) {
                // Both flags get the same computed value, because the refresh item is only needed
                // for lists that can be expanded.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio362171_track_types, R.array.Audio362171_track_files);
            }

            // Picks up a running expansion so the spinner shows while it finishes.
            if (Audio362171_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Recorded for later comparison; it stays -1 if no display is returned.
            this.rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the colours from the toolbar theme until a
        // swatch arrives.
        this.applyToolbarColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio362171_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * After the write-settings screen, the grant is read again instead of trusting resultCode. The
     * flow continues only if it is now granted and both pending values are still set, and
     * otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores everything the details dialog and the refresh UI need after recreation. The scroll
     * offset is read from the live dialog view and saved only while the dialog is showing;
     * otherwise onCreate reads it back with a default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View view;

        super.onSaveInstanceState(outState);

        // A pending lookup item is saved only while one exists. On restore it makes the progress
        // dialog's preparation start the lookup again.
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                view = this.trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    this.trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A parentColor of -1 means no swatch colour, so the strip background is left alone. The text
     * colour is applied in every case, and a -1 there means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int parentColor, int textColor) {
        if (parentColor != -1) {
            LinearLayout ll;

            this.toolbarColor = parentColor;
            ll = (LinearLayout) this.findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup so its callback does not touch a destroyed activity, and drops
     * the pending item and the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Runs each time the screen becomes visible. It reads the player type, binds the playback
     * service once, registers the three local receivers when they are absent, and then draws the
     * playback strip from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null, this, AudioService.class);

            intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // The null checks keep each receiver registered only once; onStop unregisters it and sets
        // it to null so the next onStart registers a new one.
        if (this.audioReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The strip is drawn before the connection arrives; onServiceConnected redraws it once the
        // service is set.
        this.refreshPlaybackUi();
    }

    /**
     * For expandable lists the current list is saved through the manager unless a save is already
     * running. The sync task is cancelled, the service is unbound, and all three receivers are
     * unregistered, so no callbacks reach a stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio362171_PlaylistManager.isSaving(this)) {
                this.savePlaylistToService();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again. A null titleView also makes
        // refreshPlaybackUi take the title from the service again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    // Request codes for the set ringtone / notification / alarm flows.
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    // Context menu group ids; the item id carries the track index.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_REPLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Negative positions, such as NO_POSITION from a row being removed, are ignored. Any other
     * position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back as the
     * track index. Only an existing item gives a titled header and a track-info entry, and the
     * ringtone entry also needs a device that counts as a phone.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.get(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasCellularPhone()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Shows the no_current_track message and marks the item handled in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    String action = this.audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());

                    this.startService(intent);
                }

                handled = true;
                break;
            // The share text follows an order of preference. First comes the service's current
            // title, unless it is the no_track text, plus the URI for streams. Next comes a
            // description of the playlist's current item. Last comes the app name when both give
            // nothing.
            case R.id.share:
                String shareMsg = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isStream()) {
                        if (shareMsg.length() > 0) {
                            shareMsg += " ";
                        }

                        shareMsg += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    AudioItem currentItem = this.playlist.current();

                    shareMsg = this.describeItem(currentItem);
                }

                if (shareMsg.length() == 0) {
                    String appName = AppUtils.getAppName(this, this.appTitleId);

                    shareMsg = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMsg);

                this.startActivity(intent);

                handled = true;
                break;
            // The repeat entries count as handled only when a playlist is loaded; otherwise they
            // go to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so after the mode changes the item also
            // goes to the superclass.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The list position is saved first, so refreshPlaylistView puts it back after the
            // expanded list arrives.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * The item id is the track index set by onItemContextMenu, and -1 marks an entry this activity
     * did not add. A case that breaks without acting still reaches the final return true, while
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Only records the item and opens the progress dialog. The actual lookup starts in
        // onPrepareDialog for that dialog, which also runs again after recreation.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.get(trackIndex);

                if (audioItem != null) {
                    audioItem.source.isLive();

                    this.gettingTrackInfo = audioItem;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        switch (groupId) {
            // The three sound actions share a two-step gate: the write-settings grant first, then
            // storage permission, and only then setAsRingtone.
            case MENU_GROUP_RINGTONE:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        this.requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
                    }

                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        this.requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }

                    return true;
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    } else {
                        this.requestWriteSettings(REQUEST_SET_ALARM_SOUND, trackIndex);
                    }

                    return true;
                }
                break;
            case MENU_GROUP_SHARE:
                if (this.shareEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.get(trackIndex);

                        if (audioItem != null) {
                            String shareMsg = this.describeItem(audioItem);

                            if (shareMsg.length() == 0) {
                                shareMsg = getString(R.string.listening_to, AppUtils.getAppName(this, this.appTitleId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Builds a PendingIntent that tells the audio service to play this track from this
            // list once the download finishes, with a nested PendingIntent to reload the playlist
            // file. Each gets its own RequestCodes.next code, because PendingIntents that differ
            // only in extras would otherwise match and be reused.
            case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.get(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist activityPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);

                        if (activityPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", activityPlaylist.id);
                        }

                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX", Audio362171_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio362171_PlaylistManager.createLoadIntent(this, "Audio362171_playlist.json");

                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With the cache service bound the download is started on it directly;
                        // otherwise a DOWNLOAD intent with the same autoplay PendingIntent goes to
                        // the cache service.
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT", playPendingIntent);

                                this.startService(serviceIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when no PendingIntent could be made. The entry still counts
                        // as handled, so the message is the only feedback.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        return true;
                    }
                }
                break;
            // A plain download with no autoplay. It is refused for items that cannot be cached or
            // come from live sources.
            case MENU_GROUP_CACHE_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.get(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                        serviceIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                        this.startService(serviceIntent);

                        return true;
                    }
                }
                break;
            case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.get(trackIndex);

                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Play and replay both restart the chosen track through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_REPLAY:
                this.playTrack(trackIndex);

                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service is playing this list and the chosen track
            // can be played; otherwise they fall through to the final return true.
            case MENU_GROUP_PAUSE:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isItemPlayable(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setResume(false);

                    String action = this.audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());

                    this.startService(intent);
                    return true;
                }
                break;
            case MENU_GROUP_STOP:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isItemPlayable(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setResume(false);

                    String action = this.audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());

                    this.startService(intent);
                    return true;
                }
                break;
            // If the service is playing this list, it seeks to 0 and the cached progress is reset.
            // Otherwise only the cached progress of that track is reset. The rows are redrawn
            // either way so the new position shows.
            case MENU_GROUP_REWIND:
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;

                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isItemPlayable(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResume(false);
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.idAt(trackIndex), 0);
                        }

                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.idAt(trackIndex), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes through the bound cache service if there is one, otherwise through a DELETE
            // intent.
            case MENU_GROUP_CACHE_DELETE:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.get(trackIndex);

                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                        serviceIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", audioItem.uri);
                        this.startService(serviceIntent);

                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The details dialog keeps its inflated view in trackInfoView for onPrepareDialog, and both OK
     * and cancel clear showingTrackInfo. Cancelling the progress dialog stops a running lookup and
     * removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Audio362171.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio362171.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a task exists, so a cancel after the result has arrived
                        // changes nothing.
                        if (Audio362171.this.trackInfoTask != null) {
                            Audio362171.this.trackInfoTask.cancel(true);
                            Audio362171.this.trackInfoTask = null;
                            Audio362171.this.gettingTrackInfo = null;
                            Audio362171.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, including the automatic re-show after recreation, so the fields
     * are applied fresh each time. Each optional section shows its heading, divider and text only
     * when its string is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only when it is meant to be showing and its view has been
                // inflated.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            final ScrollView scrollView;

                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posting waits for layout, so the scroll view has its content
                                // height when scrollTo restores the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio362171.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
            // Preparing the progress dialog starts the lookup. Live sources use the metadata task
            // unless their URI matches the last failed response, in which case an empty result is
            // shown. Bundled assets are read through an asset file descriptor, and anything else
            // goes through the URL task.
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem audioItem = this.gettingTrackInfo;

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        if (this.isNewTrackHtml(audioItem.uri)) {
                            this.gettingTrackInfo = audioItem;

                            MetadataCallback callback = new MetadataCallback(this, audioItem);
                            MetadataTask metadataTask = new MetadataTask(callback);

                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                            return;
                        }

                        this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }

                    this.gettingTrackInfo = audioItem;

                    TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);

                        this.trackInfoTask = assetTask;

                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is relative to the playlist folder: folder "sounds"
                            // with URI "a.mp3" gives "sounds/a.mp3", and a null or empty folder
                            // gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;

                            if (this.handler != null) {
                                this.handler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }

                            return;
                        }
                    }

                    UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);

                    this.trackInfoTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // Reached when the dialog is prepared without an item, for example after a lookup
                // was cleared. The posted runnable removes the dialog and shows a toast.
                if (this.handler != null) {
                    this.handler.post(new NoTrackRunnable(this));
                }

                break;
            default:
                break;
        }
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed. The refresh item is
     * kept only for expandable lists and remembered for the spinner, and a spinner request made
     * before the menu existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (this.startProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu entries that match the current shuffle and repeat modes, both read from
     * preferences each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleGroupItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleGroupItem != null) {
            SubMenu shuffleMenu = shuffleGroupItem.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatGroupItem = menu.findItem(R.id.repeat_mode);

        if (repeatGroupItem != null) {
            SubMenu repeatMenu = repeatGroupItem.getSubMenu();

            if (repeatMenu != null) {
                MenuItem repeatItem = null;
                RepeatMode repeatMode = this.getRepeatMode();

                // default is placed before OFF so any other value checks the OFF entry.
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                }

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a grant the pending action runs for pendingTrackIndex. The pending pair is not in the
     * saved state, so after recreation it is -1 and setAsRingtone reports that it could not get
     * the item. The pair is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, returning to the screen checks the manager's last status: after an
     * expansion the list is expanded again, and after a save it is reloaded if no older than a
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio362171_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * The pause button shows only when the flag is true and the service is playing this list;
     * otherwise the play button shows. Callers pass whether playback is running.
     */
    private void updatePlayControls(boolean animate) {
        boolean playing = false;

        if (animate && this.isPlayingPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 when there is no list.
     * Previous and next go to the service while it plays this list; otherwise they only move the
     * list's own position and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    String action = this.audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());
                    int trackIndex = 0;

                    if (this.playlist != null) {
                        trackIndex = playlist.currentIndex();
                    }

                    intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);

                    this.startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    String action = this.audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());

                    this.startService(intent);
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = this.audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());

                    this.startService(intent);
                }

                break;
            case R.id.prev:
                if (this.isPlayingPlaylist()) {
                    String action = this.audioService.getPrevAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());

                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);

                    toast.show();
                }

                break;
            case R.id.next:
                if (this.isPlayingPlaylist()) {
                    String action = this.audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());

                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);

                    toast.show();
                }

                break;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            case R.id.indicator_repeat:
                RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
                break;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any non-SEQUENTIAL value counts as
            // on and switches to SEQUENTIAL.
            case R.id.indicator_shuffle:
                ShuffleMode shuffleMode = this.getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            default:
                break;
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Ignores every service broadcast while the service is playing another list, so that list's
     * events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio362171.this.isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");

                intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // null or an unknown name.
                PlaybackState playbackState = PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    // A new track is being prepared: the title comes from the service, the strip
                    // shows the pause button, and the seek bar and time label start at zero.
                    case Preparing:
                        if (Audio362171.this.audioService != null) {
                            Audio362171.this.setTrackTitle(Audio362171.this.audioService.getTitle());
                        }

                        Audio362171.this.updatePlayControls(true);
                        Audio362171.this.stopBlink();

                        if (Audio362171.this.seekBar != null) {
                            Audio362171.this.seekBar.setProgress(0);
                        }

                        Audio362171.this.setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no_track text, so
                    // that text stays.
                    case Stopped:
                        Audio362171.this.resetSeekBar();
                        Audio362171.this.updatePlayControls(false);
                        Audio362171.this.stopBlink();

                        if (Audio362171.this.statusText != null &&
                                !Audio362171.this.statusText.equals(getString(R.string.no_track))) {
                            Audio362171.this.setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reads the duration and position again and restarts the
                    // one-second progress poller.
                    case Playing:
                        Audio362171.this.refreshPlaybackUi();
                        Audio362171.this.updatePlayControls(true);
                        Audio362171.this.stopBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the current time until playback
                        // resumes or stops.
                        Audio362171.this.updatePlayControls(false);
                        Audio362171.this.startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio362171.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio362171.this.seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);

                    Audio362171.this.seekBar.setProgress(progress);
                    Audio362171.this.setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String identifier = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");

                if (identifier != null && identifier.length() != 0) {
                    if (Audio362171.this.audioService != null
                            && Audio362171.this.audioService.getPlaybackState() == PlaybackState.Stopped
                            && Audio362171.this.statusText != null
                            && !Audio362171.this.statusText.equals(getString(R.string.no_track))) {
                        identifier = "";
                    }
                } else {
                    identifier = Audio362171.this.getString(R.string.no_track);
                }

                Audio362171.this.setTrackTitle(identifier);
            } else if ("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
                // The error message takes the place of the track title; a missing extra leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    Audio362171.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Needs mounted external storage, a loaded list and a valid index. Live sources are refused. A
     * ringtone on a device that does not count as a phone is refused, while notification and alarm
     * sounds are allowed there. Otherwise the item, folder and type go to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mediaMounted) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.get(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String msg = this.getString(R.string.unable_to_set_live_stream, typeName);

                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);

                        toast.show();
                    } else if (this.hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(serviceIntent);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);

                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);

                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);

                toast.show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String msg = this.getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);

            toast.show();
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces this activity's list, gets
     * the saved modes, is synced with the service, and is shown. A failed load falls back to
     * expanding. An expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced, so it tells whether the service had no
                // list or was playing the previous list. Only then is the new list handed over.
                boolean playingThis = Audio362171.this.audioService != null &&
                        (Audio362171.this.audioService.getPlaylist() == null ||
                                Audio362171.this.audioService.getPlaylist().isSameAs(Audio362171.this.playlist));
                RepeatMode repeatMode = Audio362171.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio362171.this.getShuffleMode();
                Playlist loadedList = Audio362171_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null) {
                    Audio362171.this.playlist = loadedList;
                    Audio362171.this.playlist.repeatMode = repeatMode;
                    Audio362171.this.playlist.shuffleMode = shuffleMode;

                    Audio362171.this.syncPlaylist(Audio362171.this.playlist);

                    Audio362171.this.refreshPlaylistView();
                    Audio362171.this.updateShuffleIndicator(Audio362171.this.getShuffleMode());
                    Audio362171.this.updateRepeatIndicator(Audio362171.this.getRepeatMode());

                    // A loaded list is saved back through the manager; an expanded one is not,
                    // because the expand request already asks the manager to save after expanding.
                    Audio362171.this.savePlaylistToService();

                    if (playingThis) {
                        Audio362171.this.audioService.setPlaylist(Audio362171.this.playlist);
                        Audio362171.this.audioService.startIndex = 0;
                    }

                    Audio362171.this.refreshPlaybackUi();

                    // Restarts the paused blink, because the redraw just before clears it for
                    // states other than playing this list.
                    if (Audio362171.this.audioService != null &&
                            Audio362171.this.isPlayingPlaylist() &&
                            Audio362171.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                        Audio362171.this.startBlink();
                    }
                }
            } else if ("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio362171.this.expandPlaylist();
            } else if ("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = Audio362171.this.audioService != null &&
                        (Audio362171.this.audioService.getPlaylist() == null ||
                                Audio362171.this.audioService.getPlaylist().isSameAs(Audio362171.this.playlist));
                RepeatMode repeatMode = Audio362171.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio362171.this.getShuffleMode();
                Playlist expandedList = Audio362171_PlaylistManager.getLoadedPlaylist();

                if (expandedList != null) {
                    Audio362171.this.playlist = expandedList;
                    Audio362171.this.playlist.repeatMode = repeatMode;
                    Audio362171.this.playlist.shuffleMode = shuffleMode;

                    Audio362171.this.syncPlaylist(Audio362171.this.playlist);

                    Audio362171.this.refreshPlaylistView();
                    Audio362171.this.updateShuffleIndicator(Audio362171.this.getShuffleMode());
                    Audio362171.this.updateRepeatIndicator(Audio362171.this.getRepeatMode());

                    if (playingThis) {
                        Audio362171.this.audioService.setPlaylist(Audio362171.this.playlist);
                        Audio362171.this.audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a list arrived, so a PLAYLIST_EXPANDED broadcast always ends
                // the spinner.
                Audio362171.this.stopRefreshAnimation();
            } else if ("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio362171.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Track requested by the intent, or -1. Whichever of refreshPlaylistView and
     * onServiceConnected first has both a list and a service uses it up.
     */
    private int autoPlayTrack = -1;

    private int rotation = -1;

    /**
     * Sets the current index, then gets the item through the adapter, so the RecyclerView must
     * already have an adapter for anything to play. The list is handed to the service and play is
     * sent with the track index. If the service is not bound yet it is bound too, and the
     * connection callback redraws the strip; otherwise the strip is redrawn now.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter pa = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem firstItem = null;

        if (pa != null) {
            firstItem = pa.getItem(trackIndex);
        }

        if (firstItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the new track's title
            // from the service.
            this.titleView = null;

            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    /**
     * On connect, the service's own list instance is adopted when it is non-empty and isSameAs
     * this activity's list, so both share one position and state; otherwise this list is handed to
     * the service. Any pending autoplay then runs, and both indicators are redrawn from
     * preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder s = (ServiceBinder) binder;
            PlaylistAdapter pa;
            Playlist otherList;

            Audio362171.this.audioService = (AudioService) s.service.get();
            Audio362171.this.serviceBound = true;

            Audio362171.this.refreshPlaybackUi();

            // Restores the paused blink for a list that was paused while the activity was away.
            if (Audio362171.this.audioService != null &&
                    Audio362171.this.isPlayingPlaylist() &&
                    Audio362171.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                Audio362171.this.startBlink();
            }

            if (Audio362171.this.playlist != null && Audio362171.this.audioService != null) {
                otherList = Audio362171.this.audioService.getPlaylist();

                if (otherList != null && otherList.size() != 0) {
                    if (Audio362171.this.playlist.isSameAs(otherList)) {
                        Audio362171.this.playlist = otherList;
                        Audio362171.this.audioService.startIndex = 0;
                        Audio362171.this.audioService.setResume(false);

                        pa = (PlaylistAdapter) Audio362171.this.recyclerView.getAdapter();

                        if (pa != null) {
                            pa.setPlaylist(otherList);
                        }
                    }
                } else {
                    Audio362171.this.audioService.setPlaylist(Audio362171.this.playlist);
                    Audio362171.this.audioService.startIndex = 0;
                    Audio362171.this.audioService.setResume(false);
                }

                if (Audio362171.this.autoPlayTrack >= 0) {
                    Audio362171.this.playTrack(Audio362171.this.autoPlayTrack);
                    Audio362171.this.autoPlayTrack = -1;
                    Audio362171.this.playFirstTrack = false;
                } else if (Audio362171.this.playFirstTrack) {
                    Audio362171.this.playTrack(0);
                    Audio362171.this.playFirstTrack = false;
                }
            }

            Audio362171.this.updateShuffleIndicator(Audio362171.this.getShuffleMode());
            Audio362171.this.updateRepeatIndicator(Audio362171.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the service reference is kept until onDestroy.
            Audio362171.this.serviceBound = false;
        }
    };

    /**
     * Does nothing when the seek bar is not in the layout. While the service plays this list, it
     * sets the range to the duration, shows the position and total time (a -1 from the service
     * shows "0:00"), refreshes a missing or placeholder title, and starts the poller if playing.
     * Otherwise it resets the strip to its idle no_track state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                int timeDuration;
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTitle());
                    }

                    int progress = this.audioService.getPosition();

                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    timeDuration = this.audioService.getDuration();

                    if (timeDuration != -1) {
                        this.setTotalTime(TimeFormatter.format(timeDuration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // The poller posts itself again every 1000 ms while the service reports
                        // playing, and stops on its own after that.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is playing this list;
                        // the label updates for any user drag while a service is held.
                        if (fromUser) {
                            if (Audio362171.this.audioService != null) {
                                if (Audio362171.this.isPlayingPlaylist()) {
                                    Audio362171.this.audioService.seekTo(progress);
                                }

                                Audio362171.this.setCurrentTime(TimeFormatter.format(progress));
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

                this.updatePlayControls(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayControls(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");

                this.setTrackTitle(getString(R.string.no_track));

                this.stopBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the seek position and time label without touching the total time or enabled state.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void startBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Acts only once the current-time view is known, then forces it visible so a stop in the
     * middle of a blink never leaves the time hidden.
     */
    private void stopBlink() {
        if (this.blinkController != null) {
            if (this.currentTimeView != null) {
                this.blinkController.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        TextView titleView = this.titleView;

        if (titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
            titleView = this.titleView;
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Created when the activity is constructed, so posted runnables run on that thread; the
     * track-info paths use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Each run copies the service position to the seek bar and label, showing "0:00" for -1, and
     * schedules itself again only while playback continues.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio362171.this.audioService != null) {
                if (Audio362171.this.seekBar != null) {
                    int progress = Audio362171.this.audioService.getPosition();

                    if (progress != -1) {
                        Audio362171.this.seekBar.setProgress(progress);
                        Audio362171.this.setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        Audio362171.this.seekBar.setProgress(progress);
                        Audio362171.this.setCurrentTime("0:00");
                    }

                    if (Audio362171.this.audioService.isPlaying()) {
                        Audio362171.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect, the cache service switches to the shared cache file and then calls
     * mergeAndDelete with this activity's own cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder s = (ServiceBinder) binder;

            Audio362171.this.audioCacheService = (AudioCacheService) s.service.get();
            Audio362171.this.cacheBound = true;

            Audio362171.this.audioCacheService.switchFile("audio_cache.dat");
            Audio362171.this.audioCacheService.mergeAndDelete("Audio362171_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio362171.this.cacheBound = false;
            Audio362171.this.cacheClient = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcast;

    /**
     * Result listener for the asset and URL lookups. It removes the progress dialog and clears the
     * pending item and task, takes artist, album and year from the result or blanks them when it
     * is null, takes title and description from the item, and opens the details dialog scrolled to
     * the top.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        final Audio362171 audio;
        final AudioItem item;
        TrackInfoCallback(Audio362171 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            audio.dismissTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfo();
            audio.showingTrackInfo = true;
            audio.stopTrackInfoRequest();
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Listener for the live-stream metadata task. onStatus records the string reported with the
     * two response codes it checks, so onPrepareDialog skips fetching that URI again, and onInfo
     * passes the stream info to showTrackInfo.
     */
    static final class MetadataCallback implements MetadataTask.PickerListener {

        final Audio362171 audio;
        final AudioItem item;

        MetadataCallback(Audio362171 audio,
                         AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onStatus(String html, int responseCode) {
            if (responseCode != -3 && responseCode != -1) {
                return;
            }
            audio.lastBadHtml = html;
        }

        @Override
        public void onInfo(final ShoutcastInfo info) {
            audio.showTrackInfo(item, info);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no item; it closes the dialog and tells the
     * user no details could be fetched.
     */
    static final class NoTrackRunnable implements Runnable {

        final Audio362171 audio;

        NoTrackRunnable(Audio362171 audio) {
            this.audio = audio;
        }

        @Override
        public void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Posted when a bundled asset cannot be opened. It clears the lookup state and shows the
     * details dialog with only the item's title and description.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio362171 audio;
        final AudioItem item;

        TrackInfoErrorRunnable(Audio362171 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            audio.dismissTrackInfoDialog();
            audio.stopTrackInfoRequest();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfo();
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
