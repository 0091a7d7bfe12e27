/*
 * Shows one section's audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, which it both sends intents to and queries directly. At creation it either asks
 * Audio362182_PlaylistManager to load a saved playlist, when the track resources are expandable,
 * or builds the playlist from resource arrays at once. The manager answers with local broadcasts,
 * which PlaylistManagerReceiver handles by installing the new list, reconciling it with the
 * service and redrawing. Playback state, position and now-playing text arrive through
 * AudioServiceReceiver and update the seek bar, time labels, play/pause buttons and the paused
 * blink. Shuffle and repeat modes live in shared preferences and are copied into both the
 * activity's playlist and the service's. onStart binds the service and registers the receivers,
 * and onStop undoes both.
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

/** Displays the audio tracks of this section in a list and provides
 * playback controls for the selected audio. */
public class Audio362182
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean enabled = true;

    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds each dialog and
     * onPrepareDialog fills it in, both switching on these values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_METADATA = 3;

    /**
     * Codes 1 to 3 serve two purposes: they are the permission request codes, and they also select
     * the RingtoneManager type in requestStoragePermission and onRequestPermissionsResult. Their
     * values overlap the dialog ids, which belong to a separate namespace.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen, checked in onActivityResult
     * before the storage permission step continues.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Runs when the AudioService binding completes. It stores the service, refreshes the controls,
     * restarts the blink if this list is paused, hands over or adopts a playlist, performs any
     * pending autoplay and redraws the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName compName, IBinder binder) {
            // service.get() can yield null, so every later use checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // refreshPlaybackUi must run after audioService is assigned, because it tests
            // isPlayingCurrent to decide between live controls and the "no track" state.
            refreshPlaybackUi();
            // The blink only starts when the service is playing this activity's list and is
            // paused, matching what AudioServiceReceiver does for a Paused broadcast.
            if (audioService != null && isPlayingCurrent()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service has no list, it receives this one. If its list isSameAs this one, the
            // activity adopts the service's instance instead, so both share one object with its
            // current index and state. A service playing a different list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                } else {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        // The adapter still holds the replaced object, so it is switched to the
                        // adopted instance. Otherwise taps and highlights would be read from a
                        // list the service no longer advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // An explicit track index from the launching intent wins over autoPlayPending,
                // which plays the first track. Both are cleared so the autoplay happens once per
                // connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are read through getShuffleMode and getRepeatMode, so they show the
            // stored preference rather than whatever mode the service's list carries.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName p1) {
            // Only serviceBound is cleared. audioService keeps its reference until onDestroy, and
            // bindRequested stays set until onStop, so onStart will not bind again in between.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It stores the service and then consolidates cache data.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // switchFile runs before mergeAndDelete, so the merge is performed with
            // audio_cache.dat already selected.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio362182_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName p1) {
            // cacheService keeps its reference here. Only the bound flag and cacheHelper are
            // reset.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Builds the share text for one item. It is the title followed by whichever of album, artist
     * and year are present, comma-separated in parentheses, and then the URL if the item has one.
     * For example, title "Song", artist "Band", year "Y", no album and URL "u" give "Song (Band,
     * Y) u". An item with no title uses its URL alone, and a null item gives an empty label. The
     * result is wrapped in listening_to unless empty.
     */
    final private String describeTrack(final AudioItem currentItem) {
        String trackLabel = "";
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                // The builder starts as "title (" and is only turned into the label when at least
                // one detail exists. Otherwise title stays the bare title and this prefix is
                // discarded.
                StringBuilder builder = new StringBuilder(title + " (");
                final String album = currentItem.album;
                final String artist = currentItem.artist;
                final String year = currentItem.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    // Details are joined in the fixed order album, artist, year. Each comma is
                    // emitted only before a detail that follows one already written. For example,
                    // album "A" with year "Y" gives "A, Y".
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                // The builder is emptied and reused for the URI suffix.
                builder.setLength(0);
                // Only items whose isStream() is true get their URI appended. title is non-empty
                // on this branch, so the separating space is always added.
                if (currentItem.isStream()) {
                    if (title.length() > 0) {
                        builder.append(title).append(" ");
                    }
                    builder.append(currentItem.uri);
                    title = builder.toString();
                }
                trackLabel = title;
            } else {
                // An item without a title falls back to its URI whatever its type. If the URI is
                // empty too, trackLabel stays "" and the method returns "".
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    trackLabel = currentItem.uri;
                }
            }
        }
        return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
    }

    /**
     * Second step of setting a sound, after write-settings access is confirmed. requestType
     * carries the playlist position, not a sound type. Both values are kept in fields because the
     * rationale dialog and onRequestPermissionsResult read them later. Three outcomes: a rationale
     * dialog, a direct permission request, or an immediate setAsSound when storage access is
     * already granted.
     */
    private void requestStoragePermission(int requestCode, int requestType) {
        this.requestCode = requestCode;
        this.requestType = requestType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read back from the field set at the
                                        // start, so the later permission result reaches the
                                        // matching case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio362182.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio362182.this.requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than positive abandons the pending
                                        // request, so a later permission or settings result finds
                                        // -1 and does nothing.
                                        Audio362182.this.requestCode = -1;
                                        Audio362182.this.requestType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Dismissing the dialog by back or an outside touch also abandons the
                        // request, just like the negative button.
                        Audio362182.this.requestCode = -1;
                        Audio362182.this.requestType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), positiveListener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio362182.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // When permission is already held, the stored code maps to its RingtoneManager type. A
            // code outside 1 to 3 calls nothing but still clears the pending values.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setAsSound(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.requestCode = -1;
            this.requestType = -1;
        }
    }

    private Toast toast = null;

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than the
     * given age. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver. onCreate passes 86,400,000 ms (24 × 60 × 60 × 1000), or 0 when
     * track info is being restored.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.action.LOAD",
                null, this, Audio362182_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
                "Audio362182_playlist.json");
        loadIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The same click listener serves both buttons, so each caller's listener tells positive and
     * negative apart by the button id.
     */
    private void showPermissionDialog(String query,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(query)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Passed to AppUtils.getAppName when building the fallback "listening to" share text.
     */
    int defaultTitleId = -1;

    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation. showTrackInfo sets artist,
     * album and year to "", so those rows stay hidden unless a restored bundle holds text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * service updates may overwrite the title.
     */
    private String statusText;

    /**
     * Item whose details are being fetched for the waiting dialog. It is saved in the bundle so
     * that, after recreation, onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;

    /**
     * Called from metadata and track-info task callbacks. It clears the pending task first, so a
     * later save no longer records the item. The rest is posted to handler, which was created with
     * the activity on its thread, so the dialog calls and field writes happen there.
     */
    private void showTrackInfo(final AudioItem trackItem,
                               final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String title;
                    String infoText;
                    String status;
                    // The waiting dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(DIALOG_WAITING_FOR_METADATA);
                    // ShoutcastInfo.empty() is compared by reference. Only that exact instance, or
                    // null, means there is no stream data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (shoutcastInfo.getStreamName().length() > 0) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(trackItem.title)
                                    .append(nl)
                                    .append(nl)
                                    .append(shoutcastInfo.getStreamName());
                            title = builder.toString();
                        } else {
                            title = trackItem.title;
                        }
                        // Any non-zero online value counts as online.
                        status = shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        StringBuilder tagBuilder = new StringBuilder(status);
                        tagBuilder.append(nl)
                                .append(getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.totalListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        infoText = tagBuilder.toString();
                    } else {
                        title = trackItem.title;
                        infoText = "";
                    }
                    infoTitle = title;
                    infoShoutcast = infoText;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = trackItem.description;
                    // A fresh info display starts scrolled to the top. onPrepareDialog posts a
                    // scroll to this value once the description is laid out.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog skips
                    // filling the view while it is false.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfoHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastTrackInfoHtml, including the case where
     * lastTrackInfoHtml is null. onPrepareDialog uses it to choose between fetching stream
     * metadata and showing empty info.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(lastTrackInfoHtml);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Restored from and saved to the instance-state bundle. It is volatile because it can be read
     * off the main thread.
     */
    volatile String lastTrackInfoHtml;

    /**
     * show=true means playback is active: the pause button is shown and the play button hidden.
     * The request is downgraded to false unless the service is playing this list. Buttons are
     * looked up lazily because this can run before they are cached.
     */
    private void updatePlayButtons(boolean show) {
        show = show && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the accent color. Every other mode resets the
     * shuffle icon and uses the tint color. SRC_IN recolors the whole icon to the chosen color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int playingColor = tintColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    playingColor = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playingColor = tintColor;
                    break;
            }
            indicator.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, and ALL_TRACKS uses the plain repeat icon. Both use
     * the accent color. The primary-color filter set for ALL_TRACKS is replaced by the final
     * setColorFilter below, so ALL_TRACKS ends up with the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int playingColor = tintColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    playingColor = tintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    playingColor = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    playingColor = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    playingColor = tintColor;
                    break;
            }
            indicator.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored name under REPEAT_MODE, defaulting to OFF, decides the mode. Enum valueOf never
     * returns null; it throws for an unknown name. So the fallback to the playlist, then the
     * service, then OFF is reached only if getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator and stores the
     * name with a synchronous commit. A null or empty toastText suppresses the toast, which is how
     * the options-menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Works like getRepeatMode but uses the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on both the local list and the service's list. When they share order, for
     * example when onServiceConnected made them the same instance, the service list is not
     * shuffled a second time. A separate service list whose order differs from the freshly
     * shuffled local one gets shuffled itself.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist temp = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        if (temp != null) {
            temp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle;
                if (playlist != null) {
                    shuffle = !temp.isSameOrder(playlist);
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    temp.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is created and reused, so rapid mode toggles replace its text instead of queuing
     * several toasts.
     */
    private void showToast(String text) {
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
     * Gate both the context-menu entries and their handlers. Ringtone, notification and alarm
     * start false, so those entries are not added unless the fields change. Sharing starts
     * allowed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned or removed.
     */
    private boolean shareEnabled = true;

    /**
     * Visibility phase of the current-time label, flipped on each blink tick.
     */
    private boolean timeBlinkVisible = false;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * position is a playlist index. The checks run in this order: external storage mounted,
     * playlist present, index valid, source not live, and, for ringtones only, a phone-capable
     * device. Only if all pass is the item, its folder and the sound type handed to
     * SetRingtoneService. Each failure shows its own long toast.
     */
    private void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Intent intent;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.get(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneCapable() &&
                            (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        intent = new Intent(Audio362182.this,
                                SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * bindRequested blocks a second bindService between the bind call and the connection callback.
     * onStop unbinds whenever either flag is set.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheClient cacheHelper;

    /**
     * The view is looked up lazily and cached, and the text is dropped silently if the layout has
     * no such view.
     */
    private void setTotalTime(final String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Moves the local list's current index, then resolves the item through the adapter. A missing
     * item, such as an out-of-range index, stops here with nothing sent. The whole list is handed
     * to the service before the play intent so that TRACK_INDEX refers to this list.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling titleView makes the next refreshPlaybackUi take the branch that copies the
            // service title unconditionally, so the new track's name replaces the old one.
            titleView = null;
            // This branch is reached only when audioService is still set but onServiceDisconnected
            // has cleared serviceBound. The bind callback will then refresh the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(final String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Returns "audio_event": the lowercased prefix followed by a fixed suffix.
     */
    private static String buildEventName() {
        String prefix = "Audio";
        return prefix.toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so all instances share one checker. isParentReachable queries it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Maps the three RingtoneManager types used by setAsSound to display names for error toasts.
     * Any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + soundType);
        }
        return getString(id);
    }

    private void setTrackTitle(final String s) {
        // statusText is updated even when no view is found, so the saved state and later no_track
        // comparisons see the latest text.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Requests a rebuild of the playlist from the resource arrays. The expander built here carries
     * the path, the stored modes and the activity class name as id. The intent carries the ids of
     * the four track arrays and asks for the result to be saved. The reply is PLAYLIST_EXPANDED or
     * an ERROR broadcast, and both hide the refresh progress started at the end.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio362182_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio362182/playlist_829175_710560_362182";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // setLoadedPlaylist runs before startService, so the list is in place when the request is
        // sent.
        Audio362182_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio362182_track_files);

        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio362182_track_titles);

        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio362182_track_descriptions);

        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio362182_track_types);

        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
                "Audio362182_playlist.json");
        expandIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * The adapter is created on the first call, with this activity as the click and context
     * listener. Later calls only swap in the current playlist. The scroll position comes from
     * getPreferences, the activity's own file, not the mode file used by getPrefs.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio362182));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listViewPosition = prefs.getInt(INDEX_PREFS, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listViewPosition);
            }
        }

        // Autoplay starts only if the service is stopped or paused on a different list, so a list
        // paused in the service is not restarted. The flags are cleared either way. Without a
        // service, for example in onCreate, the flags survive until onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is kept apart from the
     * per-activity file that stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible. It also saves the
     * playlist's playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == RecyclerView.NO_POSITION) {
                itemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(INDEX_PREFS, itemPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREFS,
                                playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREFS,
                                playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    final private static String PLAYER_STATE_PREFS = "playerState";
    final private static String CURRENT_TRACK_PREFS = "currentTrack";
    final private static String INDEX_PREFS = "listIndex";

    /**
     * The activity's list. After onServiceConnected or attachPlaylistToService it can be the same
     * object the service plays.
     */
    private Playlist playlist;

    @Override
    public final void onItemClick(final int itemIndex) {
        // Negative indexes, such as a RecyclerView NO_POSITION of -1, are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Central gate: broadcasts, the seek bar, and the prev and next buttons act on the service
     * only when it is playing a list that isSameAs this one.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Each entry's item id is the list position and its group id is the action.
     * onContextItemSelected switches on the group and uses the id as the index. The header falls
     * back to a generic title when the slot holds no item, but the permitted sound and share
     * entries are still added.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.get(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_SHE, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIF, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as phone-capable. Only an explicit PHONE_TYPE_NONE blocks
        // ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Group ids for context-menu entries. Entries 1 to 4 and 6 are added in onItemContextMenu,
     * while the rest have handlers in onContextItemSelected.
     */
    final private static int MENU_RINGTONE = 1;
    final private static int MENU_NOTIF = 2;
    final private static int MENU_ALARM = 3;
    final private static int MENU_SHARE = 4;
    final private static int MENU_SHE = 6;
    final private static int MENU_DOWNLOAD_AND_PLAY = 11;
    final private static int MENU_DOWNLOAD = 12;
    final private static int MENU_CANCEL_DOWNLOAD = 13;
    final private static int MENU_PLAY = 14;
    final private static int MENU_RESUME = 15;
    final private static int MENU_PAUSE = 16;
    final private static int MENU_STOP = 17;
    final private static int MENU_RESTART = 18;
    final private static int MENU_DELETE_DOWNLOAD = 19;

    /**
     * If the refresh menu item does not exist yet, progressPending is set instead.
     * onCreateOptionsMenu then starts the progress once the item is created. The flag is also
     * saved across recreation.
     */
    private void showRefreshProgress() {
        boolean delayed = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            delayed = true;
        }
        progressPending = delayed;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private MenuItem refreshItem;

    private boolean progressPending;

    /**
     * True when the list is expandable. It keeps the refresh action in the options menu.
     */
    private boolean refreshPending;

    private boolean autoPlayPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio362182_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String s = "Audio";
        return s;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent activity can be reached, using the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int code, final int resultCode, final Intent data) {
        // After the write-settings screen closes, the storage step runs only if the permission was
        // granted and a request is still pending. Otherwise the pending request is dropped. Every
        // result, handled or not, still goes to super.
        switch (code) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (requestCode != -1 && requestType != -1) {
                        requestStoragePermission(requestCode, requestType);
                    }
                } else {
                    requestCode = -1;
                    requestType = -1;
                }
                break;
        }
        super.onActivityResult(code, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Created with the activity, on the thread that constructs it. Runnables posted by
     * showTrackInfo and onPrepareDialog therefore run on that thread.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioReceiver;

    /**
     * Registered in onStart for five service actions. Every broadcast is ignored unless the
     * service is playing this list, so another section's playback never moves these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent()) {
                return;
            }

            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names an unknown state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink, and
                    // resets the seek bar and current time to zero before the track begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Stopped:
                        // The seek bar may not be cached yet, so it is looked up here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so per-track play markers follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until refreshPlaybackUi or a Stopped broadcast has
                // looked up the seek bar.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track. For example, a stopped service
                // sending "Song" over the title "Song" leaves "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Hands a freshly loaded or expanded playlist to the audio service, keeping its current track. */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service list isEqualTo the new one, the index step is skipped and only
                // the playback state is copied. A list that is neither equal nor isSameAs is not
                // attached at all. In the shown callers, playlist has already been set to
                // newPlaylist before this call.
                Playlist.resetLoadState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while, in the new list, it points at the
                    // item the service reports as current. Otherwise that item is looked up in the
                    // new list, first with indexOf and then by URL. -1 means it was not found, and
                    // the new list keeps its own index.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 ||
                            !AudioItem.sameTrack(newPlaylist.get(index), audioService.getCurrentItem())) {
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
                // The new list takes the service's playback state, so row markers stay correct
                // after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's replies. reattach is computed before the list is replaced: it
     * is true when the service has no list or plays this activity's previous list. The modes are
     * read from preferences before the swap so the incoming list keeps the user's choice.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reattach = false;
            if ("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    reattach = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio362182_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    // The loaded list is installed, reconciled with the service, shown and then
                    // saved again. The service receives it once more when reattach is set. A null
                    // loaded playlist skips all of this.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    Playlist.ShuffleMode pShuffleMode = getShuffleMode();
                    updateShuffleIndicator(pShuffleMode);
                    Playlist.RepeatMode pRepeatMode = getRepeatMode();
                    updateRepeatIndicator(pRepeatMode);
                    savePlaylist();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshing after the swap lets the seek bar and buttons pick up a service
                    // that now counts as playing this list.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrent()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded list, but without saving, and the refresh
                // progress is hidden whether or not a list came back.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    reattach = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio362182_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    Playlist.ShuffleMode pShuffleMode = getShuffleMode();
                    updateShuffleIndicator(pShuffleMode);
                    Playlist.RepeatMode pRepeatMode = getRepeatMode();
                    updateRepeatIndicator(pRepeatMode);
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved list exists, the list is rebuilt from resources, which
                // leads to a PLAYLIST_EXPANDED reply.
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING has an
                    // effect: it stops the progress that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The running metadata or track-info task. It is cancelled when the waiting dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's description. It is saved while the dialog shows and
     * reapplied after layout.
     */
    int trackInfoScrollY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: broadcast manager, toolbar, music controls, button listeners, list,
        // restored state, autoplay request, then the playlist. The service is bound later, in
        // onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio362182_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) makes the inflated controls keep the id from their own layout rather
            // than taking a new one.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoreScrollPosition = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item marks an interrupted info fetch. onCreate then loads the
            // saved list with a zero maximum age.
            restoreScrollPosition = (pendingItem != null ? true : false);
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Optional track to start once the service and list are both ready. -1 means no
            // autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already loading, an expandable list is loaded from its saved file
        // with a 24-hour limit, or a zero limit when restoring track info. A non-expandable list
        // is built from the resource arrays at once and shown. Its refreshList call skips autoplay
        // because no service is bound yet.
        if (!Audio362182_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio362182_track_types,
                    R.array.Audio362182_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoreScrollPosition) {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio362182/playlist_829175_710560_362182";
                Playlist.PlaylistExpander resExpander = expander.addTracks(this, R.array.Audio362182_track_files,
                        R.array.Audio362182_track_titles, R.array.Audio362182_track_descriptions,
                        R.array.Audio362182_track_types);
                resExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resExpander.shuffleMode = getShuffleMode();
                resExpander.repeatMode = getRepeatMode();
                resExpander.id = getClass().getName();

                playlist = resExpander
                        .build();
                refreshList();
            }

        } else {
            // A load is already running, for example after a rotation. Expandability is recomputed
            // only on a fresh start; otherwise the restored value stands. A running expansion
            // re-shows the progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio362182_track_types,
                        R.array.Audio362182_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio362182_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showIn(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take its colors from the theme instead of a given color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position. Both OK and cancel clear
                // showingTrackInfo, so it is not re-shown after recreation.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, positive)
                        .setOnCancelListener(cancelListener)
                        .create();
            case DIALOG_WAITING_FOR_METADATA:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling the waiting dialog cancels the fetch and forgets the item, so
                        // no info dialog follows and nothing is saved for recreation.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_FOR_METADATA);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Play hands the service the current list and starts at its current index, or at 0
            // when there is no list.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // Prev and next go to the service only while it plays this list. Otherwise they just
            // move the local list's current index and redraw the rows, without starting playback.
            case R.id.prev:
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between the two modes and shows a toast for the new
                // one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at
                // each step.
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
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onItemContextMenu. Only -1 is handed to
        // super. Position 0 is a real track and goes through the switch.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem playlistItem;
        switch (item.getGroupId()) {
            // Sound entries first need write-settings access. If it is present, the storage
            // permission step follows. Otherwise a dialog offers the settings screen, and
            // onActivityResult resumes the flow with the same position.
            case MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE, index);
                    }
                }
                break;
            case MENU_NOTIF:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_ALARM, index);
                    }
                }
                break;
            case MENU_SHARE:
                // The share text comes from describeTrack for the chosen row. When that is empty,
                // the app name goes into the same listening_to template.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        playlistItem = playlist.get(index);
                        if (playlistItem != null) {
                            // describeTrack returns text wrapped in listening_to, or "".
                            String text = describeTrack(playlistItem);
                            if (text.length() == 0) {
                                String title = AppUtils.getAppName(this, defaultTitleId);
                                text = getString(R.string.listening_to, title);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Only records the item and opens the waiting dialog. onPrepareDialog starts the
            // actual fetch for pendingItem. Even with no item the menu event counts as handled.
            case MENU_SHE:
                if (playlist != null) {
                    playlistItem = playlist.get(index);
                    if (playlistItem != null) {
                        playlistItem.source.isLive();
                        pendingItem = playlistItem;
                        showDialog(DIALOG_WAITING_FOR_METADATA);
                    }
                }

                return true;

            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    playlistItem = playlist.get(index);
                    if (playlistItem != null &&
                            playlistItem.isCacheable() &&
                            !playlistItem.source.isLive()) {
                        // Separate request codes from RequestCodes.next keep the play
                        // PendingIntent and the nested reload PendingIntent distinct.
                        // PendingIntent matching compares the request code and intent but not
                        // extras.
                        int cacheRequestCode = RequestCodes.next();
                        Playlist firedPlaylist = playlist;
                        String firedTitle = playlistItem.title;
                        // The play intent names the list by id, gives the manager's action prefix
                        // and title, and includes a PendingIntent that reloads the saved playlist.
                        // The download finisher can then start playback even if this activity is
                        // gone.
                        Intent playIntent = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
                        if (firedPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID",
                                    firedPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio362182_PlaylistManager.getActionPrefix());
                        if (firedTitle != null && !firedTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", firedTitle);
                        }
                        Intent loadIntent = Audio362182_PlaylistManager.createLoadIntent(this,
                                "Audio362182_playlist.json");
                        playIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, cacheRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service connected, the download is requested
                            // directly. Otherwise the same request, with autoplay, goes out as a
                            // DOWNLOAD intent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(playlistItem.uri, false, true, pendingIntent);
                            } else {
                                Intent offloadIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                offloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI",
                                        playlistItem.uri);
                                offloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
                                offloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(offloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // The PendingIntent could not be made. The error toast is shown and the
                        // event still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    playlistItem = playlist.get(index);
                    if (playlistItem != null &&
                            playlistItem.isCacheable() &&
                            !playlistItem.source.isLive()) {
                        // Plain download without autoplay, through the connected cache service
                        // when present, otherwise through a DOWNLOAD intent.
                        if (cacheService != null) {
                            cacheService.startDownload(playlistItem.uri);
                        } else {
                            Intent offloadIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            offloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI",
                                    playlistItem.uri);
                            offloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
                            startService(offloadIntent);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                // Cancelling a download needs the connected cache service. There is no intent
                // fallback.
                if (playlist != null &&
                        cacheService != null) {
                    playlistItem = playlist.get(index);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    playlistItem = playlist.get(index);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(playlistItem.uri);
                        } else {
                            Intent offloadIntent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            offloadIntent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI",
                                    playlistItem.uri);
                            startService(offloadIntent);
                        }
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_RESUME:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_PAUSE:
                // Pause and stop are sent only if the service plays this list and the chosen row
                // is playable. Otherwise the entry falls through to the final return true with no
                // effect.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isItemPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case MENU_STOP:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isItemPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case MENU_RESTART:
                // Restarting a track this service is playing seeks to zero. In every case where
                // the cache service is connected, the track's stored progress is also reset to
                // zero. The rows are redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isItemPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.idAt(index), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.idAt(index), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled case that breaks out of the switch counts as consumed, even when its
        // conditions did nothing.
        return true;
    }

    /**
     * Records the pending code and position, then asks whether to open the system write-settings
     * page for this package. Its result arrives in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int requestType) {
        this.requestCode = requestCode;
        this.requestType = requestType;
        DialogInterface.OnClickListener positiveListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
                                Audio362182.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio362182.this.requestCode = -1;
                                Audio362182.this.requestType = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                Audio362182.this.requestCode = -1;
                Audio362182.this.requestType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), positiveListener,
                cancelListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved every time the activity leaves the
        // foreground.
        savePosition();
        configRetained = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on each call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While the service plays this list, the bar is enabled and sized to the track
            // duration. A position or duration of -1 shows as "0:00".
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only on the first refresh after
                    // titleView was nulled, or when the title reads no_track. An error message set
                    // from a broadcast is not overwritten by other refreshes.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTitle());
                    } else {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getTitle());
                        }
                    }
                    int pos = audioService.getPosition();
                    String posStr;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posStr = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posStr = "0:00";
                    }
                    setCurrentTime(posStr);

                    int duration = audioService.getDuration();
                    String durationStr;
                    if (duration != -1) {
                        durationStr = TimeFormatter.format(duration);
                    } else {
                        durationStr = "0:00";
                    }
                    setTotalTime(durationStr);

                    // While playing, progress ticks are scheduled every 1000 ms. progressRunnable
                    // keeps rescheduling itself only while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list. The
                        // time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // With no matching playback, every control is reset to the "no track" state and
                // the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position once per second. It stops rescheduling as soon as isPlaying is
     * false, and returns at once if the service reference has been dropped.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is true and the view exists. Each
                // of the optional sections (artist, album, year, stream data, description)
                // consists of a heading, a divider line and a text view, and all three are shown
                // or hidden together depending on whether the text is non-empty.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (info != null) {
                    // An empty or missing title is replaced by the track_has_no_title text.
                    String text = (infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                    info.setText(text);
                }

                View auxView;
                TextView auxText;

                auxView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                auxText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (auxView != null) {
                        auxView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (auxText != null) {
                        auxText.setText(infoArtist);
                        auxText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (auxView != null) {
                        auxView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (auxText != null) {
                        auxText.setVisibility(View.GONE);
                    }
                }

                auxView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                auxText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (auxView != null) {
                        auxView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (auxText != null) {
                        auxText.setText(infoAlbum);
                        auxText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (auxView != null) {
                        auxView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (auxText != null) {
                        auxText.setVisibility(View.GONE);
                    }
                }

                auxView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                auxText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (auxView != null) {
                        auxView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (auxText != null) {
                        auxText.setText(infoYear);
                        auxText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (auxView != null) {
                        auxView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (auxText != null) {
                        auxText.setVisibility(View.GONE);
                    }
                }

                auxView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                auxText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (auxView != null) {
                        auxView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (auxText != null) {
                        auxText.setText(infoShoutcast);
                        auxText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (auxView != null) {
                        auxView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (auxText != null) {
                        auxText.setVisibility(View.GONE);
                    }
                }

                auxView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                auxText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (auxView != null) {
                        auxView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (auxText != null) {
                        auxText.setText(infoDescription);
                        auxText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout. A scroll applied
                            // immediately could be clamped while the text has no height yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (auxView != null) {
                        auxView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (auxText != null) {
                        auxText.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_WAITING_FOR_METADATA:
                final AudioItem item = pendingItem;
                // With nothing to fetch, the dialog is removed in a posted runnable instead of
                // while it is being prepared.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_WAITING_FOR_METADATA);
                            }
                        });
                    }
                    return;
                }
                boolean isStream = item.source.isLive();
                // Live sources get stream metadata fetched from their URL, unless
                // isNewTrackInfoHtml reports the URL as already seen, in which case the info shows
                // with empty stream data right away.
                if (isStream) {
                    if (isNewTrackInfoHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.PickerListener consumer =
                                new MetadataTask.PickerListener() {
                                    @Override
                                    public void onStatus(String html, int responseCode) {
                                    }

                                    @Override
                                    public void onInfo(ShoutcastInfo shoutcastInfo) {
                                        showTrackInfo(item, shoutcastInfo);
                                    }
                                };
                        MetadataTask metadataTask = new MetadataTask(consumer);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // For non-live items the result's fields are not used. The dialog shows the
                    // item's title and description with empty stream data.
                    TrackInfoListener consumer =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(consumer);
                        pendingTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            // Assets are opened relative to the playlist folder when one is set.
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Everything that is neither a stream nor an asset is read through its URL
                        // by UrlTrackInfoTask.
                        UrlTrackInfoTask remoteTask = new UrlTrackInfoTask(consumer);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    private int autoPlayTrack = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when sharing is enabled, and
        // removed otherwise.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. Once it exists, any progress
        // requested before menu creation is started on it.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry matching the stored shuffle mode.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other mode check the "off" entry. ONE_TRACK and ALL_TRACKS check
                // their own entries.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean known = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // This option only shows a no_current_track toast.
            case R.id.goto_current_track:
                known = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.stop:
                known = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The shuffle entries leave known false, so super.onOptionsItemSelected also sees
            // them.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            // The repeat entries act only when a playlist exists. Without one, known stays false
            // and the item passes to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    known = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    known = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    known = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.refresh:
                known = true;
                // Refresh saves the scroll position first, so refreshList can restore it after the
                // rebuilt list arrives.
                savePosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareMessage = "";

                AudioItem current = null;
                // Share text prefers the service's title, skipping the no_track text, and appends
                // the URI for stream items. Without a service track it uses describeTrack on the
                // list's current item. If both give "", the app name fills the listening_to
                // template.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    current = audioService.getCurrentItem();
                    if (current != null && current.isStream()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += current.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    current = playlist.current();
                    shareMessage = describeTrack(current);
                }

                if (shareMessage.length() == 0) {
                    String title = AppUtils.getAppName(this, defaultTitleId);
                    shareMessage = getString(R.string.listening_to, title);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                known = true;

                break;
            default:
                break;
        }
        return known || (super.onOptionsItemSelected(item));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // requestType holds the playlist position chosen in the context menu. A sound is set only
        // when the first result is granted.
        switch (code) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to super.
        requestCode = -1;
        requestType = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showIn(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // The pending fetch is cancelled so its callback cannot post a dialog to a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning from the background, an expandable list is brought up to date according
        // to the manager's stored status: EXPANDED rebuilds, and SAVED reloads with the 24-hour
        // limit. Other statuses leave the list as is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio362182_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliseconds);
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
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list goes to the manager through its static slot, set before the SAVE intent is sent.
     * PlaylistManagerReceiver handles the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.action.SAVE", null,
                this, Audio362182_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
                "Audio362182_playlist.json");
        Audio362182_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it shows, so a closed dialog does not
        // overwrite the stored value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        // Progress and refresh flags are saved so onCreateOptionsMenu can rebuild the refresh item
        // and its spinner after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private CacheSyncTask cacheTask;

    /**
     * Reconciles cache entries for every track with the files on disk and with playback. It runs
     * in the background, reading the activity's fields through activity, and checks cancellation
     * before each track. It returns whether anything changed, so onPostExecute redraws the rows
     * only when needed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio362182 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                boolean keepCachedFiles = CachePreferences.isCacheEnabled();
                boolean autoCacheNewFiles = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    // With a service bound, each track's cache state is also aligned with
                    // playback. The current item of a playing list becomes PLAYING, STREAMING or
                    // PAUSED, and other items left PLAYING or STREAMING are set to STOPPED.
                    boolean playingThisList = playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a different list, the comparison uses AudioItem.empty(), so no item
                    // counts as the current one.
                    AudioItem currentItem = playingThisList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int length = playlist.size();
                    for (int index = 0; index < length; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem temp = playlist.get(index);
                        if (temp != null) {
                            String url = temp.uri;
                            boolean isCurrentItem = temp.matches(currentItem);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                boolean haveCachedFile = false;
                                // An entry marked downloaded keeps that mark only if caching is
                                // enabled and its file exists. Otherwise it is marked not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    if (keepCachedFiles &&
                                            cacheService != null) {
                                        if (cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            String path = cacheService.getCacheFilePath(cacheItem.filePath);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                haveCachedFile = true;
                                            }
                                        }
                                    }

                                    if (!haveCachedFile) {
                                        cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles &&
                                            cacheService != null) {
                                        if (cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            String path = cacheService.getCacheFilePath(cacheItem.filePath);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                haveCachedFile = true;
                                            }
                                        }
                                    }
                                    if (haveCachedFile) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto-download on, queued entries for cacheable, non-live
                                // tracks start downloading.
                                if (autoCacheNewFiles && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (temp.isCacheable() && !temp.source.isLive()) {
                                        cacheService.startDownload(temp.uri);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !isCurrentItem) {
                                        cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if (playingThisList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file-existence repairs above are made.
                    int length = playlist.size();
                    for (int index = 0; index < length; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem temp = playlist.get(index);
                        if (temp != null) {
                            String url = temp.uri;
                            if (cacheService.hasItem(url)) {
                                boolean haveCachedFile = false;
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (keepCachedFiles &&
                                            cacheService != null) {
                                        if (cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            String path = cacheService.getCacheFilePath(cacheItem.filePath);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                haveCachedFile = true;
                                            }
                                        }
                                    }
                                    if (!haveCachedFile) {
                                        cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles &&
                                            cacheService != null) {
                                        if (cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            String path = cacheService.getCacheFilePath(cacheItem.filePath);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                haveCachedFile = true;
                                            }
                                        }
                                    }
                                    if (haveCachedFile) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed so onPostExecute can unpack it from the untyped AsyncTask
            // signature.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean updated = (Boolean) o;
            // Rows are redrawn only if the task was not cancelled and something changed.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so access counts as
     * present.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Pending sound request: requestType is the playlist position and requestCode selects the
     * sound type. -1 in either means none is pending.
     */
    private int requestType = -1;
    private int requestCode = -1;
    private SeekBar seekBar;
    private int toolbarColor;

    /**
     * -1 resolves the accent color from the toolbar theme, and any other value is used as the
     * accent directly. If the theme attribute resolves to 0 with -1 given, accentColor keeps its
     * previous value. The playback buttons, title and time labels use the accent. The shuffle and
     * repeat indicators use the tint, and updateShuffleIndicator and updateRepeatIndicator recolor
     * active modes with the accent.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int enumValue = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (enumValue != 0) {
                accentColor = ThemeUtils.textColorFor(ThemeUtils.themeFor(this, enumValue));
            }
        } else {
            accentColor = color;
        }

        tintColor = accentColor;
        int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.tintFor(ThemeUtils.themeFor(this, resId), accentColor);
        }

        ImageView playbackControl = (ImageView) findViewById(R.id.play);
        if (playbackControl != null) {
            playbackControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playbackControl = (ImageView) findViewById(R.id.pause);
        if (playbackControl != null) {
            playbackControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }

        playbackControl = (ImageView) findViewById(R.id.prev);
        if (playbackControl != null) {
            playbackControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playbackControl = (ImageView) findViewById(R.id.next);
        if (playbackControl != null) {
            playbackControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        playbackControl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playbackControl != null) {
            playbackControl.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        playbackControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (playbackControl != null) {
            playbackControl.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Initial colors, used until applyToolbarTheme or onToolbarSwatchReady sets theme values.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean playlistExpandable;

    @Override
    protected void onStart() {
        // The service is bound with a START intent unless a bind is already done or pending. The
        // three local receivers are registered only when absent, and onStop unregisters and nulls
        // them, so start/stop cycles never register them twice.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }

        // Refreshing here covers an already bound service. When the bind completes later,
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Blinks the current-time label while paused by flipping its visibility on each tick.
     * stopTimeBlink stops it and leaves the label visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private int displayRotation = -1;

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio362182_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when the bind is still pending, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // The cached views are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Does nothing until the current-time view has been cached. Afterwards it stops the blink and
     * makes the label visible again.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies this screen's layout to the base activity.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultTint, int selected) {
        // A swatch tint other than -1 colors the music controls background, and the controls are
        // then recolored from the selected color, where -1 means theme colors.
        if (defaultTint != -1) {
            toolbarColor = defaultTint;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(selected);
    }
}
