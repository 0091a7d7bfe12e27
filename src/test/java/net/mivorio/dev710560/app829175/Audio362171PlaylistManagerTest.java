/*
 * Each test writes or clears the saved playlist file and runs manager jobs through AudioSections.
 * It then checks the status the manager stored and the broadcasts the listener captured, in the
 * order they arrived.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reference playlist manager's rules beyond the jobs PlaylistManagersTest runs on every
 * manager: its default age limit, a save with nothing loaded, and a cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio362171PlaylistManagerTest {
    private static final String FILE = "Audio362171_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioSections run = new AudioSections();
    private List<String> broadcasts;

    @Before
    public void listen() {
        broadcasts = run.listen("Audio362171");
        // The loaded playlist is static, so it is cleared before each test. The save test relies
        // on starting with nothing loaded.
        Audio362171_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void close() {
        run.close();
    }

    private static Intent job(String action) {
        return AudioSections.job("Audio362171", Audio362171_PlaylistManager.class, action, FILE);
    }

    private PlaylistStatus status() {
        return Audio362171_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a playlist from the section's track arrays. The load test expects three tracks, and
     * the id appears in the PLAYLIST_LOADED broadcast.
     */
    private static Playlist sectionPlaylist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio362171/playlist_829175_710560_362171";
        expander.id = "net.mivorio.dev710560.app829175.Audio362171";
        return expander.addTracks(context, R.array.Audio362171_track_files, R.array.Audio362171_track_titles,
                R.array.Audio362171_track_descriptions, R.array.Audio362171_track_types).build();
    }

    @Test
    public void loadWithoutAnAgeLimitCallsAFileOlderThanOneDayStale() throws Exception {
        new Playlist.PlaylistLoader(sectionPlaylist(context)).save(context, FILE);
        AudioSections.handle(job("LOAD"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(3, Audio362171_PlaylistManager.getLoadedPlaylist().size());

        // A file saved two days ago is older than the default one-day limit.
        String text = new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath(FILE).toPath()), "UTF-8");
        try (FileOutputStream out = context.openFileOutput(FILE, 0)) {
            // Rewrites the first timestamp in the saved JSON to 172800000 ms (48 hours) before
            // now, which is past the one-day default.
            out.write(text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 172800000L)).getBytes("UTF-8"));
        }
        AudioSections.handle(job("LOAD"));
        assertEquals(PlaylistStatus.STALE, status());

        // The first load reports the playlist id. The second load does not load and reports STALE
        // as its reason.
        assertEquals(Arrays.asList("PLAYLIST_LOADED net.mivorio.dev710560.app829175.Audio362171", "PLAYLIST_NOT_LOADED STALE"), broadcasts);
    }

    @Test
    public void saveWritesTheLoadedPlaylistOrAnswersError() {
        // Setup cleared the loaded playlist, so this save has nothing to write.
        AudioSections.handle(job("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        Audio362171_PlaylistManager.setLoadedPlaylist(sectionPlaylist(context));
        AudioSections.handle(job("SAVE"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(Arrays.asList("ERROR ERROR_SAVING", "PLAYLIST_SAVED"), broadcasts);
    }

    @Test
    public void cancelEndsTheNextLoadAsCancelled() throws Exception {
        new Playlist.PlaylistLoader(sectionPlaylist(context)).save(context, FILE);
        Audio362171_PlaylistManager manager = Robolectric.buildIntentService(Audio362171_PlaylistManager.class).create().get();
        // CANCEL is taken in onStartCommand, before the queue; the LOAD handled after it is cancelled.
        manager.onStartCommand(job("CANCEL"), 0, 1);
        // The load is handled directly, so it runs after the cancel has been recorded.
        manager.onHandleIntent(Audio362171_PlaylistManager.createLoadIntent(context, FILE));
        AudioSections.idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
        // A cancelled load leaves no playlist loaded.
        assertNull(Audio362171_PlaylistManager.getLoadedPlaylist());
    }
}
