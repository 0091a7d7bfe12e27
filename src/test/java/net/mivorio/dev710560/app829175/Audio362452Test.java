package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362452Test extends SectionHarness {
    /**
     * The saved playlist (its stream on a loopback server) is loaded; a tap plays the stream and
     * its track info shows the server's statistics.
     */
    @Test
    public void playsTheStreamFromARowAndShowsItsTrackInfo() throws Exception {
        String base = serveStatistics("5,1,9,100,42,128,Radio Test");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio362452/playlist_829175_710560_362452";
        expander.id = Audio362452.class.getName();
        expander.addTracks(new String[]{"tone.wav", base + "/dusk.mp3", base + "/live"},
                app.getResources().getStringArray(R.array.Audio362452_track_titles),
                app.getResources().getStringArray(R.array.Audio362452_track_descriptions),
                app.getResources().getStringArray(R.array.Audio362452_track_types));
        new Playlist.PlaylistLoader(expander.build()).save(app, "Audio362452_playlist.json");

        Audio362452 screen = open("Audio 362452", Audio362452.class);
        assertEquals("Audio 362452", screen.getTitle().toString());
        assertEquals("Dusk", rowTitle(screen, 1));

        tapRow(screen, 2);
        assertEquals("Radio 362452", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        assertEquals(Arrays.asList("Radio 362452\n\nRadio Test", "", "", "",
                        "Online\nListeners: 5 of 42\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps", "A live stream."),
                trackInfo(screen, 2));
    }
}
