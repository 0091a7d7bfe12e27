/*
 * Runs one playlist screen: it lists tracks from resource arrays or from a saved playlist file,
 * shows play, pause, seek, shuffle and repeat controls, and sends the actual playback to
 * AudioService by intents while holding a bound reference to it. The playlist arrives either built
 * at once in onCreate or through the Audio362173_PlaylistManager service, whose result comes back
 * as a local broadcast and is picked up from its static loaded-playlist slot. onStart binds the
 * player and registers three local broadcast receivers, and onStop undoes both, so every UI update
 * from the services happens between those two calls. Context-menu actions on a track are encoded
 * as menu group ids. Setting a ringtone goes through a chain of write-settings and storage
 * permission prompts that keeps its action and track index in pendingRequestType and
 * pendingItemIndex. Track details are fetched by background tasks behind managed dialog 3 and then
 * shown in dialog 2.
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
import android.graphics.Color;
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, which is why updatePlaylistView passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio362173 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * The three receivers below are non-null only between onStart and onStop; onStart creates and
     * registers each one only while its field is null, and onStop unregisters it and sets it back
     * to null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Passed to AppUtils.getAppName for the share fallback text.
     */
    int currentSourceId = -1;
    /**
     * Together with pendingItemIndex, holds a ringtone action (1 ringtone, 2 notification, 3
     * alarm) and its track position while a permission dialog or system screen is open; -1 means
     * nothing is pending, and every decline, cancel or completion path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * The activity's list; onServiceConnected may swap it for the service's own instance, after
     * which both sides share one object and one current index.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These view fields are looked up lazily with findViewById by their setters; onStop clears
     * trackTitleView and seekBar so the next use finds the views again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists; it is saved in instance
     * state and compared against R.string.no_track to decide whether a new title may replace it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Color.WHITE is 0xFFFFFFFF, so subtracting 0x20000000 gives 0xDFFFFFFF, white with alpha
     * 0xDF; applyToolbarTheme replaces both colours once the toolbar theme is known.
     */
    private int accentColor = Color.WHITE - 0x20000000;
    private int defaultIconColor = Color.WHITE - 0x20000000;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheClient cacheClient;

    /**
     * One Toast is reused, so quick successive shuffle or repeat taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;

    /**
     * serviceBound is true only after onServiceConnected; serviceBindingStarted marks that
     * bindService was called, so onStart and playTrack do not bind twice and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;
    private boolean cacheBound;

    /**
     * These flags decide which context-menu entries onItemContextMenu adds and which groups
     * onContextItemSelected acts on; ringtone, notification and alarm start disabled, sharing
     * starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped by the blinker on each tick; it decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;

    // Handler for UI updates
    private final Handler handler = new Handler();

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track position from the launch intent's "AutoPlayTrack" extra, -1 when absent;
     * onServiceConnected or updatePlaylistView plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Reset to false in onCreate; while true, track 0 is played once the service and playlist are
     * both ready.
     */
    private boolean pendingAutoPlay;

    /**
     * True while dialog 2 is showing; the dialog's OK and cancel handlers clear it, and it is
     * saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Item whose details are being fetched for dialog 3; it is saved as a parcelable so a
     * recreated activity reloads the playlist with zero max age and restarts the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * URI of the last live stream whose metadata fetch returned nothing; volatile because it is
     * written from a task callback and read when dialog 3 is prepared.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the description area in dialog 2, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;

    /**
     * Text for the dialog 2 sections; a null or empty value hides that section's heading, divider
     * and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set while the activity retains its state across a configuration change
     */
    private boolean retainingConfig;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it chooses
     * between building the list at once and loading it, and decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    /**
     * On connection the steps run in order: take the service, mark it bound, redraw the controls,
     * reconcile the two playlists, then run any pending autoplay; autoplay comes last because
     * playTrack needs both the service and the reconciled list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through a get() call that may yield null, which is
            // why each later step checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track from this list resumes the blinking time label that the Paused
            // broadcast would normally start.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty list that isSameAs this one, the activity
            // adopts the service's instance so index and state stay shared; if the service has no
            // list or an empty one, it is given this one; a different list in the service is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-off of a list to the service in this class resets startIndex
                        // to 0, and most also call setResume(false).
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                }
                // An explicit track from the launch intent wins over the generic pending flag; for
                // example AutoPlayTrack 3 plays track 3 and then both markers are cleared so it
                // happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Refreshed here because getShuffleMode and getRepeatMode can fall back to the
            // service's modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // The service is switched to the shared file name before mergeAndDelete is called with
            // this activity's own file name, so the active file is set before the merge runs.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio362173_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache client belongs to the connection and is dropped with it.
            cacheClient = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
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

    /**
     * Reschedules itself on the seek bar every 1000 ms for as long as the service reports
     * isPlaying, so it stops on its own after pause or stop; refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio362173.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A negative position such as RecyclerView.NO_POSITION (-1) is ignored, since no row is
     * attached to it.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the track position as the item id, and
     * onContextItemSelected decodes these two values. Out-of-range positions add nothing.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.get(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, so devices that report PHONE_TYPE_NONE never
        // see it.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

    /**
     * Builds the share text for one track. For example, title "Song", artist "A", album "B", year
     * "1999" gives "Song (A, B, 1999)". Album and year alone give "Song (B, 1999)", and year alone
     * gives "Song (1999)". A URL item has its URI appended after a space. An item with no title
     * falls back to its URI. The result is wrapped in R.string.listening_to. A null item or empty
     * text gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                // When artist, album and year are all empty, the title stays bare, for example
                // "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a stream item gives the bracketed title,
                // one space, then its URI.
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; onPrepareDialog uses it to
     * skip a second metadata fetch for a stream that already returned nothing.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the pending action, then offers the system write-settings screen; the positive
     * button opens it with request code 50, which onActivityResult matches to continue the chain,
     * while cancel, negative and any other button clear the pending action.
     */
    private void showWriteSettingsDialog(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Stores the pending action first, then checks the storage permission. When it is missing, the
     * method either shows an explanation before requesting it or requests it at once, using
     * requestType as the request code so onRequestPermissionsResult cases 1 to 3 map back to the
     * same action. When it is granted, the ringtone is set immediately.
     */
    private void checkStoragePermissionAndSet(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission was not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, so the request code is
                                // whatever action is still pending when the user confirms.
                                ActivityCompat.requestPermissions(Audio362173.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
                return;

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                return;
            }
        }
        // Permission has already been granted.
        switch (requestType) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file with the given maximum age; the
     * outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver,
     * and the second case triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.action.LOAD", null,
                this, Audio362173_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362173_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the dialog 2 fields. Stream details are used only when fileResult exists and is not
     * the ShoutcastInfo.empty() instance, compared by identity. A non-empty stream name goes below
     * the title after two line separators, for example "Title", blank line, "Name". Status,
     * listeners, peak, maximum and bitrate then follow on separate lines. Artist, album and year
     * are always emptied here, so their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo fileResult) {
        String metaText;
        if (fileResult != null && fileResult != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = fileResult.getStreamName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + fileResult.getStreamName() : item.title;
            // Any non-zero online value counts as online.
            int statusStringId = fileResult.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline;
            metaText = getString(statusStringId);
            metaText += lineSeparator;
            metaText += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(fileResult.currentListeners), Integer.valueOf(fileResult.totalListeners));
            metaText += lineSeparator;
            metaText += getString(R.string.metadata_peak_listeners, Integer.valueOf(fileResult.peakListeners));
            metaText += lineSeparator;
            metaText += getString(R.string.metadata_max_listeners, Integer.valueOf(fileResult.maxListeners));
            metaText += lineSeparator;
            metaText += getString(R.string.metadata_bitrate, Integer.valueOf(fileResult.bitrate));
        } else {
            trackInfoTitle = item.title;
            metaText = "";
        }
        trackInfoShoutcast = metaText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task references first so a later cancel finds nothing running, then posts the
     * dialog work to the handler: it removes progress dialog 3, fills the fields, resets the
     * scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo fileResult) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, fileResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential mode gets the standard icon in the default colour; shuffle keeps the current
     * drawable and only switches to the accent colour; any other value falls back to the standard
     * look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = defaultIconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list. With shuffle on, the local
     * list is reshuffled. The service list is shuffled only when there is no local list or
     * isSameOrder reports a different order, so a list whose order already matches is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name under "PLAYLIST_MODE"; getShuffleMode reads it back with
                // valueOf, and commit writes synchronously, so the value is in place before any
                // later read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain icon in the default colour, one-track shows the repeat-one icon and
     * all-tracks the plain icon, both in the accent colour; the colorPrimary filter in the
     * all-tracks case is replaced by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = defaultIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local list, redraws the indicator, stores the name
     * under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The pause button appears only when the service is playing this activity's own list; another
     * list playing in the service still shows play. When both buttons are found, exactly one of
     * them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the cache service to resolve the stored name to a path; with no service or an empty
     * name it reports no file.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Ignores null and empty messages.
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

    // Carries the service's playback position over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetLoadState();
                // Nothing needs remapping when the service already holds a list equal to the
                // current one; when the service list is a different playlist altogether, the
                // method returns and the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while, in the new list, it points
                    // at the item the service reports as current. Otherwise the current item is
                    // searched in the new list, first by item equality and then by URI. This
                    // copes with a reloaded list whose items are new objects or have moved.
                    int index = servicePlaylist.currentIndex();
                    // For example, if the service's index is 4 and the new list still has the same
                    // track at 4, index 4 is kept; if that track moved to position 2, indexOf
                    // finds 2; a failed lookup leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.sameTrack(newPlaylist.get(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfId(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whether or not remapping happened, so the new list carries the service's
                // playback state before it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A colour of -1 means "derive from the toolbar theme attribute"; if there is no theme,
     * accentColor keeps its previous value. Because -1 is also the int value of opaque white, a
     * white contrast colour takes this path too. defaultIconColor starts as the accent and becomes
     * a theme tint of it when a theme exists.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.textColorFor(ThemeUtils.themeFor(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        defaultIconColor = accentColor;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            defaultIconColor = ThemeUtils.tintFor(ThemeUtils.themeFor(this, themeId), accentColor);
        }
        // Transport buttons and time and title labels take the accent colour; the shuffle and
        // repeat indicators below take the default icon colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone type. Each failure shows a long toast and stops. On
     * success, SetRingtoneService receives the item, the playlist folder and the type, and reports
     * back through broadcasts handled by SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.get(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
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
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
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
     * Moves the local current index first, so the list handed to the service already points at the
     * chosen track. The play intent is sent only when the adapter has an item at that position and
     * the service is present; otherwise only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so the next title update looks the view up again.
            trackTitleView = null;
            // When the service is not bound yet, the UI refresh waits for onServiceConnected;
            // otherwise it happens immediately.
            if (!serviceBound) {
                serviceBindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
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
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    stringId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            stringId = R.string.alarm_sound;
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the view is missing, so the value saved in instance state
     * stays current.
     */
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
     * Places an empty skeleton list, with path, stored modes and this class name as id, in the
     * manager's static slot, then asks the manager to fill it from the four resource arrays and
     * save the result. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio362173_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio362173/playlist_829175_710560_362173";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio362173_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio362173_track_files);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio362173_track_titles);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio362173_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio362173_track_types);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362173_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its list, then scrolls to the row
     * saved by savePlaybackPosition.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio362173));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay starts only when the service is stopped, or paused on a different list; the &&
        // binds tighter than ||, so a list already playing, or paused on this same list, is not
        // restarted. An explicit track is consumed even when it is not played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 is MODE_PRIVATE; the fixed name lets shuffle and repeat settings be read back on
        // the next visit.
        return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", 0);
    }

    /**
     * The stored name wins, defaulting to OFF; an unknown stored name makes valueOf throw
     * IllegalArgumentException. The fallbacks to the playlist, the service and finally OFF are
     * reached only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, using "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, with -1 when none is fully visible stored as 0, plus the
     * playback state name and current index, in the activity's own preferences; updatePlaylistView
     * later scrolls back to "listIndex".
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); before that the permission is granted at
     * install time, so the method reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports telephony when the manager is unavailable, or when the phone type is anything other
     * than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view if the menu already exists; otherwise it leaves
     * startProgressWhenReady set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Resets the seek bar to the start and the current-time label to "0:00".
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

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call. When the service holds this list, it loads duration,
     * position and title, installs the seek listener and starts the progress updater if playing.
     * Otherwise it disables the seek bar, zeroes both times, shows the no-track title, stops
     * blinking and redraws the rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the label only when no label is cached, no text
                    // was set, or the text is the no-track string, so error or now-playing text
                    // set by broadcasts is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known yet and shows "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is the service's; the
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shares the list with the manager through its static slot before starting the save;
     * expandPlaylist and the LOADED and EXPANDED broadcasts use the same slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.action.SAVE", null,
                this, Audio362173_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362173_playlist.json");
        Audio362173_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing when the time label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio362173_activity_title);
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
        // The possible parent screens come from a string array resource.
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

    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed and an
     * action is still pending, the storage-permission step is run with the stored values; if
     * writing was refused, the pending action is dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    // We've got the needed permission, call the method to continue
                    checkStoragePermissionAndSet(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the local current index, or 0 without a playlist, with player type 0. Previous
     * and next go through the service only while it plays this list; otherwise they move the local
     * index and redraw the rows. Shuffle toggles between its two modes and repeat cycles from off
     * to one track to all tracks and back to off.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying already checks that audioService is non-null, so the
            // service calls below are reached only with a service.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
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

    /**
     * Track menu items carry the track position as their item id and the action as their group id.
     * Groups 1–4 and 6 are added in onItemContextMenu. An id of -1 marks an item that is not tied
     * to a track. Each track group returns true even when it does nothing, so the superclass never
     * sees it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 take a permission path: with write-settings access they go straight to the
        // storage check, otherwise the write-settings dialog runs first, and both paths carry the
        // group number as the request type.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, index);
                    } else {
                        showWriteSettingsDialog(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, index);
                    } else {
                        showWriteSettingsDialog(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, index);
                    } else {
                        showWriteSettingsDialog(3, index);
                    }
                }
                return true;
            // Shares the selected track's text as plain text; when the track yields no text, the
            // app name wrapped in the same string is sent instead.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.get(index);
                        if (item1 != null) {
                            String nowPlaying = buildNowPlayingText(item1);
                            // AppUtils.getAppName with currentSourceId is the fallback text when
                            // the item yields no share text.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = AppUtils.getAppName(Audio362173.this, currentSourceId);
                                nowPlaying = getString(R.string.listening_to, nowPlaying);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                        } else {
                            Toast.makeText(Audio362173.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio362173.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the fetch
            // that matches the item's kind.
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.get(index);
                    if (item1 != null) {
                        item1.source.isLive();
                        gettingTrackInfo = item1;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a cacheable, non-live track and plays it when finished. The play request,
            // including a PendingIntent that reloads the playlist file, is wrapped in a
            // PendingIntent for the cache service. Without a bound cache service, the same request
            // goes to AudioCacheService as a DOWNLOAD intent with autoplay on.
            case 11: {
                if (playlist == null) {
                    return true;
                }
                AudioItem track = playlist.get(index);
                if (track == null || !track.isCacheable() || track.source.isLive()) {
                    return true;
                }

                // Pass to audio service
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = track.title;
                Intent playIntent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", index);
                playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio362173_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", title);
                }
                Intent loadIntent = Audio362173_PlaylistManager.createLoadIntent(this, "Audio362173_playlist.json");
                playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent != null) {
                    if (cacheService != null) {
                        cacheService.download(track.uri, false, true, pendingIntent);

                    } else {
                        Intent intent2 = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", track.uri);
                        intent2.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                        intent2.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent2);
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Same checks as group 11, but it only downloads, with autoplay off.
            case 12: {
                if (playlist == null) {
                    return true;
                }
                AudioItem track = playlist.get(index);
                if (track == null || !track.isCacheable() || track.source.isLive()) {
                    return true;
                }

                // Pass to AudioCacheService
                if (cacheService != null) {
                    cacheService.startDownload(track.uri);

                } else {
                    Intent intent2 = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", track.uri);
                    intent2.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                    startService(intent2);
                }
                return true;
            }

            // Needs both a playlist and a bound cache service; otherwise it does nothing.
            case 13: {
                if (playlist == null || cacheService == null) {
                    return true;
                }

                AudioItem item2 = playlist.get(index);
                if (item2 == null) {
                    return true;
                }
                cacheService.cancelDownload(item2.uri);
                return true;
            }

            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pauses only when the service plays this list and the item is playable; otherwise
            // nothing is sent.
            case 16: {
                if (audioService == null || playlist == null) {
                    return true;
                }

                boolean resuming = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isItemPlayable(index);
                if (resuming) {
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: {
                if (audioService == null || playlist == null) {
                    return true;
                }

                boolean stopping = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isItemPlayable(index);
                if (stopping) {
                    audioService.startIndex = 0;
                    audioService.setResume(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            // Rewinds a track: when the service plays this list, playback seeks to 0; with a bound
            // cache service the stored progress for the item's id is reset to 0. In either case
            // the rows are redrawn so progress shown from the cache updates.
            case 18: {
                if (audioService == null || playlist == null) {
                    return true;
                }

                boolean noLongerPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isItemPlayable(index);
                boolean possiblyInCache = false;
                if (noLongerPlaying) {
                    audioService.startIndex = 0;
                    audioService.setResume(false);

                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.idAt(index), 0);
                    }
                    possiblyInCache = true;
                } else if (cacheService != null) {
                    possiblyInCache = true;
                    cacheService.setProgress2(playlist.idAt(index), 0);
                }
                if (possiblyInCache) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // Removes the track's cached file through the bound service, or through a DELETE
            // intent when no service is bound.
            case 19: {
                if (playlist == null) {
                    return true;
                }
                AudioItem track = playlist.get(index);
                if (track == null) {
                    return true;
                }

                // Pass to AudioCacheService
                if (cacheService != null) {
                    cacheService.deleteFromCache(track.uri);

                } else {
                    Intent intent2 = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", track.uri);
                    startService(intent2);
                }
                return true;
            }

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Setup runs in order: inflate the music controls, wire the buttons, create the list, restore
     * instance state, read the launch intent, choose how the playlist is obtained, then set the
     * volume stream, the ad, the display rotation and the toolbar colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio362173_activity_title);

        // Include the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares in its own layout
            // file.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the recycler view
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        layoutManager = linearLayoutManager;
        recyclerView.setLayoutManager(linearLayoutManager);

        boolean playlistKnownToBeAccessible = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                // Restart the download later
                playlistKnownToBeAccessible = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // A load is already running, for example across a rotation, so no new request is made; the
        // result still reaches the receiver registered in onStart.
        if (Audio362173_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio362173_track_types, R.array.Audio362173_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio362173_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            // A non-expandable list is built at once from the four resource arrays, with stored
            // modes, and shown without the manager.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio362173_track_types, R.array.Audio362173_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio362173/playlist_829175_710560_362173";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Audio362173_track_files, R.array.Audio362173_track_titles,
                        R.array.Audio362173_track_descriptions, R.array.Audio362173_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                playlist = filled.build();
                updatePlaylistView();

            } else {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; it drops to 0 when a track-info
                // dialog or fetch is being restored.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || playlistKnownToBeAccessible) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ad
        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 shows track details and clears showingTrackInfo on OK or cancel; 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch and removes the dialog,
     * so a fresh one is built on the next showDialog(3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Track information
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                break;

            case 3:
                // Progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps and pins the share action while shareVisible is true, and keeps the refresh item only
     * when needRefreshAction is set; an animation requested before this point starts now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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
     * Cancels any running fetch and drops the service reference; unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }


    /**
     * Shuffle items leave handled false, so the superclass also sees them and its result is
     * returned. Repeat items count as handled only when a playlist exists. Share prefers the
     * service's title, adding the URI for streams, then the local current track, and finally the
     * app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0) {
                        // The service's no-track placeholder is not shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }

                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = buildNowPlayingText(playlist.current());
                }

                if (text.length() == 0) {
                    text = AppUtils.getAppName(this, currentSourceId);
                    text = getString(R.string.listening_to, text);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;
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
     * Saves the scroll and playback position each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog call. For 2 it fills the five detail sections, showing each
     * heading, divider and text only when its value is non-empty. For 3 it starts the fetch: a
     * metadata task for live streams, an asset task for bundled files, a URL task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default:
                break;

            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is applied in a post so it runs after the restored text
                            // has been laid out.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (gettingTrackInfo != null) {
                    final AudioItem item = gettingTrackInfo;
                    if (item.source.isLive()) {
                        // A stream that already returned nothing is not fetched again; the dialog
                        // opens at once with empty stream details.
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfo = item;
                            MetadataTask.PickerListener listener = new MetadataTask.PickerListener() {
                                @Override
                                public void onStatus(String html, int responseCode) {
                                }

                                @Override
                                public void onInfo(ShoutcastInfo fileResult) {
                                    // A null or empty result records the URI so the next request
                                    // for it skips the fetch.
                                    if (fileResult == null || fileResult == ShoutcastInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, fileResult);
                                }
                            };
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        // The fetched TrackInfo is not copied into the dialog fields;
                        // showTrackInfo is called with no stream result, so only the title and
                        // description appear.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, null);
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder; for example
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{Audio362173.this.getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and the progress dialog
                                // removed, so no dialog waits for a task that never started.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                        } else {
                            UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed straight away.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before each
     * display; unknown repeat values fall through to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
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
                    default:
                    case OFF:
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the request types passed by checkStoragePermissionAndSet; a grant sets the
     * sound for pendingItemIndex, and a denial does nothing. Pending state is cleared after every
     * code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);

                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable lists react: an EXPANDED status expands again, and a SAVED status reloads
     * the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio362173_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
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
        // Marks that state is being retained across a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the description scroll is read from the view only
     * while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            // Restart the download later
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START action and player type 0 unless a bind is already in progress, then
     * registers the receivers for the player, ringtone and playlist-manager broadcasts. The
     * closing refresh uses whatever audioService holds, and onServiceConnected refreshes again
     * once connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindingStarted) {
            // Bind to AudioService
            serviceBindingStarted = true;
            Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Add an intent filter for all AudioService broadcasts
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
            // Add an intent filter for all SetRingtoneService broadcasts
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }


    /**
     * An expandable playlist is saved on stop unless the manager is already saving or expanding
     * it. Unbinding happens once a bind was requested, and then both flags reset so onStart binds
     * again. View references are dropped so they are looked up afresh after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio362173_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindingStarted) {
            // Unbind from service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingStarted = false;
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

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        LinearLayout frame;

        // -1 means no swatch colour; the contrast colour is applied in every case.
        if (color != -1) {
            // Match the music control background color to the toolbar
            toolbarColor = color;
            frame = (LinearLayout) findViewById(R.id.music_controls);
            if (frame != null) {
                frame.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's list, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so an unknown or missing name throws
                // here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button with time at zero;
                    // Stopped clears the title unless it already reads no-track; Playing redraws
                    // everything; Paused shows play and starts blinking. Rows are redrawn after
                    // any state change.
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

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int currentPosition = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }

            } else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; text arriving while the service is stopped
                // blanks the title, unless the title already reads no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if ("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with playback,
     * returning whether any record changed so onPostExecute can redraw the rows. Both loops stop
     * early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio362173 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }

                return Boolean.valueOf(changed);
            }

            // A file counts as present only while the cache is enabled, so with the cache disabled
            // every pinned track is unpinned.
            boolean allowSDCard = CachePreferences.isCacheEnabled();
            boolean allowIntelligentCaching = CachePreferences.isAutoDownload();

            if (activity.audioService != null) {
                final boolean areSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (areSame) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    // When the service plays another list, a placeholder item is used as the
                    // current one, and isItemCurrent only matters together with areSame below.
                    currentItem = AudioItem.empty();
                }

                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.get(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isItemCurrent = item.matches(currentItem);

                    // If this track is in the cache, check and update its status
                    if (activity.cacheService.isCached(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            // Pinned
                            boolean hasFile = allowSDCard && activity.hasCachedFile(cacheItem.filePath);
                            if (!hasFile) {
                                // Unpin
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasFile = allowSDCard && activity.hasCachedFile(cacheItem.filePath);
                            if (hasFile) {
                                activity.cacheService.setDownloaded(uri, true);

                            } else {
                                // The file has been deleted
                                activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, a queued cacheable non-live track has its
                        // download started again; tracks marked playing or streaming that are not
                        // current become STOPPED.
                        if (allowIntelligentCaching && state == CacheItem.CacheState.QUEUED) {
                            // Ensure the file is downloading
                            if (item.isCacheable() && !item.source.isLive()) {
                                activity.cacheService.startDownload(item.uri);
                            }

                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            boolean stop = !areSame || !isItemCurrent;
                            if (stop) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current track's record follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused; in any other state the record is left as it
                    // is.
                    if (areSame && isItemCurrent) {
                        // The current item
                        CacheItem.CacheState state;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        } else {
                            continue; // Nothing to do
                        }
                        activity.cacheService.setState(uri, state);
                        changed = true;
                    }
                }
            } else {
                // No audio service
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.get(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    // If this track is in the cache, check and update its status
                    if (activity.cacheService.isCached(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            // Pinned
                            boolean hasFile = allowSDCard && activity.hasCachedFile(cacheItem.filePath);
                            if (!hasFile) {
                                // Unpin
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                continue; // Nothing to do
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasFile = allowSDCard && activity.hasCachedFile(cacheItem.filePath);
                            if (hasFile) {
                                activity.cacheService.setDownloaded(uri, true);

                            } else {
                                // The file has been deleted
                                activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }

                        } else {
                            continue; // Nothing to do
                        }
                        changed = true;
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // Rows are redrawn only when a record changed and the task was not cancelled.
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
     * Handles the playlist manager's replies. Loaded and expanded lists are taken from the
     * manager's static slot, given the stored modes, synchronised with the service and shown. A
     * failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed before the playlist is replaced, so it compares against the old list: the
            // service receives the new list only if it had none or held the list being replaced.
            boolean pushToService = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                repeatMode = Audio362173.this.getRepeatMode();
                shuffleMode = Audio362173.this.getShuffleMode();
                Playlist temp = Audio362173_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();

                    // The loaded list is written back through the manager straight away; the
                    // expanded case skips this because expandPlaylist already asked the manager to
                    // save after expanding.
                    savePlaylist();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio362173.this.expandPlaylist();

            } else if ("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                repeatMode = Audio362173.this.getRepeatMode();
                shuffleMode = Audio362173.this.getShuffleMode();
                Playlist temp = Audio362173_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.
                        getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra is parsed with valueOf, so an unknown name throws here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
}
