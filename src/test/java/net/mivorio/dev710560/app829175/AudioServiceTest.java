/*
 * Drives AudioService through play, pause, resume, stop, seek, previous, next and track-end moves,
 * checking its getters and the ordered list of local broadcasts it sends. bind() runs before each
 * test: it registers the recorder, creates the service with a START intent, reaches the service
 * instance through the binder and hands it a three-track playlist built from the Audio362171
 * resource arrays. Each command goes through send(), which starts the service with the intent and
 * then drains the main looper, so the broadcasts are in events before the next assertion. elapse()
 * moves the looper clock so that tracks reach their end.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * AudioService bound with START and driven by the intents the screen sends. Every track is two
 * seconds long for the shadow player. Broadcasts are recorded as "STATE Playing", "POSITION 1000",
 * "TRACK 2".
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.mivorio.dev710560.app829175.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        // Gives every data source a 2000 ms duration, which the duration check and each two-second
        // elapse below rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Formats each broadcast as a short string; an absent int extra shows as -2, and any
        // action other than the three named ones is recorded as ERROR with its message.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String a = i.getAction();
                events.add(a.endsWith("STATE_CHANGED") ? "STATE " + i.getStringExtra(P + "extra.STATE")
                        : a.endsWith("POSITION_CHANGED") ? "POSITION " + i.getIntExtra(P + "extra.SEEK_POSITION", -2)
                        : a.endsWith("TRACK_CHANGED") ? "TRACK " + i.getIntExtra(P + "extra.TRACK_INDEX", -2)
                        : "ERROR " + i.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);

        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder from onBind is cast to ServiceBinder and its service reference is read, so
        // the test calls the same instance that startCommand drives.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).service.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio362171/playlist_829175_710560_362171";
        expander.id = "net.mivorio.dev710560.app829175.Audio362171";
        // Tracks come from four parallel resource arrays; index 0 is the bundled tone titled
        // "Tone" and index 2 is a stream, as the tests below assert.
        playlist = expander.addTracks(context, R.array.Audio362171_track_files, R.array.Audio362171_track_titles,
                R.array.Audio362171_track_descriptions, R.array.Audio362171_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves the extra out, for pause, stop, prev and next, which act on the
        // current track.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs what the command posted to the main looper, so its broadcasts are in events
        // when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void elapse(int millis) {
        // Advances the looper clock by the given time and runs the delayed tasks due within it;
        // this is how a track reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesAndStopsABundledTrack() {
        send(service.getPlayAction(), 0);
        assertEquals("Tone", service.getTitle());
        assertEquals(2000, service.getDuration());
        elapse(1000);
        send(service.getPauseAction(), -1);
        // The position after one second of play; the resume below must keep it instead of starting
        // over from zero.
        int pausedAt = service.getPosition();
        send(service.getPlayAction(), 0);
        assertEquals(pausedAt, service.getPosition());
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);

        // The pause reports its position before the Paused state, and stop puts the title back to
        // the no_track string.
        assertEquals(Arrays.asList("TRACK 0", "STATE Preparing", "STATE Playing", "POSITION 1000", "STATE Paused", "STATE Playing", "STATE Stopped"), events);
        assertEquals(context.getString(R.string.no_track), service.getTitle());
    }

    @Test
    public void streamsAndMovesBetweenTracksAndSeeks() {
        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        // Seeking is a direct call, not an intent; it gives the POSITION 400 broadcast.
        service.seekTo(400);
        send(service.getPrevAction(), -1);
        send(service.getNextAction(), -1);

        // Prev from track 2 goes to track 1 and next returns to 2, each change preparing the track
        // anew.
        assertEquals(Arrays.asList("TRACK 2", "STATE Preparing", "STATE Playing", "POSITION 400",
                "TRACK 1", "STATE Preparing", "STATE Playing", "TRACK 2", "STATE Preparing", "STATE Playing"), events);
        assertEquals("http://localhost:8000/Audio362171/live", service.getCurrentItem().uri);
    }

    @Test
    public void movesOnAtATracksEndByRepeatAndShuffle() {
        send(service.getPlayAction(), 1);
        // Track 1 ends after its 2000 ms and playback moves on to index 2; when that last track
        // ends with repeat off, the service stops.
        elapse(2000);
        assertEquals(2, playlist.currentIndex());
        elapse(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // With ONE_TRACK the end of track 2 plays it again rather than stopping.
        elapse(2000);
        assertEquals(2, playlist.currentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last track wraps to index 0.
        elapse(2000);
        assertEquals(0, playlist.currentIndex());

        // Shuffled without repeat, the tracks play once each in the drawn order, then it stops.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffle();
        // Index -1 puts the playlist before its first position, so advance(MANUAL) returns the
        // first index of the drawn order.
        playlist.setCurrentIndex(-1);
        List<Integer> played = new ArrayList<>();
        played.add(playlist.advance(Playlist.AdvanceReason.MANUAL));
        send(service.getPlayAction(), played.get(0));
        for (int i = 0; i < 2; i++) {
            elapse(2000);
            played.add(playlist.currentIndex());
        }
        elapse(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Sorting removes the random order; the check is that each of the three indices played
        // exactly once.
        played.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), played);
    }
}
