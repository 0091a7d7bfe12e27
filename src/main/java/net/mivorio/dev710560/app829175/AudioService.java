/*
 * Plays one playlist track at a time through a single MediaPlayer. Commands arrive through
 * onStartCommand. A PLAY for a playlist the service does not hold is parked in the pending fields
 * until a playlist manager calls onPlaylistLoaded, which plays the waiting index on the
 * main-looper handler. prepare releases the old player, builds a new one, sets its source and
 * prepares it asynchronously; onPrepared starts it, onCompletion moves to the next track and
 * onError stops. setState copies each state into the playlist and broadcasts it, and
 * positionUpdater reports the position every second while playing.
 */
package net.mivorio.dev710560.app829175;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev710560.app829175.Playlist.AdvanceReason;
import net.mivorio.dev710560.app829175.Playlist.RepeatMode;
import net.mivorio.dev710560.app829175.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays a playlist through MediaPlayer: bundled tracks from the assets under the playlist's
 * folder, remote files and live streams from their URLs. Screens bind to it (START) to read its
 * state, and start it with PLAY, PAUSE, STOP, PREV and NEXT. Every change is told through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing covers the gap between prepareAsync and onPrepared. Stopped follows stop, an
     * error, an unplayable track or the end of the playlist.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Handled in onStartCommand; the getters at the end return them so that callers can build the
     * intents.
     */
    private static final String ACTION_PLAY = "net.mivorio.dev710560.app829175.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.mivorio.dev710560.app829175.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.mivorio.dev710560.app829175.audio.action.STOP";
    private static final String ACTION_PREV = "net.mivorio.dev710560.app829175.audio.action.PREV";
    private static final String ACTION_NEXT = "net.mivorio.dev710560.app829175.audio.action.NEXT";

    /**
     * Sent only through LocalBroadcastManager, so only receivers inside this process get them.
     */
    private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev710560.app829175.broadcast.ERROR";

    /**
     * Extra keys shared by the incoming commands and the outgoing broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev710560.app829175.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev710560.app829175.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app829175.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "net.mivorio.dev710560.app829175.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "net.mivorio.dev710560.app829175.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev710560.app829175.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE";

    /**
     * The running instance, for the playlist managers' static calls. Null while none runs.
     */
    private static AudioService instance;

    /**
     * Position in milliseconds at which the next prepared track starts when resume is set.
     */
    public int startIndex;
    /**
     * A one-shot flag: onPrepared clears it after the first prepared track, so only that track
     * seeks to startIndex.
     */
    private boolean resume;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. The methods that query or seek the
     * player check it first.
     */
    private boolean prepared;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Kept as an ordinal and sent back with every state broadcast; it starts at STREAM's ordinal.
     */
    private int playerType = PlayerType.STREAM.ordinal();
    private String title;

    /**
     * A PLAY for a playlist the service does not hold waits here until a playlist manager loads
     * that playlist.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no index was given, so play falls back to the playlist's current index.
     */
    private int pendingTrackIndex = -1;
    private PendingIntent pendingLoadIntent;

    private LocalBroadcastManager broadcaster;
    /**
     * Bound to the main looper, so static callbacks from other threads post their work here and
     * the pending fields and the player are changed from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Tells the position every second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself only while Playing, so the chain ends by itself once
            // the state changes.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Called by a playlist manager once it has read a playlist file. A PLAY that waits for this
     * playlist starts now. May be called from any thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The instance is copied once, so a concurrent onDestroy setting it to null cannot take
        // effect between the check and the post.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The id is checked when the runnable runs, not when it is posted, because a
                    // newer PLAY may have replaced the pending id in between. A loaded playlist
                    // that nothing waits for is ignored.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        // The index is read before clearPending resets it to -1.
                        int index = service.pendingTrackIndex;
                        service.clearPending();
                        service.setPlaylist(playlist);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager when it has expanded the given playlist. A PLAY that waits for
     * this playlist sends its load intent again, so the manager loads the list once it is saved.
     * May be called from any thread.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // As in onPlaylistLoaded, a playlist that nothing waits for is ignored.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.sendPendingLoad();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        this.handler.removeCallbacks(this.positionUpdater);
        releasePlayer();
        // Cleared only if it still points here, so a newer instance keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind can change the player type; the current value stays when the extra is absent.
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, so nothing below runs.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // For example, if the service holds playlist "a", a PLAY for "b" is parked, while a
            // PLAY with no id or with "a" plays at once.
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = index;
                // Kept so that it can be sent again when onPlaylistExpanded reports this playlist.
                this.pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                String waitingTitle = intent.getStringExtra(EXTRA_TITLE);
                if (waitingTitle != null) {
                    setNowPlayingText(waitingTitle);
                }
                // Playback does not start here; it starts later in onPlaylistLoaded.
                sendPendingLoad();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // The size check keeps previous() from running on an empty playlist.
            if (this.playlist != null && this.playlist.size() > 0) {
                prepare(this.playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null) {
                // The playlist returns -1 when its repeat and shuffle modes leave no next track;
                // the current track then keeps playing.
                int index = this.playlist.advance(AdvanceReason.MANUAL);
                if (index != -1) {
                    prepare(index);
                }
            }
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * A cancelled intent is only logged, and the PLAY stays pending.
     */
    private void sendPendingLoad() {
        if (this.pendingLoadIntent != null) {
            try {
                this.pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearPending() {
        this.pendingPlaylistId = null;
        this.pendingTrackIndex = -1;
        this.pendingLoadIntent = null;
    }

    /**
     * Resumes the paused track when index is the current one; otherwise starts the track at index,
     * or at the playlist's current index (0 if none) when index is not valid.
     */
    private void play(int index) {
        // A missing or empty playlist reports an error and leaves the state unchanged.
        if (this.playlist == null || this.playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!this.playlist.isValidIndex(index)) {
            // For example, index -1 with a valid current index of 3 gives 3; if the current index
            // is not valid either, it gives 0.
            index = this.playlist.isValidIndex(this.playlist.currentIndex()) ? this.playlist.currentIndex() : 0;
        }
        // Resumes only if the playlist still holds the very same item object (identity, not
        // equality) at that index; a replaced playlist with an item at the same index prepares
        // afresh. Paused together with prepared means the player exists.
        if (this.playbackState == PlaybackState.Paused && this.prepared
                && index == this.playlist.currentIndex() && this.playlist.get(index) == this.currentItem) {
            this.player.start();
            setState(PlaybackState.Playing);
            return;
        }
        prepare(index);
    }

    private void prepare(int index) {
        // Released first, so only one MediaPlayer exists at a time; this also stops position
        // updates.
        releasePlayer();
        // The index becomes current even when its track turns out unplayable, so a later NEXT
        // continues from there.
        this.playlist.setCurrentIndex(index);
        if (!this.playlist.isItemPlayable(index)) {
            // With currentItem null, hasTrack is false and getTitle shows the no_track text.
            this.currentItem = null;
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_playing_track));
            return;
        }
        this.currentItem = this.playlist.get(index);
        // A track with no title is shown by its uri.
        this.title = this.currentItem.title != null && this.currentItem.title.length() > 0
                ? this.currentItem.title : this.currentItem.uri;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (this.currentItem.isAsset()) {
                String folder = this.playlist.folder;
                // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                // folder gives just "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + this.currentItem.uri : this.currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource has returned,
                    // so it is closed even on success.
                    afd.close();
                }
            } else {
                this.player.setDataSource(this.currentItem.uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_playing_track));
            return;
        }
        // The track change is announced before the state moves to Preparing.
        this.broadcaster.sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED)
                .putExtra(EXTRA_TRACK_INDEX, index));
        setNowPlayingText(this.title);
        setState(PlaybackState.Preparing);
        // Returns at once; onPrepared or onError carries on later on the looper.
        this.player.prepareAsync();
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while Preparing is ignored.
        if (this.playbackState == PlaybackState.Playing) {
            this.player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Ends the service, and its onDestroy clears the static instance.
        stopSelf();
    }

    private void releasePlayer() {
        this.handler.removeCallbacks(this.positionUpdater);
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        // Reset even when there was no player.
        this.prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        // Seeks only when resume is set and startIndex is above zero.
        if (this.resume && this.startIndex > 0) {
            mp.seekTo(this.startIndex);
        }
        this.resume = false;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist names the next track under its repeat and shuffle modes; with
     * none left the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a playlist, next is -1 and playback stops.
        int next = this.playlist != null ? this.playlist.advance(AdvanceReason.TRACK_ENDED) : -1;
        if (next != -1) {
            prepare(next);
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void setState(PlaybackState state) {
        this.playbackState = state;
        if (this.playlist != null) {
            // The playlist keeps a copy of the state, so whoever holds the playlist can read it
            // too.
            this.playlist.playbackState = state;
        }
        this.broadcaster.sendBroadcast(broadcastIntent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, this.playerType));
        if (state == PlaybackState.Playing) {
            // Removing before posting keeps a single update chain running; the first update comes
            // one second after playback starts.
            this.handler.removeCallbacks(this.positionUpdater);
            this.handler.postDelayed(this.positionUpdater, 1000);
        }
    }

    private void setNowPlayingText(String text) {
        // This also replaces the stored title, so a waiting PLAY's title stands until prepare sets
        // the track's own title.
        this.title = text;
        this.broadcaster.sendBroadcast(broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastPosition(int position) {
        this.broadcaster.sendBroadcast(broadcastIntent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcastError(String message) {
        this.broadcaster.sendBroadcast(broadcastIntent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Only swaps the reference; the player and currentItem are left as they are.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The track the player holds, null when none.
     */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public boolean hasTrack() {
        // Both are needed: a track that failed to prepare leaves the player null.
        return this.player != null && this.currentItem != null;
    }

    /**
     * The now-playing text, or the no_track placeholder when the player holds no track.
     */
    public String getTitle() {
        return hasTrack() && this.title != null ? this.title : getString(R.string.no_track);
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (this.prepared) {
            // The new position is broadcast at once instead of waiting for the next one-second
            // update.
            this.player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public PlaybackState getPlaybackState() {
        return this.playbackState;
    }

    public boolean isPlaying() {
        return this.playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.playbackState == PlaybackState.Paused;
    }

    /**
     * True while the player is stopped, with nothing under way.
     */
    public boolean isStopped() {
        return this.playbackState == PlaybackState.Stopped;
    }

    /**
     * Playing a remote file or a live stream from its URL.
     */
    public boolean isStreaming() {
        // False while a stream is still preparing or paused.
        return isPlaying() && this.currentItem != null && this.currentItem.isStream();
    }

    /**
     * When set, the next prepared track starts at startIndex.
     */
    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public ShuffleMode getShuffleMode() {
        // Without a playlist, these report sequential order and repeat off.
        return this.playlist != null ? this.playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        // Does nothing while no playlist is held.
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
