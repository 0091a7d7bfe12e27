package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio362472Test extends SectionHarness {
    /**
     * The list is expanded from the arrays; a tap plays the bundled tone. Its track info shows the
     * item's title and description, and the stream's (on a loopback server) its statistics.
     */
    @Test
    public void playsTheToneFromARowAndShowsTrackInfo() throws Exception {
        Audio362472 screen = open("Audio 362472", Audio362472.class);
        assertEquals("Night", rowTitle(screen, 1));

        tapRow(screen, 0);
        assertEquals("Tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(Arrays.asList("Tone", "", "", "", "", "A one second tone, bundled with the app."),
                trackInfo(screen, 0));

        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        ((PlaylistAdapter) list(screen).getAdapter()).getItem(2).uri = serveStatistics("5,1,9,100,42,128,Radio Test") + "/live";
        assertEquals(Arrays.asList("Radio 362472\n\nRadio Test", "", "", "",
                        "Online\nListeners: 5 of 42\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps", "A live stream."),
                trackInfo(screen, 2));
    }

    @Test
    public void itsPlaylistManagerLoadsExpandsAndSaves() {
        loadExpandSave(Audio362472_PlaylistManager.class, "Audio362472", R.array.Audio362472_track_files,
                R.array.Audio362472_track_titles, R.array.Audio362472_track_descriptions, R.array.Audio362472_track_types,
                Audio362472_PlaylistManager::setLoadedPlaylist, Audio362472_PlaylistManager::getLoadedPlaylist);
    }

    /** A bundled track that can't be opened is reported in a message, not in the track info. */
    @Test
    public void anAssetThatCantBeOpenedIsReportedInAMessage() {
        Audio362472 screen = open("Audio 362472", Audio362472.class);
        ((PlaylistAdapter) list(screen).getAdapter()).getItem(0).uri = "missing.wav";
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        runServices();

        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("Unable to get the track info.\n\nUnable to open the audio file Tone.",
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
    }
}
