package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362467Test extends SectionHarness {
    /**
     * The list is expanded from the arrays; a tap plays the bundled tone. Its track info shows the
     * item's title and description, and the stream's (on a loopback server) its statistics.
     */
    @Test
    public void playsTheToneFromARowAndShowsTrackInfo() throws Exception {
        Audio362467 screen = open("Audio 362467", Audio362467.class);
        assertEquals("Noon", rowTitle(screen, 1));

        tapRow(screen, 0);
        assertEquals("Tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(Arrays.asList("Tone", "", "", "", "", "A one second tone, bundled with the app."),
                trackInfo(screen, 0));

        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        ((PlaylistAdapter) list(screen).getAdapter()).getItem(2).uri = serveStatistics("5,1,9,100,42,128,Radio Test") + "/live";
        assertEquals(Arrays.asList("Radio 362467\n\nRadio Test", "", "", "",
                        "Online\nListeners: 5 of 42\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps", "A live stream."),
                trackInfo(screen, 2));
    }

    @Test
    public void itsPlaylistManagerLoadsExpandsAndSaves() {
        loadExpandSave(Audio362467_PlaylistManager.class, "Audio362467", R.array.Audio362467_track_files,
                R.array.Audio362467_track_titles, R.array.Audio362467_track_descriptions, R.array.Audio362467_track_types,
                Audio362467_PlaylistManager::setLoadedPlaylist, Audio362467_PlaylistManager::getLoadedPlaylist);
    }
}
