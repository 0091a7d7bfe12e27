/*
 * Shows a list of audio tracks, mirrors the bound AudioService in a seek bar, time labels, title
 * and play/pause buttons, and sends play, pause, stop, next and previous requests to that service
 * as Intents. The list is built straight from string-array resources or, when those resources mark
 * it expandable, comes from Audio362180_PlaylistManager, which loads, expands and saves it in the
 * background and answers through local broadcasts. onStart binds the service and registers the
 * receivers, and onStop undoes both, so every service call is guarded by a null check. Per-track
 * context menus open a track info dialog, share text, or pass through permission prompts before
 * SetRingtoneService sets a ringtone, notification or alarm sound.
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

@SuppressWarnings({"WeakerAccess", "unused"})
public class Audio362180 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    // -1 is passed to AppUtils.getAppName when the share text falls back to the station title.
    int stationId = -1;
    private static boolean initialized = true;
    // A single checker shared by all instances of this activity, since it is static;
    // isParentReachable asks it, with the "material" key, whether a parent screen can be reached.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Colors set by applyToolbarColors. accentColor tints play, pause, prev, next, the title and
    // both time labels, and also marks active shuffle and repeat modes; iconColor tints the mode
    // indicators when their mode is off. The constructor gives both a starting value, which
    // onCreate and onToolbarSwatchReady replace through applyToolbarColors.
    private int accentColor;
    private int iconColor;
    private int toolbarColor;

    // Remembers a refresh animation that was asked for while the options menu, and so refreshItem,
    // did not yet exist; onCreateOptionsMenu replays it. It is saved and restored across
    // recreation under StartProgressWhenActionReady.
    private boolean startProgressWhenReady;
    // True when the list is expandable; onCreateOptionsMenu keeps the refresh action only while
    // this is set, and it is saved across recreation.
    private boolean needRefresh;
    private MenuItem refreshItem;

    // serviceBinding goes true as soon as bindService is called and serviceBound once
    // onServiceConnected runs. onStart binds only when both are false and onStop unbinds when
    // either is true, so each bindService call is matched by one unbindService.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView titleView;
    // The last text passed to setTitleText, kept even when the title view cannot be found. It is
    // saved across recreation and compared with the no_track string to decide whether the service
    // title or a blank may overwrite the label.
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // The list this screen shows. onServiceConnected may replace it with the service's own
    // instance when both describe the same list, after which both sides share one object.
    private Playlist playlist;
    private PlayerType streamMode;

    // Null until onServiceConnected runs and again after onDestroy; nearly every method checks it
    // before use.
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Cancelled and dropped in onStop.
    private CacheSyncTask preparingTask;
    private AudioCacheService audioCacheService;

    // State for track info dialog 2. applyTrackInfo fills the strings, onPrepareDialog reads them,
    // and onSaveInstanceState and onCreate carry them across recreation. pendingItem is the track
    // whose info is being fetched while progress dialog 3 is open, and infoTask is that fetch,
    // cancelled when the progress dialog is cancelled or the activity is destroyed.
    private View trackInfoView;
    boolean showingTrackInfo;
    TrackInfoTask infoTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // isNewHtml compares a live stream's URI with this value, and equality skips the
    // stream-metadata fetch. Declared volatile so a write on one thread is seen by reads on
    // another.
    volatile String lastBadHtml;
    AudioItem pendingItem;

    // Feature switches fixed in the constructor. onItemContextMenu adds the ringtone,
    // notification, alarm and share entries only when the matching flag is true,
    // onContextItemSelected checks the flag again before acting, and shareMenuEnabled decides
    // whether the share action stays in the options menu.
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;

    // Flipped on each tick of tickerBlinker; the current-time label is set visible while this
    // reads true and invisible while false, which makes the time blink during a pause.
    private boolean tickerVisible;
    private ServiceConnection cacheConnection;
    private ServiceConnection audioConnection;
    private BlinkController tickerBlinker;
    private Toast toast;

    // True when the track resources describe a list that Audio362180_PlaylistManager expands. Then
    // onStop saves the list, and onRestart reloads or re-expands it according to the manager's
    // last status.
    private boolean playlistExpandable;
    // Dropped when the cache service disconnects.
    private CacheClient pendingTimer;
    private boolean cacheBound;
    // Which sound action (1 ringtone, 2 notification, 3 alarm) and which track are waiting on a
    // permission prompt. -1 in both means nothing is pending, and every cancel, denial and
    // completion path puts both back to -1.
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    // Created in the constructor, so it posts to the Looper of the thread that builds the
    // activity; showTrackInfo and the asset failure path use it to show and remove dialogs.
    private final Handler handler;
    // Rotation of the default display read in onCreate; -1 until then.
    private int displayRotation;

    // autoPlayTrack is the track index from the launch Intent's AutoPlayTrack extra, -1 for none.
    // It plays once both a list and a connected service exist, whichever of onServiceConnected and
    // refreshPlaylistAdapter gets there first, and both reset it. autoPlayPending asks for track 0
    // in the same way and is set false in onCreate.
    private int autoPlayTrack;
    private boolean autoPlayPending;

    // Sets defaults and builds the two ServiceConnections, the progress and blink runnables'
    // collaborators and the Handler. Work needing a Context waits for onCreate.
    public Audio362180()
    {
        super();

        // Starting colors, replaced by applyToolbarColors from onCreate.
        accentColor = 0xdfffffff;
        iconColor = 0xdfffffff;

        streamMode = PlayerType.STREAM;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = true;

        tickerVisible = false;
        // On connect the binder's service reference is taken and cacheBound set, then switchFile
        // and mergeAndDelete run in that order; on disconnect cacheBound goes false and
        // pendingTimer is dropped.
        cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                // The binder is cast to ServiceBinder; a binder of any other type throws
                // ClassCastException here.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
                cacheBound = true;
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio362180_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0)
            {
                cacheBound = false;
                pendingTimer = null;
            }
        };
        // On connect it refreshes the controls, starts the blink if the service is paused on this
        // list, then reconciles the two lists: a missing or empty service list is replaced by
        // ours, and a service list that isSameAs ours replaces our instance and is given to the
        // adapter. Any pending auto-play runs next, and last the mode indicators are redrawn.
        audioConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className,
                    IBinder service)
            {
                audioService = (AudioService) ((ServiceBinder) service).service.get();
                serviceBound = true;
                refreshPlaybackUi();
                // A paused service on this same list makes the time label blink, matching the
                // Paused branch of AudioServiceReceiver.
                if ((audioService != null) && isPlayingCurrentPlaylist()
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                {
                    if (tickerBlinker != null)
                        tickerBlinker.start();
                }
                if ((playlist != null) && (audioService != null))
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no tracks in the service there is nothing to keep, so ours is installed
                    // and told not to resume, starting from index 0.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance means both refer to one object, so index
                        // and shuffle changes made by the service show in this screen's list.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }

                    // Auto-play waits for this point because playTrackAt needs both audioService
                    // and playlist. Resetting the fields afterwards keeps refreshPlaylistAdapter
                    // from starting the same track a second time.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                refreshModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0)
            {
                // Only the flag is cleared; audioService keeps its reference until onDestroy sets
                // it to null.
                serviceBound = false;
            }
        };
        // Each tick flips the current-time label between visible and invisible; resetTickerBlink
        // stops the ticks and forces the label visible again.
        tickerBlinker = new BlinkController(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility((tickerVisible) ?
                            View.VISIBLE : View.INVISIBLE);
                    tickerVisible = !tickerVisible;
                }
            }
        });
        toast = null;

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        handler = new Handler();
        displayRotation = -1;

        autoPlayTrack = -1;
    }

    // Polls the service once a second while it plays: copies the position into the seek bar and
    // time label, then reposts itself only while isPlaying is still true, so a pause or stop ends
    // the loop on its next tick. A position of -1 shows 0:00. refreshPlaybackUi starts the loop.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Builds the share text for a track. A titled item with artist, album and year gives "Song
    // (Artist, Album, Year)". Missing fields are left out with their commas, for example "Song
    // (Artist, 1999)". With no metadata there are no parentheses. Web links get a space and the
    // URI appended. An untitled item shows only its URI, or "" if it has none. The result is
    // passed through the listening_to string unless empty.
    private String formatNowPlaying(AudioItem nowPlaying)
    {
        String nowPlayingStr = "";

        if (nowPlaying != null)
        {
            nowPlayingStr = nowPlaying.title;
            // An empty or null title falls back to the URI, and no stream URI is appended in this
            // branch since the URI already is the text.
            if ((nowPlayingStr == null) || (nowPlayingStr.length() <= 0))
            {
                nowPlayingStr = nowPlaying.uri;
                if ((nowPlayingStr != null) && (nowPlayingStr.length() > 0))
                    nowPlayingStr = nowPlaying.uri;
                else
                    nowPlayingStr = "";
            }
            else
            {
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String year = nowPlaying.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingStr = nowPlayingStr + " (";
                    if (hasArtist)
                    {
                        nowPlayingStr = nowPlayingStr + artist;
                        if (hasAlbum)
                            nowPlayingStr = nowPlayingStr + ", " + album;
                        if (hasYear)
                            nowPlayingStr = nowPlayingStr + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingStr = nowPlayingStr + album;
                        if (hasYear)
                            nowPlayingStr = nowPlayingStr + ", " + year;
                    }
                    else if (hasYear)
                        nowPlayingStr = nowPlayingStr + year;
                    nowPlayingStr = nowPlayingStr + ")";
                }

                // Streams get their URI after the metadata so the shared text carries the address,
                // e.g. "Show (Host)" followed by a space and the URI.
                if (nowPlaying.isStream())
                {
                    if (nowPlayingStr.length() > 0)
                        nowPlayingStr = nowPlayingStr + " ";
                    nowPlayingStr = nowPlayingStr + nowPlaying.uri;
                }
            }
        }

        return nowPlayingStr.length() > 0 ? getString(R.string.listening_to, nowPlayingStr) : "";
    }

    // Records the request so it can resume after a prompt. Without WRITE_EXTERNAL_STORAGE it asks
    // for it, first through a rationale dialog when the system says one should be shown. When
    // already granted it calls setAsSound at once and clears the pending pair; codes 1, 2 and 3
    // select ringtone, notification and alarm, and any other code only clears the pair. A grant or
    // denial arrives in onRequestPermissionsResult.
    private void handleStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE: // Yes
                        {
                            // Uses the field instead of the parameter because this listener runs
                            // later, after the dialog is answered.
                            ActivityCompat.requestPermissions(Audio362180.this,
                                    new String[] { Manifest.permission.
                                            WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        }
                        // showConfirmDialog gives the negative button this same listener, so
                        // Cancel lands here and clears the pending pair.
                        case DialogInterface.BUTTON_NEGATIVE: // Cancel operation
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No rationale needed, so the system prompt appears directly; its answer reaches
                // onRequestPermissionsResult with the same requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.
                                WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks Audio362180_PlaylistManager to load Audio362180_playlist.json with a maximum age in
    // milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    // PlaylistManagerReceiver, and the second one leads to expandPlaylist. onCreate passes 0 when
    // a track info dialog was open or a fetch was pending, and one day otherwise.
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent loadPlaylistIntent = new Intent(
                "net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.action.LOAD", null,
                this, Audio362180_PlaylistManager.class);
        loadPlaylistIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
                "Audio362180_playlist.json");
        loadPlaylistIntent.putExtra(
                "net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    // Both buttons share one click listener, which tells them apart by the which argument
    // (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or an outside tap goes to
    // cancelListener instead.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Fills the fields read by dialog 2. Without stream data the title is the track title and the
    // stream section is empty. With it, the stream name is added after a blank line, and the
    // stream section lists online state, current and total listeners, peak, maximum and bitrate,
    // one per line. Artist, album and year are cleared in every case, so onPrepareDialog hides
    // those rows.
    private void applyTrackInfo(AudioItem track, ShoutcastInfo shoutcastInfo)
    {
        // Null and the object from ShoutcastInfo.empty() both take the plain path; the second test
        // compares by reference.
        if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty()))
        {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        else
        {
            // The platform line separator builds the blank line, e.g. title "Track" and stream
            // name "Station" give "Track", an empty line, then "Station".
            String lineSep = System.getProperty("line.separator");

            if (shoutcastInfo.getStreamName().length() > 0)
                trackInfoTitle = track.title + lineSep + lineSep + shoutcastInfo.getStreamName();
            else
                trackInfoTitle = track.title;

            // Any online value other than 0 counts as online.
            trackInfoShoutcast = getString((shoutcastInfo.online != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSep + getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.totalListeners) +
                    lineSep + getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners) + lineSep + getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners) + lineSep + getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    // Runs from the fetch callbacks. Clearing infoTask and pendingItem marks the fetch finished,
    // so a later recreation does not restart it from a saved GettingTrackInfo item. The dialog
    // work is posted to handler: it removes progress dialog 3, fills the fields, resets the scroll
    // to the top and shows dialog 2, whose views onPrepareDialog fills.
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    applyTrackInfo(track, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    // Tints the shuffle button with accentColor while shuffling and iconColor otherwise. The
    // SHUFFLE case keeps the current drawable, while the other cases set the shuffle icon again.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }

        }
    }

    // Applies a shuffle mode to both the local list and the service's list, redraws the indicator,
    // stores the mode as PLAYLIST_MODE and shows an optional toast. The service list is shuffled
    // only when it is not already in the local list's order, so when both are one instance,
    // shuffled once above, it does not get a second, different order.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) ||
                    (!servicePlaylist.isSameOrder(playlist))))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null)
            {
                // Stored by enum name; loadShuffleMode reads it back with valueOf, which throws
                // IllegalArgumentException for a name that is no longer a ShuffleMode constant.
                settingsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                settingsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    // Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. ONE_TRACK and
    // ALL_TRACKS are tinted accentColor; OFF and any other mode use iconColor.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    // Sends the repeat mode to the service through its setter and to the local list by field, then
    // redraws the indicator, stores the mode as REPEAT_MODE and shows an optional toast, in the
    // same order as setShuffleMode.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null)
            {
                settingsEditor.putString("REPEAT_MODE", repeatMode.name());
                settingsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    // Shows exactly one of the two buttons: pause when visible is true and the service is on this
    // list, play in every other case. The views are found on first use and kept in the fields.
    private void updatePlayPauseButtons(boolean visible)
    {
        boolean show = visible && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Null gives false; any other string that differs from lastBadHtml gives true. onPrepareDialog
    // uses it to decide whether a live stream's metadata is fetched.
    private boolean isNewHtml(String html)
    {
        if (html == null)
            return false;
        return !html.equals(lastBadHtml);
    }

    // True only when the cache service is connected, the path is non-empty and the file the cache
    // service maps it to exists. CacheSyncTask calls it from its background thread; it touches
    // only the file system and no views.
    private boolean isCachedFile(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    // Used when Settings.System.canWrite reports false. It records the pending pair and asks the
    // user; OK opens the system write-settings screen for this package with request code 50, and
    // onActivityResult resumes with handleStoragePermission if the permission was granted. Cancel
    // or dismissal clears the pair.
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE: // Yes
                {
                    Intent manageWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the system screen open on this app's own entry.
                    Uri appPackageUri = Uri.parse("package:net.mivorio.dev710560.app829175");
                    manageWriteIntent.setData(appPackageUri);
                    startActivityForResult(manageWriteIntent, 50);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: // Cancel operation
                default:
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClick, cancelListener);
    }

    // Reuses one Toast instance, so each new message updates the same toast; null or empty text
    // shows nothing.
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Looks the seek bar up again if onStop dropped it, then resets it and the time label.
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Hands a loaded list to the service while keeping its position. If the service list is a
    // different list altogether, nothing changes and the service keeps its own. Otherwise, after
    // the index recovery below, the local list takes the service's playback state and then
    // replaces the service's list. With no service list at all, the local list is simply
    // installed.
    private void syncPlaylist(Playlist localPlaylist)
    {
        if ((audioService == null) || (localPlaylist == null))
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // Must run before the isSameAs checks below.
            Playlist.resetLoadState();
            // The equality check is against the field playlist; callers pass that field, so when
            // the service already holds an equal list the index recovery is skipped and only the
            // state is copied.
            if (!servicePlaylist.isEqualTo(playlist))
            {
                if (!servicePlaylist.isSameAs(localPlaylist))
                    return;

                // Index recovery order: first the service's own index, if, in localPlaylist, it
                // points at the service's current item. Otherwise the local index of that item.
                // Otherwise the local index of its URI. Example: the service is on index 4, but
                // the reloaded list moved that track to index 2, so indexOf returns 2. An index
                // of -1, or one that fails isValidIndex, leaves localPlaylist's own index
                // unchanged.
                int index = servicePlaylist.currentIndex();
                if ((index == -1) ||
                        !AudioItem.sameTrack(localPlaylist.get(index), audioService.getCurrentItem()))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null)
                    {
                        index = localPlaylist.indexOf(serviceItem);
                        if (index == -1)
                            index = localPlaylist.indexOfId(serviceItem.uri);
                    }
                    else
                        index = -1;
                }

                if (localPlaylist.isValidIndex(index))
                    localPlaylist.setCurrentIndex(index);
            }

            // Copying the service's state keeps the playerState later written by savePlaybackState
            // in line with the service.
            localPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Runs also when the service had no list, so the first load installs this one.
        audioService.setPlaylist(localPlaylist);
        audioService.startIndex = 0;
    }

    // Picks accentColor and iconColor and applies them to the controls. A color of -1 means no
    // swatch: the foreground then comes from the toolbar theme's text color, and accentColor keeps
    // its old value when no toolbar theme is set. iconColor starts as accentColor and is replaced
    // by the theme's tint of it when a toolbar theme exists. onCreate passes -1 and
    // onToolbarSwatchReady passes the swatch foreground.
    private void applyToolbarColors(int color)
    {
        Context context = this;
        int foregroundColor = color;

        if (foregroundColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeRes(context, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context foreBackColors = ThemeUtils.themeFor(context, toolbarTheme);
                foregroundColor = ThemeUtils.textColorFor(foreBackColors);
                accentColor = foregroundColor;
            }
        }
        else
            accentColor = foregroundColor;

        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveThemeRes(context, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context foreBackColors = ThemeUtils.themeFor(context, toolbarTheme);
            iconColor = ThemeUtils.tintFor(foreBackColors, accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null)
            track.setTextColor(accentColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    // Checks in order that external storage is mounted, that a list exists, that the index names
    // an item, that the item is not live, and that a ringtone is only set on a device with a
    // phone; each failure shows a long toast and returns. Otherwise SetRingtoneService receives
    // the item, the list's folder and the RingtoneManager type. menuId is the track index.
    private void setAsSound(int menuId, int type)
    {
        String state = Environment.getExternalStorageState();
        Context context = this;

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            // soundTypeName accepts only the three RingtoneManager types, which are the only
            // values any caller here passes.
            Toast.makeText(context, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist != null)
        {
            item = (playlist.isValidIndex(menuId)) ?
                    playlist.get(menuId) : null;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    Toast.makeText(context, getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // isPhoneAvailable treats a missing TelephonyManager as a phone, so only a device
                // reporting PHONE_TYPE_NONE is refused here.
                if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(context, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(context, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    // Finds the total-time label on first use and keeps it in the field.
    private void setTotalTimeText(String timeStr)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeStr);
    }

    // Moves the list to the index, hands the list to the service and sends its play action with
    // TRACK_INDEX. The item comes from the adapter, so with no adapter or a bad index nothing
    // plays, though the list index has already been moved. Without a connected service nothing is
    // sent. titleView is dropped so the next setTitleText looks the view up again.
    private void playTrackAt(int menuId)
    {
        if (playlist != null)
            playlist.setCurrentIndex(menuId);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                adapter.getItem(menuId) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", menuId);
                startService(intent);

                titleView = null;

                // A known but unbound service is bound again with the same play Intent; otherwise
                // the controls are refreshed at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String timeStr)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeStr);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // Maps a RingtoneManager type to its display name for toasts; any other value throws
    // IllegalArgumentException.
    private String soundTypeName(int type)
    {
        int nameId;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    // statusText is updated even when the view cannot be found, so the saved and compared title
    // reflects the last call.
    private void setTitleText(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    // Builds an empty list shell with the path, automatic load mode, stored shuffle and repeat
    // modes and this class's name as id, puts it in the manager's static slot, then asks the
    // manager to expand it from the four track arrays and save the result to
    // Audio362180_playlist.json. The shell is stored before startService. The answer arrives as
    // PLAYLIST_EXPANDED or an ERROR broadcast, both of which can stop the refresh animation
    // started here.
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent(
                "net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio362180_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio362180/playlist_829175_710560_362180";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = getClass().getName();
        Audio362180_PlaylistManager.setLoadedPlaylist(expander.build());
        expandPlaylistIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio362180_track_files);
        expandPlaylistIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio362180_track_titles);
        expandPlaylistIntent.putExtra(
                "net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio362180_track_descriptions);
        expandPlaylistIntent.putExtra(
                "net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio362180_track_types);
        expandPlaylistIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
                "Audio362180_playlist.json");
        expandPlaylistIntent.putExtra(
                "net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    // Creates the adapter on the first call and later only gives it the current list, then scrolls
    // to the row saved under listIndex by savePlaybackState, 0 when none was saved. With both a
    // list and a connected service it then runs any pending auto-play.
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio362180));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's own file and holds the scroll position; getPrefs is a
        // separate named file holding the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollY = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollY);
        }

        if ((playlist != null) && (audioService != null))
        {
            // Auto-play only starts if the service is active, or paused on another playlist, so
            // reopening this screen never interrupts playback of this list. autoPlayTrack is reset
            // to -1 whether or not playback started. A second call therefore cannot replay the
            // track.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    // Named file holding PLAYLIST_MODE and REPEAT_MODE; any code opening the same name shares
    // these settings.
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", MODE_PRIVATE);
    }

    // Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException for a stored
    // name that is not a RepeatMode constant. Since valueOf never returns null, the fallbacks
    // below run only when getPrefs returns null.
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String modeStr = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    // Same rules as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String modeStr = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    // Saves the first fully visible row, or 0 when no row is fully visible, and with a list also
    // its playback state name and current index, to this activity's own preferences.
    // refreshPlaylistAdapter reads listIndex back. Nothing is saved while layoutManager is null.
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True when the service is connected and holds the same list as this screen by isSameAs,
    // whether or not it is playing.
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // Before Android M this permission is granted at install time, so true is returned.
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    // A null TelephonyManager counts as available; only PHONE_TYPE_NONE gives false.
    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Expands the refresh item's action view to show progress. If the menu does not exist yet the
    // request is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
        startProgressWhenReady = (refreshItem == null);
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    // Brings every control in line with the service. When the service is on this list, the seek
    // bar takes the track duration as maximum and the current position, the progress loop starts
    // if playing, and user drags seek the service. Otherwise the controls return to the idle state
    // with no_track as title, the blink is stopped and the rows are redrawn.
    private void refreshPlaybackUi()
    {
        // Looked up on every call, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the label only when nothing is shown or the label
                    // reads no_track, so a title set by a NOW_PLAYING_TEXT broadcast or an error
                    // text is kept.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getTitle());

                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText((duration != -1) ?
                            TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            // A drag while the service plays another list only moves the label and
                            // does not seek.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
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

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetTickerBlink();

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
        }
    }

    // Puts the current list in the manager's static slot and asks it to write
    // Audio362180_playlist.json.
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent(
                "net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.action.SAVE",
                null, this, Audio362180_PlaylistManager.class);
        savePlaylistIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
                "Audio362180_playlist.json");
        Audio362180_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void startTickerBlink()
    {
        if (tickerBlinker != null)
            tickerBlinker.start();
    }

    // Stops the blink only when the label view is known, and leaves the label visible, so a stop
    // during the hidden phase does not leave the time hidden.
    private void resetTickerBlink()
    {
        if ((tickerBlinker != null) && (currentTimeView != null))
        {
            tickerBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Reads the modes from preferences rather than from either list, so the indicators show the
    // last stored choice.
    private void refreshModeIndicators()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    // Negative ids, such as RecyclerView.NO_POSITION for a row that no longer has an adapter
    // position, are ignored.
    @Override
    public final void onItemClick(int itemId)
    {
        if (itemId < 0)
            return;
        playTrackAt(itemId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // The menu item id carries the track index and the group id selects the action: 6 track info
    // (only when the item exists), 1 ringtone (also needs a phone), 2 notification sound, 3 alarm
    // sound, 4 share, each offered only when its flag is on. onContextItemSelected switches on the
    // same group ids.
    @Override
    public final void onItemContextMenu(ContextMenu menu, int itemId)
    {
        if ((playlist != null) && (playlist.isValidIndex(itemId)))
        {
            AudioItem item = playlist.get(itemId);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && isPhoneAvailable())
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, itemId, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, itemId, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, itemId, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio362180_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Request code 50 is the return from the write-settings screen opened by
    // requestWriteSettingsPermission. If writing is now allowed the stored pair is replayed
    // through handleStoragePermission, which can still prompt for storage; if not, the pair is
    // cleared. Every result also goes to super.
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Settings permission was granted, so just do what we were going to anyway.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Dispatches the control buttons. Play hands the local list to the service and starts at its
    // current index, 0 without a list; pause and stop only send their actions. Prev and next go to
    // the service only when it is on this list, otherwise they move the local list's index and
    // redraw the rows. Shuffle toggles between two states and repeat cycles OFF, ONE_TRACK,
    // ALL_TRACKS and back to OFF, each with a toast.
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        Intent audioIntent;
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Installing the local list here switches the service to this screen's list even
                // if it was playing another.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                audioIntent = new Intent(audioService.getPlayAction(), null,
                        Audio362180.this, audioService.getClass());
                audioIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.currentIndex() : 0);
                audioIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                audioIntent = new Intent(audioService.getPauseAction(), null,
                        Audio362180.this, audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                audioIntent = new Intent(audioService.getStopAction(), null,
                        Audio362180.this, audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                audioIntent = new Intent(audioService.getPrevAction(), null,
                        Audio362180.this, audioService.getClass());
                startService(audioIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                audioIntent = new Intent(audioService.getNextAction(), null,
                        Audio362180.this, audioService.getClass());
                startService(audioIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Any mode other than SEQUENTIAL turns shuffle off, so the button has exactly two
            // states.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    // Runs the action chosen from a track's context menu. Every group handled below returns true
    // whether or not it acted, and unknown groups go to super.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onItemContextMenu. NO_POSITION means no row, so
        // the event goes to super.
        int itemId = item.getItemId();
        if (itemId == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
        // Stores the item and opens progress dialog 3; onPrepareDialog then starts the fetch,
        // which ends in showTrackInfo.
        case 6:
        {
            if (playlist != null)
            {
                AudioItem info = playlist.get(itemId);
                if (info != null)
                {
                    info.source.isLive();
                    pendingItem = info;
                    showDialog(3);
                }
            }
            break;
        }
        // The sound groups need write-settings permission first and then storage permission. Each
        // prompt records the request code and track, so the chain resumes from onActivityResult or
        // onRequestPermissionsResult.
        case 1:
        {
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                    handleStoragePermission(1, itemId);
                else
                    requestWriteSettingsPermission(1, itemId);
            }
            break;
        }
        case 2:
        {
            if (notificationSoundEnabled)
            {
                if (canWriteSettings())
                    handleStoragePermission(2, itemId);
                else
                    requestWriteSettingsPermission(2, itemId);
            }
            break;
        }
        case 3:
        {
            if (alarmSoundEnabled)
            {
                if (canWriteSettings())
                    handleStoragePermission(3, itemId);
                else
                    requestWriteSettingsPermission(3, itemId);
            }
            break;
        }
        // Shares the text from formatNowPlaying as plain text, or the app name wrapped in
        // listening_to when that text is empty.
        case 4:
        {
            if (shareEnabled)
            {
                Intent shareIntent = null;

                if (playlist != null)
                {
                    AudioItem item2 = playlist.get(itemId);
                    if (item2 != null)
                    {
                        String nowPlayingStr = formatNowPlaying(item2);
                        if (nowPlayingStr.length() == 0)
                        {
                            String stationTitle = AppUtils.getAppName(this, stationId);
                            nowPlayingStr = getString(R.string.listening_to, stationTitle);
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingStr);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            break;
        }
        // Downloads a cacheable, non-live item and hands over a PendingIntent that starts
        // AudioService playing this track when fired. The play Intent also carries this list's id,
        // the manager's action prefix, the title if any, and a second PendingIntent that loads the
        // playlist file. A connected cache service takes the download directly, otherwise a
        // DOWNLOAD intent with AUTOPLAY true is sent to it.
        case 11:
        {
            if (playlist != null)
            {
                AudioItem item6 = playlist.get(itemId);
                if ((item6 != null) && item6.isCacheable() && !item6.source.isLive())
                {
                    // A fresh request code per call keeps the PendingIntents of different tracks
                    // apart, since PendingIntents that differ only in extras count as the same.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = item6.title;

                    Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY", null,
                            this, AudioService.class);
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", itemId);
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null)
                        intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio362180_PlaylistManager.getActionPrefix());
                    if ((trackTitle != null) && !trackTitle.isEmpty())
                        intent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", trackTitle);

                    Intent loadPlaylistIntent = Audio362180_PlaylistManager.createLoadIntent(this,
                            "Audio362180_playlist.json");
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                    PendingIntent pendingIntent2 = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pendingIntent2 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item6.uri, false, true, pendingIntent2);
                        }
                        else
                        {
                            Intent dlIntent2 = new Intent(
                                    "net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            dlIntent2.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item6.uri);
                            dlIntent2.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                            dlIntent2.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT",
                                    pendingIntent2);
                            startService(dlIntent2);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Same checks as group 11, but the download starts without autoplay.
        case 12:
        {
            if (playlist != null)
            {
                AudioItem item5 = playlist.get(itemId);
                if ((item5 != null) && item5.isCacheable() && !item5.source.isLive())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(item5.uri);
                    }
                    else
                    {
                        Intent intent = new Intent(
                                "net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item5.uri);
                        intent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        }
        // Cancels a download by URI; it needs a connected cache service and has no intent path.
        case 13:
        {
            if ((playlist != null) && (audioCacheService != null))
            {
                AudioItem item3 = playlist.get(itemId);
                if (item3 != null)
                    audioCacheService.cancelDownload(item3.uri);
            }
            break;
        }
        // Both groups play the chosen track.
        case 14:
        case 15:
        {
            playTrackAt(itemId);

            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        // Pause here, and stop in group 17, act only when the service is on this list and the
        // track is playable. The index is not sent, so they act on whatever track the service has.
        case 16:
        {
            if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isItemPlayable(itemId))
            {
                audioService.startIndex = 0;
                audioService.setResume(false);

                Intent intent2 = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent2);
            }
            break;
        }
        case 17:
        {
            if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isItemPlayable(itemId))
            {
                audioService.startIndex = 0;
                audioService.setResume(false);

                Intent intent3 = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent3);
            }
            break;
        }
        // Restarts a track's progress at 0. When the service is on this list and the track is
        // playable it seeks the service to 0 and, with a cache service, stores 0 progress for the
        // track's id; otherwise only the stored progress is reset. Rows are redrawn only if
        // something changed.
        case 18:
        {
            if ((audioService != null) && (playlist != null))
            {
                boolean changed = false;

                if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isItemPlayable(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(playlist.idAt(itemId), 0);
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.idAt(itemId), 0);
                    changed = true;
                }

                if (changed)
                {
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
            }
            break;
        }
        // Deletes the cached file by URI, directly through the cache service or through a DELETE
        // intent when it is not connected.
        case 19:
        {
            if (playlist != null)
            {
                AudioItem item4 = playlist.get(itemId);
                if (item4 != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFromCache(item4.uri);
                    }
                    else
                    {
                        Intent intent = new Intent(
                                "net.mivorio.dev710560.app829175.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", item4.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    // Builds the controls and restores saved state, then gets the list in one of three ways: if
    // the manager is already busy it waits for its broadcast, if the resources are expandable it
    // asks the manager to load the saved file, and otherwise it builds the list from the resources
    // at once. Service binding is left to onStart.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio362180_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of an
            // assigned one.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so audio_main must contain R.id.recycler.
        // Fixed size lets RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean pendingInfo = false;
        if (savedInstanceState != null)
        {
            // Keys match onSaveInstanceState. A saved GettingTrackInfo item means a fetch was
            // under way, and that, like an open dialog, sets the list's maximum age to 0 below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                pendingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play; the start itself happens in onServiceConnected or
            // refreshPlaylistAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already working no second load is started; its broadcast will
        // deliver the list.
        if (!Audio362180_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio362180_track_types,
                    R.array.Audio362180_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Milliseconds, as the MAX_AGE_MILLISECS extra name says.
                long maxPlaylistAge = 86400000; // 1 day
                if (showingTrackInfo || pendingInfo)
                    maxPlaylistAge = 0;
                loadPlaylistWithMaxAge(maxPlaylistAge);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays, so
                // the adapter can be filled right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio362180/playlist_829175_710560_362180";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio362180_track_files,
                        R.array.Audio362180_track_titles,
                        R.array.Audio362180_track_descriptions, R.array.Audio362180_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = loadShuffleMode();
                tracksExpander.repeatMode = loadRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // The chained assignment gives both flags the same value; with saved state they
                // were already restored above.
                needRefresh =
                        playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio362180_track_types,
                        R.array.Audio362180_track_files);
            }
            if (Audio362180_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume controls should always control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarColors(-1);
    }

    // Builds the two managed dialogs: 2 is the track info AlertDialog whose custom view is kept in
    // trackInfoView, 3 the indeterminate progress shown during a fetch. Managed dialogs are
    // created once and reused until removeDialog, so their contents are set each time in
    // onPrepareDialog.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Context c = this;

        switch (id)
        {
        case 2:
        {
            LayoutInflater inflater = LayoutInflater.from(c);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(c)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface di, int which)
                        {
                            // Clearing the flag keeps onSaveInstanceState and the next onCreate
                            // from treating the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        case 3:
        {
            ProgressDialog progressDialog = new ProgressDialog(c);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    // Cancelling the progress dialog cancels the fetch and drops pendingItem;
                    // removeDialog throws away the cached dialog, so the next request builds a
                    // fresh one.
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    // Share is pinned to the action bar or removed, following shareMenuEnabled. The refresh item
    // is kept only while needRefresh is set, and its reference lets the refresh animation methods
    // expand and collapse it; a start requested before the menu existed is replayed here.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Cancels any running info fetch and drops pendingItem and the service reference; unbinding
    // already happened in onStop.
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    // Refresh saves the scroll position and re-expands the list. Share builds text from the
    // service, the local list or the app name, in that order. The shuffle entries are applied but
    // left unhandled, so super also sees them; the repeat entries count as handled only when a
    // list exists.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == R.id.refresh)
        {
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (itemId == R.id.share)
        {
            String nowPlayingStr = "";
            // With a track in the service, its title is used unless empty or no_track, e.g. "Song"
            // gives listening_to("Song"), and a stream adds a space and its URI; this path does
            // not use formatNowPlaying.
            if ((audioService != null) && audioService.hasTrack())
            {
                String audioTitle = audioService.getTitle();
                if ((audioTitle != null) && (audioTitle.length() > 0) &&
                        !audioTitle.equals(getString(R.string.no_track)))
                {
                    nowPlayingStr = getString(R.string.listening_to, audioTitle);
                }

                AudioItem nowPlaying = audioService.getCurrentItem();
                if ((nowPlaying != null) && nowPlaying.isStream())
                {
                    if (nowPlayingStr.length() > 0)
                        nowPlayingStr = nowPlayingStr + " ";
                    nowPlayingStr = nowPlayingStr + nowPlaying.uri;
                }
            }
            else if ((playlist != null) && (playlist.currentIndex() != -1))
            {
                AudioItem nowPlaying = playlist.current();
                nowPlayingStr = formatNowPlaying(nowPlaying);
            }

            if (nowPlayingStr.length() == 0)
            {
                String stationTitle = AppUtils.getAppName(this, stationId);
                nowPlayingStr = getString(R.string.listening_to, stationTitle);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingStr);
            startActivity(shareIntent);
            handled = true;
        }
        else if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if ((playlist != null))
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if ((playlist != null))
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if ((playlist != null))
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    // Saves the scroll position and playback state whenever the screen leaves the foreground, and
    // clears retainedForConfigChange.
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainedForConfigChange = false;
    }

    // Fills dialog 2 from the track info fields each time it is shown, and starts the fetch behind
    // dialog 3.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:
        {
            // Each section (artist, album, year, stream, description) shows its heading, separator
            // line and text only when its text is non-empty; otherwise all three are GONE. An
            // empty title shows track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String nowPlayingText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(nowPlayingText);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (a != null)
                        {
                            // The scroll is posted so it runs after layout, when the text has its
                            // height; trackInfoScrollY holds the offset saved in
                            // onSaveInstanceState, or 0 for a new dialog.
                            a.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    a.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;
        }
        case 3:
        {
            // A live stream whose URI equals lastBadHtml skips the network fetch and shows its
            // info without stream data. Assets are read through a file descriptor and remote files
            // through UrlTrackInfoTask. All of them finish in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        MetadataTask.PickerListener taskListener = new MetadataTask.PickerListener()
                        {
                            @Override
                            public final void onStatus(String html, int responseCode)
                            {
                            }

                            @Override
                            public final void onInfo(ShoutcastInfo result)
                            {
                                // A null result fails instanceof and becomes
                                // ShoutcastInfo.empty().
                                showTrackInfo(item, (result instanceof ShoutcastInfo) ?
                                        (ShoutcastInfo) result : ShoutcastInfo.empty());
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(taskListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener fileTaskListener = new TrackInfoListener()
                {
                    @Override
                    public final void onTrackInfo(TrackInfo result)
                    {
                        // The TrackInfo result is not copied into the fields; the dialog shows the
                        // item's own title and description.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                };
                if (item.isAsset())
                {
                    AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(fileTaskListener);
                    infoTask = metadataTask;
                    try
                    {
                        String path = item.uri;
                        // Asset paths are relative to the list's folder when it has one, e.g.
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && !("".equals(folder)))
                            path = folder + "/" + path;
                        // openFd throws IOException for a missing asset or one stored compressed;
                        // the catch then shows dialog 2 with the item's own data.
                        AssetFileDescriptor assetFd = getAssets().openFd(path);
                        metadataTask.execute(new AssetFileDescriptor[] { assetFd });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    applyTrackInfo(item, ShoutcastInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }

                UrlTrackInfoTask metadataTask = new UrlTrackInfoTask(fileTaskListener);
                infoTask = metadataTask;
                metadataTask.execute(new String[] { item.uri });
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // right after it appears.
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
            break;
        }
        default:
            break;
        }
    }

    // Checks the submenu entries matching the modes stored in preferences; any repeat mode other
    // than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int checkedItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(checkedItem);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedItem = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    checkedItem = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedItem = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem item = repeatSubMenu.findItem(checkedItem);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Finishes a storage permission request. Codes 1, 2 and 3 call setAsSound with the remembered
    // track when the first result is a grant; an empty result array counts as a denial. The
    // pending pair is cleared afterwards in every case, including codes passed to super.
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
        {
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        }
        case 2:
        {
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        }
        case 3:
        {
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // On return from the stopped state, an expandable list resumes ads and lets the manager's last
    // status decide: EXPANDED re-expands, SAVED reloads the file if no older than one day, and any
    // other status leaves the list as it is.
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio362180_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(86400000); // 1 day
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // Marks a recreation for a configuration change; onPause clears the flag.
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves the dialog and refresh state under the keys onCreate reads. The scroll offset is read
    // from the live dialog only while it is open; otherwise nothing is stored and onCreate falls
    // back to 0. pendingItem is stored only when non-null, so a missing GettingTrackInfo key means
    // no fetch was running.
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Reads the player type, binds the audio service unless a bind is done or under way, registers
    // the audio state, ringtone result and playlist manager receivers once each, and refreshes the
    // controls. The receivers use LocalBroadcastManager, so only broadcasts sent inside this
    // process reach them.
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again, and so onStop knows to unbind.
            serviceBinding = true;

            Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    // Reverses onStart: saves an expandable list unless the manager is already saving, cancels the
    // cache sync task, unbinds, unregisters each receiver and sets it to null so onStart registers
    // afresh, drops cached views and stops the refresh animation.
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio362180_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (preparingTask != null)
        {
            preparingTask.cancel(true);
            preparingTask = null;
        }
        // Unbinding also when only a bind was requested matches the bindService call even if
        // onServiceConnected never ran.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    // Colors from the toolbar palette: a background other than -1 paints the control bar, and the
    // foreground goes to applyToolbarColors, where -1 falls back to the theme.
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Supplies the layout to the base class; audio_main must hold the views this class finds by
    // id, including the recycler used without a null check.
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action))
                "net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action);
        }
    }

    // Handles results from Audio362180_PlaylistManager. A loaded or expanded list replaces the
    // local one with the manager's static copy, keeps the stored modes, is synced with the service
    // and redrawn; a failed load falls back to expanding from the resources; an expansion error
    // stops the refresh animation.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the list is replaced, so it compares the service's list with the
                // old local one. True when the service has no list or the same list; the new list
                // then goes to the service even if syncPlaylist returned early.
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist cachedPlaylist = Audio362180_PlaylistManager.getLoadedPlaylist();
                if (cachedPlaylist != null)
                {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    refreshModeIndicators();
                    // A loaded list is written straight back; the expanded branch below does not
                    // save, as its request already carried SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // A service paused on this list makes the time label blink, as in
                    // onServiceConnected.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startTickerBlink();
                }
            }
            else if ("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // The saved file could not be loaded, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist cachedPlaylist =
                        Audio362180_PlaylistManager.getLoadedPlaylist();
                if (cachedPlaylist != null)
                {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    refreshModeIndicators();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) &&
                    "net.mivorio.dev710560.app829175.Audio362180.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusErrorString = intent.getStringExtra(
                        "net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                if (statusErrorString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING needs action, since every path that
                    // starts the refresh animation is tied to an expansion.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusErrorString);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                    {
                        stopRefreshAnimation();
                        break;
                    }
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                    {
                        break;
                    }
                    }
                }
            }
        }
    }

    // Background pass that reconciles each track's cache entry with the files on disk and with the
    // service. A downloaded entry whose file is gone, or with caching off, loses its downloaded
    // flag; a DOWNLOADED state without the flag is confirmed or reset to NONE. With a service,
    // QUEUED entries start downloading when auto-download is on, PLAYING or STREAMING entries for
    // other tracks become STOPPED, and the service's current track becomes STREAMING, PLAYING or
    // PAUSED. The loop stops early when cancelled.
    final class CacheSyncTask extends AsyncTask
    {
        Audio362180 activity;

        @Override
        protected final Object doInBackground(Object[] notUsed)
        {
            Playlist localPlaylist = activity.playlist;
            boolean changed = false;

            if ((localPlaylist != null) && (activity.audioCacheService != null))
            {
                boolean checkSyncPermission = CachePreferences.isCacheEnabled();
                boolean autostart = CachePreferences.isAutoDownload();

                if (activity.audioService != null)
                {
                    boolean currentPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service is on another list, the AudioItem.empty() placeholder is
                    // compared instead; equalItems then has no effect, because each later use also
                    // needs currentPlaylist.
                    AudioItem serviceItem = (currentPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem localItem = activity.playlist.get(i);
                        if (localItem != null)
                        {
                            String uri = localItem.uri;
                            boolean equalItems = localItem.matches(serviceItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // Keeps the flag only if caching is on and the file exists,
                                    // e.g. caching on but the file deleted gives
                                    // setDownloaded(false).
                                    if (!(checkSyncPermission && activity.isCachedFile(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (checkSyncPermission && activity.isCachedFile(cacheItem.filePath))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autostart && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (localItem.isCacheable() && !localItem.source.isLive())
                                        activity.audioCacheService.startDownload(localItem.uri);
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!currentPlaylist || !equalItems))
                                {
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (currentPlaylist && equalItems)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem localItem = activity.playlist.get(i);
                        if (localItem != null)
                        {
                            String uri = localItem.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // continue skips the changed flag for entries that are already
                                    // consistent.
                                    if (checkSyncPermission && activity.isCachedFile(cacheItem.filePath))
                                        continue;
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (checkSyncPermission && activity.isCachedFile(cacheItem.filePath))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                }

                                changed = true;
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

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Redraws the rows only when doInBackground changed an entry and the list view exists.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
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

    // Applies service broadcasts to the controls, but only while the service is on this list;
    // broadcasts arriving while it plays another list are dropped.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state)
                {
                // Preparing already shows the pause button and the new title, with the time reset
                // to 0:00 until Playing arrives and refreshPlaybackUi reads the duration.
                case Preparing:
                {
                    if (audioService != null)
                        setTitleText(audioService.getTitle());
                    updatePlayPauseButtons(true);
                    resetTickerBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                }
                case Stopped:
                {
                    // The title is blanked unless it reads no_track, which is left as it is.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    resetTickerBlink();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;
                }
                case Playing:
                {
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    resetTickerBlink();
                    break;
                }
                case Paused:
                {
                    updatePlayPauseButtons(false);
                    // Paused makes the time label blink until resetTickerBlink runs on the next
                    // Preparing, Playing or Stopped.
                    startTickerBlink();
                    break;
                }
                default:
                    break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int pos = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                        intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text is replaced by
                // "" unless statusText is null or reads no_track, matching the Stopped branch
                // above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }
            else if (!"net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action) &&
                    "net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action))
            {
                // An error message takes the title's place; a missing message leaves the title
                // unchanged.
                String errorStr = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                if (errorStr != null)
                    setTitleText(errorStr);
            }
        }
    }
}
