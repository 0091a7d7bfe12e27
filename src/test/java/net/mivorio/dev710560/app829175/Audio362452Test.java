/*
 * Saves a playlist file for Audio362452 before launching it, then checks the loaded rows, stream
 * playback and the stream's track info, in both the success and the failure case.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio362452Test {
    private final AudioSections run = new AudioSections();

    @After
    public void close() {
        run.close();
    }

    /**
     * The saved playlist (its stream on a loopback server) is loaded; a tap plays the stream and
     * its track info shows the server's statistics. A stream whose server answers 404 gets the
     * failure toast instead.
     */
    @Test
    public void playsTheStreamFromARowAndShowsItsTrackInfo() throws Exception {
        String base = run.serveStatistics("5,1,9,100,42,128,Radio Test");
        // Builds the list the way expansion would, with this screen's path, its class name as id,
        // and its title, description and type arrays, but with the two remote uris on the helper's
        // loopback server.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(run.app);
        expander.path = "Audio362452/playlist_829175_710560_362452";
        expander.id = Audio362452.class.getName();
        expander.addTracks(new String[]{"tone.wav", base + "/dusk.mp3", base + "/live"},
                run.app.getResources().getStringArray(R.array.Audio362452_track_titles),
                run.app.getResources().getStringArray(R.array.Audio362452_track_descriptions),
                run.app.getResources().getStringArray(R.array.Audio362452_track_types));
        // Saved under the file name the screen opens, so launching it loads these three tracks,
        // with Dusk at row 1.
        new Playlist.PlaylistLoader(expander.build()).save(run.app, "Audio362452_playlist.json");

        Audio362452 screen = run.open(Audio362452.class, "Audio 362452");
        assertEquals("Audio 362452", screen.getTitle().toString());
        assertEquals("Dusk", AudioSections.text(AudioSections.row(screen, 1), R.id.item_title));

        run.tap(screen, 2);
        assertEquals("Radio 362452", AudioSections.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // This comparison uses literal newlines. The served line traces as 5 listeners of 42, peak
        // 9, max 100, bitrate 128.
        assertEquals(Arrays.asList("Radio 362452\n\nRadio Test", null, null, null,
                        "Online\nListeners: 5 of 42\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps", "A live stream."),
                AudioSections.trackInfo(screen, 2));

        // With no statistics served and the uri moved to /gone, the lookup fails and a toast
        // naming that uri is expected.
        run.statistics = null;
        ((PlaylistAdapter) AudioSections.list(screen).getAdapter()).getItem(2).uri = base + "/gone";
        AudioSections.pick(screen, 2, "Track info");
        AudioSections.idle();
        assertEquals("Unable to get the track info of " + base + "/gone", ShadowToast.getTextOfLatestToast());
    }
}
