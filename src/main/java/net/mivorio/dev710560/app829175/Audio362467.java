package net.mivorio.dev710560.app829175;

import android.app.PendingIntent;
import android.view.View;

import java.io.File;

/**
 * The activity is its own click listener for the control bar buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows; refreshPlaylistView passes this for all three
 * roles when it creates the adapter.
 */
public class Audio362467 extends MivorioActivity
        implements View.OnClickListener, net.mivorio.dev710560.app829175.PlaylistAdapter.ItemClickListener, net.mivorio.dev710560.app829175.PlaylistAdapter.ItemContextListener {
    private static boolean logEnabled = true;

    /**
     * Static, so one ParentChecker is shared by every instance of the activity; isParentReachable
     * queries it with the "material" key.
     */
    private static final net.mivorio.dev710560.app829175.MivorioActivity.ParentChecker parentReachability =
            new net.mivorio.dev710560.app829175.MivorioActivity.ParentChecker();

    /**
     * Last swatch colour reported to onToolbarSwatchReady; it becomes the background of the
     * music_controls layout and keeps its previous value when a swatch of -1 arrives.
     */
    private int toolbarColor;
    /**
     * Text most recently passed to setTrackTitle, kept even when the title view is missing. It is
     * saved under "StatusText" and compared with the no_track string to decide whether
     * refreshPlayerUi and the Stopped broadcast may replace the shown title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected and dropped in onDestroy;
     * onServiceDisconnected leaves it in place, so code reads it behind null checks and
     * isPlayingCurrentPlaylist rather than through serviceBound.
     */
    private net.mivorio.dev710560.app829175.AudioService audioService;
    /**
     * This receiver field and the two below are non-null exactly while their receiver is
     * registered with localBroadcastManager: onStart creates and registers them, and onStop
     * unregisters them and sets the fields back to null, which lets the next onStart register
     * again.
     */
    private net.mivorio.dev710560.app829175.Audio362467.AudioServiceReceiver audioServiceReceiver;
    /**
     * Mirrors cacheConnection: set on connect, cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * Cache service handed over by cacheConnection; when it is null the context menu download and
     * delete actions fall back to sending intents to AudioCacheService, and the cancel-download
     * action does nothing.
     */
    private net.mivorio.dev710560.app829175.AudioCacheService cacheService;
    private net.mivorio.dev710560.app829175.Audio362467.SetRingtoneReceiver setRingtoneReceiver;
    private net.mivorio.dev710560.app829175.Audio362467.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers receivers through it and onStop
     * unregisters them.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference, and its
     * loop checks isCancelled between items.
     */
    private net.mivorio.dev710560.app829175.Audio362467.CacheSyncTask cacheSyncTask;
    /**
     * Content view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its fields each
     * time the dialog is shown, and onSaveInstanceState reads the scroll offset from its
     * scrollview.
     */
    private android.view.View trackInfoView;
    /**
     * Vertical scroll offset of the track info description. onSaveInstanceState captures it from
     * the live view, onCreate restores it with a default of 0, onPrepareDialog reapplies it after
     * layout, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /**
     * The six trackInfo strings are the contents of the track info dialog: showTrackInfo fills
     * them, onPrepareDialog displays them and hides any section whose value is null or empty, and
     * they are saved and restored with the instance state so a recreated activity can show the
     * same dialog.
     */
    java.lang.String trackInfoTitle;

    java.lang.String trackInfoAlbum;

    java.lang.String trackInfoArtist;

    java.lang.String trackInfoYear;

    java.lang.String trackInfoShoutcast;

    java.lang.String trackInfoDescription;

    /**
     * Item whose information is being fetched for dialog 3. Non-null means a fetch was requested;
     * onPrepareDialog starts the task for it, and showTrackInfo, the cancel listener and the asset
     * error path clear it. It is saved as a Parcelable, and a restored value makes onCreate treat
     * the info dialog as showing.
     */
    net.mivorio.dev710560.app829175.AudioItem gettingTrackInfo;

    /**
     * Running info task. Each callback that shows a result first checks that this field is
     * non-null and not cancelled, so clearing or cancelling it in the cancel listener,
     * showTrackInfo or onDestroy makes a late result do nothing.
     */
    net.mivorio.dev710560.app829175.TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose metadata fetch returned the ShoutcastInfo.empty()
     * instance; a later request for the same URI skips the fetch and shows the empty result at
     * once. Declared volatile so a write made in a task callback is visible to whichever thread
     * reads it next.
     */
    volatile java.lang.String lastBadHtml;

    /**
     * True when the playlist comes from Audio362467_PlaylistManager rather than being built in
     * onCreate. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it, and it is kept across recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears the
     * flag; onCreate sets it false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when needRefreshAction is set; it is null until
     * onCreateOptionsMenu runs, which is why startRefreshAnimation may have to leave its request
     * pending.
     */
    private android.view.MenuItem refreshMenuItem;
    /**
     * A refresh animation was requested while refreshMenuItem was still null. onCreateOptionsMenu
     * starts the animation once the item exists; the flag is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 shows track info; its OK button and a cancel clear it. It is saved with
     * the instance state, and while it is set onCreate asks loadPlaylist for a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. When the service already holds a playlist that isSameAs this one,
     * onServiceConnected replaces this reference with the service's instance, so both sides then
     * share one object and its current index.
     */
    private net.mivorio.dev710560.app829175.Playlist playlist;
    private net.mivorio.dev710560.app829175.PlaylistLoader playlistLoader;
    /**
     * The seek bar and the views below are looked up lazily; onStop sets seekBar and
     * trackTitleView to null so they are found again, and a null seekBar ends the progressUpdater
     * loop on its next tick.
     */
    private android.widget.SeekBar seekBar;
    private android.widget.TextView currentTimeView;
    private android.widget.TextView totalTimeView;
    private android.widget.TextView trackTitleView;
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    int playerColor;
    /**
     * pendingRequestCode and pendingTrackIndex hold a ringtone action while a permission dialog,
     * the system settings screen or a runtime permission request is outstanding. Codes 1, 2 and 3
     * mean ringtone, notification and alarm sound; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private net.mivorio.dev710560.app829175.PlayerType playerType;
    /**
     * One Toast reused by showToast so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private android.widget.Toast toast;
    /**
     * Tint colours for the control bar: primaryColor for buttons, texts and active shuffle or
     * repeat indicators, secondaryColor for inactive indicators. applyToolbarColors recomputes
     * both; the constructor value holds until then.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is set by the connection callback, bindRequested as soon as bindService is
     * called. The split stops onStart from binding twice while a connection is still pending, and
     * onStop unbinds when either is set, then clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Feature switches for the context menu. The three sound flags start false and shareEnabled
     * starts true; onItemContextMenu adds an entry only when its flag is set, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareMenuVisible;
    /**
     * Phase of the blink; each tick of blinkTask applies it and then flips it.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity; dialog and track info work is posted through it.
     */
    private final android.os.Handler mainHandler;
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by onServiceConnected or refreshPlaylistView, whichever first runs with both a playlist and
     * a service present, and then reset to -1.
     */
    private int autoPlayTrack;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's and runs any pending autoplay.
     */
    private final android.content.ServiceConnection playerConnection;

    /**
     * Connection to AudioCacheService; it supplies cacheService to the context menu and
     * CacheSyncTask.
     */
    private final android.content.ServiceConnection cacheConnection;

    /**
     * Blinks the current time label while playback is paused; it is started on Paused states and
     * stopped through stopBlink.
     */
    private final net.mivorio.dev710560.app829175.BlinkController blinkTask;

    /**
     * Copies the service position into the seek bar and time label once a second while the service
     * is playing.
     */
    private final java.lang.Runnable progressUpdater;

    @Override
    protected boolean getHandleCustomWindowColor() { return false;}

    @Override
    protected java.lang.String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev710560.app829175.R.string.Audio362467_activity_title);
    }

    @Override
    protected java.lang.String getActivityTypeForAnalytics() { return "Audio";}

    @Override
    protected boolean isToolbarEnabled() { return true;}

    @Override
    public java.lang.String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(net.mivorio.dev710560.app829175.R.array.activity_000_classes);
    }

    /**
     * Gives "audio_event": "Audio" lower-cased plus "_event".
     */
    private static java.lang.String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The listeners and runnables are created here and stored in final fields, so they exist
     * before any lifecycle callback can use them. pendingRequestCode, pendingTrackIndex,
     * displayRotation and autoPlayTrack start at -1, meaning none.
     */
    public Audio362467() {
        this.playerColor = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = net.mivorio.dev710560.app829175.PlayerType.STREAM;
        primaryColor = -536870913;
        secondaryColor = -536870913;
        shareEnabled = true;
        shareMenuVisible = true;
        mainHandler = new android.os.Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        playerConnection = new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
                // The binder is expected to be a ServiceBinder whose service field holds a
                // reference to the service; get() may yield null, which is why the steps below
                // test audioService before using it.
                audioService = (net.mivorio.dev710560.app829175.AudioService) ((net.mivorio.dev710560.app829175.ServiceBinder) service).service.get();
                serviceBound = true;
                // Runs before the playlist checks, so with a null or unrelated service it shows
                // the disabled "no track" state, and with this playlist already playing it shows
                // the live title, times and seek position.
                refreshPlayerUi();
                if (audioService != null) {
                    // If the service is paused on this activity's playlist, the blink restarts so
                    // the paused state is visible again after rebinding.
                    if (isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == net.mivorio.dev710560.app829175.AudioService.PlaybackState.Paused) {
                            if (Audio362467.this.blinkTask != null) {
                                Audio362467.this.blinkTask.start();
                            }
                        }
                    }
                }
                // Three cases when the service connects: a service without tracks receives the
                // activity's playlist; a service whose playlist isSameAs the activity's keeps its
                // own instance, which the activity and the adapter then adopt so they share its
                // current index and state; any other playlist in the service is left alone.
                if ((playlist != null) && (audioService != null)) {
                    net.mivorio.dev710560.app829175.Playlist p = audioService.getPlaylist();
                    if ((p == null) || (p.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                    } else {
                        if (playlist.isSameAs(p)) {
                            playlist = p;
                            audioService.startIndex = 0;
                            audioService.setResume(false);
                            net.mivorio.dev710560.app829175.PlaylistAdapter adapterRef =
                                    (net.mivorio.dev710560.app829175.PlaylistAdapter) recyclerView.getAdapter();
                            if (adapterRef != null) {
                                adapterRef.setPlaylist(p);
                            }
                        }
                    }
                    // A pending autoplay index wins over needsPlaylistRefresh and both are
                    // cleared, so each fires once. For example, a launch intent with AutoPlayTrack
                    // 3 plays track 3 here and resets autoPlayTrack to -1, so a later reconnect
                    // plays nothing.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsPlaylistRefresh = false;
                    } else if (needsPlaylistRefresh) {
                        playTrack(0);
                        needsPlaylistRefresh = false;
                    }
                }
                // The indicators follow the stored preferences, not the service's own modes.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(android.content.ComponentName name) {
                // Only the flag is cleared; audioService still refers to the old service.
                serviceBound = false;
            }
        };
        cacheConnection = new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
                cacheService = (net.mivorio.dev710560.app829175.AudioCacheService) ((net.mivorio.dev710560.app829175.ServiceBinder) service).service.get();
                cacheBound = true;
                // The data file is switched to "audio_cache.dat" first, and only then is
                // mergeAndDelete called with "Audio362467_cache.dat".
                cacheService.switchFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio362467_cache.dat");
            }

            @Override
            public void onServiceDisconnected(android.content.ComponentName name) {
                cacheBound = false;
                playlistLoader = null;
            }

        };
        // Each tick applies blinkVisible and then flips it, so the current time label alternates
        // between shown and hidden; ticks do nothing until currentTimeView has been looked up.
        blinkTask = new net.mivorio.dev710560.app829175.BlinkController(new java.lang.Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new java.lang.Runnable() {
            @Override
            public void run() {
                if ((audioService != null) && (seekBar != null)) {
                    // A position of -1 means the service reports none; the label then shows "0:00"
                    // and ProgressBar clamps the progress of -1 to its minimum.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(net.mivorio.dev710560.app829175.TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop reschedules itself only while playing, so it ends on pause or stop;
                    // refreshPlayerUi starts it again when playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev710560.app829175.R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
        // A swatch of -1 keeps the previous background colour, but the text colours are still
        // applied; passing -1 on makes applyToolbarColors read them from the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            android.widget.LinearLayout audioControls = (android.widget.LinearLayout) findViewById(net.mivorio.dev710560.app829175.R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private java.lang.String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE: {
                id = net.mivorio.dev710560.app829175.R.string.ringtone;
                break;
            }
            case android.media.RingtoneManager.TYPE_NOTIFICATION: {
                id = net.mivorio.dev710560.app829175.R.string.notification_sound;
                break;
            }
            case android.media.RingtoneManager.TYPE_ALARM: {
                id = net.mivorio.dev710560.app829175.R.string.alarm_sound;
                break;
            }
            default: {
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    /**
     * Checks run in a fixed order, each failure showing its own long toast: external storage
     * mounted, a playlist present, a valid index with a non-null item, an item that is not a live
     * stream, and telephony for a ringtone. Only when all pass is SetRingtoneService started with
     * the item, the playlist folder and the type; its outcome comes back as a local broadcast.
     */
    private void setRingtone(int index, int type) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            net.mivorio.dev710560.app829175.AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.get(index);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        // Notification and alarm sounds need no phone, so the telephony test
                        // applies only to TYPE_RINGTONE; a device without telephony gets the
                        // unable_to_set_ringtone_on_wifi toast for ringtones.
                        if ((hasTelephony()) || (type != android.media.RingtoneManager.TYPE_RINGTONE)) {
                            android.content.Intent intent;

                            intent = new android.content.Intent(this, net.mivorio.dev710560.app829175.SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            android.widget.Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                        }
                    } else {
                        android.widget.Toast.makeText(this, getString(net.mivorio.dev710560.app829175.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), android.widget.Toast.LENGTH_LONG).show();
                    }
                } else {
                    android.widget.Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            android.widget.Toast.makeText(this, getString(net.mivorio.dev710560.app829175.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pending fields are written first because every later step (rationale dialog, runtime
     * permission callback, settings screen result) finds the action through them. With storage
     * permission already granted the sound is set at once and the pending fields are cleared; the
     * request code doubles as the permission request code, so onRequestPermissionsResult sees the
     * same 1, 2 or 3.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When Android says a rationale should be shown, the request is made only after the
            // user presses OK in the app's own dialog, using pendingRequestCode; the negative
            // button, any other button and a cancel clear both pending fields instead.
            if (showRationale) {
                android.content.DialogInterface.OnClickListener positiveListener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE: {
                                // Request runtime permission
                                android.support.v4.app.ActivityCompat.requestPermissions(Audio362467.this,
                                        new java.lang.String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                // pending request and pending track index are cleared by the callback,
                                // after processing the response
                                break;
                            }
                            case android.content.DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(net.mivorio.dev710560.app829175.R.string.file_save_permission_request);
                showPermissionDialog(message, positiveListener, cancelListener);
            } else {
                // Request runtime permission
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new java.lang.String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // pending request and pending track index are cleared by the callback,
                // after processing the response
            }
        } else {
            // 1, 2 and 3 select ringtone, notification and alarm; an unknown code does nothing but
            // still clears the pending fields below.
            switch (requestCode) {
                case 1: {
                    setRingtone(index, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, android.media.RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Clear pending request and pending track index
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Example: title "T", album "A", artist "R", year "Y" gives "T (A, R, Y)". Without an album it
     * gives "T (R, Y)". A remote item has " " and its URI appended. With no title, only the URI is
     * used. The result is wrapped in listening_to; a null item gives "".
     */
    private java.lang.String formatNowPlaying(net.mivorio.dev710560.app829175.AudioItem item) {
        java.lang.String nowPlaying = "";
        if (item != null) {
            java.lang.String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                java.lang.String album = item.album;
                java.lang.String artist = item.artist;
                java.lang.String year = item.year;
                boolean haveAlbum =
                        (album != null) && (album.length() > 0);
                boolean haveArtist =
                        (artist != null) && (artist.length() > 0);
                boolean haveYear =
                        (year != null) && (year.length() > 0);
                // Commas go only between parts that are present, so title "T" with only a year "Y"
                // gives "T (Y)", and title "T" with artist "R" and year "Y" gives "T (R, Y)".
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";
                    if (haveAlbum) {
                        trackTitle += album;
                        if (haveArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            trackTitle += artist;
                            if (haveYear) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                trackTitle += year;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                if (item.isStream()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title, a null or empty URI leaves the text empty, and the method then
                // returns "" rather than a wrapped blank.
                String referenceUrl = item.uri;
                if ((referenceUrl != null) && (referenceUrl.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(net.mivorio.dev710560.app829175.R.string.listening_to, nowPlaying) : "";
    }

    /**
     * The index is set on the activity's playlist first and then used as an adapter position to
     * fetch the item; without an adapter, with no item at that position, or with no service,
     * nothing is sent. The whole playlist is handed to the service and the play action carries
     * TRACK_INDEX through startService, so playback does not depend on the binding alone.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        android.support.v7.widget.RecyclerView.Adapter adapterRef = recyclerView.getAdapter();
        net.mivorio.dev710560.app829175.AudioItem item = null;
        if (adapterRef != null) {
            item = (net.mivorio.dev710560.app829175.AudioItem) ((net.mivorio.dev710560.app829175.PlaylistAdapter) adapterRef).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResume(false);
                android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next refreshPlayerUi take the service's
                // title unconditionally, even when statusText holds some other message.
                trackTitleView = null;
                // When the activity is not yet bound, it binds with the same play intent and
                // onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(net.mivorio.dev710560.app829175.R.string.Audio362467_activity_title);
        // The music_controls stub is filled with the music_controls layout. With NO_ID as the
        // inflated id, the inflated root keeps the id given in its own layout.
        android.view.ViewStub controlsStub = (android.view.ViewStub) findViewById(net.mivorio.dev710560.app829175.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(net.mivorio.dev710560.app829175.R.layout.music_controls);
            controlsStub.setInflatedId(android.view.View.NO_ID);
            android.view.View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(android.view.View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other control buttons are only wired to onClick here.
        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        android.widget.ImageButton prevButton = (android.widget.ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        android.widget.ImageButton nextButton = (android.widget.ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        android.widget.ImageButton shuffleButton = (android.widget.ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        android.widget.ImageButton repeatButton = (android.widget.ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view must exist in audio_main, since several methods later call
        // recyclerView.getAdapter() without testing recyclerView.
        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(net.mivorio.dev710560.app829175.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingInfo = false;
        // Restores the dialog and refresh state saved by onSaveInstanceState under the same keys.
        // A restored gettingTrackInfo means a fetch was in progress, so the info dialog counts as
        // showing, and a restored statusText is written back to the title view.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (net.mivorio.dev710560.app829175.AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingInfo = true;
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        android.content.Intent intent = getIntent();
        // -1 when the extra is absent; the index is consumed later once playlist and service are
        // both available.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistRefresh = false;
        // If the manager is not already loading, an expandable playlist is requested from it and
        // arrives through PlaylistManagerReceiver, while a fixed playlist is built here from the
        // four track arrays and shown at once. If a load is running, its result will still arrive
        // by broadcast; on a fresh start only the expandable and refresh flags are set, and an
        // expansion in progress shows the refresh animation.
        if (!net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.isLoading(this)) {
            playlistExpandable = net.mivorio.dev710560.app829175.Playlist.isExpandable(this, net.mivorio.dev710560.app829175.R.array.Audio362467_track_types,
                    net.mivorio.dev710560.app829175.R.array.Audio362467_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh launch with no info dialog gives 86400000 ms, which is 24 hours; when
                // the track info dialog is or was showing the maximum age is 0.
                long maxAge = !showingTrackInfo && !showingInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                net.mivorio.dev710560.app829175.Playlist.PlaylistExpander expander = new net.mivorio.dev710560.app829175.Playlist.PlaylistExpander(this);
                // expandPlaylist builds its playlist with the same path, load mode and id, so both
                // routes give playlists with matching settings.
                expander.path = "Audio362467" + "/" + "playlist_829175_710560_362467";
                net.mivorio.dev710560.app829175.Playlist.PlaylistExpander sourced = expander.addTracks(this, net.mivorio.dev710560.app829175.R.array.Audio362467_track_files,
                        net.mivorio.dev710560.app829175.R.array.Audio362467_track_titles,
                        net.mivorio.dev710560.app829175.R.array.Audio362467_track_descriptions,
                        net.mivorio.dev710560.app829175.R.array.Audio362467_track_types);
                sourced.loadMode = net.mivorio.dev710560.app829175.Playlist.LoadMode.AUTOMATIC;
                sourced.shuffleMode = getShuffleMode();
                sourced.repeatMode = getRepeatMode();
                // The id is the class name, the same id expandPlaylist gives its playlist.
                sourced.id = this.getClass().getName();
                playlist = sourced.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = net.mivorio.dev710560.app829175.Playlist.isExpandable(this, net.mivorio.dev710560.app829175.R.array.Audio362467_track_types,
                        net.mivorio.dev710560.app829175.R.array.Audio362467_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only sets refreshProgressPending, and
                // onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        net.mivorio.dev710560.app829175.AdManager.showIn(this, (android.widget.LinearLayout) findViewById(net.mivorio.dev710560.app829175.R.id.contentAdLayout));
        android.view.WindowManager wm = (android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
        android.view.Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colours are applied now; a later onToolbarSwatchReady call can replace them with
        // swatch colours.
        applyToolbarColors(-1);
    }

    /**
     * A primaryTextColor of -1 means the text colour is read from the toolbar_theme attribute; if
     * that attribute resolves to 0, primaryColor keeps its current value. secondaryColor is the
     * theme's tint of primaryColor, or primaryColor itself without a theme. Transport buttons and
     * time and title texts get primaryColor; the shuffle and repeat indicators get secondaryColor,
     * which updateShuffleIndicator and updateRepeatIndicator switch to primaryColor for active
     * modes.
     */
    private void applyToolbarColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int themeId = net.mivorio.dev710560.app829175.ThemeUtils.resolveThemeRes(this, net.mivorio.dev710560.app829175.R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTextColor = net.mivorio.dev710560.app829175.ThemeUtils.textColorFor(
                        net.mivorio.dev710560.app829175.ThemeUtils.themeFor(this, themeId));
                primaryColor = primaryTextColor;
            }
        } else {
            primaryColor = primaryTextColor;
        }
        secondaryColor = primaryColor;
        int themeId = net.mivorio.dev710560.app829175.ThemeUtils.resolveThemeRes(this, net.mivorio.dev710560.app829175.R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = net.mivorio.dev710560.app829175.ThemeUtils.tintFor(
                    net.mivorio.dev710560.app829175.ThemeUtils.themeFor(this, themeId), primaryColor);
        }
        android.widget.ImageView imageView = (android.widget.ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (android.widget.ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        android.widget.TextView textView = (android.widget.TextView) findViewById(net.mivorio.dev710560.app829175.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (android.widget.TextView) findViewById(net.mivorio.dev710560.app829175.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (android.widget.ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (android.widget.ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (android.widget.ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (android.widget.ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (android.widget.TextView) findViewById(net.mivorio.dev710560.app829175.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Legacy managed dialogs: showDialog builds a dialog through this method once and then calls
     * onPrepareDialog every time it is shown, until removeDialog discards it. Id 2 is the track
     * info dialog around trackInfoView and id 3 the indeterminate progress dialog shown while info
     * is fetched.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog = null;
        java.lang.String msg;
        switch (id) {
            case 2: {
                trackInfoView = android.view.LayoutInflater.from(this).inflate(
                        net.mivorio.dev710560.app829175.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(net.mivorio.dev710560.app829175.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                android.app.ProgressDialog dlg = new android.app.ProgressDialog(this);
                msg = getString(net.mivorio.dev710560.app829175.R.string.getting_track_info);
                dlg.setMessage(msg);
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and clears both references, so a
                // late callback finds no task and shows nothing; removeDialog makes the next
                // showDialog(3) build a fresh dialog. Nothing happens when no task is running.
                dlg.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For id 2 the dialog is refilled from the trackInfo fields; each section's heading, divider
     * line and text are shown only when the value is non-empty and set to GONE otherwise. For id
     * 3, preparing the dialog is what starts the fetch, so every showDialog(3) with
     * gettingTrackInfo set runs a task.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        java.lang.String msg;
                        android.widget.TextView textView = null;

                        android.widget.TextView valueText = (android.widget.TextView) trackInfoView.findViewById(
                                net.mivorio.dev710560.app829175.R.id.title_text);
                        if (valueText != null) {
                            msg = trackInfoTitle;
                            // A missing or empty title falls back to the track_has_no_title string
                            // rather than hiding the section.
                            if ((msg == null) || (msg.length() <= 0)) {
                                msg = getString(net.mivorio.dev710560.app829175.R.string.track_has_no_title);
                            }
                            valueText.setText(msg);
                        }

                        android.view.View artistHeading = trackInfoView.findViewById(
                                net.mivorio.dev710560.app829175.R.id.artist_heading);
                        android.view.View artistLine = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.artist_line);
                        textView = (android.widget.TextView) trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(android.view.View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(android.view.View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(android.view.View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(android.view.View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(android.view.View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(android.view.View.GONE);
                            }
                        }

                        android.view.View albumHeading = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.album_heading);
                        android.view.View albumLine = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.album_line);
                        textView = (android.widget.TextView) trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(android.view.View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(android.view.View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(android.view.View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(android.view.View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(android.view.View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(android.view.View.GONE);
                            }
                        }

                        android.view.View yearHeading = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.year_heading);
                        android.view.View yearLine = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.year_line);
                        textView = (android.widget.TextView) trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(android.view.View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(android.view.View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(android.view.View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(android.view.View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(android.view.View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(android.view.View.GONE);
                            }
                        }

                        android.view.View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.shoutcast_heading);
                        android.view.View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.shoutcast_line);
                        textView = (android.widget.TextView) trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(android.view.View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(android.view.View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(android.view.View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(android.view.View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(android.view.View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(android.view.View.GONE);
                            }
                        }

                        android.view.View descriptionHeading = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.description_heading);
                        android.view.View descriptionLine = trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.description_line);
                        textView = (android.widget.TextView) trackInfoView.findViewById(net.mivorio.dev710560.app829175.R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(android.view.View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(android.view.View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(android.view.View.VISIBLE);
                                final android.widget.ScrollView scrollView = (android.widget.ScrollView) trackInfoView.findViewById(
                                        net.mivorio.dev710560.app829175.R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text has been
                                    // laid out; applied at once, the scroll view would still
                                    // measure the old content.
                                    scrollView.post(new java.lang.Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(
                                                    0,
                                                    trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(android.view.View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(android.view.View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(android.view.View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                if (gettingTrackInfo != null) {
                    final net.mivorio.dev710560.app829175.AudioItem item = gettingTrackInfo;
                    // Live streams query stream metadata unless this URI last returned the empty
                    // result, in which case the empty result is shown without a new request.
                    if (item.source.isLive()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            gettingTrackInfo = item;
                            net.mivorio.dev710560.app829175.MetadataTask.PickerListener callback = new net.mivorio.dev710560.app829175.MetadataTask.PickerListener() {
                                @Override
                                public void onStatus(java.lang.String html, int responseCode) {
                                }

                                @Override
                                public void onInfo(net.mivorio.dev710560.app829175.ShoutcastInfo result) {
                                    if ((trackInfoTask != null) && !trackInfoTask.isCancelled()) {
                                        showTrackInfo(item, result);
                                        // This compares by identity, so only the instance
                                        // ShoutcastInfo.empty() returns marks the stream URI as bad.
                                        if (result == net.mivorio.dev710560.app829175.ShoutcastInfo.empty()) {
                                            lastBadHtml = item.uri;
                                        }
                                    }
                                }
                            };
                            net.mivorio.dev710560.app829175.MetadataTask task = new net.mivorio.dev710560.app829175.MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new java.lang.String[]{item.uri});
                        } else {
                            showTrackInfo(item, net.mivorio.dev710560.app829175.ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        // For files the TrackInfo result is not passed on; the dialog is built
                        // from the item's own title and description, with a null ShoutcastInfo.
                        net.mivorio.dev710560.app829175.TrackInfoListener callback = new net.mivorio.dev710560.app829175.TrackInfoListener() {
                            @Override
                            public void onTrackInfo(net.mivorio.dev710560.app829175.TrackInfo result) {
                                if ((trackInfoTask != null) && !trackInfoTask.isCancelled()) {
                                    showTrackInfo(item, null);
                                }
                            }
                        };
                        if (item.isAsset()) {
                            net.mivorio.dev710560.app829175.AssetTrackInfoTask task = new net.mivorio.dev710560.app829175.AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                java.lang.String filename = item.uri;
                                // An asset name is prefixed with the playlist folder when there is
                                // one: folder "music" and URI "a.mp3" open "music/a.mp3", while a
                                // null or empty folder opens "a.mp3".
                                java.lang.String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) &&
                                        !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                android.content.res.AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                task.execute(new android.content.res.AssetFileDescriptor[]{afd});
                            } catch (java.io.IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new java.lang.Runnable() {
                                                         public void run() {
                                                             removeDialog(3);
                                                             showTrackInfo(item, net.mivorio.dev710560.app829175.ShoutcastInfo.empty());
                                                         }
                                                     }

                                    );
                                }
                            }
                        } else {
                            net.mivorio.dev710560.app829175.UrlTrackInfoTask task =
                                    new net.mivorio.dev710560.app829175.UrlTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new java.lang.String[]{item.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new java.lang.Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * A null URL counts as not different, so a live item without a URI gets the empty result
     * without a request. With lastBadHtml "u", the URL "u" gives false and the URL "v" gives true.
     */
    private boolean isDifferentFromLastBad(java.lang.String htmlUrl) {
        return (htmlUrl != null) && (!htmlUrl.equals(lastBadHtml));
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Used when this app may not yet write system settings. The action is stored first; OK opens
     * the system write-settings screen for this package with request code 50 and leaves the action
     * pending for onActivityResult, while the negative button, any other button and a cancel clear
     * it.
     */
    private void showSettingsPermissionDialog(int intentId, int position) {
        pendingRequestCode = intentId;
        pendingTrackIndex = position;
        android.content.DialogInterface.OnClickListener positiveListener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case android.content.DialogInterface.BUTTON_POSITIVE: {
                        // Take user to settings screen to allow writing to system settings
                        android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(android.net.Uri.parse("package:net.mivorio.dev710560.app829175"));
                        startActivityForResult(intent, 50);
                        // Pending request and pending track index remain and will be processed
                        // in onActivityResult
                        break;
                    }
                    case android.content.DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(net.mivorio.dev710560.app829175.R.string.write_settings_permission_request);
        showPermissionDialog(message, positiveListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a
     * dismissal by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(java.lang.String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request code 50 is the one showSettingsPermissionDialog uses. The result code is not
     * consulted, only canWriteSettings; both pending fields must be set for the action to resume,
     * and it still has to pass the storage permission step. Every request code, 50 included, is
     * also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {

        if (requestCode == 50) {
            // Result from user visit to permissions management
            // Check if this app has permission
            if (canWriteSettings()) {
                // User granted change settings permission
                // Resume the action the permission was needed for
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                // Permission request failed, so nothing to pick up here
                // Clear pending request and pending track index
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older versions the method reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Codes 1, 2 and 3 come from setRingtoneWithPermission and select the sound type; the track is
     * the stored pendingTrackIndex. The pending fields are cleared after every result, whether
     * granted, denied or handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           java.lang.String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted, so resume the action the permission was needed for
                    setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted, so resume the action the permission was needed for
                    setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted, so resume the action the permission was needed for
                    setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear pending request and pending track index
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keys must match those read in onCreate, including "LastBad7Html". The scroll offset is read
     * from the live dialog only while track info is showing; otherwise no offset is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                android.view.View scrollView = trackInfoView.findViewById(
                        net.mivorio.dev710560.app829175.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Only expandable playlists are refreshed on return: the manager's stored status decides
     * whether the playlist is expanded again from resources (EXPANDED) or reloaded from its file
     * with a 24-hour maximum age (SAVED); any other status leaves it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            net.mivorio.dev710560.app829175.AdManager.resume();
            net.mivorio.dev710560.app829175.PlaylistStatus status =
                    net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.readStatus(this);
            if (status == net.mivorio.dev710560.app829175.PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == net.mivorio.dev710560.app829175.PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keeps the list position and playback state in the activity's preferences, which
     * refreshPlaylistView reads back to scroll the list.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise a phone type of
     * PHONE_TYPE_NONE, as on a device without a phone radio, gives false, which hides the ringtone
     * menu entry and makes setRingtone refuse ringtones.
     */
    private boolean hasTelephony() {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
                getSystemService(android.content.Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (tm != null) {
            hasTelephony =
                    (tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Places the ad again once the delayed load completes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        net.mivorio.dev710560.app829175.AdManager.showIn(this, (android.widget.LinearLayout) findViewById(net.mivorio.dev710560.app829175.R.id.contentAdLayout));
    }

    /**
     * bindRequested guards against a second bind while the first connection is pending. Each
     * receiver is registered only if its field is null, so a repeated onStart without onStop
     * registers nothing twice. The final refreshPlayerUi shows the current state before the
     * connection callback arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = net.mivorio.dev710560.app829175.PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The START action with PLAYER_TYPE 0 goes only through bindService, which binds
                // and creates the service but does not deliver it as a start command.
                android.content.Intent intent = new android.content.Intent("net.mivorio.dev710560.app829175.audio.action.START", null, this,
                        net.mivorio.dev710560.app829175.AudioService.class);
                intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            // The filter covers five service actions; AudioServiceReceiver acts on the state,
            // position, now-playing text and error broadcasts.
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new net.mivorio.dev710560.app829175.Audio362467.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new net.mivorio.dev710560.app829175.Audio362467.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new net.mivorio.dev710560.app829175.Audio362467.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Steps in order: save an expandable playlist unless the manager is already saving, cancel the
     * cache sync, unbind if bound or a bind is pending, unregister all three receivers, drop the
     * cached title view and seek bar so they are looked up again and progressUpdater stops at its
     * next tick, and collapse the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

    /**
     * Checks the submenu entries that match the stored modes: any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        android.view.MenuItem menuItem = menu.findItem(net.mivorio.dev710560.app829175.R.id.shuffle_mode);
        if (menuItem != null) {
            android.view.SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int part = net.mivorio.dev710560.app829175.R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    part = net.mivorio.dev710560.app829175.R.id.shuffle_mode_off;
                }
                menuItem = shuffleMenu.findItem(part);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(net.mivorio.dev710560.app829175.R.id.repeat_mode);
        if (menuItem != null) {
            android.view.SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int part = net.mivorio.dev710560.app829175.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        part = net.mivorio.dev710560.app829175.R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        part = net.mivorio.dev710560.app829175.R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                menuItem = repeatMenu.findItem(part);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is either forced onto the action bar with its icon or removed. The refresh
     * item is kept only when needRefreshAction is set, and an animation requested before the menu
     * existed is started now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(net.mivorio.dev710560.app829175.R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            android.view.MenuItem shareItem = menu.findItem(net.mivorio.dev710560.app829175.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(net.mivorio.dev710560.app829175.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev710560.app829175.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(net.mivorio.dev710560.app829175.R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev710560.app829175.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle changes set handled to false, so super also receives those items after the mode has
     * changed; repeat changes count as handled only when a playlist exists. Unhandled items go to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case net.mivorio.dev710560.app829175.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case net.mivorio.dev710560.app829175.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case net.mivorio.dev710560.app829175.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case net.mivorio.dev710560.app829175.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case net.mivorio.dev710560.app829175.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case net.mivorio.dev710560.app829175.R.id.goto_current_track: {
                android.widget.Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                break;
            }
            case net.mivorio.dev710560.app829175.R.id.stop: {
                if (audioService != null) {
                    android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // With a service that has a track, the text is its title wrapped in listening_to,
            // unless the title is empty or equals the no_track string, plus a space and the URI
            // for a stream. Without one, the playlist's current item goes through
            // formatNowPlaying. If the chosen source gives nothing, listening_to wraps the app
            // name. The text goes out as a plain-text ACTION_SEND.
            case net.mivorio.dev710560.app829175.R.id.share: {
                java.lang.String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    java.lang.String serviceText = audioService.getTitle();
                    if ((serviceText != null) && (serviceText.length() > 0)
                            && !serviceText.equals(getString(net.mivorio.dev710560.app829175.R.string.no_track))) {
                        nowPlaying = getString(net.mivorio.dev710560.app829175.R.string.listening_to, serviceText);
                    }

                    net.mivorio.dev710560.app829175.AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    net.mivorio.dev710560.app829175.AudioItem currentItem = playlist.current();
                    nowPlaying = formatNowPlaying(currentItem);
                }


                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(net.mivorio.dev710560.app829175.R.string.listening_to,
                            net.mivorio.dev710560.app829175.AppUtils.getAppName(this, playerColor));
                }
                android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }
            // The list position is saved before the expansion replaces the playlist, so
            // refreshPlaylistView can scroll back to it.
            case net.mivorio.dev710560.app829175.R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The mode goes to the activity's playlist, which is reshuffled for SHUFFLE, and to the
     * service's playlist, which for SHUFFLE is reshuffled when its order differs from the
     * activity's or when the activity has no playlist. The mode is then saved under
     * "PLAYLIST_MODE" with a synchronous commit, and a toast is shown only for non-empty text, so
     * menu calls passing null stay silent.
     */
    private void setShuffleMode(net.mivorio.dev710560.app829175.Playlist.ShuffleMode mode, java.lang.String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == net.mivorio.dev710560.app829175.Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        net.mivorio.dev710560.app829175.Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (p.shuffleMode == net.mivorio.dev710560.app829175.Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.isSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon with the inactive colour, SHUFFLE keeps the icon and
     * switches to the active colour, and any other mode restores the icon and the inactive colour
     * and returns early.
     */
    private void updateShuffleIndicator(net.mivorio.dev710560.app829175.Playlist.ShuffleMode mode) {
        android.widget.ImageButton shuffleIndicator = (android.widget.ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = secondaryColor;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(net.mivorio.dev710560.app829175.R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(net.mivorio.dev710560.app829175.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat is pushed to the service through setRepeatMode and copied onto the activity's
     * playlist, then saved under "REPEAT_MODE" with a synchronous commit; the toast follows the
     * same rule as in setShuffleMode.
     */
    private void setRepeatMode(net.mivorio.dev710560.app829175.Playlist.RepeatMode mode, java.lang.String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the plain icon ending in the active colour; any other mode
     * shows the plain icon in the inactive colour and returns early.
     */
    private void updateRepeatIndicator(net.mivorio.dev710560.app829175.Playlist.RepeatMode mode) {
        android.widget.ImageView repeatIndicator = (android.widget.ImageView) findViewById(net.mivorio.dev710560.app829175.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = secondaryColor;
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev710560.app829175.R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev710560.app829175.R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev710560.app829175.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            net.mivorio.dev710560.app829175.ThemeUtils.resolveColor(Audio362467.this, net.mivorio.dev710560.app829175.R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev710560.app829175.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The preference value wins; a missing key defaults to OFF, and valueOf throws
     * IllegalArgumentException for a stored string that is not a RepeatMode name. The fallbacks to
     * the playlist, then the service, then OFF are reached only when getPrefs returns null.
     */
    private net.mivorio.dev710560.app829175.Playlist.RepeatMode getRepeatMode() {
        net.mivorio.dev710560.app829175.Playlist.RepeatMode mode = null;
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = net.mivorio.dev710560.app829175.Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            net.mivorio.dev710560.app829175.Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = net.mivorio.dev710560.app829175.Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rules as getRepeatMode, with key "PLAYLIST_MODE" and default SEQUENTIAL.
     */
    private net.mivorio.dev710560.app829175.Playlist.ShuffleMode getShuffleMode() {
        net.mivorio.dev710560.app829175.Playlist.ShuffleMode mode = null;
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = net.mivorio.dev710560.app829175.Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            net.mivorio.dev710560.app829175.Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = net.mivorio.dev710560.app829175.Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Cancelling and clearing the info task before super.onDestroy means a callback that arrives
     * later finds no task and shows no dialog.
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

    @Override
    public java.lang.Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The task and item fields are cleared at once, so a cancel or a second callback afterwards
     * does nothing; the dialog work is posted through mainHandler so it runs on that handler's
     * thread whatever thread the callback ran on.
     */
    private void showTrackInfo(final net.mivorio.dev710560.app829175.AudioItem item, final net.mivorio.dev710560.app829175.ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new java.lang.Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    java.lang.String shoutcastText;
                    // With real metadata the title gains the stream name after a blank line: title
                    // "Radio" and stream name "Hits" give "Radio", two line separators, then
                    // "Hits". The shoutcast section lists online status, current and total
                    // listeners, peak, maximum and bitrate, one per line. A null or empty result
                    // gives the bare title and an empty section, which onPrepareDialog hides.
                    if ((info != null) && (info != net.mivorio.dev710560.app829175.ShoutcastInfo.empty())) {
                        java.lang.String newLine = System.getProperty("line.separator");
                        trackInfoTitle = info.getStreamName().length() > 0
                                ? item.title + newLine + newLine + info.getStreamName()
                                : item.title;
                        shoutcastText = getString(info.online != 0 ? net.mivorio.dev710560.app829175.R.string.metadata_status_online :
                                net.mivorio.dev710560.app829175.R.string.metadata_status_offline) + newLine +
                                getString(net.mivorio.dev710560.app829175.R.string.metadata_current_listeners,
                                        info.currentListeners, info.totalListeners) + newLine +
                                getString(net.mivorio.dev710560.app829175.R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(net.mivorio.dev710560.app829175.R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(net.mivorio.dev710560.app829175.R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied, so those sections are hidden for every
                    // result shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and updated
     * through setText for each message.
     */
    private void showToast(java.lang.String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The menu item id carries the track position and the group id picks the action. These values
     * match what onItemContextMenu adds. A position of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int pos = item.getItemId();
        if (pos != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound actions go through the write-settings check first: with that permission
                // present they continue to the storage permission step at once, otherwise the
                // settings dialog is shown and onActivityResult continues after the settings
                // screen. A cleared flag skips the action.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, pos);
                        } else {
                            showSettingsPermissionDialog(1, pos);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, pos);
                        } else {
                            showSettingsPermissionDialog(2, pos);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, pos);
                        } else {
                            showSettingsPermissionDialog(3, pos);
                        }
                    }
                    break;
                }
                // Shares the formatted text for the chosen track rather than for what is playing,
                // with the same app-name fallback as the share menu item.
                case 4: {
                    if (shareEnabled) {
                        android.content.Intent shareIntent = null;
                        if (playlist != null) {
                            net.mivorio.dev710560.app829175.AudioItem audioItem = playlist.get(pos);
                            if (audioItem != null) {
                                java.lang.String nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(net.mivorio.dev710560.app829175.R.string.listening_to,
                                            net.mivorio.dev710560.app829175.AppUtils.getAppName(this, playerColor));
                                }
                                shareIntent =
                                        new android.content.Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                android.widget.Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                            }
                        } else {
                            android.widget.Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Storing the item and showing dialog 3 is enough to start the fetch, since
                // onPrepareDialog starts the task.
                case 6: {
                    if (playlist != null) {
                        net.mivorio.dev710560.app829175.AudioItem item1 = playlist.get(pos);
                        if (item1 != null) {
                            item1.source.isLive();
                            gettingTrackInfo = item1;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the track, then start playing it
                    if (playlist != null) {
                        net.mivorio.dev710560.app829175.AudioItem item1 = playlist.get(pos);
                        if ((item1 != null) && item1.isCacheable() && !item1.source.isLive()) {
                            // The play intent tells AudioService the track, player type, playlist
                            // id, manager prefix and title, and carries a PendingIntent that
                            // reloads the playlist from "Audio362467_playlist.json". Each
                            // PendingIntent gets a request code from RequestCodes.next(); the
                            // system matches PendingIntents by request code and intent but not by
                            // extras, so with flags 0 a repeated code would return an earlier
                            // PendingIntent with its old extras.
                            int requestId = net.mivorio.dev710560.app829175.RequestCodes.next();
                            net.mivorio.dev710560.app829175.Playlist current = playlist;
                            java.lang.String title = item1.title;
                            android.content.Intent playIntent = new android.content.Intent(
                                    "net.mivorio.dev710560.app829175.audio.action.PLAY", null, this,
                                    net.mivorio.dev710560.app829175.AudioService.class);
                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX",
                                    net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", title);
                            }
                            android.content.Intent loadIntent = net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.createLoadIntent(this,
                                    "Audio362467_playlist.json");
                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, net.mivorio.dev710560.app829175.RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // The download goes through the service directly when one is held,
                                // otherwise through a DOWNLOAD intent to AudioCacheService with
                                // AUTOPLAY set; either way the autoplay PendingIntent is passed
                                // along.
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, true, autoplayIntent);
                                } else {
                                    android.content.Intent dlIntent =
                                            new android.content.Intent(
                                                    "net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    net.mivorio.dev710560.app829175.AudioCacheService.class);
                                    dlIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item1.uri);
                                    dlIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(dlIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // A null PendingIntent shows the error toast; the item still counts as
                            // handled.
                            android.widget.Toast.makeText(this,
                                    net.mivorio.dev710560.app829175.R.string.error_unable_to_start_audio_service,
                                    android.widget.Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                // Plain download with AUTOPLAY false; only cacheable, non-live items are sent,
                // directly through cacheService when held and otherwise by intent.
                case 12: {
                    if (playlist != null) {
                        net.mivorio.dev710560.app829175.AudioItem item1 = playlist.get(pos);
                        if ((item1 != null) && item1.isCacheable() && !item1.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri);
                                return true;
                            }
                            android.content.Intent dlIntent =
                                    new android.content.Intent(
                                            "net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            net.mivorio.dev710560.app829175.AudioCacheService.class);
                            dlIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item1.uri);
                            dlIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                            startService(dlIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling needs a held cacheService; there is no intent route for it.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        net.mivorio.dev710560.app829175.AudioItem item1 = playlist.get(pos);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Both play groups play the chosen position through playTrack.
                case 14:
                case 15: {
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop act only when the service is playing this playlist and the
                // position is playable; startIndex is reset and resume turned off before the
                // action is sent.
                case 16: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(pos)) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        android.content.Intent pauseIntent = new android.content.Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(pos)) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        android.content.Intent stopIntent = new android.content.Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                }
                // Resets playback progress: on the service's current playlist it seeks to 0 and
                // zeroes the cached progress for the item's id; on another playlist only the
                // cached progress is zeroed, and only with a cacheService. Rows are redrawn when
                // anything was reset.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshPlaylist = false;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isItemPlayable(pos))) {
                            audioService.startIndex = 0;
                            audioService.setResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.idAt(pos), 0);
                            }
                            refreshPlaylist = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.idAt(pos), 0);
                            refreshPlaylist = true;
                        }
                        if (refreshPlaylist) {
                            android.support.v7.widget.RecyclerView.Adapter adapterRef =
                                    recyclerView.getAdapter();
                            if (adapterRef != null) {
                                adapterRef.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Removes the item from the cache, directly through cacheService or otherwise with
                // a DELETE intent to AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        net.mivorio.dev710560.app829175.AudioItem item1 = playlist.get(pos);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(item1.uri);
                                return true;
                            }
                            android.content.Intent deleteIntent =
                                    new android.content.Intent(
                                            "net.mivorio.dev710560.app829175.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            net.mivorio.dev710560.app829175.AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every known group that reaches this return reports the item as handled, including
            // ones whose action was skipped for a missing playlist, service or flag, so super
            // never sees them.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Entries use the action as group id and the position as item id, the pair
     * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
     * ringtone entry also needs telephony; an invalid position or a missing playlist leaves the
     * menu empty.
     */
    @Override
    public void onItemContextMenu(android.view.ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                net.mivorio.dev710560.app829175.AudioItem item = playlist.get(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            net.mivorio.dev710560.app829175.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(net.mivorio.dev710560.app829175.R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0,
                                net.mivorio.dev710560.app829175.R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            net.mivorio.dev710560.app829175.R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0,
                            net.mivorio.dev710560.app829175.R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0,
                            net.mivorio.dev710560.app829175.R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE; the list position and playback state go to
     * the activity's own getPreferences file instead.
     */
    private android.content.SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to load "Audio362467_playlist.json" if it is no older than the given age.
     * The answer comes back as PLAYLIST_LOADED, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which falls back to expanding it from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        android.content.Intent intent = new android.content.Intent("net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.action.LOAD", null, this,
                net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362467_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setLoadedPlaylist, set before the service
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        android.content.Intent savePlaylistIntent =
                new android.content.Intent("net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.action.SAVE", null, this,
                        net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.class);
        savePlaylistIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
                "Audio362467_playlist.json");
        net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Stores the first completely visible row, with -1 (no row fully visible, or an empty list)
     * stored as 0, plus the playlist's playback state and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager is seeded through setLoadedPlaylist with a playlist built from the same path,
     * modes and id as onCreate uses, and receives the four track array ids plus the file to save
     * to afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        android.content.Intent expandIntent = new android.content.Intent(
                "net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.class);
        net.mivorio.dev710560.app829175.Playlist.PlaylistExpander playlistExpander = new net.mivorio.dev710560.app829175.Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio362467" + "/" + "playlist_829175_710560_362467";
        playlistExpander.loadMode = net.mivorio.dev710560.app829175.Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID",
                net.mivorio.dev710560.app829175.R.array.Audio362467_track_files);
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID",
                net.mivorio.dev710560.app829175.R.array.Audio362467_track_titles);
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.mivorio.dev710560.app829175.R.array.Audio362467_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.mivorio.dev710560.app829175.R.array.Audio362467_track_types);
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362467_playlist.json");
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as its three listeners; later calls
     * only hand the adapter the new playlist. The list then scrolls to the position saved by
     * savePlaylistState, or 0 if none is stored.
     */
    protected void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        android.support.v7.widget.RecyclerView.Adapter adapterRef = recyclerView.getAdapter();
        if (adapterRef == null) {
            int layout = net.mivorio.dev710560.app829175.R.layout.audio_list_row_audio362467;
            adapterRef =
                    new net.mivorio.dev710560.app829175.PlaylistAdapter(this, this, this, playlist, layout);
            recyclerView.setAdapter(adapterRef);
        } else {
            net.mivorio.dev710560.app829175.PlaylistAdapter playlistAdapter =
                    (net.mivorio.dev710560.app829175.PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay starts a track only when the service is stopped, or paused on a different
        // playlist, so a paused session on this playlist is not restarted. AutoPlayTrack 2 with
        // the service stopped plays track 2; with the service paused on this playlist it plays
        // nothing. The index is consumed either way, and with nothing pending the method returns
        // without touching needsPlaylistRefresh.
        if ((playlist != null) && (audioService != null)) {
            boolean sameAsSavedList = true;
            if (autoPlayTrack >= 0) {
                sameAsSavedList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsSavedList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsPlaylistRefresh) {
                sameAsSavedList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsSavedList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            needsPlaylistRefresh = false;
        }
    }

    // Brings the service's playlist state in line with a newly loaded playlist, then hands it to the service
    private void syncServicePlaylist(net.mivorio.dev710560.app829175.Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            net.mivorio.dev710560.app829175.Playlist p = audioService.getPlaylist();
            if (p != null) {
                net.mivorio.dev710560.app829175.Playlist.resetLoadState();
                // If the service's playlist equals the activity's current one, no index remapping
                // is done; if it is neither equal to it nor the same list as the new one, the
                // method returns and the service is left untouched.
                if (!p.isEqualTo(playlist)) {
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is trusted only if the item at that index in
                    // the new list is the track the service reports as current. Otherwise the
                    // track is looked up in the new list, first by item and then by URI. A track
                    // that cannot be found leaves the index at -1, which isValidIndex rejects, so
                    // the new list keeps its own current index.
                    int index = p.currentIndex();
                    if ((index == -1) ||
                            !net.mivorio.dev710560.app829175.AudioItem.sameTrack(newPlaylist.get(index),
                                    audioService.getCurrentItem())) {
                        net.mivorio.dev710560.app829175.AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfId(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service with startIndex 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Gate for the receivers, the seek bar and the transport buttons: true only when a service and
     * a playlist exist and the playlist isSameAs the one the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The seek bar is looked up on each call. When the service plays this playlist, the bar is
     * enabled, its maximum set to the duration, and the title taken from the service when the
     * title view must be looked up again or the current text is null or the no_track string, so
     * other messages stay. Positions and durations of -1 show "0:00", and a playing service starts
     * the one-second loop. Otherwise the bar is disabled and zeroed, the title set to no_track,
     * blinking stopped and the rows redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (android.widget.SeekBar) findViewById(net.mivorio.dev710560.app829175.R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                String nowPlaying = null;
                int position = 0;
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        nowPlaying = audioService.getTitle();
                        setTrackTitle(nowPlaying);
                    } else {
                        if (statusText == null) {
                            nowPlaying = audioService.getTitle();
                            setTrackTitle(nowPlaying);
                        } else if (statusText.equals(getString(net.mivorio.dev710560.app829175.R.string.no_track))) {
                            nowPlaying = audioService.getTitle();
                            setTrackTitle(nowPlaying);
                        }
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        nowPlaying = net.mivorio.dev710560.app829175.TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        nowPlaying = "0:00";
                    }
                    setCurrentTimeText(nowPlaying);
                    nowPlaying = null;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        nowPlaying = net.mivorio.dev710560.app829175.TimeFormatter.format(duration);
                    } else {
                        nowPlaying = "0:00";
                    }
                    setTotalTimeText(nowPlaying);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // A service with no track leaves the bar at 0.
                    seekBar.setProgress(position);
                }
                // A user drag seeks the service only while it plays this playlist, and the time
                // label follows the drag either way; programmatic updates, with fromUser false,
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(net.mivorio.dev710560.app829175.TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(net.mivorio.dev710560.app829175.R.string.no_track));
                stopBlink();
                android.support.v7.widget.RecyclerView.Adapter adapterRef = recyclerView.getAdapter();
                if (adapterRef != null) {
                    adapterRef.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so saved state and title comparisons
     * still see the latest text.
     */
    private void setTrackTitle(java.lang.String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (android.widget.TextView) findViewById(net.mivorio.dev710560.app829175.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(java.lang.String duration) {
        if (currentTimeView == null) {
            currentTimeView = (android.widget.TextView) findViewById(net.mivorio.dev710560.app829175.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    }

    /**
     * Blinking may stop in its hidden phase, so the label is made visible again; nothing happens
     * before currentTimeView has been looked up.
     */
    private void stopBlink() {
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

    private void setTotalTimeText(java.lang.String duration) {
        if (totalTimeView == null) {
            totalTimeView = (android.widget.TextView) findViewById(net.mivorio.dev710560.app829175.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist; in
     * every other case the play button shows, so exactly one of the two is visible when both
     * exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean session = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.play);
        }
        if (playButton != null) {
            if (session) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(net.mivorio.dev710560.app829175.R.id.pause);
        }
        if (pauseButton != null) {
            if (session) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * With a service, play hands the activity's playlist over and plays its current index, or 0
     * without a playlist. Prev and next go to the service while it plays this playlist; otherwise
     * they only move the playlist's current position and redraw the rows. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(android.view.View view) {
        if (view != null) {
            int id = view.getId();
            if (id == net.mivorio.dev710560.app829175.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index;
                    if (playlist == null) {
                        index = 0;
                    } else {
                        index = playlist.currentIndex();
                    }
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == net.mivorio.dev710560.app829175.R.id.pause) {
                if (audioService != null) {
                    android.content.Intent intent = new android.content.Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == net.mivorio.dev710560.app829175.R.id.stop) {
                if (audioService != null) {
                    android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == net.mivorio.dev710560.app829175.R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    android.content.Intent prevIntent = new android.content.Intent(audioService.getPrevAction(), null, Audio362467.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        android.support.v7.widget.RecyclerView.Adapter adapterRef =
                                recyclerView.getAdapter();
                        if (adapterRef != null) {
                            adapterRef.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == net.mivorio.dev710560.app829175.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    android.content.Intent nextIntent = new android.content.Intent(audioService.getNextAction(), null, Audio362467.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(net.mivorio.dev710560.app829175.Playlist.AdvanceReason.MANUAL);
                        android.support.v7.widget.RecyclerView.Adapter adapterRef =
                                recyclerView.getAdapter();
                        if (adapterRef != null) {
                            adapterRef.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, net.mivorio.dev710560.app829175.R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == net.mivorio.dev710560.app829175.R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev710560.app829175.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev710560.app829175.R.string.audio_shuffle_is_off));
                }
            } else if (id == net.mivorio.dev710560.app829175.R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev710560.app829175.R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev710560.app829175.R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev710560.app829175.R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Without a menu item the request stays pending in refreshProgressPending; with one, the
     * action view is expanded and the flag cleared.
     */
    private void startRefreshAnimation() {
        refreshProgressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a stop also cancels a pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            java.lang.String action = intent.getAction();
            if (!"net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the
     * manager's playlist with the stored modes, reconcile it with the service and redraw; LOADED
     * also saves it, refreshes the player UI and restarts blinking for a service paused on this
     * playlist, while EXPANDED stops the refresh animation. PLAYLIST_NOT_LOADED falls back to
     * expanding, ERROR stops the animation only for ERROR_EXPANDING, and PLAYLIST_SAVED changes
     * nothing.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            java.lang.String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when a service exists and it has
                // no playlist or its playlist isSameAs the old one, false with no service. When
                // true, the new playlist is handed to the service afterwards.
                boolean playlistIsPlaying = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistIsPlaying = false;
                }
                net.mivorio.dev710560.app829175.Playlist.RepeatMode repeatMode = getRepeatMode();
                net.mivorio.dev710560.app829175.Playlist.ShuffleMode shuffleMode = getShuffleMode();
                net.mivorio.dev710560.app829175.Playlist newValue = net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.getLoadedPlaylist();
                if (newValue != null) {
                    playlist = newValue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == net.mivorio.dev710560.app829175.AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt from resources, and the expansion
                // request asks for it to be saved afterwards.
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistIsPlaying = false;
                }
                net.mivorio.dev710560.app829175.Playlist.RepeatMode repeatMode = getRepeatMode();
                net.mivorio.dev710560.app829175.Playlist.ShuffleMode shuffleMode = getShuffleMode();
                net.mivorio.dev710560.app829175.Playlist newValue = net.mivorio.dev710560.app829175.Audio362467_PlaylistManager.getLoadedPlaylist();
                if (newValue != null) {
                    playlist = newValue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, so it must be a PlaylistStatus name.
                String s = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                if (s != null) {
                    net.mivorio.dev710560.app829175.PlaylistStatus status = net.mivorio.dev710560.app829175.PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist. The state name is
     * parsed with valueOf, so the STATE extra must be a PlaybackState name. Preparing shows the
     * service title and the pause button with progress at 0; Stopped resets progress, shows play
     * and blanks the title unless it already reads no_track; Playing refreshes the whole player
     * UI, which restarts the progress loop; Paused shows play and starts blinking. After any state
     * change the rows are redrawn.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            java.lang.String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
                java.lang.String stateName = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                net.mivorio.dev710560.app829175.AudioService.PlaybackState state =
                        net.mivorio.dev710560.app829175.AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (android.widget.SeekBar) findViewById(net.mivorio.dev710560.app829175.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(net.mivorio.dev710560.app829175.R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                android.support.v7.widget.RecyclerView.Adapter adapterRef = recyclerView.getAdapter();
                if (adapterRef != null) {
                    adapterRef.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing, and the update is
                    // skipped while the seek bar is not looked up.
                    int position = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(net.mivorio.dev710560.app829175.TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // while the service is stopped and the title shows something other than no_track.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == net.mivorio.dev710560.app829175.AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(net.mivorio.dev710560.app829175.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(net.mivorio.dev710560.app829175.R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED is received but changes
                // nothing.
                String msg = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of the playlist's items with the files on disk in the
     * background and returns whether any record changed; onPostExecute redraws the rows when it
     * did. With a service it also starts queued automatic downloads, marks stale playing or
     * streaming records STOPPED, and records the state of the service's current track. Without a
     * service only the file check runs.
     */
    final class CacheSyncTask extends android.os.AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object[] args) {
            boolean changed = false;
            if ((playlist != null) && (cacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (audioService != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, items are matched against
                    // AudioItem.empty(), and the current-track branches below also require
                    // isPlayingCurrentPlaylist.
                    AudioItem current = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = playlist.get(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            boolean isCurrentTrack = item.matches(current);
                            if (cacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = cacheService.getItem(trackUrl);
                                // A record marked downloaded keeps that mark only if caching is
                                // enabled, it has a file path and the file exists; otherwise it is
                                // marked not downloaded. A record in state DOWNLOADED without the
                                // mark is settled the other way: an existing file sets the mark, a
                                // missing one resets the state to NONE.
                                if (cacheItem.downloaded) {
                                    String path = cacheItem.filePath;
                                    File dest = null;
                                    String destPath = null;
                                    boolean cacheItemExists = false;
                                    if (cacheEnabled && (cacheService != null)) {
                                        if ((path != null) && (path.length() > 0)) {
                                            destPath = cacheService.getCacheFilePath(path);
                                            dest = new File(destPath);
                                            cacheItemExists = dest.exists();
                                        }
                                    }
                                    if (!cacheItemExists) {
                                        cacheService.setDownloaded(trackUrl, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        String path = cacheItem.filePath;
                                        File dest = null;
                                        String destPath = null;
                                        boolean cacheItemExists = false;
                                        if (cacheEnabled && (cacheService != null)) {
                                            if ((path != null) && (path.length() > 0)) {
                                                destPath = cacheService.getCacheFilePath(path);
                                                dest = new File(destPath);
                                                cacheItemExists = dest.exists();
                                            }
                                        }
                                        if (cacheItemExists) {
                                            cacheService.setDownloaded(trackUrl, true);
                                        } else {
                                            cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic download on, a QUEUED cacheable, non-live item
                                // starts downloading. Otherwise a record shown as PLAYING or
                                // STREAMING is set to STOPPED unless it is the service's current
                                // track on this playlist.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        cacheService.startDownload(item.uri);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!isPlayingCurrentPlaylist || !isCurrentTrack) {
                                            cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, PAUSED while paused, and
                            // unchanged in any other state.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs, with the same rules
                    // as the branch above.
                    int n = playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = playlist.get(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            if (cacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = cacheService.getItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    String path = cacheItem.filePath;
                                    File dest = null;
                                    String destPath = null;
                                    boolean cacheItemExists = false;
                                    if (cacheEnabled && (cacheService != null)) {
                                        if ((path != null) && (path.length() > 0)) {
                                            destPath = cacheService.getCacheFilePath(path);
                                            dest = new File(destPath);
                                            cacheItemExists = dest.exists();
                                        }
                                    }
                                    if (!cacheItemExists) {
                                        cacheService.setDownloaded(trackUrl, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        String path = cacheItem.filePath;
                                        File dest = null;
                                        String destPath = null;
                                        boolean cacheItemExists = false;
                                        if (cacheEnabled && (cacheService != null)) {
                                            if ((path != null) && (path.length() > 0)) {
                                                destPath = cacheService.getCacheFilePath(path);
                                                dest = new File(destPath);
                                                cacheItemExists = dest.exists();
                                            }
                                        }
                                        if (cacheItemExists) {
                                            cacheService.setDownloaded(trackUrl, true);
                                        } else {
                                            cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the rows alone even if records changed.
            if (!isCancelled()) {
                if (result) {
                    if (recyclerView != null) {
                        android.support.v7.widget.RecyclerView.Adapter adapterRef = recyclerView.getAdapter();
                        if (adapterRef != null) {
                            adapterRef.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
